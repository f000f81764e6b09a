/*
 * Declares the operations the admin bean implements and its remote view exposes: datastore
 * lifecycle, housekeeping, backup settings and LDAP user conversion. Every method declares
 * RemoteException, which lets the EJBObject-based remote interface inherit them.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;

/**
 * The remote interface for admin session facade for all operations required by
 * the cli administration tools.
 *  
 */
public interface AdminFacadeIF {

	// -------------------- interface methods --------------------

	public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
		throws EspException, java.rmi.RemoteException;

	public void backupDatastore(Attribute[] backupSpec, Attribute[] options)
		throws EspException, java.rmi.RemoteException;

	public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
		throws EspException, java.rmi.RemoteException;

	public void moveRepository(Attribute[] repositorySpec, Attribute[] options)
		throws EspException, java.rmi.RemoteException;

	/**
	 * The admin bean returns whatever array SystemManager reports.
	 */
	public Attribute[] checkDatastoreOperationStatus()
		throws EspException, java.rmi.RemoteException;

	public void cancelDatastoreOperation()
		throws EspException, java.rmi.RemoteException;

	public void reapSeats() throws EspException, java.rmi.RemoteException;

	public void reapLogs() throws EspException, java.rmi.RemoteException;

	public void setBackupDirectory(String directory) throws java.rmi.RemoteException;

	/**
	 * The admin bean passes an empty schedule unchanged to the backup job's cron trigger and logs
	 * it as backups disabled.
	 */
	public void setBackupSchedule(String schedule) throws java.rmi.RemoteException;

	public void setMaxBackups(int maxBackups) throws java.rmi.RemoteException;

	/**
	 * hash becomes the stored credential of every converted user, and creds authorize the query
	 * and each update.
	 */
	public void convertLDAPUsers(String hash, Credentials creds) throws java.rmi.RemoteException;

}
