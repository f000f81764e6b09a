package dalveza.esp.core.manager;

import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;

/**
 * Bonjour: with server.bonjour.advertise set, the start's step registers
 * _esp._tcp.local. at the HTTP port and the stop's step withdraws it, as a jmdns lookup on this machine sees.
 * The server is started once per JVM (its DatastoreManager thread cannot start twice), so the test calls the
 * BonjourManager steps that CoreServiceLifecycleServlet's init and destroy call.
 */
public class BonjourManagerTest {

    @Test
    public void advertisesAtTheHttpPortAndWithdraws() throws Exception {
        InetAddress address = multicastAddress();
        // jmdns on its own picks an IPv6 link-local address here, which no lookup reaches
        System.setProperty("net.mdns.interface", address.getHostAddress());
        ServerFixture.start(); // the start ran startBonjourManager without the preference: nothing advertised
        // The lookup is bound to the same IPv4 interface that the server's jmdns was pointed at.
        JmDNS lookup = JmDNS.create(address);
        PreferencesManager prefs = new PreferencesManager();
        try {
            // Waits 3 seconds for answers to establish that nothing is advertised yet.
            assertEquals(0, lookup.list(BonjourManager.SERVICE_TYPE, 3000).length);

            prefs.addDefaultPreference(EspPreferenceKeys.serverBonjourAdvertiseKey, "true");
            // startUp reads the preference again, so now it registers the service.
            BonjourManager.getInstance().startUp();
            // The longer wait leaves time for the registration to be answered.
            ServiceInfo[] found = lookup.list(BonjourManager.SERVICE_TYPE, 6000);
            assertEquals(1, found.length);
            assertEquals(ServerFixture.PORT, found[0].getPort());

            BonjourManager.getInstance().shutDown();
            // Gives the withdrawal a second to reach the lookup before it lists again.
            Thread.sleep(1000);
            assertEquals(0, lookup.list(BonjourManager.SERVICE_TYPE, 3000).length);
        } finally {
            // Removed so that no later start in this JVM advertises.
            prefs.removeDefaultPreference(EspPreferenceKeys.serverBonjourAdvertiseKey);
            lookup.close();
        }
    }

    /** An IPv4 address of an interface of this machine that multicasts. */
    private static InetAddress multicastAddress() throws Exception {
        // Takes the first IPv4 address of the first interface that is up, multicasts and is not
        // loopback.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback()) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        return a;
                    }
                }
            }
        }
        throw new IllegalStateException("no interface of this machine multicasts");
    }
}
