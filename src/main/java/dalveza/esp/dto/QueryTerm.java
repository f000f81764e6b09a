package dalveza.esp.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A data transfer object that holds one term in a search query.
 *
 */
public class QueryTerm extends DTO {

    private static final long serialVersionUID = 1L;

    /**
     * Every public static final String in this class must satisfy exactly one of
     * isLogicalOperator, isSimpleOperator or isComplexOperator. QueryTermTest collects these
     * constants by reflection and fails otherwise, so a new constant must be added to exactly one
     * of those predicates.
     */
    public static final String Q_OP_AND = "query.operator.AND";
    public static final String Q_OP_OR = "query.operator.OR";
    public static final String Q_OP_NOTIN = "query.operator.NOT-IN";

    public static final String Q_CRIT_ALL_ENTS = "query.criterion.entity.all-entities";
    public static final String Q_CRIT_ENT_GUIDS = "query.criterion.entity.guids";
    public static final String Q_CRIT_ENT_DEFNAME = "query.criterion.entity.defname";
    public static final String Q_CRIT_ATTR_NOT_NULL = "query.criterion.attribute.non-null-value";
    public static final String Q_CRIT_ATTR_NULL = "query.criterion.attribute.null-value";
    public static final String Q_CRIT_ATTR_VAL_EQ = "query.criterion.attribute.value-eq";
    public static final String Q_CRIT_ATTR_VAL_NEQ = "query.criterion.attribute.value-neq";
    public static final String Q_CRIT_ATTR_VAL_CONTAINS = "query.criterion.attribute.value-contains";
    public static final String Q_CRIT_ATTR_VAL_STARTS_WITH = "query.criterion.attribute.value-starts-with";
    public static final String Q_CRIT_ATTR_VAL_ENDS_WITH = "query.criterion.attribute.value-ends-with";
    public static final String Q_CRIT_ATTR_VAL_NOT_CONTAINS = "query.criterion.attribute.value-not-contains";
    public static final String Q_CRIT_ATTR_VAL_NOT_STARTS_WITH = "query.criterion.attribute.value-not-starts-with";
    public static final String Q_CRIT_ATTR_VAL_NOT_ENDS_WITH = "query.criterion.attribute.value-not-ends-with";
    public static final String Q_CRIT_ATTR_VAL_LT = "query.criterion.attribute.value-lt";
    public static final String Q_CRIT_ATTR_VAL_GT = "query.criterion.attribute.value-gt";
    public static final String Q_CRIT_ATTR_VAL_LE = "query.criterion.attribute.value-le";
    public static final String Q_CRIT_ATTR_VAL_GE = "query.criterion.attribute.value-ge";
    public static final String Q_CRIT_REL_SRC = "query.criterion.relation.sources";
    public static final String Q_CRIT_REL_TARG = "query.criterion.relation.targets";
    public static final String Q_CRIT_REL_SRC_SUBQRY = "query.criterion.relation.sources.with-subquery";

    public static final String Q_CRIT_REL_TARG_SUBQRY = "query.criterion.relation.targets.with-subquery";
    private String operator;
    private String criteriaDefName;
    private String entityDefName;
    private String[] values;
    /**
     * Starts as an empty list, so a default-constructed term returns an empty array from
     * getSubqueries. The other constructors and setSubqueries can leave it null instead. toString
     * omits both cases, but toXML writes an empty subqueries element for the empty one.
     */
    private Collection<QueryTerm> subqueries = new ArrayList<>();

    /**
     * Construct a QueryTerm Object
     * @param operator the value for the operator
     * @param criteriaDefName the def name of the entity attribute that is being searched on
     * @param entityDefName the def name of the entity that is being searched on
     * @param values an array of String values that are the match terms
     * @param subqueries an array of QueryTerms
     */
    public QueryTerm(String operator, String criteriaDefName, String entityDefName, String[] values, QueryTerm[] subqueries) {
        this.operator = operator;
        this.criteriaDefName = criteriaDefName;
        this.entityDefName = entityDefName;
        // The values array is kept by reference, so later changes the caller makes to its elements
        // show through this term and through getValues.
        this.values = values;

        // Null is kept as null rather than an empty list. A non-null array is copied into a new
        // list, so later writes to the caller's array do not reach this term.
        if (null == subqueries) {
            this.subqueries = null;
        } else {
            this.subqueries = new ArrayList<>(Arrays.asList(subqueries));
        }
    }

    /**
     * Construct a QueryTerm Object with only operator, name and defName
     * @param operator the operator
     * @param criteriaDefName the def name of the entity attribute that is being searched on
     * @param entityDefName the def name of the entity that is being searched on
     */
    public QueryTerm(String operator, String criteriaDefName, String entityDefName) {
        this(operator, criteriaDefName, entityDefName, null, null);
    }

