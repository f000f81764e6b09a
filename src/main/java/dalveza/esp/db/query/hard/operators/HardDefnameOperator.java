package dalveza.esp.db.query.hard.operators;

import dalveza.esp.db.query.hard.HardQueryField;

/**
 * Operator for the entity definition name criterion.  It contributes
 * no HQL of its own.
 */
public class HardDefnameOperator extends HardQueryOperator {
    public HardDefnameOperator() {
    	// This operator needs no FROM clause entry
    	this.fromNeeded = false;
    }

    @Override
    public String toHqlFragment(HardQueryField field, String defName, boolean caseSensitive) {
        // Returns null, not an empty string: this criterion adds no text to the query.
        return null;
    }
}
