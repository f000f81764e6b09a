/*
 * Relation clause whose condition is a whole nested query, matching either sources or targets of a
 * relation. The constructor picks a HardRelationOperator by the operator key, and toHqlFragment
 * asks it to wrap the nested builder's HQL. It always reports that a where clause, an IN
 * sub-select, a relation FROM join and DISTINCT are needed, so a compound parent renders it as
 * "whereFragment IN (toSqlString())".
 */
package dalveza.esp.db.query.hard.clauses;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.query.hard.HardQueryBinder;
import dalveza.esp.db.query.hard.HardQueryBuilder;
import dalveza.esp.db.query.hard.HardQueryField;
import dalveza.esp.db.query.hard.operators.HardRelationOperator;
import dalveza.esp.dto.Attribute;

///////////////////////////////////////////////////////////////////////////////
// HardSubqueryWhereClause class
///////////////////////////////////////////////////////////////////////////////
public class HardSubqueryWhereClause extends HardConceteWhereClause {

    private static final String RELATION_TARGETS_WITH_SUBQUERY     = "query.criterion.relation.targets.with-subquery";
    private static final String RELATION_SOURCES_WITH_SUBQUERY     = "query.criterion.relation.sources.with-subquery";

    HardQueryBuilder    builder;
    HardRelationOperator    qOperator;

    /**
     * builder must not be null here: its isSubquery value is read while choosing the operator,
     * before the key check.
     */
    public HardSubqueryWhereClause(HardQueryField field, String operator, String entityDefName, HardQueryBinder binder, HardQueryBuilder builder) {

        super(field, operator, entityDefName, binder);

        if (this.operator.equals(RELATION_SOURCES_WITH_SUBQUERY)) {
            // The first flag is true for the sources key and false for the targets key; the second
            // flag copies the nested builder's isSubquery value.
            qOperator = new HardRelationOperator(true, builder.isSubquery());
        } else if (this.operator.equals(RELATION_TARGETS_WITH_SUBQUERY)) {
            qOperator = new HardRelationOperator(false, builder.isSubquery());
        } else {
            // Any key besides the two relation sub-query keys fails at construction, so qOperator
            // is never left null.
            throw new IllegalArgumentException("Unknown operator: " + this.operator);
        }

        this.builder = builder;
    }

    public String toHqlFragment(boolean caseSensitive) throws IllegalQuerySyntaxException {

        // caseSensitive is not passed on; the nested builder's HQL is regenerated on every call
        // and handed to the operator.
        return(qOperator.toHqlFragment(this.field, this.field.getDefName(), builder.toHQL()));
    }

    public boolean isWhereNeeded() {
        return(true);
    }

    /**
     * Always true, so HardCompoundWhereClause uses toWhereFragment and toSqlString for this
     * clause, never its plain HQL.
     */
    public boolean isInClauseNeeded() {
        return(true);
    }

    public String toSelectFragment() {
        return(qOperator.getSelectFragment(field));
    }

    public String toWhereFragment() {
        return(qOperator.getWhereFragment(field));
    }

    public boolean isAttributeFromNeeded() {
        // Only the relation FROM join is ever requested; the attribute fragment method still
        // returns the field's FROM text.
        return(false);
    }

    public boolean isRelationFromNeeded() {
        return(true);
    }

    public String toAttributeFromFragment() {
        return(field.buildFromClause());
    }

    public String toRelationFromFragment() {
        return(field.buildFromClause());
    }

    public boolean isDistinctNeeded() {
        return(true);
    }

    @Override
    public void setOptions(Attribute[] options) throws IllegalQuerySyntaxException {
        if (null != this.builder) {
            this.builder.setOptions(options);
        }
    }
}
