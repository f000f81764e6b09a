package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.ChangeNumberOverflowException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Change;
import dalveza.esp.system.FailoverUtils;
import dalveza.esp.util.ISO8601;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton that numbers entity changes and holds committed ones in a newest-first cache. The
 * counters live in the "changes.Cache" region and outlast this object's fields. The read/write
 * lock guards the cached changes and database statistics.
 */
public class ChangesManager
{
    private static ChangesManager instance = new ChangesManager();
    private boolean useDatabase = true;
    private boolean cacheInMemory = true;
    private boolean succesfulStartup = false;
    private boolean rolloverDetected = false;
    /**
     * createChange refuses any number at or above this value. It lies 1000 below
     * Integer.MAX_VALUE, so the int increment stops well before it could wrap.
     */
    private final static int MAX_VALID_CHANGE_NUMBER = 2147482647;
    /**
     * Change-number assignment does not use this lock; getIncrementedChangeNumber is synchronized
     * instead.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock rLock = rwLock.readLock();
    private ReentrantReadWriteLock.WriteLock wLock = rwLock.writeLock();

    private final static String CHANGE_CACHE_CACHE_KEY = "changeCache";
    private final static String LAST_USED_CHANGE_NUMBER_CACHE_KEY = "lastUsedChangeNumber";
    private final static String NUMBER_OF_PERSISTED_CHANGES_KEY = "numberOfChangesInDB";
    private final static String MAX_CHANGE_NUMBER_FROM_DB_CACHE_KEY = "maxChangeNumberInDB";

    /**
     * Interface associated with persistor for this object
     */
    private PersistorIF persistor;

    /**
     * Storage for the current thread's changes that have not yet been committed.
     */
    private ThreadLocal<UncommittedChangeList> uncommittedChanges = new ThreadLocal<UncommittedChangeList>()
    {
        // Each thread gets its own empty list on first access, so uncommitted changes are never
        // seen by other threads.
        @Override
        protected UncommittedChangeList initialValue()
        {
            return new UncommittedChangeList();
        }
    };

    /**
     * Numbering starts at 1 (the last used number defaults to 0), so 0 can mark an empty min/max
     * range.
     */
    private final static int UNINITIALIZED_VALUE = 0;

    /**
     * Construct a new ChangesManager object. Make it private so that nobody can
     * instantiate it from the outside.
     */
    private ChangesManager()
    {

    }

    /**
     * Construct a new ChangesManager object that does not use the database.
     *
     * @param cacheInMemory
     *            turns on the in-memory change cache.
     * @throws PersistenceException if unable to start up the ChangesManager.
     */
    ChangesManager(boolean cacheInMemory) throws PersistenceException
    {
        // Database-free mode: startup only initializes the cache, and the persistor stays null.
        this.useDatabase = false;
        this.cacheInMemory = cacheInMemory;
        startup();
    }

    /**
     * Construct a new ChangesManager object that does not use the database.
     * @param cacheInMemory true to enable the in-memory change cache.
     * @param startingChangeNumber sets the starting change number for database free testing.
     * @throws PersistenceException if unable to start up the ChangesManager.
     */
    ChangesManager(boolean cacheInMemory, Integer startingChangeNumber)  throws PersistenceException
    {
        this(cacheInMemory);
        // Overrides the last used number that startup derived, so the first change gets
        // startingChangeNumber + 1. A null argument fails on unboxing.
        setLastUsedChangeNumber(startingChangeNumber);
    }

    /**
     * Gets the static instance of ChangesManager
     *
     * @return ChangesManager instance
     */
    public static ChangesManager getInstance()
    {
        return instance;
    }

