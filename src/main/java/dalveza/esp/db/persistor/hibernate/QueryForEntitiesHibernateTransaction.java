/*
 * Runs a query in entities mode, built either from a QueryTerm or from a raw SQL string with its
 * entity definition name, and gives the query builder a return template.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import java.util.ArrayList;

public class QueryForEntitiesHibernateTransaction extends QueryHibernateTransaction {

	//
	// constructors
	//
	public QueryForEntitiesHibernateTransaction(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) {
		super(creds, qt, options, QueryBuilderIF.Mode.ENTITIES_MODE);
		// returnObject starts as an empty list; a completed query step replaces it with the
		// builder's results.
		returnObject = new ArrayList<Entity>();
		this.returnTemplate = returnTemplate;
	}

	// Use when the query is to be performed directly on a string representing query SQL
	public QueryForEntitiesHibernateTransaction(Credentials creds, String sqlQuery, String sqlQueryEntityDefName, Entity returnTemplate, Attribute[] options) {
		super(creds, sqlQuery, sqlQueryEntityDefName, options, QueryBuilderIF.Mode.ENTITIES_MODE);
		returnObject = new ArrayList<Entity>();
		this.returnTemplate = returnTemplate;
	}

}
