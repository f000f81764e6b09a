package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;

import java.util.Collection;

import org.hibernate.Session;

/**
* PersistorIF exposes the persistor layer to the manager layer.  It encapsulates the DAO
* classes related to specific kinds of queries.  One typical client of this class
* will look like:
* <pre>
* {@code
* package x.y.z.managers;
*
* public class MyManager
* {
*    private PersistorIF persistor;
*    public void setPersistor(PersistorIF persistor)
*    {
*       this.persistor = persistor;
*    }
*
*    public void someManagerMethod() throws Exception {
*
*       // exception on failure.
*       Entity[] entities = persistor.getQueryIF().queryForEntities(...);
*    }
* }
* }
* </pre>
*
*
*/
public interface PersistorIF
{
	/*
	maximum length of strings stored in the database.
	*/
	public int MAX_DB_STRING_LENGTH = 1024;

	/**
	* Returns CommonQueries implementation.
	*/
	public CommonQueriesIF getCommonQueriesIF();

	/**
	* Returns CrudIF Implementation.
	*/
	public CrudIF getCrudIF();

	/**
	* Returns DatastoreIF Implementation.
	*/
	public DatastoreIF getDatastoreIF();

	/**
	* Returns DefsIF Implementation.
	*/
	public DefsIF getDefsIF();

	/**
	* Returns PermissionQueriesIF Implementation.
	*/
	public PermissionsQueriesIF getPermissionsQueriesIF();

	/**
	* Returns QueryIF Implementation.
	*/
	public QueryIF getQueryIF();


	/**
	* Returns SessionIF Implementation.
	*/
	public SessionIF getSessionIF();

	/** 
	* Returns TransactionIF Implementation.
	*/
	public TransactionIF getTransactionIF();

	/**
	* Returns UtilsIF Implementation.
	*/
	public UtilsIF getUtilsIF();
	
	public Collection<Domain> getDomains(String[] domainnames, Credentials cred, boolean x)
		throws PersistenceException;

	/**
	 * The caller passes the Hibernate Session to build against. QueryBuilderIF also has
	 * setSession.
	 */
	public QueryBuilderIF getQueryBuilderIF( Session session );
}