    /**
     * Called when an Entity is changed. Assigns the next change number and
     * stores a copy of the change as uncommitted for the current thread.
     * @param change The change representing the change made to the Entity.
     */
    public void createChange(Change change) throws ChangeNumberOverflowException
    {
        // Once set, every later call on this instance fails; nothing here resets the flag.
        if (rolloverDetected) {
            throw new ChangeNumberOverflowException(
                    "Change cannot be created. Change number rollover previously detected.");
        }
        // The number is consumed before the range check, and rolled-back changes do not return
        // theirs, so gaps in numbering are expected.
        Integer nextChangeNumber = getIncrementedChangeNumber();
        // With the last used number at 2147482646, the next number is 2147482647, which is refused
        // and sets the flag.
        if (nextChangeNumber.intValue() >= MAX_VALID_CHANGE_NUMBER) {
            rolloverDetected = true;
            throw new ChangeNumberOverflowException(
                    "Change cannot be created. Change number rollover detected due to change number = " +
                    new Integer(nextChangeNumber.intValue()).toString());
        }
        change.setChangeNumber(nextChangeNumber);

        // ensure change date is always set
        if (change.getChangeDateString() == null || change.getChangeDateString().length() == 0) {
            change.setChangeDateString(ISO8601.dateToString(new Date()));
        }

        // Store a copy of the change
        Change tempChange = new Change(change);

        uncommittedChanges.get().addChange(tempChange);
    }

    /**
     * Synchronized so the read, increment and write of the shared counter happen as one step.
     * Requires the "changes.Cache" region; without it the lookup returns null and unboxing throws.
     */
    private synchronized Integer getIncrementedChangeNumber() {
        Integer nextChangeNumber = getLastUsedChangeNumber(true).intValue() + 1;
        setLastUsedChangeNumber(nextChangeNumber);
        return nextChangeNumber;
    }

    /**
     * Moves the current thread's uncommitted changes to the committed state.
     * This must be called at the end of every successful database transaction
     * AND every successful crud operation.
     */
    public void commit() throws PersistenceException
    {
        assertSuccessfulStartup();

        UncommittedChangeList ucl = uncommittedChanges.get();
        // An empty list needs no lock and no clearing.
        if (ucl.getNumberOfChanges() != 0) {
            // Write lock so readers never see only part of a thread's changes. If cacheChange
            // throws, the list is not cleared and earlier changes stay cached.
            wLock.lock();
            try {
                Iterator<Change> iter = ucl.getChanges().iterator();
                while (iter.hasNext()) {
                    Change c = iter.next();
                    cacheChange(c);
                }
            } finally {
                wLock.unlock();
            }

            // clear the changes for the current thread.
            ucl.clear();
        }
    }

    /**
     * Rolls back the current thread's changes stored locally in memory. This
     * should be called at the end of every failed database transaction AND
     * every failed crud operation.
     */
    public void rollback()
    {
        // No startup check; this only discards the thread's list, and the assigned numbers are not
        // reused.
        UncommittedChangeList ucl = uncommittedChanges.get();

        ucl.clear();
    }

    /**
     * Gets the statistics about the number of changes and the most recent
     * change number.
     *
     * @return array of 2 Integers, where array[0] is the total number of
     *         changes (in the database and in the cache) and array[1] is the
     *         max change number, taken from the cache if it holds changes,
     *         otherwise from the database.
     */
    public Integer[] getChangelistStatistics()
    {
        Integer[] stats = new Integer[2];

        rLock.lock();
        try {
            // The sum assumes cached changes are not yet counted in the database total; persisting
            // folds the cache size into that total before clearing the cache.
            stats[0] = getNumberOfChangesInDB() + getCachedChanges().size();
            // Cached numbers are assigned after the database ones, so a non-empty cache holds the
            // maximum.
            if (getCachedChanges().size() != 0) {
                stats[1] = getMaxChangeNumberInCache();
            } else {
                stats[1] = getMaxChangeNumberInDB();
            }

        } finally {
            rLock.unlock();
        }

        return stats;
    }

    /**
     * Execute a query against the cached and persisted changes.
     *
     * @param options
     *            ChangelistTransactionOptions associated with this query.
     * @return The required Change DTOs satisfying the request if relevant, or
     *         an empty array.
     * @exception PersistenceException
     *                if there is a failure with the underlying database API.
     */
    public Change[] query(ChangelistTransactionOptions options) throws PersistenceException
    {
        Change[] ret = null;

        assertSuccessfulStartup();

        rLock.lock();
        try {
            ret = queryEx(options, false);
        } finally {
            rLock.unlock();
        }

        return ret;
    }

