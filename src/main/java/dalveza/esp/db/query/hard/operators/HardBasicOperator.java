package dalveza.esp.db.query.hard.operators;

import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.db.query.hard.HardQueryField;

/**
 * Basic operator.  Used when the HSQL output simply consists of a column
 * name, operator, and variable name,
 * optionally prefixed with NOT
 * (<columnName><operator><variableName>, e.g. "lower(guid)=:v0").
 */
public class HardBasicOperator extends HardQueryOperator
{
    private String hqlOperator;
    private boolean invertOperation;

    /**
     * @param hqlOperator     operator placed between column and variable name
     * @param invertOperation if true, the fragment is prefixed with NOT
     */
    public HardBasicOperator(String hqlOperator, boolean invertOperation) {
        super();
        this.hqlOperator = hqlOperator;
        this.invertOperation = invertOperation;
    }

    public HardBasicOperator(String hqlOperator) {
        this(hqlOperator, false);
    }
    
    @Override
    public String toHqlFragment(HardQueryField field, String defName, boolean caseSensitive) {
        StringBuffer hqlFragment = new StringBuffer( 1000 );
        
        // NOT precedes the whole comparison, so "<=" inverted yields "NOT x<=:v0", which holds
        // when x is greater.
        if (invertOperation)
        	hqlFragment.append("NOT ");
        
        String fieldName = DomainHelper.getInstance()
                .getFieldNameForAttributeDefName( field.getEntityDefName(), defName );
        // Only string fields are lowered; other types compare as stored even when caseSensitive is
        // false.
        if (!caseSensitive && field.isStringType()) {
            hqlFragment.append("lower(");
            hqlFragment.append(fieldName);
            hqlFragment.append(")");
        } else {
            hqlFragment.append(fieldName);
        }
        // No spaces are added, so the operator text must stand alone, e.g. "=" gives
        // "lower(guid)=:v0".
        hqlFragment.append(hqlOperator);
        hqlFragment.append(field.getTargetVariableName());
        return hqlFragment.toString();
    }

}
