/*
 * Builds a Hazelcast Config from a Properties set so that a node joins its cluster by multicast
 * only and binds to one chosen IPv4 interface. create reads six optional keys, and any key that is
 * absent leaves the Hazelcast default in place. The host address is the exception: when it is
 * absent, getAddress scans the machine's network interfaces for one. The returned Config is not
 * started here; the caller hands it to Hazelcast to bring the node up.
 */
package com.ericsson.neptune.clustermgmt;

import com.hazelcast.config.Config;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HazelcastConfig {
    /**
     * Property keys read by create; every one of them is optional.
     */
    private static final String HAZELCAST_MULTICAST_IP = "multicast.ip";

    private static final String HAZELCAST_MULTICAST_PORT = "multicast.port";

    private static final String HAZELCAST_HOST_IP = "host.ip";

    private static final String HAZELCAST_CLUSTER_NAME = "cluster.name";

    private static final String HAZELCAST_CLUSTER_PASSWORD = "cluster.password";

    private static final String HAZELCAST_INITIAL_WAIT = "initial.wait";

    private static final Logger log = Logger.getLogger(HazelcastConfig.class);

    public static Config create(Properties properties) throws IOException {
        // Set before the Config is built so that Hazelcast sends its own log output through log4j.
        System.setProperty("hazelcast.logging.type", "log4j");

        Config config = new Config();
        
        //  currently, the only means to join a cluster is by multicast.. 
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
        String ip = properties.getProperty(HAZELCAST_MULTICAST_IP);
        if (ip != null) {
            config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(ip);
            log.info("Cluster multicast IP " + ip);
        }
        
        String port = properties.getProperty(HAZELCAST_MULTICAST_PORT);
        if (port != null) {
            // A value that is not a number makes Integer.parseInt throw NumberFormatException out
            // of create.
            config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(Integer.parseInt(port));
            log.info("Cluster multicast port " + port);
        }

        //  ..and to make sure if all participation is via multicast, TCP is disabled
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);

        // can't just enable the interfaces, just in case Java scans and picks up the wrong address/interface
        config.getNetworkConfig().getInterfaces().clear();
        String host = properties.getProperty(HAZELCAST_HOST_IP);
        if (host == null) {
            // No host.ip was given, so use the first non-loopback IPv4 address found on the
            // machine.
            host = getAddress().getHostAddress();
        }
        log.debug("Cluster host " + host);
        config.getNetworkConfig().getInterfaces().addInterface(host);
        config.getNetworkConfig().getInterfaces().setEnabled(true);
       
        String name = properties.getProperty(HAZELCAST_CLUSTER_NAME);
        if (name != null) {
            log.debug("Cluster name " + name);
            config.getGroupConfig().setName(name);
        }
        
        String password = properties.getProperty(HAZELCAST_CLUSTER_PASSWORD);
        if (password != null) {
            config.getGroupConfig().setPassword(password);
        }
       
        // Passed through unchanged as a string; for example "5" gives
        // hazelcast.initial.wait.seconds the value 5.
        String wait = properties.getProperty(HAZELCAST_INITIAL_WAIT);
        if (wait != null) {
            config.setProperty("hazelcast.initial.wait.seconds", wait);
        }

        return config;
    }

    private static InetAddress getAddress() throws IOException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }

        return InetAddress.getLocalHost();
    }
}