    /**
     * Delete change numbers in changelist_log that are less than a specified
     * value. Also removes up to the specified value from the changelist table.
     *
     * @param options
     *            ChangelistTransactionOptions associated with this delete.
     * @throws PersistenceException
     *             if an error occurs.
     */
    public void deleteChanges(ChangelistTransactionOptions options) throws PersistenceException
    {
        // Everything below the smallest change number that queryEx would keep is removed from the
        // cache, changelist_log and changelist.
        Change[] changesToKeep = null;
        assertSuccessfulStartup();

        wLock.lock();
        try {
            // Determine the change number to use as boundary for ones
            // to delete.
            changesToKeep = queryEx(options, true);
            // With nothing to keep, the bound stays at Integer.MAX_VALUE and every entry below it
            // goes. Example: kept changes 120, 118 and 115 give bound 115, so 114 and lower are
            // deleted.
            int minimumChangeNumberToKeep = Integer.MAX_VALUE;
            if (changesToKeep != null) {
                // The lower bound is the minimum change number among the
                // changes to keep.
                for (Change changeToKeep : changesToKeep) {
                    int changeNumber = changeToKeep.getChangeNumber();
                    if (changeNumber < minimumChangeNumberToKeep) {
                        minimumChangeNumberToKeep = changeNumber;
                    }
                }
            }

            if (useDatabase) {
                try {
                    PreparedStatement ps1 = persistor
                                    .getSessionIF()
                                    .getCurrentSession()
                                    .connection()
                                    .prepareStatement(
                                                    "delete from changelist_log where id = ?");
                    try {
                        // Removing through the iterator deletes from the shared map without a
                        // ConcurrentModificationException. Each log row is deleted alongside its
                        // cache entry.
                        Iterator<Integer> iter = getCachedChanges().keySet()
                                        .iterator();
                        while (iter.hasNext()) {
                            Integer key = iter.next();
                            if (key.intValue() < minimumChangeNumberToKeep) {
                                iter.remove();
                                ps1.setInt(1, key);
                                ps1.executeUpdate();
                            }
                        }
                    } finally {
                        ps1.close();
                    }
                } catch (SQLException e) {
                    throw new InternalDatabaseException(
                                    "Unable to remove row from change cache log",
                                    e);
                }
            } else {
                Iterator<Integer> iter = getCachedChanges().keySet().iterator();
                while (iter.hasNext()) {
                    Integer key = iter.next();
                    if (key.intValue() < minimumChangeNumberToKeep) {
                        iter.remove();
                    }
                }
            }
            if (useDatabase) {

                try {
                    PreparedStatement ps2 = persistor.getSessionIF().getCurrentSession()
                                    .connection()
                                    .prepareStatement("delete from changelist where id < ?");
                    try {
                        ps2.setInt(1, minimumChangeNumberToKeep);
                        ps2.executeUpdate();
                    } finally {
                        ps2.close();
                    }
                } catch (SQLException e) {
                    throw new InternalDatabaseException(
                                    "Unable to remove row(s) from changelist table",
                                    e);
                }
            }

            // re-initialize the cache so that the database statistics are
            // re-calculated properly.
            initializeCache(false, false);

        } finally {
            wLock.unlock();
        }
    }

    /**
     * Re-initializes the caches, clearing the cached changes and the change
     * cache log.
     *
     * @throws PersistenceException
     *             if an error occurs.
     */
    public void invalidate() throws PersistenceException
    {
        assertSuccessfulStartup();

        wLock.lock();
        try {
            // Drops cached and logged changes without persisting them. The last used number is
            // reset to the database maximum, since the emptied cache contributes 0.
            initializeCache(true, true);
        } finally {
            wLock.unlock();
        }
    }

