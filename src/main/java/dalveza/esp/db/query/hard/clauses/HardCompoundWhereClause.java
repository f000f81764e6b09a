/*
 * Combines several child where clauses into one HQL condition, or into a NOT-IN test over two
 * sub-queries, depending on the operator key it was built with. toHqlFragment dispatches on that
 * key: AND and OR join each child's text with the keyword, and NOT-IN builds two nested query
 * builders over the two children. A child whose conditions are only reachable through an id
 * sub-select is emitted as "whereFragment IN (subselect)" instead of its plain HQL text. The
 * compound itself always selects and filters on "id", needs no FROM joins of its own, and forwards
 * options to every child.
 */
package dalveza.esp.db.query.hard.clauses;

import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.query.hard.HardQueryBinder;
import dalveza.esp.db.query.hard.HardQueryBuilder;
import dalveza.esp.dto.Attribute;

import org.hibernate.Session;

///////////////////////////////////////////////////////////////////////////////
// HardCompoundWhereClause class
///////////////////////////////////////////////////////////////////////////////
public class HardCompoundWhereClause extends HardWhereClause {

    /**
     * Keyword text placed between child fragments; toHqlFragment passes these fields themselves,
     * which the loop below relies on when it compares by identity.
     */
    private String operatorAND      = "AND";
    private String operatorOR       = "OR";

    /**
     * Children in the order they are rendered; setOptions forwards to each of them.
     */
    HardWhereClause[]    whereClauses;
    boolean              isSubquery;
    /**
     * Handed to the nested query builders of the NOT-IN form only.
     */
    Session              session;

    public HardCompoundWhereClause(String operator, String entityDefName, HardQueryBinder binder,
                                    HardWhereClause[] whereClauses, boolean isSubquery, Session session) {
        super(operator, entityDefName, binder);
        this.whereClauses = whereClauses;
        this.isSubquery = isSubquery;
        this.session = session;
    }

    public String toHqlFragment(boolean caseSensitive) throws IllegalQuerySyntaxException {
        String hqlFragment;
        // Only these three operator keys are accepted; any other key fails with
        // IllegalArgumentException rather than producing text.
        if (operator.equals("query.operator.AND")) {
            hqlFragment = toCompoundHqlFragment(operatorAND, caseSensitive);
        } else if (operator.equals("query.operator.OR")) {
            hqlFragment = toCompoundHqlFragment(operatorOR, caseSensitive);
        } else if (operator.equals("query.operator.NOT-IN")) {
            hqlFragment = toNotInHqlFragment();
        } else {
            throw new IllegalArgumentException("Unknown operator: " + operator);
        }
        return hqlFragment;
    }

    /**
     * Empty or null child fragments are skipped without emitting the keyword, so no operator ever
     * dangles. Example with OR: a child giving "a = 1" and a child needing a sub-select "select x"
     * with where fragment "W" produce " a = 1\n OR W IN (\nselect x)\n".
     */
    String toCompoundHqlFragment(String operator, boolean caseSensitive) throws IllegalQuerySyntaxException {
        StringBuffer hqlFragment = new StringBuffer(1000);
        // No children gives an empty string, not an always-true or always-false condition.
        if (whereClauses.length == 0) {
            return "";
        }
        boolean needOperatorInsertion = false;
        for (int i = 0; i < whereClauses.length; i++) {
            boolean inClauseNeeded = (whereClauses[i].isInClauseNeeded());
            // True only when called with the operatorOR field itself; under OR an entity-defname
            // criterion is forced into sub-select form.
            if ((operator == operatorOR) && (whereClauses[i].operator.equals("query.criterion.entity.defname"))) {
                inClauseNeeded = true;
            }

            if (inClauseNeeded) {
                //Subquery
                String sqlSubselect = whereClauses[i].toSqlString();
                if ((sqlSubselect != null) && (sqlSubselect.trim().length() > 0)) {
                    // The keyword goes in only after some earlier child actually produced text.
                    if (needOperatorInsertion) {
                        hqlFragment.append(" ");
                        hqlFragment.append(operator);
                        hqlFragment.append(" ");
                    }
                   
                    hqlFragment.append(whereClauses[i].toWhereFragment());
                    hqlFragment.append(" IN (\n");
                    hqlFragment.append(sqlSubselect);
                    hqlFragment.append(")\n");
                    needOperatorInsertion = true;
                }
            } else {
                //HQL
                String hqlWhereFragment = whereClauses[i].toHqlFragment(caseSensitive);
                if ((hqlWhereFragment != null) && (hqlWhereFragment.trim().length() > 0)) {
                    if (needOperatorInsertion) {
                        hqlFragment.append(" ");
                        hqlFragment.append(operator);
                        hqlFragment.append(" ");
                    }
                    hqlFragment.append(" ");
                    hqlFragment.append(hqlWhereFragment);
                    hqlFragment.append("\n");
                    needOperatorInsertion = true;
                }
            }
        }
        return hqlFragment.toString();
    }

    String toNotInHqlFragment() throws IllegalQuerySyntaxException {
        //This is the NOT-IN operator. The query is split in two: ids in the first subclause
        //and not in the second one
        StringBuffer hqlFragment = new StringBuffer(1000);
        // Any other child count is rejected, since the form is "in the first set and not in the
        // second".
        if (whereClauses.length != 2) {
            throw new IllegalArgumentException("NOT-IN operator needs exactly 2 subclauses");
        }
        
        HardQueryBuilder clause1 = new HardQueryBuilder(whereClauses[0].entityDefName, whereClauses[0], binder, session, true);
        // Each builder is put in GUIDS_MODE before toHQL is called, so the mode governs the
        // sub-query text embedded below.
        clause1.setMode(QueryBuilderIF.Mode.GUIDS_MODE);
        HardQueryBuilder clause2 = new HardQueryBuilder(whereClauses[1].entityDefName, whereClauses[1], binder, session, true);
        clause2.setMode(QueryBuilderIF.Mode.GUIDS_MODE);
        
        hqlFragment.append(toSelectFragment());
        hqlFragment.append(" IN (\n");
        hqlFragment.append(clause1.toHQL());
        hqlFragment.append(") AND ");
        hqlFragment.append(toSelectFragment());
        hqlFragment.append(" NOT IN (\n");
        hqlFragment.append(clause2.toHQL());
        hqlFragment.append(")\n");
        return hqlFragment.toString();
    }

    /**
     * Always renders case-sensitively, through the no-argument toHqlFragment.
     */
    public String toSqlString() throws IllegalQuerySyntaxException {
        return toHqlFragment();
    }

    /**
     * Null children are skipped; the result is true as soon as one child needs a where clause, and
     * false for no children.
     */
    public boolean isWhereNeeded() {

        boolean retVal = false;
        for (int i = 0; i < whereClauses.length; i++) {
            if (whereClauses[i] == null) {
                continue;
            }

            if (whereClauses[i].isWhereNeeded()) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    public String toSelectFragment() {
        return "id";
    }

    public String toWhereFragment() {
        return "id";
    }

    public boolean isAttributeFromNeeded() {
        return false;
    }

    public boolean isRelationFromNeeded() {
        return false;
    }

    public String toAttributeFromFragment() {
        return "";
    }

    public String toRelationFromFragment() {
        return "";
    }

    public boolean isDistinctNeeded() {
        // False only for NOT-IN, whose text is already two id set tests.
        return (!operator.equals("query.operator.NOT-IN"));
    }

    public void setOptions(Attribute[] options) throws IllegalQuerySyntaxException {
        for (HardWhereClause whereClause : whereClauses) {
            whereClause.setOptions(options);
        }
    }
}
