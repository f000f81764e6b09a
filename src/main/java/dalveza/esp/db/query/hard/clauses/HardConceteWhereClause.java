/*
 * Base for clauses that test one query field, adding a way to render the clause on its own as a
 * complete query. toSqlString wraps this clause in a throwaway HardQueryBuilder without a session
 * and returns that builder's toHQL output, which a compound parent embeds inside "IN (...)".
 */
package dalveza.esp.db.query.hard.clauses;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.query.hard.HardQueryBinder;
import dalveza.esp.db.query.hard.HardQueryBuilder;
import dalveza.esp.db.query.hard.HardQueryField;

///////////////////////////////////////////////////////////////////////////////
// HardConceteWhereClause class
///////////////////////////////////////////////////////////////////////////////
public abstract class HardConceteWhereClause extends HardWhereClause {

    HardQueryField  field;

    public HardConceteWhereClause(HardQueryField field, String operator, String entityDefName, HardQueryBinder binder) {
        super(operator, entityDefName, binder);
        this.field      = field;
    }

    public String toSqlString() throws IllegalQuerySyntaxException {

        // The builder is built for this single clause with a null session; the text comes from
        // HardQueryBuilder.toHQL.
        HardQueryBuilder tempQueryBuilder = new HardQueryBuilder(entityDefName, this, binder, null, true);
        return(tempQueryBuilder.toHQL());
    }
}