    /**
     * Moves all change events in the changelist_log table that are not yet
     * in the changelist table to the changelist table.
     * 
     * @throws PersistenceException
     */
    public void persistChangesWithTables() throws PersistenceException
    {
        assertSuccessfulStartup();

        // No-op without a database.
        if (useDatabase) {
            wLock.lock();
            try {
                persistor.getTransactionIF().beginTransaction();
                // Commit only if the body completed; otherwise roll back in the finally block
                // while the exception still propagates.
                boolean commit = false;
                try {
                    persistChangesWithTablesEx();
                    commit = true;
                } catch(PersistenceException pe)
                {
                        CoreServiceLog.error("Error while trying to persist changelist_log to changelist table: "+ pe.getMessage());
                        throw pe;
                }
                finally {
                    if (commit) {
                        persistor.getTransactionIF().commitTransaction();
                    } else {
                        persistor.getTransactionIF().rollbackTransaction();
                    }
                }
            } finally {
                wLock.unlock();
            }
        }
    }
    
    private void persistChangesWithTablesEx() throws PersistenceException
    {
        // Only log rows not yet in changelist are copied, so a repeated run does not insert
        // duplicates.
        String getAllChangelistLogEntries = new String("select id, guid, ctype, edefname, cdate, eversion from changelist_log where id not in (select id from changelist)");
        try {
            Statement stmt = persistor.getSessionIF().getCurrentSession().connection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(getAllChangelistLogEntries);
                try {
                    boolean changesMoved = false;
                    while(rs.next()) {
                        // Move the change record to the changelist table
                        Change changeToMove = new Change();
                        changeToMove.setChangeNumber(rs.getInt(1));
                        changeToMove.setEntityGuid(rs.getString(2));
                        changeToMove.setChangeType(rs.getString(3));
                        changeToMove.setEntityDefName(rs.getString(4));
                        changeToMove.setChangeDateString(ISO8601.dateToString(rs.getTimestamp(5)));
                        changeToMove.setEntityVersion(rs.getInt(6));
                        persistor.getCrudIF().createChange(changeToMove, null);
                        if (!changesMoved) {
                            changesMoved = true;
                        }
                    }
                    if (changesMoved) {
                        // update stats / cache
                        // note that changelist_log table is cleared during initializeChangesCache() call
                        setNumberOfChangesInDB(getNumberOfChangesInDB() + getCachedChanges().size());
                        setMaxChangeNumberInDB(getMaxChangeNumberInCache());
                        initializeChangesCache(true);
                    }                    
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException sqle) {
            throw new InternalDatabaseException("Unable to move changes from changelist_log to changelist. ", sqle);
        }
    }

    /**
     * Persists the cached changes to the changelist table.
     */
    public void persistChanges() throws PersistenceException
    {
        assertSuccessfulStartup();

        if (useDatabase) {
            boolean changesToPersist = false;

            // Cheap check under the read lock. The cache can change before the write lock is
            // taken, so persistChangesEx checks the size again.
            rLock.lock();
            try {
                if (getCachedChanges().size() != 0) {
                    changesToPersist = true;
                }
            } finally {
                rLock.unlock();

            }

            if (changesToPersist) {
                wLock.lock();
                try {
                    boolean commit = false;

                    persistor.getTransactionIF().beginTransaction();
                    try {
                        persistChangesEx();
                        commit = true;
                    } finally {
                        if (commit) {
                            persistor.getTransactionIF().commitTransaction();
                        } else {
                            persistor.getTransactionIF().rollbackTransaction();
                        }
                    }
                } finally {
                    wLock.unlock();
                }
            }
        }
    }

    /**
     * Starts up the ChangesManager: moves logged changes to the changelist
     * table (when using the database) and initializes the caches. Errors are
     * logged and leave the startup marked as failed.
     */
    public void startup()
    {
        if (useDatabase) {

            // The persistor is only obtained here, so database-backed methods need startup to have
            // run first.
            persistor = PersistorFactory.getPersistor();

            boolean commit = false;
            try {
                persistor.getTransactionIF().beginTransaction();
                try {
                    // Log rows are copied into changelist first so the database maximum includes
                    // numbers issued before a restart. initializeCache then resumes numbering
                    // after them. The log itself is not cleared.
                    checkpointLog();
                    initializeCache(false, true);
                    commit = true;
                } finally {
                    if (commit) {
                        persistor.getTransactionIF().commitTransaction();
                    } else {
                        persistor.getTransactionIF().rollbackTransaction();
                    }
                }
            } catch (PersistenceException e) {
                // Failure is only logged. succesfulStartup stays false, and the public methods
                // that call assertSuccessfulStartup throw from then on.
                CoreServiceLog.error("Error on startup: " + e.getMessage());
                return;
            }
        } else {
            try {
                initializeCache(false, true);
            } catch (PersistenceException e) {
                CoreServiceLog.error("Error on startup: " + e.getMessage());
                return;
            }
        }

        succesfulStartup = true;
    }

    /**
     * Called on shutdown.
     * Persists any outstanding changes from the change cache log.
     * Shuts down cache manager.
     */
    public void shutdown()
    {
        // If persisting fails, the cache manager is not shut down. Logged changes stay in
        // changelist_log for checkpointLog at the next startup.
        try {
            persistChangesWithTables();
            shutdownCacheManager();
        } catch (PersistenceException e) {
            CoreServiceLog.error("Could not persist cached changes on shutdown (" + e.getMessage() + "). Cached changes will be persisted at next startup.");
        }
    }

    /**
     * Exception throwing execution of persist changes. Must be called
     * within a transaction.
     */
    private void persistChangesEx() throws PersistenceException
    {
        // Must run inside a transaction and under the write lock.
        if (useDatabase) {
            if (getCachedChanges().size() != 0) {

                Iterator iter = getCachedChanges().values().iterator();
                while (iter.hasNext()) {
                    Change c = (Change) iter.next();
                    persistor.getCrudIF().createChange(c, null);
                }
                // Counted before initializeChangesCache clears the map.
                setNumberOfChangesInDB(getNumberOfChangesInDB() + getCachedChanges().size());
                setMaxChangeNumberInDB(getMaxChangeNumberInCache());

                // Make sure old changes are cleared from changes log
                initializeChangesCache(true);
            }
        }
    }

    /**
     * Initializes the number of changes and the max change number in the
     * database (0 if unavailable); optionally clears the changes cache and
     * the changelist_log table; optionally sets the last used change number
     * to the largest known change number.
     *
     * @param clearLog If set, removes old changes from cache and persistor.
     * @param initializeLastUsedChangeNumber If set, initializes the last used
     * change number.
     * @throws PersistenceException
     */
    private void initializeCache(boolean clearLog, boolean initializeLastUsedChangeNumber) throws PersistenceException
    {
        // Order matters: database stats first, then the cache, then the last used number computed
        // from both.
        initializeDbCache();
        initializeChangesCache(clearLog);
        if (initializeLastUsedChangeNumber) {
            // Example: database maximum 500 and cache maximum 512 give a last used number of 512,
            // so the next change is 513.
            setLastUsedChangeNumber(Math.max(getMaxChangeNumberInDB(), getMaxChangeNumberInCache()));
        }
    }

    private void initializeDbCache() throws PersistenceException
    {
        Integer totalChangeCount = null;
        Integer latestChangeNumber = null;

        if (useDatabase) {
            totalChangeCount = persistor.getUtilsIF().getTotalChangeCount(null);
            latestChangeNumber = persistor.getUtilsIF().getLatestChangeNumber(null);
        }

        // Also covers running without a database, where both stay null and become 0.
        if (null == totalChangeCount) {
            totalChangeCount = 0;
        }

        if (null == latestChangeNumber) {
            latestChangeNumber = 0;
        }

        setNumberOfChangesInDB(totalChangeCount);
        setMaxChangeNumberInDB(latestChangeNumber);
    }

    /**
     * With clearLog false nothing changes.
     */
    private void initializeChangesCache(boolean clearLog) throws PersistenceException
    {
        if (clearLog) {
            getCachedChanges().clear();
            if (useDatabase) {
                try {
                    Statement stmt = persistor.getSessionIF().getCurrentSession()
                                    .connection().createStatement();
                    try {
                        stmt.executeUpdate("delete from changelist_log");
                    } finally {
                        stmt.close();
                    }
                } catch (SQLException e) {
                    throw new InternalDatabaseException(
                                    "Unable to clear change cache log", e);
                }
            }
        }
    }

    /**
     * Executes change query.
     *
     * @param deleteException
     *            set to true to indicate that the queryEx call is actually
     *            being called from deleteChanges. In that case no changes are
     *            returned when neither pivot option is set.
     * @return array of change objects, if available; an empty array of change
     *         objects, if not
     * @exception PersistenceException
     *                on error
     */
    private Change[] queryEx(ChangelistTransactionOptions options, boolean deleteException) throws PersistenceException
    {
        List<Change> ret = new ArrayList<Change>();

        // The cache iterates newest first. The pivot selects numbers strictly greater than it, and
        // the first cached number at or below it ends the scan.
        if (options.getPivotChangeNumber() != null) {
            boolean finished = false;
            Iterator iter = getCachedChanges().values().iterator();
            while (iter.hasNext()) {
                Change c = (Change) iter.next();
                if (c.getChangeNumber().intValue() <= options.getPivotChangeNumber().intValue()) {
                    finished = true;
                    break;
                }
                ret.add(c);

                if (options.getPivotLastNChanges() != null && ret.size() >= options.getPivotLastNChanges().intValue()) {
                    finished = true;
                    break;
                }
            }

            // Not finished means the cache ran out above the pivot, so older matches may be in the
            // database. That part is not capped by pivotLastNChanges.
            if (!finished && useDatabase) {
                ret.addAll(persistor.getCommonQueriesIF().getChangesGreaterThanChangeNumber(options.getPivotChangeNumber()));
            }
        } else if (options.getPivotLastNChanges() != null) {
            boolean finished = false;
            Iterator iter = getCachedChanges().values().iterator();
            while (iter.hasNext()) {
                // Checked before adding, so a limit of 0 takes nothing from the cache.
                if (ret.size() >= options.getPivotLastNChanges().intValue()) {
                    finished = true;
                    break;
                }

                ret.add((Change) iter.next());
            }

            if (!finished && useDatabase) {
                // Asks the database only for the remainder. Example: a limit of 10 with 4 cached
                // changes requests 6.
                ret.addAll(persistor.getCommonQueriesIF().getLatestChanges(
                                Integer.valueOf(options.getPivotLastNChanges()
                                        .intValue() - ret.size())));
            }
        } else if (deleteException) {
            // nothing to keep; the calling routine then clears out
            // the entire change cache
        } else {
            // return all cached changes as well as any
            // that may be in database
            Iterator iter = getCachedChanges().values().iterator();
            while (iter.hasNext()) {
                ret.add((Change) iter.next());
            }

            if (useDatabase) {
                ret.addAll(persistor.getCommonQueriesIF().getAllChanges());
            }
        }

        // Cached changes come first, newest first, followed by database rows in the order the
        // persistor returns them.
        return (Change[]) ret.toArray(new Change[0]);
    }

    /**
     * Handles caching of changes. <code>cacheInMemory</code> should be true if
     * you want to them stored in memory. Otherwise they can be written to
     * database immediately. <code>useDatabase</code> should be true to cache in
     * database.
     *
     * @param change
     * @throws PersistenceException
     */
    private void cacheChange(Change change) throws PersistenceException
    {
        int changeNumber = change.getChangeNumber().intValue();

        // In-memory mode keeps the change in the map and also writes it to changelist_log, so
        // checkpointLog can recover it after a restart.
        if (cacheInMemory) {

            // cache, in memory, to await crud operation commit

            // add change to cache
            getCachedChanges().put(changeNumber, change);

            if (useDatabase) {

                try {
                    PreparedStatement ps = persistor.getSessionIF().getCurrentSession().connection().prepareStatement(
                                            "insert into changelist_log (id, guid, ctype, edefname, cdate, eversion) values (?, ?, ?, ?, ?, ?)");
                    try {
                        ps.setInt(1, change.getChangeNumber().intValue());
                        ps.setString(2, change.getEntityGuid());
                        ps.setString(3, change.getChangeType());
                        ps.setString(4, change.getEntityDefName());
                        // createChange always fills the date string, so it can be parsed back
                        // here.
                        ps.setTimestamp(5, new Timestamp(ISO8601.stringToDate(change.getChangeDateString()).getTime()) );
                        ps.setInt(6, change.getEntityVersion());
                        if (ps.executeUpdate() != 1) {
                            throw new InternalDatabaseException("Unable to insert new change into change cache log");   
                        }
                    } finally {
                        ps.close();
                    }
                } catch (SQLException e) {
                    // On a replicated server, a duplicate key is ignored; it is recognised only by
                    // "PRIMARY" in the message text.
                    if (e.getMessage().contains("PRIMARY") && FailoverUtils.isServerReplicated())
                    {
                        // ignore. failover db
                        CoreServiceLog.debug("ChangesManager.cacheChange() caught a PRIMARY KEY violation. Ignoring and continuing since this is a Failover UTS.");
                    }
                    else
                    {
                        persistor.getUtilsIF().isRetryableException(e);
                        throw new InternalDatabaseException("Unable to insert new change into change cache log", e);   
                    }
                }
            }

        } else {
            // cache, in database, using the regular changelist table.

            if (useDatabase) {
                // add change to table
                persistor.getCrudIF().createChange(change, null);
            }
        }

    }

    /**
     * Moves the changes in the change cache log that are not yet in the
     * changelist table to the changelist table.
     *
     * @throws PersistenceException
     */
    private void checkpointLog() throws PersistenceException
    {
        // Copies log rows into changelist but leaves the log intact; clearing happens elsewhere.
        String checkpointQuery = new String("select id, guid, ctype, edefname, cdate, eversion " +
            "from changelist_log where id not in (select id from changelist)");
        try {
            Statement stmt = persistor.getSessionIF().getCurrentSession().connection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(checkpointQuery);
                try {
                    while(rs.next()) {
                        Change change = new Change();
                        change.setChangeNumber(rs.getInt(1));
                        change.setEntityGuid(rs.getString(2));
                        change.setChangeType(rs.getString(3));
                        change.setEntityDefName(rs.getString(4));
                        change.setChangeDateString(ISO8601.dateToString(rs.getTimestamp(5)));
                        change.setEntityVersion(rs.getInt(6));
                        persistor.getCrudIF().createChange(change, null);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new InternalDatabaseException("Unable to query change cache log", e);
        }

    }

    /**
     * Throws exception if the startup had a problem.
     * Checks local flag for this info.
     * @throws InternalDatabaseException
     */
    private void assertSuccessfulStartup() throws InternalDatabaseException
    {
        if (!succesfulStartup) {
            throw new InternalDatabaseException("ChangesManager startup failed. Check log for error(s).");
        }
    }

    /**
     * Private class for storing changes for delayed commit. Used to store
     * changes for a thread, so that changes can be committed only when a
     * transaction is committed. If a transaction is rolled back, then the
     * changes are thrown away (they do not get propagated to the changelist).
     */
    private class UncommittedChangeList
    {
        private List<Change> changeList = null;
        /**
         * Both are 0 while empty; otherwise they hold the smallest and largest numbers added since
         * the last clear.
         */
        private int minChangeNumberInList;
        private int maxChangeNumberInList;

        /**
         * Constructor
         */
        public UncommittedChangeList()
        {
            clear();
        }

        /**
         * Clears all changes in the cache.
         */
        public void clear()
        {
            // A new list, not clear(), so a list already obtained from getChanges keeps its
            // contents.
            changeList = new ArrayList<Change>();
            minChangeNumberInList = UNINITIALIZED_VALUE;
            maxChangeNumberInList = UNINITIALIZED_VALUE;
        }

        /**
         * Gets smallest change number in cache.
         *
         * @return smallest change number in cache
         */
        public int getMinChangeNumber()
        {
            return minChangeNumberInList;
        }

        /**
         * Gets largest change number in cache.
         *
         * @return largest change number in cache
         */
        public int getMaxChangeNumber()
        {
            return maxChangeNumberInList;
        }

        /**
         * Returns number of changes in cache.
         *
         * @return number of changes in cache
         */
        public int getNumberOfChanges()
        {
            return changeList.size();
        }

        /**
         * Returns list of changes in the cache.
         *
         * @return list of changes in cache
         */
        public List<Change> getChanges()
        {
            return changeList;
        }

        /**
         * Adds a change to the cache.
         *
         * @param change
         *            the change to add.
         */
        public void addChange(Change change)
        {
            int changeNumber = change.getChangeNumber();

            // The sentinel test lets the first change set both bounds.
            if (UNINITIALIZED_VALUE == minChangeNumberInList || changeNumber < minChangeNumberInList) {
                minChangeNumberInList = changeNumber;
            }

            if (UNINITIALIZED_VALUE == maxChangeNumberInList || changeNumber > maxChangeNumberInList) {
                maxChangeNumberInList = changeNumber;
            }

            changeList.add(change);
        }
    }

    /**
     * Returns null if the cache region is missing, or if no value is stored and setToDefault is
     * false.
     */
    private Integer getLastUsedChangeNumber(boolean setToDefault) {
        Integer i = null;
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            Object o = c.get(LAST_USED_CHANGE_NUMBER_CACHE_KEY);
            if (null != o) {
                i = (Integer) o;
            } else if (setToDefault) {
                i = Integer.valueOf(0);
                c.put(LAST_USED_CHANGE_NUMBER_CACHE_KEY, i);
            }
        }
        return i;
    }

    private void setLastUsedChangeNumber(int i) {
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            c.put(LAST_USED_CHANGE_NUMBER_CACHE_KEY, i);
        }
    }

    /**
     * Reverse key order makes firstKey the largest number and iteration newest first. The map is
     * created once and stored in the cache, so every caller shares it. Returns null if the region
     * is missing.
     */
    private TreeMap getCachedChanges() {
        TreeMap m = null;
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            Object o = c.get(CHANGE_CACHE_CACHE_KEY);
            if (null != o) {
                m = (TreeMap)o;
            } else {
                m = new TreeMap(Collections.reverseOrder());
                c.put(CHANGE_CACHE_CACHE_KEY, m);
            }
        }
        return m;
    }
    
