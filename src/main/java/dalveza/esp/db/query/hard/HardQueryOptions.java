/*
 * Parses a query's option attributes once, at construction, into sort options, paging limits and a
 * case-sensitivity flag, which is true unless an option turns it off. Attribute sort options are
 * also passed to the builder's registerSortTerm. Later, createSortClause asks the builder for the
 * field of each sorted attribute and turns it into an ORDER BY term on rootEntity. doPaging sets
 * first-result and max-results on a Hibernate Query.
 */
package dalveza.esp.db.query.hard;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.persistor.hibernate.dialect.EspPointbaseDialect;
import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Processes the query options (sorting, paging and case sensitivity) and
 * applies them to the generated query.
 */
public class HardQueryOptions 
{
	HardQueryBuilder qb;
	/**
	 * Holds the sort options in the order they were given, which is also the order of the ORDER BY
	 * terms; no two of them share a value.
	 */
	private List<Attribute> sortOptions = new ArrayList<Attribute>();
	/**
	 * Stays null until a page option is parsed. Each limit may be set only once, and doPaging
	 * skips a null one.
	 */
	private Integer pageOffset = null;
	private Integer pageSize = null;
    private boolean caseSensitive = true;
	private static final String badPageSizeErrMsg = 
					"Page size option value must be a positive integer";
	private static final String badPageOffsetErrMsg = 
					"Page offset option value must be a non-negative integer";
	private static final String badSortGuidsErrMsg = 
					"Sort guids option value must be one of 'true' or 'false'";
	private static final String badDupePageOffsetMsg = 
					"Cannot set page offset more than once";
	private static final String badDupePageSizeMsg = 
					"Cannot set page size more than once";
    private static final String badCaseSensitiveErrMsg = 
                    "Case sensitive option value must be one of 'true' or 'false'";
	
	public HardQueryOptions( HardQueryBuilder qb, Attribute[] options ) 
                                    throws IllegalQuerySyntaxException 
	{
		this.qb = qb;
		processOptions( options );
	}
	
	/**
	 * Returns the generated sort clause, or an empty string if no sort
	 * options were set.
	 */
	public String createSortClause() throws IllegalQuerySyntaxException 
	{
	    // to know if we need to apply a lower() function to order by clause
	    boolean needLowercaseSort = needLowercaseSort();
	    
		StringBuffer sb = new StringBuffer(101);
		
		// The first term is preceded by a new line and ORDER BY, and each later one by a comma and
		// a new line. For an ascending sort on string field name under the lowercase dialect,
		// followed by sort-guids, the result is ORDER BY LOWER(rootEntity.col) ASC,
		// rootEntity.guid on separate lines, where col is the mapped column. With no sort options
		// the result is empty.
		for( int i = 0; i < sortOptions.size(); i++ )
		{
			if( i == 0 )
			{
				sb.append("\n");
				sb.append("ORDER BY\n");
			}
			else
			{
				sb.append(",\n");
			}
			
			Attribute option = sortOptions.get(i);
			
			String optName = option.getName();
			String optVal = option.getValue();
			
			// Only the ascending and descending attribute sort names are stored, so each name with
			// this prefix gets ASC or DESC below.
			if( optName.startsWith("query.option.attrsort") ) {
				
				HardQueryField field = 
					qb.getQueryFieldForDefName(optVal);
					
				// A null field from the builder fails with IllegalArgumentException, not the query
				// syntax exception used below for a blob attribute, the only non-sortable kind.
				if (field == null) {
					throw new IllegalArgumentException(
						"Cannot sort by a non-criterion attribute");
				}
									
				if( !field.isSortable() )
				{
					throw new IllegalQuerySyntaxException(
							"Cannot sort on '" + optVal +
							"' - a non-sortable field");
				}					
				
				// use LOWER() for string sort fields with the embedded pointbase
				// dialect, so that resulting sort order is case insensitive
                if (needLowercaseSort && field.isStringType()) {
                    sb.append("LOWER(");
                }
                
                sb.append("rootEntity.");
                sb.append(
                        DomainHelper.getInstance()
                					.getFieldNameForAttributeDefName(
                                        field.getEntityDefName(), field.getDefName()));
                
                // close LOWER() 
                if (needLowercaseSort && field.isStringType()) {
                    sb.append(")");
				}
                
				if( optName.equals("query.option.attrsort-ascending") )
				{
					sb.append(" ASC");
				} 
				else if( optName.equals("query.option.attrsort-descending") ) 
				{
					sb.append(" DESC");
				}
				
			} 
			else if( optName.equals("query.option.sort-guids") )
			{
				// processOptions stores only sort-guids options that are true and rewrites their
				// value to lower-case true, so this check passes for every one that is stored.
				if( optVal.equals("true") )
				{
					sb.append("rootEntity.guid");
				}
			}
		}
		
		return sb.toString();
	}

    /**
     * Tells whether string sort fields must be wrapped in LOWER() to get a
     * case insensitive order, which is the case when the PointBase ESP
     * dialect is in use.
     * 
     * @return true if we use the PointBase dialect, false otherwise
     */
    public static boolean needLowercaseSort() {
        boolean needLowercaseSort = false;
        
        // Any Throwable raised while reaching the persistor or its dialect yields false, so
        // sorting falls back to plain column order rather than failing the query.
        try {
            needLowercaseSort = 
                PersistorFactory.getPersistor().getSessionIF().getDialect() 
                                   instanceof EspPointbaseDialect;
        } catch (Throwable t) {
            needLowercaseSort = false;
        }
        
        return needLowercaseSort;        
    }
	
