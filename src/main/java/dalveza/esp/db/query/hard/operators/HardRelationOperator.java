package dalveza.esp.db.query.hard.operators;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.db.query.hard.HardQueryField;
import dalveza.esp.dto.RelationDef;

/**
 * Relation operators translate to HQL of the form:
 * [select] eidX in (select id from [target table] something) 
 */
public class HardRelationOperator extends HardQueryOperator
{
    /**
     * matchSource picks which end of the relation the bound values sit on; the other end is what
     * the query returns.
     */
    boolean matchSource;
    boolean isSubquery;

    /**
     * 
     * @param matchSource  - if true, matches the sources of the relationship
     *                       with the subquery; otherwise matches targets
     * @param isSubquery - subquery flag, stored with the operator
     */
    public HardRelationOperator( boolean matchSource, boolean isSubquery )
    {
        super();
        this.matchSource = matchSource;
        this.isSubquery = isSubquery;
        this.inClauseNeeded = true;
    }

    @Override
    public String toHqlFragment( HardQueryField field, String defName, boolean caseSensitive ) {
    	// With no values there is nothing to match, so no fragment is produced.
    	if (field.getNumberOfValues() == 0)
   			return null;

    	RelationDef rd = null; 
    	try {
			rd = PersistorFactory.getPersistor().getDefsIF()
				.getRelationDefForName( field.getDefName(), true, null );
		} catch ( PersistenceException e ) {
			// Just fall through with a null relation def
		}
    	
		StringBuffer sbMatchPart = new StringBuffer( 1000 );

        // Every method repeats this lookup and test; they must agree or the parts come from
        // different branches.
        if (DomainHelper.useRelationTable(field.getEntityDefName(), rd)) {
            // With a relation table, match through a subselect.
            sbMatchPart.append("SELECT id\nFROM ");
            if (this.matchSource) {
                sbMatchPart.append(DomainHelper.getInstance().getTableNameForEntityDefName(rd.getTargetEntityDefName()));
            } else {
                sbMatchPart.append(DomainHelper.getInstance().getTableNameForEntityDefName(field.getEntityDefName()));
            }
            sbMatchPart.append("\nWHERE ");
            if (field.canMapAllGuidsToIds())
            	sbMatchPart.append("id");
            else
            	sbMatchPart.append("guid");
            sbMatchPart.append(" IN (");
            sbMatchPart.append(field.getTargetVariableName());
            sbMatchPart.append(")");
            // For example, matching sources gives "rel.eid2 IN (SELECT id FROM T WHERE id IN
            // (:v0))", T being the target table.
            return toHqlFragment(field, defName, sbMatchPart.toString());
        } else {
            // Otherwise match directly against the bare set of values.
            if (field.canMapAllGuidsToIds())
            	sbMatchPart.append("id");
            else
            	sbMatchPart.append("guid");
        	sbMatchPart.append(" IN (");
        	sbMatchPart.append(field.getTargetVariableName());
        	sbMatchPart.append(")");
        	return sbMatchPart.toString();
        }
    }
    
    /**
     * matchPart goes inside IN verbatim, so it must be a complete subselect or value list.
     */
    public String toHqlFragment( HardQueryField field, String defName, String matchPart ) {
        StringBuffer hqlFragment = new StringBuffer( 100 );

        RelationDef rd = null; 
        try {
			rd = PersistorFactory.getPersistor().getDefsIF()
				.getRelationDefForName( field.getDefName(), true, null );
		} catch ( PersistenceException e ) {
			// Just fall through with a null relation def
		}
        if (DomainHelper.useRelationTable(field.getEntityDefName(), rd)) {
        	// Note that we're now writing by alias, so these must match whatever
        	// aliases are used in the outer FROM clause (other than the one that
        	// represents the entity being modeled by field, that is)
            if (this.matchSource) {
                // eid2 is compared against target ids here, so eid2 holds the target end and eid1
                // the source.
                hqlFragment.append("rel.eid2");
            } else {
                hqlFragment.append("rel.eid1");
            }
            hqlFragment.append(" IN (");
            hqlFragment.append(matchPart);
            hqlFragment.append(")");
            hqlFragment.append("\n");
        } else {
            hqlFragment.append("id IN (");
            hqlFragment.append(matchPart);
            hqlFragment.append(")");
        }
        
        return hqlFragment.toString();
    }

    @Override
    public String getSelectFragment(HardQueryField field) {
    	RelationDef rd = null; 
        try {
			rd = PersistorFactory.getPersistor().getDefsIF()
				.getRelationDefForName( field.getDefName(), true, null );
		} catch ( PersistenceException e ) {
			// Just fall through with a null relation def
		}
		// Returns the end opposite to the one matched, e.g. rel.eid1 when the WHERE tests
		// rel.eid2.
		if (DomainHelper.useRelationTable(field.getEntityDefName(), rd)) {
        	// Note that we're now writing by alias, so these must match whatever
        	// aliases are used in the outer FROM clause (other than the one that
        	// represents the entity being modeled by field, that is)
    		if (this.matchSource)
    			return "rel.eid1";
    		else
    			return "rel.eid2";
		} else {
    		// Without a relation table the source is the entity itself and the target is read from
    		// its relation column under alias rel.
    		if (this.matchSource)
                return "id";
            else
            	return DomainHelper.getColumnName("rel", rd.getRelationName());
		}
    }

    @Override
    public String getWhereFragment(HardQueryField field) {
        RelationDef rd = null; 
        try {
			rd = PersistorFactory.getPersistor().getDefsIF()
				.getRelationDefForName( field.getDefName(), true, null );
		} catch ( PersistenceException e ) {
			// Just fall through with a null relation def
		}
        
        if (DomainHelper.useRelationTable(field.getEntityDefName(), rd))
    		return "id";
        
    	// Mirrors getSelectFragment: when matching sources the column is tested and id selected,
    	// and the reverse for targets.
    	if (this.matchSource)
    		return DomainHelper.getColumnName("rel", rd.getRelationName());
    	return "id";
    }
}