    /**
     * lastKey is the smallest number because of the reverse ordering; 0 when empty.
     */
    private int getMinChangeNumberInCache()
    {
        int i = 0;
        TreeMap m = getCachedChanges();
        if (null != m && !m.isEmpty()) {
            Object o = m.lastKey();
            if (null != o) {
                i = ((Integer)o).intValue();
            }
        }
        return i;
    }

    /**
     * firstKey is the largest number because of the reverse ordering; 0 when empty.
     */
    private int getMaxChangeNumberInCache() {
        int i = 0;
        TreeMap m = getCachedChanges();
        if (null != m && !m.isEmpty()) {
            Object o = m.firstKey();
            if (null != o) {
                i = ((Integer)o).intValue();
            }
        }
        return i;
    }

    /**
     * A missing value is seeded as 0 and returned.
     */
    private int getMaxChangeNumberInDB() {
        Integer i = 0;
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            Object o = c.get(MAX_CHANGE_NUMBER_FROM_DB_CACHE_KEY);
            if (null != o) {
                i = (Integer)o;
            } else {
                c.put(MAX_CHANGE_NUMBER_FROM_DB_CACHE_KEY, i);
            }
        }
        return i;
    }

    private void setMaxChangeNumberInDB(int value) {
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            Integer i = Integer.valueOf(value);
            c.put(MAX_CHANGE_NUMBER_FROM_DB_CACHE_KEY, i);
        }
    }

    /**
     * A missing value is seeded as 0 and returned.
     */
    private int getNumberOfChangesInDB() {
        Integer i = 0;
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            Object o = c.get(NUMBER_OF_PERSISTED_CHANGES_KEY);
            if (null != o) {
                i = (Integer)o;
            } else {
                c.put(NUMBER_OF_PERSISTED_CHANGES_KEY, i);
            }
        }
        return i;
    }

    private void setNumberOfChangesInDB(int value) {
        Cache c = CacheManagerFactory.getInstance().get("changes.Cache");
        if (null != c) {
            Integer i = Integer.valueOf(value);
            c.put(NUMBER_OF_PERSISTED_CHANGES_KEY, i);
        }
    }

    private void shutdownCacheManager() {
        CacheManagerFactory.getInstance().shutdown();
    }

}
