package dalveza.esp.core.common;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Base class of the session facades. It keeps the session context and provides
 * AbstractFacadeMethod, which runs one facade call in its own transaction.
 */
public abstract class EspSessionBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    private SessionContext sessionContext;

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    /**
     * Called by the container when it creates the bean; the facades build their
     * managers in setSessionContext, so nothing is left to do here.
     */
    public void ejbCreate() {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    /**
     * One facade call. invoke() enters the critical operation semaphore, opens a
     * transaction, verifies the credentials (unless switched off), runs
     * doTransaction() and commits the transaction and the thread's changes. On any
     * failure the transaction and the changes are rolled back, the session context is
     * marked rollback-only and the exception is rethrown.
     */
    public abstract class AbstractFacadeMethod<T> {

        protected Credentials creds;

        private final EspSessionBean bean;

        private boolean performCredentialsAuthentication;

        /**
         * Whether the authentication includes the login ID (through the product's
         * credentials validator) or only the user's membership in the group.
         */
        private final boolean verifyLoginID;

        protected AbstractFacadeMethod(Credentials creds) {
            this(EspSessionBean.this, creds, true, true);
        }

        protected AbstractFacadeMethod(Credentials creds, boolean performCredentialsAuthentication,
                                       boolean verifyLoginID) {
            this(EspSessionBean.this, creds, performCredentialsAuthentication, verifyLoginID);
        }

        protected AbstractFacadeMethod(EspSessionBean bean, Credentials creds) {
            this(bean, creds, true, true);
        }

        private AbstractFacadeMethod(EspSessionBean bean, Credentials creds,
                                     boolean performCredentialsAuthentication, boolean verifyLoginID) {
            this.bean = bean;
            this.creds = creds;
            this.performCredentialsAuthentication = performCredentialsAuthentication;
            this.verifyLoginID = verifyLoginID;
        }

        public void setPerformCredentialsAuthentication(boolean performCredentialsAuthentication) {
            this.performCredentialsAuthentication = performCredentialsAuthentication;
        }

        public T invoke() throws EspException {
            CriticalOperationSemaphore.getInstance().enter();
            try {
                PersistorIF persistor = PersistorFactory.getPersistor();
                boolean open = false;
                boolean success = false;
                try {
                    persistor.getTransactionIF().beginTransaction();
                    open = true;

                    if (performCredentialsAuthentication) {
                        if (verifyLoginID) {
                            CredentialsHandler.verifyCredentialsAndLoginID(creds, persistor);
                        } else {
                            CredentialsHandler.verifyCredentials(creds, persistor);
                        }
                    }

                    T result = doTransaction();

                    // the changes go to the change log through the transaction's connection
                    ChangesManager.getInstance().commit();
                    open = false;
                    persistor.getTransactionIF().commitTransaction();
                    success = true;
                    return result;
                } finally {
                    if (!success) {
                        if (open) {
                            try {
                                persistor.getTransactionIF().rollbackTransaction();
                            } catch (PersistenceException e) {
                                CoreServiceLog.error("Rollback of the facade transaction failed", e);
                            }
                        }
                        ChangesManager.getInstance().rollback();
                        bean.getSessionContext().setRollbackOnly();
                    }
                }
            } finally {
                CriticalOperationSemaphore.getInstance().leave();
            }
        }

        protected abstract T doTransaction() throws EspException;
    }
}
