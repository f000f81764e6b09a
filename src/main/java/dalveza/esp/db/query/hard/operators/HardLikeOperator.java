/*
 * Builds a LIKE or NOT LIKE condition on one attribute column: the field's values are first padded
 * with wildcards as the flags ask, then the column name is looked up through DomainHelper and
 * compared against the field's bound variable, always with '^' as the escape character.
 */
package dalveza.esp.db.query.hard.operators;

import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.db.query.hard.HardQueryField;

/**
 * Serves Where clauses of the form "FIELDNAME LIKE :paramName ESCAPE '^'",
 * and the complement, "FIELDNAME NOT LIKE :paramName ESCAPE '^'".
 */
public class HardLikeOperator extends HardQueryOperator
{
    boolean checkIfPresent;
    boolean prefixWildcard;
    boolean suffixWildcard;
    String  escapeChar;
    
    public HardLikeOperator( boolean checkIfPresent, boolean prefixWildcard, boolean suffixWildcard )
    {
        this.checkIfPresent = checkIfPresent;
        this.prefixWildcard = prefixWildcard;
        this.suffixWildcard = suffixWildcard;
    }

    @Override
    public String toHqlFragment( HardQueryField field, String defName, boolean caseSensitive )
    {
        StringBuffer hqlFragment = new StringBuffer( 1000 );
        
        // Changes the field's values in place, before the fragment refers to their variable.
        field.addWildcardsToValues( prefixWildcard, suffixWildcard );

        String fieldName = DomainHelper.getInstance()
                .getFieldNameForAttributeDefName( field.getEntityDefName(), defName );
        // Case-insensitive string matches wrap the column in lower(); e.g. column title, variable
        // :v0 and checkIfPresent false give "lower(title) NOT LIKE :v0 ESCAPE '^'".
        if (!caseSensitive && field.isStringType()) {
            hqlFragment.append("lower(");
            hqlFragment.append(fieldName);
            hqlFragment.append(")");
        } else {
            hqlFragment.append(fieldName);
        }
        if ( checkIfPresent )
        	hqlFragment.append(" LIKE ");
        else
        	hqlFragment.append(" NOT LIKE ");
        hqlFragment.append(field.getTargetVariableName());
        hqlFragment.append(" ESCAPE '^'\n");
        
        return hqlFragment.toString();
    }

}
