package dalveza.esp.db.query.hard;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.util.ISO8601;

import java.util.ArrayList;

import org.hibernate.Query;

/**
 * This class is used by the HardQueryBinder class to represent a single database
 * query bind variable.
 */
public class HardQueryField {
    /**
     * The cache is looked up once, when the class loads. Every field shares it.
     */
    private static Cache entityIdsByGuid = CacheManagerFactory.getInstance().get("db.EntityIdsByGuid");
	private String persistableType = null;
	private String entityDefName = null;
	private String defName = null;
	private String prefix = null;
	private int sequenceNumber = 0;
	private String valueType = null;	
	private ArrayList<String> values = new ArrayList<String>();
    private ArrayList<Long> idValues = new ArrayList<Long>();
    private boolean queryById = false;

	public HardQueryField( String persistableType,
                String entityDefName, String defName, 
				String prefix, int sequenceNumber,
				String valueType, String[] values ) {
		
		HardQueryBinder.validatePersistableType(persistableType);
		validateValueType(valueType);
		
		this.persistableType = persistableType;
		this.entityDefName = entityDefName;
		this.defName = defName;
		this.prefix = prefix;
		this.sequenceNumber = sequenceNumber;
		this.valueType = valueType;
		
        // A null array leaves the field with no values. Any null element aborts construction.
        if (values != null) {
            for(int x = 0; x < values.length; x++)
            {
                if( values[x] == null )
                {
                    throw new IllegalArgumentException("At least one value is null");
                }
                this.values.add(values[x]);
            }
        }
		
	}
	
	/**
	 * Returns the from-clause table name(s) of the database table(s) that this
	 * value is targeting.
	 */
	public String buildFromClause()
	{
		
		String fromClause = null;
		
		if( isRelation() )
		{
			//
			// Use RelationDef to determine if it uses a relation table
			RelationDef rd = null;
			try
			{
			    // If the lookup fails, rd stays null and is still passed to useRelationTable.
			    rd = PersistorFactory.getPersistor().getDefsIF().getRelationDefForName(getDefName(), true, null);
			}
			catch( PersistenceException persErr ) { } // no need to do anything 
			
			boolean relMapTable = DomainHelper.useRelationTable(
										entityDefName, rd);

			//
			// Relation from clause based on the entityDefName and the definition of the relation type
			if( relMapTable )
			{
				//
				// Relations stored in a relation map table
				fromClause = DomainHelper.getInstance().getTableNameForRelationDefName(entityDefName, defName) + " rel";
			}
			else
			{
				//
				// Other relations use the entity def table's entity columns
				fromClause = DomainHelper.getInstance().getTableNameForEntityDefName(entityDefName);
			}		
			
		}
		else if( isAttribute() )
		{
			//
			// Attribute from clause based solely on the entityDefName
			fromClause = DomainHelper.getInstance().getTableNameForEntityDefName(entityDefName);
		}
		
		// This is null for entity and entity def fields.
		return fromClause;
	}
	
	public boolean isAttribute()
	{
		boolean retVal = persistableType.equals(HardQueryBinder.ATTRIBUTE_PERSISTABLE_TYPE) ||
						persistableType.equals(HardQueryBinder.SORT_ATTRIBUTE_PERSISTABLE_TYPE);
		
		return retVal;
	}
	
	public boolean isRelation()
	{
		boolean retVal = persistableType.equals(HardQueryBinder.RELATION_PERSISTABLE_TYPE);
		
		return retVal;
	}
	
