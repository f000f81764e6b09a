package dalveza.esp.core.db.persistor;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.Date;

/**
 * Persistence helpers for entity type checks, seat counting, changelist upkeep, credential checks
 * and database housekeeping; every call reports failure through the declared exceptions.
 */
public interface UtilsIF {
   /**
    * Tells whether the entity is of the given type, checked under the given credentials.
    */
   public boolean isA(Entity entity, String type, Credentials creds) throws PersistenceException;

   /**
    * Counts the countable seats of the given seat type.
    *
    * @param seatType The seat type.
    */
   int getNumCountableSeats(String seatType) throws PersistenceException;

   /**
    * Fetch the UUID of this server installation.
    * @param creds Credentials
    */
   String getServerUUID(Credentials creds) throws PersistenceException;

   /**
    * Fetch the UUID of this datastore.
    * @param creds Credentials
    */
   String getDatastoreUUID(Credentials creds) throws PersistenceException;

   /**
    * Fetch changes to the datastore.
    * @param options Change list transaction options
    * @param creds   Credentials
    */
   Change[] getChanges(ChangelistTransactionOptions options, Credentials creds) throws PersistenceException;

   /**
    * Deletes changes from the datastore.
    * @param options Change list transaction options
    * @param creds   Credentials
    */
   void deleteChanges(ChangelistTransactionOptions options, Credentials creds) throws PersistenceException;

   /**
    * Truncates the Changelist Table to the specified row
    * @param changeNumber Reference change number.
    */
   void truncateChangelist(int changeNumber) throws PersistenceException;

   /**
    * Reads the current total change count.
    * @param creds Credentials
    */
   Integer getTotalChangeCount(Credentials creds) throws PersistenceException;

   /**
    * Gets the highest change number remaining in specified changelist.
    *
    * @param creds The current credentials
    */
   Integer getLatestChangeNumber(Credentials creds) throws PersistenceException;
   /**
    * Clean database of orphaned states.
    * @param creds Credentials
    */
   public void cleanDatabase(Credentials creds) throws PersistenceException;

   /**
    * Clean database of orphaned states.
    * @param clearTokens
    * @throws dalveza.esp.db.exception.PersistenceException
    */
   public void cleanDatabase(boolean clearTokens) throws PersistenceException;

   /**
    * Reap expired seats according to the specified reapTime.
    * @param reapTime reapTime
    * @return The reaped seat count
    */
   int reapSeats(Date reapTime) throws PersistenceException;

   /**
    * reapAllSeats - Reap all the seats.
    *
    * @param creds The credentials
    */
   void reapAllSeats(Credentials creds) throws PersistenceException;

   /**
    * Returns normally only when the check passes; a failed check surfaces as
    * InvalidCredentialsException.
    */
   void verifyCredentialsAndLoginID(Credentials creds) throws InvalidCredentialsException, PersistenceException;

   /**
    * Typed as Object, so callers must cast to the concrete engine type they expect.
    */
   Object getDBEngine();
   
   String getDBEngineName() throws PersistenceException;

   /**
    * Returns nothing despite the name; the result can only be signalled by throwing
    * ConcurrencyException or InternalDatabaseException, and returning normally carries no
    * classification.
    */
   void isRetryableException(Exception ex) throws ConcurrencyException, InternalDatabaseException;

   /**
    * Cull all expired events.
    */
   void cullEvents() throws PersistenceException;
}
