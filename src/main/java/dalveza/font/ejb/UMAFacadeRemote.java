/*
 * Remote EJB view that joins EJBObject with the UMAFacadeIF business methods.
 */
package dalveza.font.ejb;

import javax.ejb.EJBObject;

public interface UMAFacadeRemote extends EJBObject, UMAFacadeIF {
}
