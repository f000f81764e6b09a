package dalveza.esp.db.query.hard.operators;

import dalveza.esp.db.query.hard.HardQueryField;

/**
 * Defaults: every operator adds to WHERE and FROM but not as an IN clause; subclasses change these
 * in their constructors.
 */
public abstract class HardQueryOperator
{
    boolean  whereNeeded  = true;
    boolean  inClauseNeeded = false;
    boolean  fromNeeded   = true;
    
    /**
     * Generates the HQL fragment for this operation.
     */
    abstract public String toHqlFragment( HardQueryField field, String defName, boolean caseSensitive );

    /**
     * Whether this operation contributes to the WHERE clause.
     */
    public boolean isWhereNeeded(HardQueryField field)
    {
        return whereNeeded;
    }

    /**
     * Whether this operation is expressed as an IN clause.
     */
    public boolean isInClauseNeeded(HardQueryField field)
    {
        return inClauseNeeded;
    }

    /**
     * Allows operator to request table aliasing in the FROM clause.
     */
    public boolean isFromNeeded(HardQueryField field)
    {
        return fromNeeded;
    }

    /**
     * Returns the ID field for whatever entity is producing the entity ID,
     * "id" by default.
     */
    public String getSelectFragment(HardQueryField field) {
    	// Both defaults are the entity's own key; HardRelationOperator overrides both.
    	return "id";
    }

    /**
     * Returns the field found in the WHERE clauses of the resulting HQL.
     * I.e. results from this query will match whatever is found in this field
     */
    public String getWhereFragment(HardQueryField field) {
    	return "id";
    }
}