	/**
	 * Returns the target field, e.g. "re1.eid" suitable for use in a select
	 * join clause.
	 */
	public String getJoinName() 
	{
		if( persistableType.equals(HardQueryBinder.ATTRIBUTE_PERSISTABLE_TYPE) ||
		    persistableType.equals(HardQueryBinder.SORT_ATTRIBUTE_PERSISTABLE_TYPE))
		{
            // For example, sequence number 9 gives "re9.eid". The alias does not depend on prefix.
            return "re" + sequenceNumber + ".eid";
            
		}
		else if( persistableType.equals(HardQueryBinder.RELATION_PERSISTABLE_TYPE) )
		{
            return "re" + sequenceNumber + ".eid";
		}
		else
		{
			// Entity and entity def fields have no join name.
			throw new UnsupportedOperationException(
					"getJoinName can only be called when persistableType is " + 
					"PersistableAttribute, SortOnlyPersistableAttribute, " +
					"or PersistableRelation.");
		}		
	}
    
    public String getRelationJoinName(boolean isSource)
    {
        if( persistableType.equals(HardQueryBinder.RELATION_PERSISTABLE_TYPE) )
        {
            // For example, prefix "rel" with sequence number 19 gives "rel19.eid1" for the source
            // side and "rel19.eid2" for the target side.
            String type = isSource ? ".eid1" : ".eid2";
        
            return getAliasNameEx() + type;
        }
        else
        {
            throw new IllegalArgumentException(
                            "This method only used for Relation fields");
        }
        
    }
	
	/**
	 * Returns the alias or a named used when referencing this field in the from, 
	 * where, and join clauses, e.g. "ats9" or "rel19".
	 */
	public String getAliasName() 
	{
		if( persistableType.equals(HardQueryBinder.ATTRIBUTE_PERSISTABLE_TYPE) ||
				persistableType.equals(HardQueryBinder.SORT_ATTRIBUTE_PERSISTABLE_TYPE) ||
				persistableType.equals(HardQueryBinder.ENTITY_DEF_PERSISTABLE_TYPE) ||
				persistableType.equals(HardQueryBinder.RELATION_PERSISTABLE_TYPE))
		{
			return getAliasNameEx();
		}
		else
		{
			throw new UnsupportedOperationException(
					"getAliasName can only be called when persistableType is " + 
					"PersistableAttribute, SortOnlyPersistableAttribute, " +
					"PersistableEntityDef, or PersistableRelation.");
		}
	}
	
	/**
	 * Returns the alias or a named used when referencing this field in the from, 
	 * where, and join clauses, e.g. "ats9" or "rel19".  This variant does not
	 * check the persistable type.
	 */
	public String getAliasNameEx() 
	{
			// The prefix comes from the caller. A null prefix yields "null" followed by the
			// number.
			return prefix + sequenceNumber;
	}

	/**
	 * Returns the SQL variable reference for this field's set values, e.g.
	 * ":ats5Val." 
	 */
	public String getTargetVariableName(){
		return ":" + getTargetVariableNameEx();
	}
	
	/**
	 * Returns the SQL variable name for this field's set values, without the
	 * leading colon, e.g. "ats5Val".  This method is for use in cases where the
	 * persistable type may be sort-only.
	 */
	private String getTargetVariableNameEx(){
		if( persistableType.equals(HardQueryBinder.ATTRIBUTE_PERSISTABLE_TYPE) ||
		    persistableType.equals(HardQueryBinder.SORT_ATTRIBUTE_PERSISTABLE_TYPE))
		{
			return getAliasNameEx() + "Val";
		}
		else if( persistableType.equals(HardQueryBinder.RELATION_PERSISTABLE_TYPE) )
		{
			// Relation and entity fields share the "Guid" suffix. An entity def field gets
			// "DefName" even though it binds nothing.
			return getAliasNameEx() + "Guid";
		}
		else if( persistableType.equals(HardQueryBinder.ENTITY_DEF_PERSISTABLE_TYPE) )
		{
			return getAliasNameEx() + "DefName";
		}
		else if( persistableType.equals(HardQueryBinder.ENTITY_PERSISTABLE_TYPE) )
		{
			return getAliasNameEx() + "Guid";
		}
		else
		{
			throw new UnsupportedOperationException(
					"getTargetVariableName can only be called when persistableType is " + 
					"PersistableAttribute, SortOnlyPersistableAttribute, " +
					"PersistableEntityDef, PersistableEntity, " +
					"PersistableRelation.");
		}
	}
	
