/*
 * Advertises this server over multicast DNS through JmDNS. The one eager instance is built at
 * class load: init reads the port and service name from system properties, and then a ServiceInfo
 * is created. startUp registers the service. shutDown uses the JmDNS object that startUp sets, so
 * startUp must come first.
 */
package dalveza.esp.util;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Simple JMDNS based bonjour manager.
 * 
 */
public class SimpleBonjourManager {
	
	public static String DEFAULT_SERVER_NAME = "Universal Type Server";
	public static String SERVICE_TYPE = "_esp._tcp.local.";
	
	public static final String PROXY_PORT_KEY = "esp.proxy.port";
	public static final String BONJOUR_SERVER_NAME_KEY = "esp.proxy.bonjour.name";
	
	private ServiceInfo serviceInfo;
	private JmDNS jmdns;
	
	private static int port = 8080;
	private static String bonjourName = DEFAULT_SERVER_NAME;
	
	// declared after the defaults above so that they are set before the constructor runs
	private static SimpleBonjourManager instance = new SimpleBonjourManager();
	
	private void init() {
		// A port property that does not parse, such as "abc", is ignored and the port stays 8080.
		String port = System.getProperty(PROXY_PORT_KEY);
		if (null != port) {
			try {
				SimpleBonjourManager.port = Integer.parseInt(port);
			} catch (NumberFormatException nfe) {}
		}
		
		String bn = System.getProperty(BONJOUR_SERVER_NAME_KEY);
		if (null != bn) {
			bonjourName = bn;
		}
	}
	
	public static SimpleBonjourManager getInstance() {
		return instance;
	}
	
	private SimpleBonjourManager() {
		init();
		// Only the service name follows the property; the text field always carries
		// DEFAULT_SERVER_NAME.
		serviceInfo = ServiceInfo.create(SERVICE_TYPE, this.getServiceName(), this.getPort()	, DEFAULT_SERVER_NAME);
	}	
	
	public void startUp() {
		try {
			// A registration failure is printed and swallowed, not thrown to the caller.
			jmdns = JmDNS.create();
			jmdns.registerService(serviceInfo);
			System.out.println("bonjour service registered");
		} catch (IOException ioe) {
			System.out.println("bonjour registration failed");
			ioe.printStackTrace();
		}
	}
	
	public void shutDown() throws IOException {
		jmdns.close();
	}	
	
	private int getPort() {
		return port;
	}
	private String getServiceName() {
		return bonjourName;
	}
}
