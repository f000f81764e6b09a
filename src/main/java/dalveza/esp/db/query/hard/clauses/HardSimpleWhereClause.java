/*
 * Single-field where clause whose rendering is delegated entirely to an operator object looked up
 * from its operator key. The operator decides the HQL text, whether a where clause or an IN
 * sub-select is needed, and which select and where fragments to use, while the field supplies its
 * FROM fragment. Options are forwarded to the builder given at construction, when there is one.
 */
package dalveza.esp.db.query.hard.clauses;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.query.hard.HardQueryBinder;
import dalveza.esp.db.query.hard.HardQueryBuilder;
import dalveza.esp.db.query.hard.HardQueryField;
import dalveza.esp.db.query.hard.operators.HardOperatorFactory;
import dalveza.esp.db.query.hard.operators.HardQueryOperator;
import dalveza.esp.dto.Attribute;

///////////////////////////////////////////////////////////////////////////////
// HardSimpleWhereClause class
///////////////////////////////////////////////////////////////////////////////
public class HardSimpleWhereClause extends HardConceteWhereClause {

    /**
     * May be null; setOptions checks for that.
     */
    HardQueryBuilder    builder;
    HardQueryOperator   qOperator;

    public HardSimpleWhereClause(HardQueryField field, String operator, String entityDefName, HardQueryBinder binder, HardQueryBuilder builder) {

        super(field, operator, entityDefName, binder);

        this.builder                = builder;
        // Resolved once, from the operator key as stored by the superclass, so every later call
        // uses the same operator object.
        this.qOperator              = HardOperatorFactory.getInstance().getOperator(this.operator);
    }

    public String toHqlFragment(boolean caseSensitive) {
        // The field's definition name is passed alongside the field to the operator.
        return(qOperator.toHqlFragment(this.field, this.field.getDefName(), caseSensitive));
    }

    public boolean isWhereNeeded() {
        return(qOperator.isWhereNeeded(field));
    }

    public boolean isInClauseNeeded() {
        return(qOperator.isInClauseNeeded(field));
    }

    public String toSelectFragment() {
        return(qOperator.getSelectFragment(field));
    }

    public String toWhereFragment() {
        return(qOperator.getWhereFragment(field));
    }

    public boolean isAttributeFromNeeded() {
        // A FROM join is reported only when the operator needs one and the field is an attribute;
        // isRelationFromNeeded is the same test for relation fields.
        return(qOperator.isFromNeeded(field) && field.isAttribute());
    }

    public String toAttributeFromFragment() {
        // Attribute and relation FROM fragments both come from field.buildFromClause; the
        // is...FromNeeded checks decide which one the caller uses.
        return(field.buildFromClause());
    }

    public boolean isRelationFromNeeded() {
        return(qOperator.isFromNeeded(field) && field.isRelation());
    }

    public String toRelationFromFragment() {
        return(field.buildFromClause());
    }

    @Override
    public void setOptions(Attribute[] options) throws IllegalQuerySyntaxException {
        if (null != this.builder) {
            this.builder.setOptions(options);
        }
    }
}
