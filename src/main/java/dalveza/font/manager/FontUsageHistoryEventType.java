package dalveza.font.manager;

/**
 * FontUsageHistoryEventType.java
 * 
 * enumeration of the different history event types supported by FontUsageHistory entities
 * 
 */
public enum FontUsageHistoryEventType {

	FONT_ADDED_TO_WORKGROUP,  
	FONT_REMOVED_FROM_WORKGROUP, 
	FONT_ADDED_TO_SERVER, 
	FONT_DELETED_FROM_SERVER, 
	FONT_OUT_OF_COMPLIANCE, 
	FONT_REACHED_MAX_COMPLIANCE;
	
	/**
	 * Returns the declaration position, e.g. "0" for FONT_ADDED_TO_WORKGROUP. Reordering constants
	 * changes it.
	 */
	public String ordinalString() {
		int ord = ordinal();
		return Integer.toString(ord);
	}
}
