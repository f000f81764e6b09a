package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

/**
 * The remote methods for the session facade for domains management.  
 */
public interface DomainFacadeRemote extends EJBObject, DomainFacadeIF {
}
