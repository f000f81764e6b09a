/*
 * Base for Hibernate-backed persistor subinterfaces, holding a required back-pointer to the owning
 * persistor and reaching Hibernate sessions through it.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;

import org.hibernate.Session;

public abstract class HibernateAbstractSubinterface {

    protected PersistorIF persistor; //back-pointer to the main persistor implementation

    protected HibernateAbstractSubinterface(PersistorIF persistor) {
        if (persistor == null) {
            throw new IllegalArgumentException("persistor cannot be null");
        }
        this.persistor = persistor;
    }
    
    /**
     * Looked up on each call rather than cached, so it follows whatever the persistor's session
     * interface returns at that moment.
     */
    protected Session getCurrentSession() {        
        return persistor.getSessionIF().getCurrentSession();
    }
}
