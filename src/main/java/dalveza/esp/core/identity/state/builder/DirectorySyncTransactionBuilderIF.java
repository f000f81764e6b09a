package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.exception.EspException;

/**
 * Implementing classes will be responsible for returning a transaction type
 * read from state and building out that transaction.
 */
public interface DirectorySyncTransactionBuilderIF {

    /**
     * Key under which this builder's data is stored and later read back in the transaction data.
     * Implementations use it in both phases, and another builder may read it too, as DeleteUsers
     * reads UPDATE_GROUP.
     */
    public DirectorySyncTransactionType getTransactionType();

    /**
     * Builds out each discrete unit of work (transaction) in state.
     * 
     * @param data
     * @param mappingState
     */
    public void buildTransactionData( DirectorySyncTransactionData data, DirectorySyncMappingState mappingState )
	    throws EspException;

    /**
     * Execute unit of work based on transaction data.
     * 
     * @param data
     * @param delegate
     */
    public void executeTransaction( DirectorySyncTransactionData data, DirectorySyncDelegate delegate )
	    throws EspException;

}
