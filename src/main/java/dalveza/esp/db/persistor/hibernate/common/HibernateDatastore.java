/*
 * Provides datastore-level services for a persistor. The four operation methods each wrap their
 * arguments unchanged in a new backup, create, move-repository or restore operation object. A
 * fresh connection provider is handed out on every request, and backup and restore take their
 * table list from one fixed array. The class has no instance fields of its own, and the operation
 * methods use the persistor passed to them rather than the one given at construction.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.DatastoreIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.db.backup.DatastoreOperation.BackupDatastoreOperation;
import dalveza.esp.db.backup.DatastoreOperation.CreateDatastoreOperation;
import dalveza.esp.db.backup.DatastoreOperation.MoveRepositoryDatastoreOperation;
import dalveza.esp.db.backup.DatastoreOperation.RestoreDatastoreOperation;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.ConnectionProvider;
import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.List;

public class HibernateDatastore extends HibernateAbstractSubinterface implements DatastoreIF {

    public HibernateDatastore(PersistorIF persistor) {
        super(persistor);
    }

    /**
     * Each operation factory only builds the operation object and runs nothing here, so any
     * validation or work on the given specs and options is left to the returned operation.
     */
    public DatastoreOperationIF backupDatastoreOperation(PersistorIF persistor,
                                                         Attribute[] backupSpec,
                                                         Attribute[] options) {
        return new BackupDatastoreOperation(persistor, backupSpec, options);
    }

    public DatastoreOperationIF createDatastoreOperation(PersistorIF persistor,
                                                         Attribute[] repositorySpec,
                                                         Attribute[] databaseSpec,
                                                         Attribute[] options) {
        return new CreateDatastoreOperation(persistor, repositorySpec, databaseSpec, options);
    }

    public DatastoreOperationIF moveRepositoryDatastoreOperation(PersistorIF persistor,
                                                                 Attribute[] repositorySpec,
                                                                 Attribute[] options) {
        return new MoveRepositoryDatastoreOperation(persistor, repositorySpec, options);
    }

    public DatastoreOperationIF restoreDatastoreOperation(PersistorIF persistor,
                                                          Attribute[] backupSpec,
                                                          Attribute[] repositorySpec,
                                                          Attribute[] databaseSpec,
                                                          Attribute[] options) {
        return new RestoreDatastoreOperation(persistor, backupSpec, repositorySpec, databaseSpec, options);
    }

    /**
     * A new provider is built on every call, so callers never share one instance through this
     * method.
     */
    public ConnectionProviderIF getConnectionProvider() throws PersistenceException{
        return new ConnectionProvider();
    }

    /**
     * Fixed set of tables that backup and restore cover, in this order; a table absent here is
     * left out of both.
     */
    private static final String [] DATABASE_TABLES =
            new String [] {
                "authIdentity",
                "domainDef",
                "entityDef",
                "relationDef",
                "attributeDef",
                "entity",
                "attribute",
                "relation",
                "accessControl"
            };

    /**
     * Builds one descriptor per table in array order, passing the same name as both constructor
     * arguments. With nine entries the result always holds nine descriptors, and each call returns
     * a new list the caller may change.
     */
    @Override
    public List<MungedTableDescriptor> getTableNamesForBackupAndRestore() throws PersistenceException{
        List<MungedTableDescriptor> returnList = new ArrayList<MungedTableDescriptor>();
        for (String databaseTable:DATABASE_TABLES){
            returnList.add(new MungedTableDescriptor(databaseTable, databaseTable));
        }
        return returnList;
    }
}