    /**
     * Construction a QueryTerm Object with operator and values
     * @param operator the query operator
     * @param criteriaDefName the def name of the entity attribute that is being searched on
     * @param entityDefName the def name of the entity that is being searched on
     * @param values an array of match term values
     */
    public QueryTerm(String operator, String criteriaDefName, String entityDefName, String[] values) {
        this(operator, criteriaDefName, entityDefName, values, null);
    }

    /**
     * Construction a QueryTerm Object with operator, name, defName, and single value
     * @param operator the operator
     * @param criteriaDefName the def name of the entity attribute that is being searched on
     * @param entityDefName the def name of the entity that is being searched on
     * @param value a single match term value
     */
    public QueryTerm(String operator, String criteriaDefName, String entityDefName, String value) {
        // A null value still yields a one-element array holding null, not null values. toString
        // and toXML then print that element as the text null.
        this(operator, criteriaDefName, entityDefName, new String[]{value}, null);
    }

    /**
     * Contruction a QueryTerm Object with operator, name, defName, and subqueries
     * @param operator the operator
     * @param criteriaDefName the def name of the entity attribute that is being searched on
     * @param entityDefName the def name of the entity that is being searched on
     * @param subqueries an array of QueryTerms
     */
    public QueryTerm(String operator, String criteriaDefName, String entityDefName, QueryTerm[] subqueries) {
        this(operator, criteriaDefName, entityDefName, null, subqueries);
    }

    /**
     * The one name fills both criteriaDefName and entityDefName.
     */
    public QueryTerm(String operator, String entityDefName, QueryTerm[] subqueries) {
        this(operator, entityDefName, entityDefName, null, subqueries);
    }

    /**
     * Default constructor
     */
    public QueryTerm() {
    }

    /**
     * Get the defined name for this query term
     * @return String
     */
    public String getCriteriaDefName() {
        return this.criteriaDefName;
    }

    /**
     * Set the defined name for this query term
     * @param defName
     */
    public void setCriteriaDefName(String defName) {
        this.criteriaDefName = defName;
    }

    /**
     * Get the entity definition name
     * @return the entity def name
     */
    public String getEntityDefName() {
        return this.entityDefName;
    }

    /**
     * Set the entity definition name
     * @param entityDefName
     */
    public void setEntityDefName(String entityDefName) {
        this.entityDefName = entityDefName;
    }

    /**
     * Get the query operator
     * @return String
     */
    public String getOperator() {
        return this.operator;
    }

    /**
     * Set the query operator.
     * @param operator the query operator
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Gets the subqueries array
     * @return QueryTerm[]
     */
    public QueryTerm[] getSubqueries() {
        // Returns a fresh array on each call, so changing its slots does not alter the list,
        // though the QueryTerm elements themselves are shared.
        if (this.subqueries == null) {
            return null;
        }
        QueryTerm[] qts = this.subqueries.toArray(new QueryTerm[0]);
        return qts;
    }

    /**
     * Set the subqueries array
     * @param subqueries an array of QueryTerms
     */
    public void setSubqueries(QueryTerm[] subqueries) {

        if (null == subqueries) {
            this.subqueries = null;
        } else {
            this.subqueries = new ArrayList<>(Arrays.asList(subqueries));
        }
    }

    /**
     * Gets the values array
     * @return String[]
     */
    public String[] getValues() {
        return values;
    }

    /**
     * Set the values array
     * @param values an array of String values that are the match terms
     */
    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * Add a QueryTerm to the internal subqueries array
     * @param qt a QueryTerm
     */
    public void addSubquery(QueryTerm qt) {
        // Rebuilds the list if it was set to null, so adding after a null assignment still works.
        if (this.subqueries == null) {
            this.subqueries = new ArrayList<>();
        }
        this.subqueries.add(qt);
    }

    @Override
    public String toString() {

        // This recurses through the subqueries, so no term may appear among its own nested
        // subqueries, and every subquery element must be non-null.
        String vals = "";
        String subQs = "";
        if (this.getValues() != null) {
            for (int i = 0; i < this.getValues().length; i++) {
                if (i != 0) {
                    vals += ", ";
                }
                String val = this.getValues()[i];
                vals += val;
            }
        }

        if (this.getSubqueries() != null) {
            for (int i = 0; i < this.getSubqueries().length; i++) {
                if (i != 0) {
                    subQs += ", ";
                }
                String subQ = this.getSubqueries()[i].toString();
                subQs += subQ;
            }
        }
        String fullOp = getOperator();
        // Keeps the text after the last dot: "query.operator.AND" gives "AND" and
        // "query.criterion.attribute.value-eq" gives "value-eq". With no dot, lastIndexOf returns
        // -1, so the whole string is kept.
        String shortOp = fullOp == null ? null : fullOp.substring(fullOp.lastIndexOf(".") + 1);
        String ret = "QT: [OP:" + shortOp;
        if (this.getCriteriaDefName() != null) {
            ret += " CRITERIA:" + this.getCriteriaDefName();
        }
        if (this.getEntityDefName() != null) {
            ret += " ENTITY-DEF:" + this.getEntityDefName();
        }
        // An empty values array is treated like null and leaves VALS out.
        if (this.getValues() != null && this.getValues().length != 0) {
            ret += " VALS:" + vals;
        }
        if (this.getSubqueries() != null && this.getSubqueries().length != 0) {
            ret += " SUBQS: {" + subQs + "}";
        }
        ret += "]";
        return ret;
    }

