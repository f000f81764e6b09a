package dalveza.esp.core.ejb;

import javax.ejb.EJBObject;

/**
 * The remote methods for the admin session facade for all operations required
 * by the cli administration tools.
 *  
 */
public interface AdminFacadeRemote extends EJBObject, AdminFacadeIF {
}
