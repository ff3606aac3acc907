/*
 * Checks the Hazelcast cluster setup from two sides. Against the running server, it joins a second
 * member built from the same conf/workflow/cluster.properties and waits for the server to log that
 * member's arrival and departure. Directly, it feeds HazelcastConfig.create a Properties object
 * and reads each setting back from the Config. The first test starts the server itself, since the
 * class has no @BeforeClass.
 */
package com.ericsson.neptune.clustermgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.RunningServer;

import com.hazelcast.config.Config;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class ClusterTest {

    @Test
    public void membersJoiningAndLeavingAreLogged() throws Exception {
        RunningServer.start();
        // The server's member must be bound to the loopback address, as the member string built
        // below assumes.
        assertEquals("127.0.0.1", Hazelcast.getCluster().getLocalMember().getInetSocketAddress().getAddress().getHostAddress());
        Properties properties = new Properties();
        InputStream is = new FileInputStream("conf/workflow/cluster.properties");
        try {
            properties.load(is);
        } finally {
            is.close();
        }
        HazelcastInstance second = Hazelcast.newHazelcastInstance(HazelcastConfig.create(properties));
        String member = "Member [127.0.0.1]:" + second.getCluster().getLocalMember().getInetSocketAddress().getPort();
        assertTrue(RunningServer.awaitLogged("Cluster member joined: " + member));
        second.getLifecycleService().shutdown();
        assertTrue(RunningServer.awaitLogged("Cluster member left: " + member));
    }

    @Test
    public void configTurnsEachKeyIntoItsSetting() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("multicast.ip", "224.2.2.4");
        properties.setProperty("multicast.port", "54330");
        properties.setProperty("host.ip", "127.0.0.1");
        properties.setProperty("cluster.name", "test");
        properties.setProperty("cluster.password", "secret");
        properties.setProperty("initial.wait", "2");
        Config config = HazelcastConfig.create(properties);
        MulticastConfig multicast = config.getNetworkConfig().getJoin().getMulticastConfig();
        assertTrue(multicast.isEnabled());
        assertEquals("224.2.2.4", multicast.getMulticastGroup());
        assertEquals(54330, multicast.getMulticastPort());
        // With multicast joining on, TCP/IP joining must be off.
        assertTrue(!config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled());
        assertEquals("[127.0.0.1]", config.getNetworkConfig().getInterfaces().getInterfaces().toString());
        assertEquals("test", config.getGroupConfig().getName());
        assertEquals("secret", config.getGroupConfig().getPassword());
        assertEquals("2", config.getProperty("hazelcast.initial.wait.seconds"));

        // A non-numeric port must make create throw NumberFormatException instead of returning a
        // Config.
        properties.setProperty("multicast.port", "port");
        try {
            HazelcastConfig.create(properties);
            assertTrue("accepted a port that is not a number", false);
        } catch (NumberFormatException e) {
            // expected
        }
    }
}
