/*
 * An RMI class loader provider that passes class, proxy-class and loader lookups straight to the
 * JDK's LoaderHandler unchanged, and alters only the annotation path. The codebase string reported
 * for a class has spaces in four fixed directory spellings replaced with %20.
 */
package dalveza.esp.classloader;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoaderSpi;

import sun.rmi.server.LoaderHandler;

/**
 * RMI class loader provider that delegates to the default loader handler and
 * replaces the spaces in known Windows install directory names with %20 in
 * class annotations.
 */
public class EspJettyClassloader extends RMIClassLoaderSpi
{
    public Class loadClass(String codebase,
                           String name,
                           ClassLoader defaultLoader)
        throws MalformedURLException, ClassNotFoundException
    {
        return LoaderHandler.loadClass(codebase, name, defaultLoader);
    }

    public Class loadProxyClass(String codebase,
                                String[] interfaces,
                                ClassLoader defaultLoader)
        throws MalformedURLException, ClassNotFoundException
    {
        return LoaderHandler.loadProxyClass(codebase, interfaces, defaultLoader);
    }

    public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
        return LoaderHandler.getClassLoader(codebase);
    }

    public String getClassAnnotation(Class cl) {
        String retVal = LoaderHandler.getClassAnnotation(cl);
        // A null annotation is returned as is. Matching is case-sensitive, so only these exact
        // spellings change: "file:/C:/Program Files/x/" becomes "file:/C:/Program%20Files/x/",
        // while "PROGRAM FILES" stays as it is.
        if (retVal != null) {
            retVal = retVal.replaceAll("Mystique Server", "Mystique%20Server");
            retVal = retVal.replaceAll("mystique server", "mystique%20server");
            retVal = retVal.replaceAll("program files", "program%20files");
            retVal = retVal.replaceAll("Program Files", "Program%20Files");
        }
        return retVal;
    }
}
