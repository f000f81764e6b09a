package dalveza.esp.db.query.hard.operators;

import dalveza.esp.db.query.hard.HardQueryField;

/**
 * Matches entities against a set of guids, producing
 * "(id IN (...))" or "(guid IN (...))".
 */
public class HardGuidsOperator extends HardQueryOperator
{
    public HardGuidsOperator() {
    	// This operator needs no FROM clause entry
    	this.fromNeeded = false;
    }

    @Override
    public String toHqlFragment(HardQueryField field, String defName, boolean caseSensitive) {
    	// Match on ids when every guid can be mapped to an id, otherwise on guids
        StringBuffer hqlFragment = new StringBuffer();
        
        // Outer parentheses keep the IN test as one unit beside other conditions, e.g. "(guid IN
        // (:v0))".
        hqlFragment.append("(");

        if (field.canMapAllGuidsToIds())
        	hqlFragment.append("id");
        else
        	hqlFragment.append("guid");
        hqlFragment.append(" IN (");
        hqlFragment.append(field.getTargetVariableName());
        // The trailing newline separates this fragment from whatever follows it.
        hqlFragment.append("))\n");
        
        return hqlFragment.toString();
    }
}
