/*
 * Home interface whose create() gives clients a FontFacadeRemote reference to the bean.
 */
package dalveza.font.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FontFacadeHome extends EJBHome {
	public FontFacadeRemote create() throws CreateException, RemoteException;
}
