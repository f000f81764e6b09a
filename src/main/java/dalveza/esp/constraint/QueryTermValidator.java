/*
 * Validates query terms against a fixed table that maps each operator name to a
 * QueryTermDefinition, built once in a static block and exposed only as an unmodifiable map. Both
 * check methods build a fresh QueryTermConstraint over that shared table and hand it the terms; it
 * throws IllegalQuerySyntaxException at the first rule broken. A new constraint per call gives
 * each call its own root flag, while the table stays shared and read-only.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class has rules based on the ESP Query design that it can
 * test out queries against.  It is implemented as a wrapper to the
 * QueryTermConstraint, which is a reentrant class, enabling QueryTerm
 * validation.
 *
 */

public class QueryTermValidator {

	/*
	 * Fields
	 */

	private static final Map<String, QueryTermDefinition> QUERY_TERM_OPS;

	static {

		// Matches the 8-4-4-4-12 layout of a UUID, where each position is a digit or a letter a to
		// f in either case; the two definitions that check values as GUIDs share this one
		// instance.
		StringConstraint uuids = new StringConstraint(false, -1, -1, "[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]-[\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]][\\d[a-fA-F]]", false);

		Map<String, QueryTermDefinition> queryTermMap = new HashMap<String, QueryTermDefinition>();

		// Arguments run: def name allowed, def name required, values allowed, min and max values,
		// values constraint, subqueries allowed, min and max subqueries, must be root. A max of -1
		// means no upper limit, because QueryTermConstraint checks a max only when it is above -1.
		QueryTermDefinition defNameNoValuesNoSubQueries = 				new QueryTermDefinition(true, true, false, -1, -1, null, false, -1, -1, false);
		// Minimum and maximum are both 1, so exactly one value is required, and it is checked by
		// its own string constraint.
		QueryTermDefinition defNameOneValueNoSubqueries = 				new QueryTermDefinition(true, true, true, 1, 1, new StringConstraint(false, 1, 255, null, false), false, -1, -1, false);

		// At least one subquery with no upper limit, used for AND and OR.
		QueryTermDefinition noDefNoValuesOneOrMoreSubqueries = 				new QueryTermDefinition(false, false, false, -1, -1, null, true, 1, -1, false);
		QueryTermDefinition defNameNoValuesOneSubQuery = 				new QueryTermDefinition(true, true, false, -1, -1, null, true, 1, 1, false);
		QueryTermDefinition noDefNoValuesTwoSubqueries = 				new QueryTermDefinition(false, false, false, -1, -1, null, true, 2, 2, false);
		QueryTermDefinition noDefNameOneOrMoreGuidsNoSubqueries =		new QueryTermDefinition(false, false, true, 1, -1, uuids, false, -1, -1, false);
		// With a minimum of 0, QueryTermConstraint skips the count checks entirely when the values
		// are null, so relation.sources with only a def name passes; a given array is checked
		// element by element against uuids.
		QueryTermDefinition defNameZeroOrMoreValuesNoSubQueries = 		new QueryTermDefinition(true, true, true, 0, -1, uuids, false, -1, -1, false);
		// Because mustBeRoot is true, this operator is rejected wherever it appears as a subquery,
		// for example under AND.
		QueryTermDefinition rootQueryWithNoSubqueries = 				new QueryTermDefinition(false, false, false, -1, -1, null, false, -1, -1, true);

		// Keys must equal QueryTerm.getOperator exactly; any operator missing from this table
		// fails with "Unknown query operator".
		queryTermMap.put("query.operator.AND", noDefNoValuesOneOrMoreSubqueries);
		queryTermMap.put("query.operator.OR", noDefNoValuesOneOrMoreSubqueries);
		queryTermMap.put("query.operator.NOT-IN", noDefNoValuesTwoSubqueries);

		queryTermMap.put("query.criterion.entity.all-entities", rootQueryWithNoSubqueries);
		queryTermMap.put("query.criterion.entity.guids", noDefNameOneOrMoreGuidsNoSubqueries);
		queryTermMap.put("query.criterion.entity.defname", defNameNoValuesNoSubQueries);
		queryTermMap.put("query.criterion.relation.sources", defNameZeroOrMoreValuesNoSubQueries);
		queryTermMap.put("query.criterion.relation.targets", defNameZeroOrMoreValuesNoSubQueries);
		queryTermMap.put("query.criterion.relation.sources.with-subquery", defNameNoValuesOneSubQuery);
		queryTermMap.put("query.criterion.relation.targets.with-subquery", defNameNoValuesOneSubQuery);
		queryTermMap.put("query.criterion.attribute.non-null-value", defNameNoValuesNoSubQueries);
		queryTermMap.put("query.criterion.attribute.null-value", defNameNoValuesNoSubQueries);
		queryTermMap.put("query.criterion.attribute.value-eq", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-neq", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-contains", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-starts-with", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-ends-with", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-not-contains", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-not-starts-with", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-not-ends-with", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-lt", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-gt", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-le", defNameOneValueNoSubqueries);
		queryTermMap.put("query.criterion.attribute.value-ge", defNameOneValueNoSubqueries);

		// queryTermMap is local to this block and only the unmodifiable view escapes, so no caller
		// can change the rules that every constraint reads.
		QUERY_TERM_OPS = Collections.unmodifiableMap(queryTermMap);
	}

	/*
	 * Public methods
	 */

	public static void check(QueryTerm qt) throws IllegalQuerySyntaxException
	{
		// A fresh constraint starts with its root flag set, so qt is checked as a root term.
		QueryTermConstraint constraint = new QueryTermConstraint(QUERY_TERM_OPS);
		constraint.check(qt);
	}

	/**
	 * A null collection passes without any check. Each term is checked as a root, because the
	 * constraint restores its root flag in a finally block after a term's subqueries.
	 */
	public static void check(Collection<QueryTerm> qts) throws IllegalQuerySyntaxException
	{
		QueryTermConstraint constraint = new QueryTermConstraint(QUERY_TERM_OPS);

		if (qts != null)
		{
			for (QueryTerm qt : qts)
			{
				// The first invalid term throws, so the terms after it are never checked.
				constraint.check(qt);
			}
		}
	}
}