	public void doAllBindings( Query query, boolean caseSensitive ) 
                  throws IllegalQuerySyntaxException 
    {
		
		if( persistableType.equals(HardQueryBinder.ATTRIBUTE_PERSISTABLE_TYPE) )
		{
			String value = null;
					
            // Only the first value is bound. With no values, nothing is bound.
            if( values == null || values.size() <= 0 ) { return; }
    		value = values.get(0);

			// A value type not matched below binds nothing.
			if( valueType.equals("boolean") )
			{
				if( !(value.equalsIgnoreCase("true") || 
					  value.equalsIgnoreCase("false")) )
				{
					throw new IllegalQuerySyntaxException( "Boolean values must be one of \"true\" or \"false\"" );
				}
				Boolean boolValue = Boolean.valueOf(value);
				// Booleans are bound as the single character 'T' or 'F', not as a boolean.
				query.setCharacter( getTargetVariableNameEx(), 
								(boolValue.booleanValue() ? 'T' : 'F') );
			}
			else if( valueType.equals("float") ) 
			{
                try
				{
                    float floatValue = Float.parseFloat(value);

                    // An out-of-range text such as "1e39" parses to infinity, which is greater
                    // than Float.MAX_VALUE, so it is rejected here.
                    if( floatValue > Float.MAX_VALUE ||
                        floatValue < -Float.MAX_VALUE )
                    {
                        throw new IllegalQuerySyntaxException(
                            "Float value outside legal bounds");
                    }

					query.setFloat( getTargetVariableNameEx(),
								floatValue );
				}
				catch( NumberFormatException nfe ) 
				{
					throw new IllegalQuerySyntaxException( nfe ); 
				}
			}
			else if( valueType.equals("integer") ) 
            {
                try
                {
                    query.setInteger( getTargetVariableNameEx(),
                                Integer.parseInt(value) );
                }
                catch( NumberFormatException nfe ) 
                {
                    throw new IllegalQuerySyntaxException( nfe ); 
                }
			}
			else if( valueType.equals("string") ) 
			{
				// When the search is not case sensitive, only the bound value is lowered.
				query.setString( getTargetVariableNameEx(),
                                (caseSensitive ? value : value.toLowerCase()) );	
			}
			else if( valueType.equals("timestamp") ) 
            {
				try
				{
                    query.setTimestamp( getTargetVariableNameEx(),
                                ISO8601.stringToDate(value) );
                }
                catch( IllegalArgumentException iae )
                {
                    throw new IllegalQuerySyntaxException( iae );
                }
			}
		}
		else if( persistableType.equals(HardQueryBinder.ENTITY_DEF_PERSISTABLE_TYPE) )
		{
            // nothing to bind for entity def fields
		} 
		else if( persistableType.equals(HardQueryBinder.ENTITY_PERSISTABLE_TYPE) ||
				 persistableType.equals(HardQueryBinder.RELATION_PERSISTABLE_TYPE) )
		{
			// use the mapped ids if all guids could be mapped, otherwise the guids
			if( getNumberOfValues() != 0 ) {
		        // Ids and guids are bound under the same "Guid" variable name, so the query text
		        // must expect either list. An empty value list binds nothing.
		        if( queryById ) {
		            query.setParameterList( getTargetVariableNameEx(), idValues);
		        }
		        else {
		            query.setParameterList( getTargetVariableNameEx(), values);
		        }
		    }
		}
		else if( persistableType.equals(HardQueryBinder.SORT_ATTRIBUTE_PERSISTABLE_TYPE) )
		{
			// never ever bind any parameters for sorting
		}
		else
		{
			throw new UnsupportedOperationException(
					"doAllBindings can only be called when persistableType is " + 
					"PersistableAttribute, SortOnlyPersistableAttribute, " +
					"PersistableEntity, PersistableEntityDef, or " +
					"PersistableRelation.");
		}
	
	}

