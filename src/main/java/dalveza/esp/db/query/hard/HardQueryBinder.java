/*
 * Collects the bind fields that a query builder registers, one HardQueryField per criterion or
 * sort term, and later binds their values onto a Hibernate Query. Each register call validates the
 * persistable type, stamps the field with the next number from a per-thread counter, and appends
 * it to a list kept in registration order. doAllBindings and getQueryFieldForDefName both walk
 * that list in the same order. clear empties the list and resets the counter for the calling
 * thread, so numbering restarts at 0 for the next query built on that thread.
 */
package dalveza.esp.db.query.hard;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;

/**
 * This class assists the query builder in keeping track of the
 * parameterized fields for a given entity type query, and then eventually
 * assigning the set values to those fields.
 */
public class HardQueryBinder {
	
	public static final String ATTRIBUTE_PERSISTABLE_TYPE = "PersistableAttribute";
	public static final String ENTITY_PERSISTABLE_TYPE = "PersistableEntity";
	public static final String ENTITY_DEF_PERSISTABLE_TYPE = "PersistableEntityDef";
	public static final String RELATION_PERSISTABLE_TYPE = "PersistableRelation";
	public static final String SORT_ATTRIBUTE_PERSISTABLE_TYPE = "SortOnlyPersistableAttribute";
	
	/**
	 * Maps each criterion operation name to the persistable type its fields use; the null-value
	 * and non-null-value attribute checks map to the entity def type, not the attribute type. The
	 * map is wrapped unmodifiable below, so any put at runtime throws
	 * UnsupportedOperationException.
	 */
	public static final Map<String,String> Operation_PersistableType_Map;
	
    static
    {
        Map<String,String> m = new HashMap<String,String>();

        m.put("query.criterion.entity.all-entities", ENTITY_PERSISTABLE_TYPE);
        m.put("query.criterion.entity.guids", ENTITY_PERSISTABLE_TYPE);
        m.put("query.criterion.entity.defname", ENTITY_DEF_PERSISTABLE_TYPE);

        m.put("query.criterion.relation.sources", RELATION_PERSISTABLE_TYPE);
        m.put("query.criterion.relation.targets", RELATION_PERSISTABLE_TYPE);
        m.put("query.criterion.relation.sources.with-subquery", RELATION_PERSISTABLE_TYPE);
        m.put("query.criterion.relation.targets.with-subquery", RELATION_PERSISTABLE_TYPE);

        m.put("query.criterion.attribute.non-null-value", ENTITY_DEF_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.null-value", ENTITY_DEF_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-eq", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-neq", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-contains", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-starts-with", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-ends-with", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-not-contains", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-not-starts-with", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-not-ends-with", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-lt", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-gt", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-le", ATTRIBUTE_PERSISTABLE_TYPE);
        m.put("query.criterion.attribute.value-ge", ATTRIBUTE_PERSISTABLE_TYPE);
            
        Operation_PersistableType_Map = Collections.unmodifiableMap(m);
    }

	private ArrayList<HardQueryField> fields = new ArrayList<HardQueryField>();
	/**
	 * The counter is static and thread-local, so every binder on one thread shares it while each
	 * thread starts at 0. Its value becomes the numeric part of each field's alias.
	 */
	private static ThreadLocal<Integer> sequenceNumber;
	
	static {
		sequenceNumber = new ThreadLocal<Integer>() { 
	         protected synchronized Integer initialValue() { 
	             return new Integer(0); 
	         } 
	     }; 
	}
	
	public HardQueryField register(String persistableType, 
                String entityDefName, String defName, 
				String prefix, String valueType, String[] values )
	{
		// Validation runs before a number is taken, so a rejected call leaves the counter
		// unchanged.
		validatePersistableType(persistableType);
		
		HardQueryField queryField = new HardQueryField(persistableType, 
				entityDefName, defName, prefix, 
				getNextSequenceNumber(), valueType, values);
		
		fields.add(queryField);
		return queryField;
	}
	
	/**
	 * This method and needsWherePartForSort return false whatever the state, and the two build
	 * methods that pair with them return null.
	 */
	public boolean needsFromPartForSort()
	{
		return false;
	}
	
	public boolean needsWherePartForSort()
	{
		return false;
	}
	
	public String buildFromPartForSort()
	{
		return null;
	}
	
	public String buildWherePartForSort()
	{
		return null;
	}
	
	/**
	 * Fields are bound in registration order. The first field that throws stops the loop, leaving
	 * earlier bindings on the query. With caseSensitive false, string attribute values are bound
	 * lowercased.
	 */
	public void doAllBindings(Query query, boolean caseSensitive) throws IllegalQuerySyntaxException {
		for (HardQueryField field : fields)
		{
			field.doAllBindings(query, caseSensitive);
		}
	}

    public void clear() {
        fields.clear();
        // This resets the shared thread-local counter, not just this binder's, so any other binder
        // in use on the same thread also restarts its numbering.
        sequenceNumber.set(new Integer(0));
    }

	/**
	 * Only the five type constants above are accepted, compared case-sensitively. A null type
	 * throws NullPointerException from the first equals call.
	 */
	public static void validatePersistableType(String persistableType)
	{
		if(	!persistableType.equals(ATTRIBUTE_PERSISTABLE_TYPE)    &&
			!persistableType.equals(ENTITY_PERSISTABLE_TYPE)       &&
			!persistableType.equals(ENTITY_DEF_PERSISTABLE_TYPE)   &&
			!persistableType.equals(RELATION_PERSISTABLE_TYPE)     &&
			!persistableType.equals(SORT_ATTRIBUTE_PERSISTABLE_TYPE))
		{
			throw new IllegalArgumentException("persistableType must be one of: PersistableAttribute, PersistableEntity, or PersistableEntityDef, or PersistableRelation, orSortOnlyPersistableAttribute.");
		}		
	}
	
	/**
	 * Returns the first registered field whose defName equals the given name, or null when none
	 * matches. Fields with a null defName are skipped.
	 */
	public HardQueryField getQueryFieldForDefName(String defName)
	{
		HardQueryField retField = null;
		for (HardQueryField field : fields)
		{
			String aliasName = field.getDefName();
			if ((null != aliasName) && aliasName.equals(defName)) {
				retField = field;
				break;
			}
		}
		return retField;
	}
	
	/**
	 * Returns the current value and then advances it, wrapping after 9999: a thread at 9998 hands
	 * out 9998, then 9999, then 0.
	 */
	private int getNextSequenceNumber() {
		Integer currentValue = sequenceNumber.get();
		
		if( currentValue >= 9999 )
		{
			sequenceNumber.set(new Integer(0));
		}
		else
		{
			sequenceNumber.set(new Integer(currentValue + 1));
		}
			
		return currentValue;
	}
	
	public String toDebugString() {
		StringBuffer sb = new StringBuffer();
		
		if( fields != null )
		{
			for( HardQueryField field : fields )
			{
				sb.append(field.toDebugString());
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}	
	
}
