/*
 * Builds an IS NULL or IS NOT NULL test on the column that DomainHelper maps from the field's
 * entity def name and the given attribute def name; case sensitivity plays no part and no value is
 * bound.
 */
package dalveza.esp.db.query.hard.operators;

import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.db.query.hard.HardQueryField;

/**
 * Generates "field IS [NOT] NULL" HQL
 */
public class HardNullOperator extends HardQueryOperator
{
	boolean checkForNull;
	
    /**
     * @param checkForNull if true, matches null values; otherwise non-null values
     */
    public HardNullOperator( boolean checkForNull ) {
        super();
        this.checkForNull = checkForNull;
    }

    @Override
    public String toHqlFragment( HardQueryField field, String defName, boolean caseSensitive )
    {
        StringBuffer hqlFragment = new StringBuffer( 1000 );
        hqlFragment.append(DomainHelper.getInstance().getFieldNameForAttributeDefName( field.getEntityDefName(), defName ));
        hqlFragment.append(" IS");
        // A checkForNull of false inserts NOT, giving e.g. "col IS NOT NULL".
        if ( !checkForNull ) hqlFragment.append(" NOT");
        hqlFragment.append(" NULL");
        return hqlFragment.toString();
    }
}