	public void doPaging( Query query ) {
		// An offset of 0 is accepted and skips no rows.
		if( pageOffset != null ) {
			query.setFirstResult(pageOffset.intValue());
		}
		if( pageSize != null ) {
			query.setMaxResults(pageSize.intValue());
		}
	}
	
	private void processOptions( Attribute[] options )
	             throws IllegalQuerySyntaxException 
	{
		// A null array keeps every default: no sorting, no paging and case-sensitive matching.
		if( options == null ) return;
		
		for( int i = 0; i < options.length; i++ ) 
		{
			Attribute attr = options[i];
			
			String attrName = attr.getName();
			String attrVal = attr.getValue();
			
			// An empty value is rejected like a null one. Option names that match none of the
			// branches below are ignored without error.
			if( attrName == null || attrVal == null || attrVal.equals("") ) 
			{
				throw new IllegalQuerySyntaxException( "Option name or value null" );
			}
			
			if( attrName.equals("query.option.sort-guids") )
			{
				if( !( attrVal.equalsIgnoreCase("true") || 
					   attrVal.equalsIgnoreCase("false") ) ) 
				{
					throw new IllegalQuerySyntaxException(
							badSortGuidsErrMsg );
				}
				// A false sort-guids option is validated but not stored, so it adds no sort term.
				// A true one in any letter case is stored as true.
				if( attrVal.equalsIgnoreCase("true") ) 
				{
					attr.setValue("true");
					addSortOption(attr);
				}
			}
			else if(	attrName.equals("query.option.attrsort-ascending") ||
						attrName.equals("query.option.attrsort-descending") )
			{
				// The option is added to the sort list first, so a duplicate attribute is rejected
				// before the builder is told about it.
				addSortOption(attr);
				qb.registerSortTerm( attrVal );
			}
			else if( attrName.equals("query.option.page-offset") )
			{
				setPageOffset(attrVal);
			}
			else if( attrName.equals("query.option.page-size") )
			{
				setPageSize(attrVal);
			}
            else if( attrName.equals("query.option.case-sensitive") )
            {
                if( !( attrVal.equalsIgnoreCase("true") || 
                       attrVal.equalsIgnoreCase("false") ) )
                {
                    throw new IllegalQuerySyntaxException(
                                badCaseSensitiveErrMsg );
                }
                if( attrVal.equalsIgnoreCase("true") )
                {
                    this.setCaseSensitive(true);
                }
                else
                {
                    this.setCaseSensitive(false);
                }
            }
		}
	}
	
	private void addSortOption( Attribute attr ) 
              throws IllegalQuerySyntaxException 
	{
		
		// Duplicates are judged by value alone, so an ascending and a descending sort on the same
		// attribute name are rejected together.
		for( Attribute oldOption : sortOptions ) {
			
			if( attr.getValue().equals(oldOption.getValue()) )
			{
				throw new IllegalQuerySyntaxException(
						"Cannot have two sort options on the same Attribute" );
			}
			
		}
		
		sortOptions.add(attr);
	}
	
	
	
	private void setPageOffset( String pageOffset ) 
                  throws IllegalQuerySyntaxException 
	{
		if( this.pageOffset != null ) 
		{
			throw new IllegalQuerySyntaxException(badDupePageOffsetMsg); 
		}
		
		int intVal = 0;
		try 
		{
			intVal = Integer.parseInt(pageOffset);
		} 
		catch( NumberFormatException nfe )
		{
			throw new IllegalQuerySyntaxException(badPageOffsetErrMsg);
		}
		
		// Zero and above are accepted: "0" sets an offset of zero, while "-1" and "abc" both throw
		// the offset message.
		if( intVal < 0 ) // cannot be negative
		{
			throw new IllegalQuerySyntaxException(badPageOffsetErrMsg);
		}
		this.pageOffset = new Integer(intVal);
	}
	
	private void setPageSize( String pageSize ) 
                 throws IllegalQuerySyntaxException 
	{
		if( this.pageSize != null )
		{
			throw new IllegalQuerySyntaxException(badDupePageSizeMsg);
		}
		
		int intVal = 0;
		try 
		{
			intVal = Integer.parseInt(pageSize);
		} 
		catch( NumberFormatException nfe )
		{
			throw new IllegalQuerySyntaxException(badPageSizeErrMsg);
		}
		
		// Unlike the offset, zero is rejected here: "1" is the smallest size, and "0" throws.
		if( intVal < 1 ) // cannot be 0 or negative
		{
			throw new IllegalQuerySyntaxException(badPageSizeErrMsg);
		}
		this.pageSize = new Integer(intVal);
	}
    
    private void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }
    
    public boolean getCaseSensitive()
    {
        return this.caseSensitive;
    }
	
	/**
	 * Returns true once at least one sort option has been stored; a sort-guids option set to false
	 * does not count.
	 */
	public boolean anySortOptions()
	{
		if( sortOptions == null ) 
		{
			return false;
		}
		
		return !sortOptions.isEmpty();
	}
}
