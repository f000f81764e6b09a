package dalveza.esp.db;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Usage:
 * <pre>
 * Query q = new Query(someDefName).and().eq("lat", "35").eq("lng", "-125").end();
 * </pre>
 *
 * @see QueryTerm for details
 */
public class Query {

    /**
     * Defname for the Canonical AccessGroup
     */
    public static final String CANONICAL_GROUPS = "esp.group";

    /**
     * Defname for the Canonical PermissionSet
     */
    public static final String CANONICAL_PERMISSIONS = "esp.permset";

    /**
     * Defname for the Canonical Role
     */
    public static final String CANONICAL_ROLES = "esp.role";

    /**
     * Defname for the Canonical User
     */
    public static final String CANONICAL_USERS = "esp.user";

    /**
     * Root term. It stays null until the first term is added. That first term becomes the root,
     * and later top-level terms become its subqueries.
     */
    protected QueryTerm theQuery;
    /**
     * Applied to the root only by toQueryTerm. A null value leaves the root's definition name
     * untouched.
     */
    protected String entityDefName;
    /**
     * Stack of open operator terms. New terms attach to the last entry, or to theQuery when the
     * stack is empty. and(), or() and the with-subquery methods push; end() pops.
     */
    protected List<QueryTerm> queryTermToAddTo;

    /**
     * Create a new, empty Query.
     *
     * @param entityDefName The entity definition name set on the resulting QueryTerm; may be null
     */
    public Query(String entityDefName) {
        queryTermToAddTo = new ArrayList<QueryTerm>();
        theQuery = null;
        this.entityDefName = entityDefName;
    }

    /**
     * Gets the internal queryTerm that has the subqueries and operators on it
     *
     * @return The internal QueryTerm this Query builds up
     */
    public QueryTerm toQueryTerm() {
        // When entityDefName is non-null, at least one term must have been added first, because
        // theQuery is still null before that. The name is set on the root on every call.
        if (entityDefName != null) {
            theQuery.setEntityDefName(entityDefName);
        }
        
        return theQuery;
    }

    /**
     * End the last opening paren, but don't specify any operators
     *
     * @return 'this' Query for chainability
     */
    public Query end() {
        // Pops the innermost open term, so it must match an earlier push. On an empty stack,
        // remove(-1) throws IndexOutOfBoundsException.
        queryTermToAddTo.remove(queryTermToAddTo.size() - 1);
        return this;
    }

    /**
     * Add an AND to to the queryterm
     *
     * @return 'this' Query for chainability
     */
    public Query and() {
        QueryTerm queryTerm = new QueryTerm("query.operator.AND", null, null, null, null);
        // Attach before pushing, so the AND lands in the enclosing term (or becomes the root)
        // instead of being nested under itself.
        addQueryTerm(queryTerm);
        queryTermToAddTo.add(queryTerm);
        return this;
    }

    /**
     * Add an OR to to the queryterm
     *
     * @return 'this' Query for chainability
     */
    public Query or() {
        QueryTerm queryTerm = new QueryTerm("query.operator.OR", null, null, null, null);
        // Same order as and(): attach to the enclosing term first, then open this term for the
        // criteria that follow.
        addQueryTerm(queryTerm);
        queryTermToAddTo.add(queryTerm);
        return this;
    }

