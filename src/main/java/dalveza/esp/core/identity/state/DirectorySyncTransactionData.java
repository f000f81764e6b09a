/*
 * Collects the work of one directory sync run, keyed by transaction type: each type gets its input
 * data, the builder that made it and, later, its results. An ordered list fixes the sequence in
 * which types are handled. A shared deferral timer and flag let building and executing stop early
 * and mark work as deferred. The add-users builder, for example, appends its data here and stores
 * its results under the same key.
 */
package dalveza.esp.core.identity.state;

import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.util.OperationTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectorySyncTransactionData
{
    Map<DirectorySyncTransactionType, Object> dataMap = new HashMap<DirectorySyncTransactionType, Object>();
    /**
     * Holds each key at most once, because appendData skips a key already in dataMap.
     */
    List<DirectorySyncTransactionType> transactionOrder = new ArrayList<DirectorySyncTransactionType>();
    Map<DirectorySyncTransactionType, Object> resultsMap = new HashMap<DirectorySyncTransactionType, Object>();
    Map<DirectorySyncTransactionType, DirectorySyncTransactionBuilderIF> builderMap =
            new HashMap<DirectorySyncTransactionType, DirectorySyncTransactionBuilderIF>();
    /**
     * The same timer is checked while building data and while executing it, with a two-minute
     * limit.
     */
    OperationTimer workDeferralTimer = new OperationTimer(2L * OperationTimer.ONE_MINUTE_IN_MILLIS);
    boolean hasDeferredWork = false;
    boolean checkForGlobalUserDeletions = false;

    public OperationTimer getWorkDeferralTimer() {
        return workDeferralTimer;
    }

    public boolean hasDeferredWork() {
        return hasDeferredWork;
    }
    
    public void setHasDeferredWork() {
        hasDeferredWork = true;
    }
    
    public void appendData(DirectorySyncTransactionType transactionKey,
                           Object data,
                           int transactionOrderOffset,
                           DirectorySyncTransactionBuilderIF builder) {
        if (null == builder) {
            throw new IllegalArgumentException("Builder must be non-null.");
	}
	// Stored before the duplicate check, so a repeated key replaces the builder but keeps the
	// first data and its position in the order.
	builderMap.put(transactionKey, builder);
        if (dataMap.containsKey(transactionKey)) {
            CoreServiceLog.warn("More than one data entry attempted for transaction key " + transactionKey);
        } else {
            dataMap.put(transactionKey, data);
            // An offset inside the list inserts before the entry at that index: offset 0 with
            // order [A, B] gives [new, A, B]. A negative or too-large offset, such as -1, appends
            // at the end.
            if (transactionOrderOffset >= 0 &&
                    transactionOrderOffset < transactionOrder.size()) {
                transactionOrder.add(transactionOrderOffset, transactionKey);
            } else {
                transactionOrder.add(transactionKey);
            }
        }
    }
    
    public void appendResults(DirectorySyncTransactionType transactionKey,
                              Object data) {
        // The first results stay; later ones for the same key are only logged.
        if (resultsMap.containsKey(transactionKey)) {
            CoreServiceLog.warn("More than one results entry attempted for transaction key " + transactionKey);
        } else {
            resultsMap.put(transactionKey, data);
        }
    }
    
    public Object getData(DirectorySyncTransactionType transactionKey) {
        return dataMap.get(transactionKey);
    }
    
    public Object getResults(DirectorySyncTransactionType transactionKey) {
        return resultsMap.get(transactionKey);
    }
    
    public List<DirectorySyncTransactionType> getTransactionOrder() {
        // Returns the live list, so changes made by a caller change the stored order.
        return transactionOrder;
    }
    
    public DirectorySyncTransactionBuilderIF getBuilder(DirectorySyncTransactionType transactionKey) {
        return builderMap.get(transactionKey);
    }

    public boolean isCheckForGlobalUserDeletions()
    {
        return checkForGlobalUserDeletions;
    }

    public void setCheckForGlobalUserDeletions(boolean checkForGlobalUserDeletions)
    {
        this.checkForGlobalUserDeletions = checkForGlobalUserDeletions;
    }
}
