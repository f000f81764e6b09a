/*
 * Assembles a Hibernate-backed persistor from separate subinterface objects, each built with a
 * back-pointer to this instance, and hands them out through the PersistorIF getters. Query
 * builders are held per thread and rebound to the caller's session on each request, with creation
 * left to the getQueryBuilder hook. Besides delegation, it writes batches of changes in a single
 * transaction on a freshly opened session, loads domains through a dedicated transaction object,
 * and looks up a login's machine IP from its login sessions.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.DatastoreIF;
import dalveza.esp.core.db.persistor.DefsIF;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.core.db.persistor.QueryIF;
import dalveza.esp.core.db.persistor.SessionIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.db.persistor.UtilsIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.GetDomainsHibernateTransaction;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class HibernateCommon implements PersistorIF {

    /** Crud interface **/
    protected HibernateCrud crud;
    /** Common queries interface **/
    protected HibernateCommonQueries commonQueries;
    /** Datastore interface **/
    protected HibernateDatastore datastore;
    /** Defs interface **/
    protected HibernateDefs defs;
    /** Permissions queries interface **/
    protected HibernatePermissionsQueries permissionsQueries;
    /** Query interface **/
    protected HibernateQuery query;
    /** Session interface **/
    protected HibernateSession session;
    /** QueryBuilder interface **/
    protected ThreadLocal<QueryBuilderIF> queryBuilder =
        new ThreadLocal<QueryBuilderIF>();
    
    /** Transaction interface **/
    protected HibernateTransaction transaction;
    /** Utils interface **/
    protected HibernateUtils utils;
    

    /**
     * Each subinterface receives this persistor at construction, so their session access goes
     * through getSessionIF on this object; the crud and session fields are not assigned here.
     */
    public HibernateCommon() {
        commonQueries = new HibernateCommonQueries(this);
        datastore = new HibernateDatastore(this);
        defs = new HibernateDefs(this);
        permissionsQueries = new HibernatePermissionsQueries(this);
        query = new HibernateQuery(this);
        transaction = new HibernateTransaction(this);
        utils = new HibernateUtils(this);
    }

    
    @Override
    public CommonQueriesIF getCommonQueriesIF() {
        return commonQueries;
    }

    @Override
    public CrudIF getCrudIF() {
        return crud;
    }
    
    @Override
    public DatastoreIF getDatastoreIF() {
        return datastore;
    }

    @Override
    public DefsIF getDefsIF() {
        return defs;
    }

    @Override
    public PermissionsQueriesIF getPermissionsQueriesIF() {
        return permissionsQueries;
    }

    @Override
    public QueryIF getQueryIF() {
        return query;
    }

    @Override
    public QueryBuilderIF getQueryBuilderIF(Session session) {
        // One builder per thread: it is created through getQueryBuilder on a thread's first call,
        // then reused, while setSession runs on every call so the returned builder is bound to the
        // session just passed in.
        QueryBuilderIF qbIF = (QueryBuilderIF) queryBuilder.get();
        if (null == qbIF) {
            qbIF = getQueryBuilder();
            queryBuilder.set(qbIF);
        }
        qbIF.setSession(session);
        return qbIF;
    }

    @Override
    public SessionIF getSessionIF() {
        return session;
    }
    
    @Override
    public TransactionIF getTransactionIF() {
        return transaction;
    }
    
    @Override
    public UtilsIF getUtilsIF() {
        return utils;
    }

    /**
     * Factory hook for the per-thread builder; getQueryBuilderIF calls setSession on whatever this
     * returns, so a working persistor needs it to return an actual builder.
     */
    protected QueryBuilderIF getQueryBuilder() {
        return null;
    }

    public Collection getDomains(String[] names, Credentials creds, boolean checkCredentials) 
        throws PersistenceException {
        // The loading and optional credential check happen inside the transaction object, whose
        // untyped result is cast to Collection.
        GetDomainsHibernateTransaction tx = new GetDomainsHibernateTransaction(creds, checkCredentials);
        return (Collection) tx.doTransaction(names);
    }

    public void addChanges(Collection<Change> changes, Credentials creds) throws PersistenceException {
        try {
            // Opens a separate session instead of the current one, so the batch commits or rolls
            // back on its own and this method must close it itself.
            Session session = getSessionIF().getSessionFactory().openSession();
            try {
                Transaction tx = session.beginTransaction();
                boolean success = false;
                try {
                    for (Change change : changes) {
                        session.save(change);
                    }
                    // Set only after every change has been saved; if any save throws, the finally
                    // block sees false, rolls back, and the save's exception keeps propagating. An
                    // empty collection commits an empty transaction.
                    success = true;
                } finally {
                    if (success) {
                        try {
                            tx.commit();
                        } catch (Exception e) {
                            CoreServiceLog.error("Error while trying to commit transaction in HibernateCommon.addChanges()."
                                + "  Rolling back. " + e.getMessage());
                            // A failed commit is rolled back and rethrown, wrapped in
                            // PersistenceException unless it already is one.
                            tx.rollback();
                            CoreServiceLog.error(".... HibernateCommon.addChanges().  Roll back finished.");
                            if (e instanceof PersistenceException) {
                                throw (PersistenceException) e;
                            } else {
                                throw new PersistenceException("Exception on commit", e);
                            }
                        }
                    } else {
                        tx.rollback();
                    }
                }
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        } catch (HibernateException e) {
            // Hibernate failures from opening, saving, rolling back or closing surface as
            // InternalDatabaseException.
            throw new InternalDatabaseException(e.getMessage(), e);
        }
    }
    
    public String getIPAddressForLoginID(String loginID) throws PersistenceException {
        Set<String> guids = new HashSet<String>();
        guids.add(loginID);
        // The login ID is used as the single guid, queried with a default-constructed Credentials
        // object.
        Set<LoginSession> loginSessions = getCommonQueriesIF().getLoginSessionsForGuids(guids, new Credentials());
        if (loginSessions == null || loginSessions.size() == 0) {
            throw new InvalidCredentialsException("Credentials invalid");
        }
        // With several matching sessions, the first in the set's iteration order supplies the IP.
        return loginSessions.iterator().next().getMachineIP();
    }
}