	public String getEntityDefName() {
		return entityDefName;
	}
	
    public String getDefName() {
        return defName;
    }
	
	private static void validateValueType( String valueType ) {
        AttributeDef.validateValueType(valueType);
	}
	
	/**
	 * Only attribute fields of value type "blob" are unsortable. All other fields report true.
	 */
	public boolean isSortable() 
    {
		if( (persistableType.equals(HardQueryBinder.ATTRIBUTE_PERSISTABLE_TYPE) ||
		     persistableType.equals(HardQueryBinder.SORT_ATTRIBUTE_PERSISTABLE_TYPE)) &&
		    valueType.equals("blob") )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Escapes LIKE metacharacters with '^' and then adds wildcards. For example, "a_b%" with both
	 * flags becomes "%a^_b^%%". The query text must declare '^' as the escape character for these
	 * values to match literally.
	 */
	public void addWildcardsToValues( boolean prefixWildcard, boolean suffixWildcard ) 
    {
		for( int i = 0; i < values.size(); i++ )
		{
			String currValue = values.get(i);
            
            // First escape any occurrence of '^', '_', or '%' to in the raw value.
            // In Oracle, '\' has special meaning to the SQL parser, which is not 
            // expected when doing string comparison, so I'm not using '\' as the
            // escape token, but instead reverting to ANSI-standard char, '^'.
            currValue = currValue.replace("^", "^^");
            currValue = currValue.replace("_", "^_");
            currValue = currValue.replace("%", "^%");
            
            StringBuffer sb = new StringBuffer(currValue.length()+2);
            
            sb.append(currValue);
            
			if( prefixWildcard ) currValue = "%" + currValue;
			if( suffixWildcard ) currValue = currValue + "%";
			
			values.set(i, currValue);
		}
	}	
    
    public String toString()
    {
        String vals = this.toValsStringOLD();
        return "QF " + persistableType + " " + prefix + ": {" + defName + ", " + vals + "}";
    }
	
	public String toDebugString() {
		return getTargetVariableName() + "=" + toValsString();
	}
    
    public String toValsString()
    {
        // loops through and adds quotes
        String vals = "";
        boolean first = true;
        if( values != null )
        {
            for( String val : values )
            {
                if( first )
                {
                    first = false;
                }
                else
                {
                    vals += ", ";
                }
                vals += "'" + val + "'";
            }    
        }
        return vals;
    }
    
    public String toValsStringOLD()
    {
        String vals = "";
        boolean first = true;
        if( values != null )
        {
            for( String val : values )
            {
                if( first )
                {
                    first = false;
                    vals += ", ";
                }
                
                vals +=  val;
            }    
        }
        return vals;
    }
	
	/**
	 * Counts as zero both an empty list and a list holding only a null.
	 */
	public int getNumberOfValues() {
		if( values == null )
		{
			return 0;
		}
		
		if( values.size() == 1 && values.get(0) == null )
		{
			return 0;
		}
		
		return values.size();
	}
    
    public boolean isSortOnly() 
    {
        // unimplemented
        
        return false;
    }
	
	public boolean isStringType() {
		return "string".equals(valueType);
	}

    /**
     * Tries to swap the guids for cached numeric ids. On the first guid missing from the cache it
     * returns false, leaving idValues partly filled and queryById false, so the guids are bound
     * instead. Once it has succeeded, later calls return true without reading values again.
     */
    public boolean canMapAllGuidsToIds() {
        if( !queryById ) {
            idValues.clear();
            if (null != values) {
                for( String guidValue : values ) {
                    Long idValue = (Long) entityIdsByGuid.get(guidValue);
                    if( null == idValue ) {
                        return false;
                    }
                    idValues.add(idValue);
                }
            }
            queryById = true;
        }
        return true;
    }
}
