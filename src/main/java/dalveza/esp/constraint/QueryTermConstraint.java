package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;

import java.util.Map;

/**
 * This Constraint checks that a provided QueryTerm does not contain illegal
 * input based on the rules specified in the provided Map.
 *
 */
public class QueryTermConstraint extends ValueConstraint {

	/**
	 * Maps an operator name to its rules; this class only reads it.
	 */
	private Map<String, QueryTermDefinition> queryTermDefMap;

	// Cleared while the subqueries of a term are checked, so nested terms are not root.
	private boolean isRoot = true;

	/**
	 * Creates a constraint that checks QueryTerms against the given map of
	 * operator names to their definitions.
	 */
	public QueryTermConstraint(Map<String, QueryTermDefinition> queryTermOperations)
	{
		super(QueryTerm.class, false);

		queryTermDefMap = queryTermOperations;
	}

	/**
	 * This class is not thread-safe: isRoot is instance state that changes while nested terms are
	 * checked.
	 */
	@Override
	public void check(Object value) throws IllegalQuerySyntaxException
	{
		super.check(value);

		if (value != null)
		{
			QueryTerm qt = (QueryTerm)value;

			String op = qt.getOperator();

			QueryTermDefinition qtd = queryTermDefMap.get(op);
			// A term whose operator is not a key in the map, including a null operator, is
			// rejected here.
			if (qtd == null)
				throw new IllegalQuerySyntaxException("Unknown query operator: " + op);

			// Check root status.
			if (qtd.getMustBeRoot() == true && isRoot == false)
			{
				throw new IllegalQuerySyntaxException(qt.getOperator() + " must be a root QueryTerm with no subqueries");
			}

			// Check the Defs.
			if (qtd.getAllowsDefName())
			{
				// An optional def name is checked only when one is given; a required one is always
				// checked, even when null.
				if (qtd.getRequiresDefName() || qt.getCriteriaDefName() != null)
					qtd.getDefNameContraint().check(qt.getCriteriaDefName());
			}
			else
			{
				// Can't have a def name at all, so make sure it's null.
				if (qt.getCriteriaDefName() != null && qt.getCriteriaDefName().length() > 0)
					throw new IllegalQuerySyntaxException("Def name is not permitted for the " + qt.getOperator() + " operation.");
			}

			// Check the values.
			if (qtd.getAllowsValues())
			{
				// With no minimum and a null values array, the whole values block is skipped.
				if (qtd.getMinValues() > 0 || qt.getValues() != null)
				{
					if (qtd.getMinValues() > 0)
					{
						int numValues = 0;
						if (qt.getValues() != null)
							numValues = qt.getValues().length;

						if (numValues < qtd.getMinValues())
							throw new IllegalQuerySyntaxException("The values array contains " +  numValues+ " entries, but " + qtd.getMinValues() + " are required.");
					}

					// A max of -1 means the number of values is unbounded.
					if (qtd.getMaxValues() > -1)
					{
						int numValues = 0;
						if (qt.getValues() != null)
							numValues = qt.getValues().length;

						if (numValues > qtd.getMaxValues())
							throw new IllegalQuerySyntaxException("The values array contains " +  numValues + " entries, but only " + qtd.getMaxValues() + " are allowed.");
					}

					ValueConstraint vc = qtd.getValuesConstraint();
					if (vc != null)
					{
						vc.checkArray(qt.getValues());
					}
				}
			}
			else
			{
				// Can't have a values at all, so make sure it's null.
				if (qt.getValues() != null && qt.getValues().length > 0)
					throw new IllegalQuerySyntaxException("Values are not permitted for the " + qt.getOperator() + " operation.");
			}

			// Check the Subqueries.
			if (qtd.getAllowsSubqueries())
			{
				if (qtd.getMinSubqueries() > 0 || qt.getSubqueries() != null)
				{
					// First check Max, if one is set.
					if (qtd.getMaxSubqueries() > -1)
					{
						int numSubqueries = 0;
						if (qt.getSubqueries() != null)
							numSubqueries = qt.getSubqueries().length;

						if (numSubqueries > qtd.getMaxSubqueries())
							throw new IllegalQuerySyntaxException("Too many");
					}

					// Now check Min, if one is set.
					if (qtd.getMinSubqueries() > -1)
					{
						int numSubqueries = 0;
						if (qt.getSubqueries() != null)
							numSubqueries = qt.getSubqueries().length;

						if (numSubqueries < qtd.getMinSubqueries())
							throw new IllegalQuerySyntaxException("Too Few");
					}
				}
				// Nested terms are checked as non-root, so a root-only operator inside AND/OR
				// fails. The finally restores the flag even after an exception, so the same
				// instance can check the next term as root.
				boolean wasRoot = isRoot;
				isRoot = false;

				try
				{
					checkArray(qt.getSubqueries());
				}
				finally
				{
					isRoot = wasRoot;
				}
			}
			else
			{
				// Can't have a subqueries at all, so make sure it's null.
				if (qt.getSubqueries() != null && qt.getSubqueries().length != 0)
					throw new IllegalQuerySyntaxException("Subqueries are not permitted for the " + qt.getOperator() + " operation.");
			}
		}
	}
}
