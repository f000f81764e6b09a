/*
 * Serves the command-line administration tools by forwarding each datastore request to the
 * SystemManager singleton. Datastore create, backup, restore, move, status and cancel call the
 * manager inside try/finally. When the call does not complete, they mark the container transaction
 * rollback-only. Their success messages are logged only after that block. Seat reaping, log
 * reaping and LDAP user conversion sit in AbstractFacadeMethod subclasses: the work goes in
 * doTransaction and the public method runs it through invoke. The backup settings methods update
 * the backup job's cron trigger or write log entries.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.scheduler.AutomaticDatastoreBackupJob;
import dalveza.esp.core.scheduler.LogReaperJob;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import javax.ejb.SessionContext;

/**
 * The admin facade supports all operations required by the cli administration
 * tools.
 *  
 */
public class AdminFacade extends EspSessionBean implements AdminFacadeIF {

    static {
        CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.AdminFacade");
    }

    private static final long serialVersionUID = 1;

    /**
     * Filled from SystemManager.getInstance() in setSessionContext. Every method that uses it
     * relies on the container calling setSessionContext before any business method, as EJB
     * containers do.
     */
    private SystemManager systemManager;

    // Initialize the session context and the system manager
    //
    public void setSessionContext(SessionContext sessionContext) {
    	super.setSessionContext(sessionContext);

    	systemManager = SystemManager.getInstance();
    }

    // -------------------- AdminFacadeIF implementation  --------------------

