/*
 * Maps criterion names to operator instances that are built once, in the constructor of the single
 * static instance. getOperator hands back the same object for every lookup of a name, so any state
 * an operator holds is shared by all queries that use it, and unknown names fail with
 * IllegalArgumentException.
 */
package dalveza.esp.db.query.hard.operators;

import java.util.HashMap;
import java.util.Map;

public class HardOperatorFactory
{
    protected static HardOperatorFactory instance = new HardOperatorFactory();
    /**
     * Holds one entry per criterion name; the capacity of 20 covers the 18 names registered below.
     */
    private Map<String, HardQueryOperator> operatorMappings = new HashMap<String, HardQueryOperator>(20);

    public static HardOperatorFactory getInstance()
    {
        return instance;
    }

    protected HardOperatorFactory()
    {
        operatorMappings.put( "query.criterion.entity.guids", new HardGuidsOperator());
        operatorMappings.put( "query.criterion.entity.defname", new HardDefnameOperator());
        // Both relation operators pass isSubquery as false; the first flag picks matching on
        // sources (true) or targets (false).
        operatorMappings.put( "query.criterion.relation.sources", new HardRelationOperator(true, false));
        operatorMappings.put( "query.criterion.relation.targets", new HardRelationOperator(false, false));
        operatorMappings.put( "query.criterion.attribute.null-value", new HardNullOperator(true));
        operatorMappings.put( "query.criterion.attribute.non-null-value", new HardNullOperator(false));
        // LIKE flags are (checkIfPresent, prefixWildcard, suffixWildcard): contains pads both
        // sides, starts-with pads only the end, ends-with pads only the start, and the not-
        // variants clear checkIfPresent to produce NOT LIKE.
        operatorMappings.put( "query.criterion.attribute.value-contains", new HardLikeOperator(true, true, true));
        operatorMappings.put( "query.criterion.attribute.value-starts-with", new HardLikeOperator(true, false, true));
        operatorMappings.put( "query.criterion.attribute.value-ends-with", new HardLikeOperator(true, true, false));
        operatorMappings.put( "query.criterion.attribute.value-not-contains", new HardLikeOperator(false, true, true));
        operatorMappings.put( "query.criterion.attribute.value-not-starts-with", new HardLikeOperator(false, false, true));
        operatorMappings.put( "query.criterion.attribute.value-not-ends-with", new HardLikeOperator(false, true, false));
        operatorMappings.put( "query.criterion.attribute.value-eq", new HardBasicOperator("="));
        operatorMappings.put( "query.criterion.attribute.value-neq", new HardBasicOperator("!="));
        operatorMappings.put( "query.criterion.attribute.value-lt", new HardBasicOperator("<"));
        operatorMappings.put( "query.criterion.attribute.value-le", new HardBasicOperator("<="));
        // GT and GE are expressed as the negation of LE and LT
        operatorMappings.put( "query.criterion.attribute.value-gt", new HardBasicOperator("<=", true));
        // For example, with column value 5 and bound value 5, "5<5" is false, so the NOT prefix
        // makes ge true, as intended.
        operatorMappings.put( "query.criterion.attribute.value-ge", new HardBasicOperator("<", true));
    }

    public HardQueryOperator getOperator( String operatorName )
    {
        HardQueryOperator operator = operatorMappings.get( operatorName );
        // Lookup is by exact string; a null or misspelled name throws instead of returning null.
        if ( operator == null ) throw new IllegalArgumentException( "Unknown operator: " + operatorName );
        
        return( operator );
    }
}