    /**
     * Put the 'leftQuery' in a notIn query, with 'rightQuery' as the query its selecting values not
     * in
     *
     * @return 'this' Query for chainability
     */
    public Query notIn(Query leftQuery, Query rightQuery) {
        QueryTerm queryTerm = new QueryTerm("query.operator.NOT-IN", null, null, null, null);
        // Subquery order is left, then right. Each operand's toQueryTerm also sets that operand's
        // own entityDefName on its root.
        queryTerm.addSubquery(leftQuery.toQueryTerm());
        queryTerm.addSubquery(rightQuery.toQueryTerm());
        // NOT-IN is attached but not pushed, so no end() is needed after it.
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Add an ALL ENTITIES criterion to this query
     *
     * @return 'theQuery', but with an ALL ENTITIES criterion added on, for chainability
     */
    public Query allEntities() {
        // Leaf criteria like this one are attached but never pushed, so they need no end().
        QueryTerm queryTerm = new QueryTerm("query.criterion.entity.all-entities", null, null, null, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a defname query
     *
     * @return 'theQuery', but with defname added on, for chainability
     */
    public Query defName(String entityDefName) {
        // The definition name is passed as both the first and the second QueryTerm argument.
        QueryTerm queryTerm = new QueryTerm("query.criterion.entity.defname", entityDefName,
                entityDefName, null, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Add a GUID IN term to the query
     *
     * @param values GUIDs to match
     * @return 'theQuery', but with a guid IN criterion added on, for chainability
     */
    public Query guids(String[] values) {
        // The values array is stored as passed. A null or empty array is not checked here.
        QueryTerm queryTerm = new QueryTerm("query.criterion.entity.guids", null, null, values, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Add an IS NULL criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @return 'theQuery', but with an IS NULL criterion added on, for chainability
     */
    public Query isNull(String attributeDefName, String value) {
        // The given value is stored as the single values entry, the same way the comparison
        // criteria store theirs.
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.null-value", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Add an IS NOT NULL criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @return 'theQuery', but with an IS NOT NULL criterion added on, for chainability
     */
    public Query isNotNull(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.non-null-value", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds an 'equals' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with an 'equals' criterion added on, for chainability
     */
    public Query eq(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-eq", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'not equals' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'not equals' criterion added on, for chainability
     */
    public Query ne(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-neq", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'less than' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'less than' criterion added on, for chainability
     */
    public Query lt(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-lt", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'greater than' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'greater than' criterion added on, for chainability
     */
    public Query gt(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-gt", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'less than or equals' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'less than or equals' criterion added on, for chainability
     */
    public Query le(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-le", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'greater than or equals' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'greater than or equals' criterion added on, for chainability
     */
    public Query ge(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-ge", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'contains' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'contains' criterion added on, for chainability
     */
    public Query contains(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-contains", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'starts-with' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'starts-with' criterion added on, for chainability
     */
    public Query startsWith(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-starts-with", attributeDefName, null,
                new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'starts-with' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'starts-with' criterion added on, for chainability
     */
    public Query endsWith(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-ends-with", attributeDefName,
                null, new String[]{value}, null);
        addQueryTerm(queryTerm);
        return this;
    }

    /**
     * Adds a 'doesntContain' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'doesntContain' criterion added on, for chainability
     */
    public Query doesntContain(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-not-contains", attributeDefName,
                null, new String[]{value}, null);
        addQueryTerm(queryTerm);

        return this;
    }

    /**
     * Adds a 'doesntStartWith' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'doesntStartWith' criterion added on, for chainability
     */
    public Query doesntStartWith(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-not-starts-with",
                attributeDefName, null, new String[]{value}, null);
        addQueryTerm(queryTerm);

        return this;
    }

    /**
     * Adds a 'doesntEndWith' criterion to 'theQuery'
     *
     * @param attributeDefName The attribute definition of the value; e.g. age, firstName
     * @param value The value; e.g. 24, "John"
     * @return 'theQuery', but with a 'doesntEndWith' criterion added on, for chainability
     */
    public Query doesntEndWith(String attributeDefName, String value) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.attribute.value-not-ends-with",
                attributeDefName, null, new String[]{value}, null);
        addQueryTerm(queryTerm);

        return this;
    }

    /**
     * Adds a 'relationSources' criterion to 'theQuery'. Finds all source entities of this relation,
     * with the target GUID's values
     *
     * @param relationDefName The relation definition name to drag up
     * @param targetGuid The guid of the target to find sources of
     * @return 'theQuery', but with a 'relationSources' criterion added on, for chainability
     */
    public Query relationSources(String relationDefName, String targetGuid) {
        // A null target guid gives a null values array, not an array holding null.
        QueryTerm queryTerm = new QueryTerm("query.criterion.relation.sources", relationDefName, null,
                targetGuid == null ? null : new String[]{targetGuid}, null);
        addQueryTerm(queryTerm);

        return this;
    }

    /**
     * Adds a 'relationSourcesWithSubquery' criterion to 'theQuery'. Finds all source entities of
     * this relation, with a subquery specifying target criteria to filter on
     *
     * @param relationDefName The relation definition name to drag up
     * @return 'theQuery', but with a 'relationSourcesWithSubquery' criterion added on, for
     * chainability
     */
    public Query relationSourcesWithSubquery(String relationDefName) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.relation.sources.with-subquery",
                relationDefName, null, null, null);
        addQueryTerm(queryTerm);
        // Pushed so the following criteria become its subquery. Close it with end().
        queryTermToAddTo.add(queryTerm);

        return this;
    }

    /**
     * Adds a 'relationTargets' criterion to 'theQuery'. Finds all target entities of this relation,
     * with the source GUID's values
     *
     * @param relationDefName The relation definition name to drag up
     * @param sourceGuid The guid of the source to find targets of
     * @return 'theQuery', but with a 'relationTargets' criterion added on, for chainability
     */
    public Query relationTargets(String relationDefName, String sourceGuid) {
        // A null source guid gives a null values array, mirroring relationSources.
        QueryTerm queryTerm = new QueryTerm("query.criterion.relation.targets", relationDefName, null,
                sourceGuid == null ? null : new String[]{sourceGuid}, null);
        addQueryTerm(queryTerm);

        return this;
    }

    /**
     * Adds a 'relationTargtesWithSubquery' criterion to 'theQuery'. Finds all target entities of
     * this relation, with a subquery specifying source criteria to filter on
     *
     * @param relationDefName The relation definition name to drag up
     * @return 'theQuery', but with a 'relationTargetsWithSubquery' criterion added on, for
     * chainability
     */
    public Query relationTargetsWithSubquery(String relationDefName) {
        QueryTerm queryTerm = new QueryTerm("query.criterion.relation.targets.with-subquery",
                relationDefName, null, null, null);
        addQueryTerm(queryTerm);
        // Same as relationSourcesWithSubquery: the following criteria describe the sources until
        // end().
        queryTermToAddTo.add(queryTerm);

        return this;
    }

    /**
     * Adds a new sub query term onto this.theQuery
     *
     * @param queryTerm New QueryTerm to add on, tacking onto 'theQuery'
     */
    private void addQueryTerm(QueryTerm queryTerm) {
        // Example: and().eq("a","1").eq("b","2").end() yields a root AND with two subqueries.
        // Without and(), eq("a","1").eq("b","2") makes the "a" term the root, with the "b" term
        // nested under it.
        if (queryTermToAddTo.isEmpty()) {
            if (theQuery == null) {
                theQuery = queryTerm;
            } else {
                theQuery.addSubquery(queryTerm);
            }
        } else {
            // The last stack entry is the innermost open operator.
            QueryTerm qt = queryTermToAddTo.get(queryTermToAddTo.size() - 1);
            qt.addSubquery(queryTerm);
        }
    }

    // Utilities
    /**
     * Creates a single empty Entity return template representing a request for all entity
     * attributes and/or relations.
     */
    public static Entity makeReturnTemplate(boolean getAllAttributes, boolean getAllRelations) {
        // "*" as the only name requests everything. false passes null, which yields an empty
        // array.
        return makeReturnTemplate(getAllAttributes ? new String[]{"*"} : null, getAllRelations ? new String[]{"*"} : null);
    }

    /**
     * Creates a single empty Entity return template representing a request for the specified entity
     * attributes and relations
     */
    public static Entity makeReturnTemplate(Collection<String> attributeDefNames,
            Collection<String> relationDefNames) {
        Entity returnTemplate = new Entity();
        // A null collection sets an empty attribute array. An empty collection adds nothing and
        // leaves the Entity's attributes as constructed.
        if (null != attributeDefNames) {
            Iterator<String> it = attributeDefNames.iterator();
            while (it.hasNext()) {
                String attrDefName = it.next();
                Attribute attr = new Attribute();
                attr.setName(attrDefName);
                returnTemplate.addAttribute(attr);
            }
        } else {
            returnTemplate.setAttributes(new Attribute[0]);
        }
        // Relations follow the same null and empty rules as attributes.
        if (null != relationDefNames) {
            Iterator<String> it = relationDefNames.iterator();
            while (it.hasNext()) {
                String relDefName = it.next();
                Relation rel = new Relation();
                rel.setName(relDefName);
                returnTemplate.addRelation(rel);
            }
        } else {
            returnTemplate.setRelations(new Relation[0]);
        }
        return returnTemplate;
    }

    /**
     * Creates a single empty Entity return template representing a request for the specified entity
     * attributes and relations
     */
    public static Entity makeReturnTemplate(String[] attributeDefNames, String[] relationDefNames) {
        Entity returnTemplate = new Entity();
        // Same rules as the Collection overload. Names, including null elements, are used
        // unchanged.
        if (null != attributeDefNames) {
            for(String attrDefName : attributeDefNames)
            {
                Attribute attr = new Attribute();
                attr.setName(attrDefName);
                returnTemplate.addAttribute(attr);
            }
        } else {
            returnTemplate.setAttributes(new Attribute[0]);
        }
        if (null != relationDefNames) {
            for(String relDefName : relationDefNames)
            {
                Relation rel = new Relation();
                rel.setName(relDefName);
                returnTemplate.addRelation(rel);
            }
        } else {
            returnTemplate.setRelations(new Relation[0]);
        }
        return returnTemplate;
    }
}
