/*
 * Shared driver for query transactions. doDatabaseTransaction runs the doPreQueryProcessing hook
 * and gets a query builder for the session. It gives the builder the mode, either the QueryTerm or
 * the SQL string, the options and the return template, then executes it. The result goes to
 * doPostQueryProcessing, which by default makes it the return value.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import org.hibernate.Session;

public abstract class QueryHibernateTransaction extends HibernateTransaction {

	//
	// member vars
	//
	protected QueryBuilderIF.Mode mode;
	protected QueryTerm qt;
	protected String sqlQuery;
	protected String sqlQueryEntityDefName;
	protected Attribute[] options;
	protected Entity returnTemplate;
	protected Object queryResults;

	//
	// constructors
	//
	public QueryHibernateTransaction(Credentials creds, QueryTerm qt, Attribute[] options, QueryBuilderIF.Mode mode) {
		// Credential validation is turned off, so creds may be null.
		super(creds, false);
		// qt may be null
		this.qt = qt;
		this.sqlQuery = null;
		this.sqlQueryEntityDefName = null;
		this.options = options;
		this.mode = mode;
	}

	public QueryHibernateTransaction(Credentials creds, String sqlQuery, String sqlQueryEntityDefName, Attribute[] options, QueryBuilderIF.Mode mode) {
		super(creds, false);
		// sqlQuery may be null
		this.sqlQuery = sqlQuery;
		this.sqlQueryEntityDefName = sqlQueryEntityDefName;
		this.qt = null;
		this.options = options;
		this.mode = mode;
	}

	//
	// HibernateTransaction methods
	//
	@Override
	protected void doDatabaseTransaction(Session session) throws PersistenceException {
		doPreQueryProcessing();

		QueryBuilderIF qb = PersistorFactory.getPersistor().getQueryBuilderIF(session);
		qb.setMode(mode);

		// A non-null QueryTerm takes precedence; otherwise the SQL string and its entity
		// definition name are used, either of which may be null.
		if (qt != null)
			qb.setQueryTerm(qt);
		else
			qb.setQueryString(sqlQuery, sqlQueryEntityDefName);
		
		qb.setOptions(options);
		qb.setReturnTemplate(returnTemplate);

		queryResults = qb.executeQuery();

		doPostQueryProcessing();
	}

	//
	// protected methods
	//
	protected void doPreQueryProcessing() throws PersistenceException {
		// no-op
	}

	protected void doPostQueryProcessing() {
		// Subclasses can override this to reshape queryResults before it is returned.
		returnObject = queryResults;
	}

}
