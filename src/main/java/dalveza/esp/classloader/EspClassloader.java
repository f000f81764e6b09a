package dalveza.esp.classloader;

import java.net.MalformedURLException;

import org.jboss.system.JBossRMIClassLoader;

/**
 *	JBoss RMI class loader that encodes spaces in known install directory
 *	names of the codebase before loading.
 */
public class EspClassloader extends JBossRMIClassLoader
{
    public Class loadClass(String codebase,
                           String name,
                           ClassLoader defaultLoader)
	throws MalformedURLException, ClassNotFoundException
	{
		// RMI codebases are space-separated URL lists, so a space inside a directory name would
		// split one URL in two. Encode before delegating.
		codebase = getFixedCodebase(codebase);
		return super.loadClass(codebase, name, defaultLoader);
	}

    public Class loadProxyClass(String codebase,
                                String[] interfaces,
                                ClassLoader defaultLoader)
    	throws MalformedURLException, ClassNotFoundException
    {
		codebase = getFixedCodebase(codebase);
		return super.loadProxyClass(codebase, interfaces, defaultLoader);
    }
    
    /**
     * Replaces the spaces in known Windows install directory names with %20,
     * the same way EspJettyClassloader does for class annotations.
     */
    private String getFixedCodebase(String codebase) {
    	String retVal = null;
    	// A null codebase is returned as null.
    	if (codebase != null) {
    		// replaceAll takes a regex, but these patterns hold no metacharacters, so they match
    		// literally. Only these two exact casings are rewritten.
    		retVal = codebase.replaceAll("Mystique Server", "Mystique%20Server");
    		retVal = retVal.replaceAll("mystique server", "mystique%20server");
    		retVal = retVal.replaceAll("program files", "program%20files");
    		retVal = retVal.replaceAll("Program Files", "Program%20Files");
    	}
    	return retVal;
    }
}
