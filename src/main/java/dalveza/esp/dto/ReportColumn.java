/*
 * Holds one report column: an identifier, a display name and a sort direction coded as -1
 * descending, 1 ascending or 0 undefined. ReportConfiguration.toString concatenates its text form.
 */
package dalveza.esp.dto;

public class ReportColumn extends DTO {
	private static final long serialVersionUID = 1L;

	public static final int SORT_DESCENDING = -1;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_UNDEFINED = 0;
	
	String identifier;
	String localizedName;
	/**
	 * Nullable: the setter and the three-argument constructor accept null, and toString treats it
	 * like SORT_UNDEFINED.
	 */
	Integer sort;
	
	public ReportColumn() {}
	
	public ReportColumn(String identifier, String localizedName) {
		this.identifier = identifier;
		this.localizedName = localizedName;
		this.sort = SORT_UNDEFINED;
	}
	
	public ReportColumn(String identifier, String localizedName, Integer sort) {
		this.identifier = identifier;
		this.localizedName = localizedName;
		this.sort = sort;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(String name) {
		this.localizedName = name;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	@Override
	public String toString() {
		// Output looks like "  ReportColumn (id, name, SORT_ASCENDING)" plus a newline; null must
		// be mapped before the switch, since switching on a null Integer unboxes it and throws
		// NullPointerException.
		StringBuffer sb = new StringBuffer();
		sb.append("  ReportColumn (");
		sb.append(this.getIdentifier());
		sb.append(", ");
		sb.append(this.getLocalizedName());
		sb.append(", ");
		
		// an unset sort is reported as undefined
		switch( null == this.getSort() ? SORT_UNDEFINED : this.getSort() ) {
		case SORT_DESCENDING:
			sb.append("SORT_DESCENDING");
			break;
		case SORT_ASCENDING:
			sb.append("SORT_ASCENDING");
			break;
		// Any other value, for example 2, lands here and prints SORT_UNDEFINED just as 0 and null
		// do.
		default:
			sb.append("SORT_UNDEFINED");
			break;
		}
		
		sb.append(")\n");
		return sb.toString();
	}
}
