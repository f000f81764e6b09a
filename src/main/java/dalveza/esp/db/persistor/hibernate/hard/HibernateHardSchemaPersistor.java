/*
 * Wires the hard-schema variants of the crud, datastore and session helpers into the shared
 * Hibernate base, each given this persistor, and returns a new HardQueryBuilder on every
 * getQueryBuilder call.
 */
package dalveza.esp.db.persistor.hibernate.hard;

import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.db.persistor.hibernate.common.HibernateCommon;
import dalveza.esp.db.query.hard.HardQueryBuilder;

public class HibernateHardSchemaPersistor extends HibernateCommon {

    public HibernateHardSchemaPersistor() {
        crud = new HibernateHardSchemaCrud(this);
        datastore = new HibernateHardSchemaDatastore(this);
        session = new HibernateHardSchemaSession(this);
    }

    @Override
    protected QueryBuilderIF getQueryBuilder() {
        return new HardQueryBuilder(this);
    }

}
