/*
 * Remote EJB view that joins EJBObject with the FontFacadeIF business methods.
 */
package dalveza.font.ejb;

import javax.ejb.EJBObject;

public interface FontFacadeRemote extends EJBObject, FontFacadeIF {
}
