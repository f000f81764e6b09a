/*
 * Abstract base of every where clause in this query model, giving the contract a query builder and
 * a compound clause use to assemble HQL. Each clause tells whether it needs a where clause or an
 * IN sub-select and which FROM joins, and renders its select, where and full fragments. The
 * operator key, entity definition name and binder are held as package-visible fields that
 * subclasses and compound parents read directly.
 */
package dalveza.esp.db.query.hard.clauses;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.query.hard.HardQueryBinder;
import dalveza.esp.dto.Attribute;

///////////////////////////////////////////////////////////////////////////////
// HardWhereClause class
///////////////////////////////////////////////////////////////////////////////
public abstract class HardWhereClause {

    /**
     * Operator key such as "query.operator.AND"; subclasses pick their rendering from it.
     */
    String                  operator;
    String                  entityDefName;
    HardQueryBinder         binder;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    HardWhereClause(String operator, String entityDefName, HardQueryBinder binder) {
        this.operator = operator;
        this.entityDefName = entityDefName;
        this.binder = binder;
    }

    public abstract boolean isWhereNeeded();
    /**
     * Default false: the compound parent embeds the clause's own HQL instead of an IN sub-select.
     */
    public boolean isInClauseNeeded() {
        return(false);
    }

    public abstract String toHqlFragment(boolean caseSensitive) throws IllegalQuerySyntaxException;

    /**
     * Defaults to case-sensitive rendering.
     */
    public String toHqlFragment() throws IllegalQuerySyntaxException {
        return(toHqlFragment(true));
    }

    public abstract String toSqlString() throws IllegalQuerySyntaxException;

    public abstract String toSelectFragment();
    public abstract String toWhereFragment();

    public abstract boolean isAttributeFromNeeded();
    public abstract String toAttributeFromFragment();

    public abstract boolean isRelationFromNeeded();
    public abstract String toRelationFromFragment();

    public HardQueryBinder getQueryBinder() {
        return(binder);
    }

    /**
     * Default does nothing; clauses that own a nested builder or children forward the options.
     */
    public void setOptions(Attribute[] options) throws IllegalQuerySyntaxException {}
}