	public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
		 throws EspException, java.rmi.RemoteException {

		// commit turns true only once the manager call returns. Any exception, checked or runtime,
		// leaves it false, so the finally block marks the transaction rollback-only while the
		// exception still propagates. The log lines after the block therefore run only on success,
		// and the other datastore methods follow the same pattern.
		boolean commit = false;
		try {
	        systemManager.createDatastore(repositorySpec, databaseSpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}

		CoreServiceLog.info("Create Datastore");
		AdminLog.logDatastoreCreation(null);
	}

	public void backupDatastore(Attribute[] backupSpec, Attribute[] options)
		 throws EspException, java.rmi.RemoteException {

		boolean commit = false;
		try {
	        systemManager.backupDatastore(backupSpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}

		CoreServiceLog.info("Backup Datastore.");
	}

	public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
		 throws EspException, java.rmi.RemoteException {

		boolean commit = false;
		try {
			systemManager.restoreDatastore(backupSpec, repositorySpec, databaseSpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}

		CoreServiceLog.info("Restore Datastore.");
	}

	public void moveRepository(Attribute[] repositorySpec, Attribute[] options)
		 throws EspException, java.rmi.RemoteException {

		boolean commit = false;
		try {
	        systemManager.moveRepository(repositorySpec, options);
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}

		CoreServiceLog.info("Move Repository.");
	}

	public Attribute[] checkDatastoreOperationStatus() throws EspException, java.rmi.RemoteException {
		boolean commit = false;
		Attribute[] returnArray = new Attribute[0];

		try {
			returnArray = systemManager.checkDatastoreOperationStatus();
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}

		return returnArray;
	}

	public void cancelDatastoreOperation() throws EspException, java.rmi.RemoteException {
		boolean commit = false;
		try {
			systemManager.cancelDatastoreOperation();
			commit = true;
		} finally {
			if (!commit) {
				getSessionContext().setRollbackOnly();
			}
		}

		CoreServiceLog.info("Datastore operation cancelled.");
		AdminLog.logDatastoreOperationCancelled(null);
	}

	/**
	 * Runs systemManager.reapSeats through ReapSeatsFacadeMethod, which is built without caller
	 * credentials.
	 */
	public void reapSeats() throws EspException, java.rmi.RemoteException {
		AbstractFacadeMethod method = new ReapSeatsFacadeMethod();
		method.invoke();
	}

	public void reapLogs() throws EspException, java.rmi.RemoteException {
		AbstractFacadeMethod method = new ReapLogsFacadeMethod();
		method.invoke();
	}

	public void setBackupDirectory(String directory) {
		CoreServiceLog.info("Set backup directory to " + directory);
		AdminLog.logBackupDirectoryChanged(directory);
	}

	public void setBackupSchedule(String schedule) throws java.rmi.RemoteException {
		// The trigger receives the schedule exactly as given, including the empty string. The
		// substitution below changes only the text written to the logs, so "" is logged as
		// "backups disabled".
		new AutomaticDatastoreBackupJob().updateCronTrigger(schedule);
		if( schedule.equals("") ) {
			schedule = "backups disabled";
		}
		CoreServiceLog.info("Set backup schedule to " + schedule);
		AdminLog.logBackupScheduleChanged(schedule);
	}

	public void setMaxBackups(int maxBackups) {
		CoreServiceLog.info("Set max backups to " + maxBackups);
		AdminLog.logMaxBackupChange(maxBackups);
	}

	/**
	 * Removes the LDAP and SSO linkage from each user stored with fromldap set to "true" and gives
	 * each of them the supplied password hash. All of this runs under the caller's credentials.
	 */
	public void convertLDAPUsers(String pwdHash, Credentials creds ) 
	throws java.rmi.RemoteException {
		ConvertLDAPUsersFacadeMethod facadeMethod = new ConvertLDAPUsersFacadeMethod(pwdHash, creds);
		facadeMethod.invoke();
	}
	// -------------------- implementation methods --------------------


	protected class ReapSeatsFacadeMethod extends AbstractFacadeMethod {
	    /**
	     * Passes null credentials to the base class and calls
	     * setPerformCredentialsAuthentication(false), since this method has no caller credentials
	     * to supply.
	     */
	    protected ReapSeatsFacadeMethod() {
            super(null);
            setPerformCredentialsAuthentication(false);
	    }

        protected final Object doTransaction() throws EspException {
            systemManager.reapSeats();
            return null;
        }
	}

	protected class ReapLogsFacadeMethod extends AbstractFacadeMethod {

	    /**
	     * Built the same way as ReapSeatsFacadeMethod, but the work is the static
	     * LogReaperJob.reapLogs rather than a SystemManager call.
	     */
	    protected ReapLogsFacadeMethod( ) {
	    	super( null );
            setPerformCredentialsAuthentication(false);
	    }

		protected final Object doTransaction() throws EspException {
			LogReaperJob.reapLogs();
			return null;
		}
	}

	protected class ConvertLDAPUsersFacadeMethod extends AbstractFacadeMethod {
		private String passwordHash;

		/**
		 * The hash is kept for every converted user. The creds passed to super are the ones the
		 * query and each update use.
		 */
		protected ConvertLDAPUsersFacadeMethod( String hash, Credentials creds ) {
			super( creds );
			passwordHash = hash;
		}

		protected final Object doTransaction() throws EspException {
			PersistorIF persistor = PersistorFactory.getPersistor();

			// Select all users that have esp.user.fromldap=true
			//
			Query query = new Query( "esp.user" );
			query = query.eq( IdentityConstants.USER_FROMLDAP_ATTR_DEF, "true" );
			// Matches esp.user entities whose fromldap attribute is the string "true". An empty
			// result skips the loop, so nothing is written.
			Entity[] ldapUsers = persistor.getQueryIF().queryForEntities( query.toQueryTerm(), Query.makeReturnTemplate(true, true), null, creds );

			// One AuthenticationIdentity is shared across the loop. Its credential stays the hash,
			// while setIdentity overwrites the identity for each user before that user's update.
			AuthenticationIdentity ai = new AuthenticationIdentity();
			ai.setCredential( passwordHash );

			for ( Entity ldapUser : ldapUsers ) {
				// Reset the fromldap and usessso flags to false, clear the
				// identity service uuid, ldap source dn and sso principal
				//
				ldapUser.clearAttribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF);
				// Each flag is cleared and then added back as "false", so the entity carries the
				// new value in place of the old one. The three linkage attributes below are only
				// cleared.
				ldapUser.addAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "false"));
				ldapUser.clearAttribute(IdentityConstants.USER_USESSSO_ATTR_DEF);
				ldapUser.addAttribute(new Attribute(IdentityConstants.USER_USESSSO_ATTR_DEF, "false"));
				ldapUser.clearAttribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF);
				ldapUser.clearAttribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
				ldapUser.clearAttribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF);

				// Set the password hash
				//
				String userShortName = ldapUser.getAttributeValueString("esp.user.shortname");
				ai.setIdentity(userShortName);
				// The shortname attribute serves both as the key for the authentication update and
				// as the identity inside ai. The modified entity is written after this call.
				persistor.getCrudIF().updateAuthenticationIdentity(userShortName, ai, creds);

				// Update the entity
				//
				persistor.getCrudIF().updateEntity( ldapUser, true, creds );
			}
			return null;
		}
	}

}
