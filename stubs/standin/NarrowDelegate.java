// Stand-in for JBoss's RMI-IIOP PortableRemoteObject implementation (in-VM homes need no narrowing).
package standin;

import java.rmi.Remote;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

/**
 * The javax.rmi.PortableRemoteObject delegate named by the system property
 * javax.rmi.CORBA.PortableRemoteObjectClass. The EJB homes are plain objects in this
 * JVM, so narrow returns the object itself; nothing is exported over IIOP.
 */
public class NarrowDelegate implements PortableRemoteObjectDelegate
{
    public Object narrow(Object narrowFrom, Class narrowTo)
    {
        return narrowFrom;
    }

    public void exportObject(Remote obj)
    {
        throw new UnsupportedOperationException("exportObject");
    }

    public Remote toStub(Remote obj)
    {
        throw new UnsupportedOperationException("toStub");
    }

    public void unexportObject(Remote obj)
    {
        throw new UnsupportedOperationException("unexportObject");
    }

    public void connect(Remote target, Remote source)
    {
        throw new UnsupportedOperationException("connect");
    }
}