    /**
     * tabs sets the indent of the opening and closing tags, and child elements sit one tab deeper.
     * Each subquery is written at tabs + 2, so it nests inside the subqueries element at tabs + 1.
     */
    public String toXML(int tabs) {
        String tabString = "";
        for (int n = 0; n < tabs; n++) {
            tabString += "\t";
        }

        StringBuffer buf = new StringBuffer();
        buf.append(tabString + "<query-term");

        if (getOperator() != null) {
            buf.append(" operator=\"" + getOperator() + "\"");
        }
        if (getCriteriaDefName() != null) {
            buf.append(" criteriaDefname=\"" + getCriteriaDefName() + "\"");
        }
        if (getEntityDefName() != null) {
            buf.append(" entityDefname=\"" + getEntityDefName() + "\"");
        }
        buf.append(">\n");

        // Unlike toString, a non-null but empty array still produces an empty values or subqueries
        // element here.
        if (this.getValues() != null) {
            buf.append(tabString + "\t<values>\n");
            for (String value : getValues()) {
                buf.append(tabString + "\t\t<value>" + value + "</value>\n");
            }
            buf.append(tabString + "\t</values>\n");
        }
        if (this.getSubqueries() != null) {
            buf.append(tabString + "\t<subqueries>\n");
            for (QueryTerm subquery : getSubqueries()) {
                buf.append(subquery.toXML(tabs + 2));
            }
            buf.append(tabString + "\t</subqueries>\n");
        }
        buf.append(tabString + "</query-term>\n");

        return buf.toString();
    }

    /**
     * op must not be null, since all four predicates call equals on it.
     */
    public static boolean isLogicalOperator(String op) {
        return op.equals(Q_OP_AND) || op.equals(Q_OP_OR) || op.equals(Q_OP_NOTIN);
    }

    /**
     * These are the criteria that need no nested term: attribute tests, entity selectors and the
     * plain relation criteria.
     */
    public static boolean isSimpleOperator(String op) {
        return op.equals(Q_CRIT_ATTR_NOT_NULL) || op.equals(Q_CRIT_ATTR_NULL)
                || op.equals(Q_CRIT_ATTR_VAL_EQ) || op.equals(Q_CRIT_ATTR_VAL_NEQ)
                || op.equals(Q_CRIT_ATTR_VAL_CONTAINS) || op.equals(Q_CRIT_ATTR_VAL_STARTS_WITH)
                || op.equals(Q_CRIT_ATTR_VAL_ENDS_WITH) || op.equals(Q_CRIT_ATTR_VAL_NOT_CONTAINS)
                || op.equals(Q_CRIT_ATTR_VAL_NOT_STARTS_WITH) || op.equals(Q_CRIT_ATTR_VAL_NOT_ENDS_WITH)
                || op.equals(Q_CRIT_ATTR_VAL_LT) || op.equals(Q_CRIT_ATTR_VAL_GT)
                || op.equals(Q_CRIT_ATTR_VAL_LE) || op.equals(Q_CRIT_ATTR_VAL_GE)
                || op.equals(Q_CRIT_ENT_GUIDS) || op.equals(Q_CRIT_ENT_DEFNAME)
                || op.equals(Q_CRIT_ALL_ENTS) || op.equals(Q_CRIT_REL_SRC)
                || op.equals(Q_CRIT_REL_TARG);
    }

    /**
     * These are the relation criteria whose terms carry subqueries; their plain forms belong to
     * isSimpleOperator.
     */
    public static boolean isComplexOperator(String op) {
        return op.equals(Q_CRIT_REL_SRC_SUBQRY) || op.equals(Q_CRIT_REL_TARG_SUBQRY);
    }

    /**
     * This is a subset of the simple operators and sits outside the three-way split. EQ, NEQ and
     * the ordering comparisons are not string matching.
     */
    public static boolean isStringMatchingOp(String op) {
        return op.equals(Q_CRIT_ATTR_VAL_CONTAINS) || op.equals(Q_CRIT_ATTR_VAL_NOT_CONTAINS)
                || op.equals(Q_CRIT_ATTR_VAL_STARTS_WITH) || op.equals(Q_CRIT_ATTR_VAL_NOT_STARTS_WITH)
                || op.equals(Q_CRIT_ATTR_VAL_ENDS_WITH) || op.equals(Q_CRIT_ATTR_VAL_NOT_ENDS_WITH);
    }
}
