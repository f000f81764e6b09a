/*
 * Queues and carries out deletion of the state's identity mapping when the mapping state has no
 * workgroup. Both the build and execute steps check the work deferral timer first; in overtime
 * they only flag deferred work and do nothing else. A null mapping at execute time makes the
 * transaction a no-op.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

public class DeleteMappingTransactionBuilder
	implements
	DirectorySyncTransactionBuilderIF {

	@Override
	public void buildTransactionData (
			DirectorySyncTransactionData data, DirectorySyncMappingState mappingState)
		throws EspException
	{
		if (null == mappingState.getWorkgroup ()) {

			// When the timer is in overtime, nothing is appended, so executeTransaction finds no
			// data for this run.
			if (data.getWorkDeferralTimer ().isInOvertime ()) {
				data.setHasDeferredWork ();

			} else {
				data.appendData (getTransactionType (),
							 			  mappingState.getMapping (),
							 			  -1,
							 			  this);
			}
		}
	}

	@Override
	public void executeTransaction (DirectorySyncTransactionData data,
			DirectorySyncDelegate delegate)
		throws EspException
	{
		IdentityMapping mapping    = (IdentityMapping)data.getData (getTransactionType ());
		String []       param      = null;

		if (null != mapping) {

			if (data.getWorkDeferralTimer ().isInOvertime ()) {
				data.setHasDeferredWork ();

			} else {
				// Deletion is by mapping UUID, passed as a one-element array to the batch delete
				// call.
				param = new String [] {mapping.getUuid ()};

				CoreServiceLog.debug ("DIRSYNCTA: deleteIdentityMapping " + mapping.getUuid ());
				delegate.getEntityMgr ().getPersistor ().getCrudIF ().deleteIdentityMappings
							(param, delegate.getCreds ());
			}
		}
	}

	@Override
	public DirectorySyncTransactionType getTransactionType () {
		return DirectorySyncTransactionType.DELETE_MAPPING;
	}
}
