package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * The TransactionIF interface lets you manage transactions.
 */

public class HibernateTransaction extends HibernateAbstractSubinterface
  implements TransactionIF
{

  // -------------------------------------------------------------------------
  // +--------------------+
  // | Instance Variables |
  // +--------------------+

  protected ThreadLocal<Transaction> currentTransaction;
  protected ThreadLocal<Integer> currentTransactionCounter;
  // set when a nested unit rolls back, so that the outermost commit rolls back instead
  protected ThreadLocal<Boolean> rollbackOnly;

  // -------------------------------------------------------------------------
  // +------------------+
  // | Public Functions |
  // +------------------+

  /**
   * Default Constructor.
   */
  public HibernateTransaction(PersistorIF persistor) {
    super(persistor);
    currentTransaction = new ThreadLocal<Transaction>();
    currentTransactionCounter = new ThreadLocal<Integer>() { protected Integer initialValue() {return new Integer(0);} };
    rollbackOnly = new ThreadLocal<Boolean>();
  }

  /**
   * Starts a new transaction.
   * @exception PersistenceException
   */
  public void beginTransaction()
    throws PersistenceException
  {
    // If our transaction doesn't exist, we should start it now...
    Integer threadTransactionCounter = (Integer)currentTransactionCounter.get();
    if (threadTransactionCounter.intValue() == 0) {

      Transaction trans = null;
      SessionFactory sessionFactory = persistor.getSessionIF().getSessionFactory();
      if (null == sessionFactory) {
        throw new InternalDatabaseException("Could not connect to database.");
      }

      Session session = sessionFactory.openSession();
      if (null == session) {
        throw new InternalDatabaseException("Could not open hibernate session.");
      }

      boolean success = false;
      try {
        // if this fails, the session will be closed in the finally block.
        trans = session.beginTransaction();
        if (null == trans) {
          throw new InternalDatabaseException("Could not begin hibernate transaction.");
        }
        success = true;

      } finally {
        if (success) {
          // need to make the current session and the trans available for the items on the stack below...
          persistor.getSessionIF().setCurrentSession(session);
          setCurrentTransaction(trans);
        } else {
          // close it if we never assigned it to anyone.
          session.close();
        }
      }
    }
    currentTransactionCounter.set(++threadTransactionCounter);
  }

  /**
   * Commits the current transaction.
   * @exception PersistenceException
   */
  public void commitTransaction()
    throws PersistenceException
  {
    Integer threadTransactionCounter = (Integer)currentTransactionCounter.get();
    currentTransactionCounter.set(--threadTransactionCounter);
    if (threadTransactionCounter <= 0) {
      if (threadTransactionCounter < 0) {
        currentTransactionCounter.set(new Integer(0));
      }
      try {
        if (Boolean.TRUE.equals(rollbackOnly.get())) {
          getCurrentTransaction().rollback();
          throw new PersistenceException("A nested unit of the transaction was rolled back; the transaction was rolled back");
        }
        try {
          getCurrentTransaction().commit();
        } catch (Exception e) {
          CoreServiceLog.error("Error while trying to commit transaction in HibernateTransaction.commitTransaction().  Rolling back. " + e.getMessage());

          getCurrentTransaction().rollback();

          CoreServiceLog.error(".... HibernateTransaction.commitTransaction().  Roll back finished. ");

          // re-throw the exception and let caller worry about it.
          if (e instanceof PersistenceException) {
            throw (PersistenceException)e;
          }

          throw new PersistenceException("Exception on commit", e);
        }
      } catch (HibernateException he) {
        persistor.getUtilsIF().isRetryableException(he);

        persistor.getCrudIF().isUniqueAttributeViolation(he);
        persistor.getCrudIF().isRelationCardinalityViolation(he);

        // re-raise this exception.
        throw he;
      } finally {
        rollbackOnly.remove();
        setCurrentTransaction(null);
        persistor.getSessionIF().getCurrentSession().close();
        persistor.getSessionIF().setCurrentSession(null);
      }
    }
  }

  /**
   * Rolls back the current transaction.
   * @exception PersistenceException
   */
  public void rollbackTransaction()
    throws PersistenceException
  {
    Integer threadTransactionCounter = (Integer)currentTransactionCounter.get();
    currentTransactionCounter.set(--threadTransactionCounter);
    if (threadTransactionCounter <= 0) {
      if (threadTransactionCounter < 0) {
        currentTransactionCounter.set(new Integer(0));
      }
      try {
        getCurrentTransaction().rollback();
      } finally {
        rollbackOnly.remove();
        setCurrentTransaction(null);
        persistor.getSessionIF().getCurrentSession().close();
        persistor.getSessionIF().setCurrentSession(null);
      }
    } else {
      rollbackOnly.set(Boolean.TRUE);
    }
  }

  /**
  * Get the current transaction.
  */
  public Transaction getCurrentTransaction() {
    return (Transaction) currentTransaction.get();
  }

  /**
  * Set the current transaction.
  */
  public void setCurrentTransaction(Transaction tx) {
    currentTransaction.set(tx);
  }

}

/**
 * Local Variables:
 * mode: java
 * c-basic-offset: 2
 * End:
 */
