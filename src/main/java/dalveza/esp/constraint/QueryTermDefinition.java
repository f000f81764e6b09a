package dalveza.esp.constraint;

/*
 * This class holds the rules for a single QueryTerm, and QueryTermConstraint uses
 * it to figure out if a given QueryTerm passes rules validation.
 *
 */

public class QueryTermDefinition {

	/*
	 * Fields
	 */

    // def name
	private boolean allowsDefName;
	/**
	 * This only has an effect when allowsDefName is true.
	 */
	private boolean requiresDefName;

	// The constraint to apply to the def name value.   Use this to limit the kinds of def
	// name input accepted.
	private StringConstraint defNameContraint = new StringConstraint(false, -1, -1, null, true);

	// values
	private boolean allowsValues;
	/**
	 * -1 means no bound. A min of 0 or -1 both allow an empty or null values array.
	 */
	private int minValues = -1, maxValues = -1;
	private ValueConstraint valuesConstraint;

	// subqueries
	private boolean allowsSubqueries;
	/**
	 * -1 means no bound, as for values.
	 */
	private int minSubqueries = -1, maxSubqueries = -1;

	// root status
    private boolean mustBeRoot = false;

	/*
	 * Public methods
	 */

    /**
     * Create a QueryTermDefinition.
     */
    public QueryTermDefinition(boolean allowsDefName, boolean requiresDefName, boolean allowsValues, int minValues, int maxValues,
    		ValueConstraint valConstraint,
    		boolean allowsSubqueries, int minSubqueries, int maxSubqueries,
    		boolean mustBeRoot)
    {
    	// The positional order is: def name allowed, def name required, values allowed, min, max,
    	// value constraint, subqueries allowed, min, max, root-only.
    	this.allowsDefName = allowsDefName;
    	this.requiresDefName = requiresDefName;
    	this.allowsValues = allowsValues;
    	this.minValues = minValues;
    	this.maxValues = maxValues;
    	this.valuesConstraint = valConstraint;
    	this.allowsSubqueries = allowsSubqueries;
    	this.minSubqueries = minSubqueries;
    	this.maxSubqueries = maxSubqueries;
    	this.mustBeRoot = mustBeRoot;
    }

    /**
     * Every definition gets the same default def-name constraint; it is never set from the
     * constructor.
     */
    public StringConstraint getDefNameContraint() {
        return defNameContraint;
    }

    public boolean getAllowsDefName() {
        return allowsDefName;
    }

	public boolean getAllowsSubqueries()
	{
		return allowsSubqueries;
	}

	public boolean getAllowsValues() {
        return allowsValues;
    }

    public boolean getRequiresDefName() {
        return requiresDefName;
    }

    public ValueConstraint getValuesConstraint() {
        return valuesConstraint;
    }

	public int getMaxSubqueries() {
        return maxSubqueries;
    }
   
	public int getMinValues() {
        return minValues;
    }

	public int getMaxValues() {
        return maxValues;
    }

	public int getMinSubqueries() {
        return minSubqueries;
    }

	/**
	 * Get the flag indicating whether this QueryTerm is allowed to occur anywhere
	 * or must be a root level subQuery only.  An example of a root-only QueryTerm
	 * is "query.criterion.entity.all-entities".
	 * @return True (is root), False (can be anywhere).
	 */
	public boolean getMustBeRoot() {
        return mustBeRoot;
    }
	
	/**
	 * Definitions are shared between operators in QueryTermValidator, so changing one changes
	 * every operator mapped to it.
	 */
	public void setMustBeRoot(boolean mustBeRoot) {
        this.mustBeRoot = mustBeRoot;
    }
}
