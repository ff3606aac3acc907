/*
 * Container-managed service that joins the Hazelcast cluster when it is created and leaves it when
 * it is destroyed. On create it reads cluster.properties from conf/workflow under the folder named
 * by a system property and passes them to HazelcastConfig.create. It then starts Hazelcast with
 * the result and registers a NodeMembershipListener. Failures while joining are logged, not
 * thrown, so the service still comes up when the cluster cannot be reached.
 */
package com.ericsson.neptune.clustermgmt.ejb;

import com.ericsson.neptune.clustermgmt.HazelcastConfig;
import com.ericsson.neptune.clustermgmt.NodeMembershipListener;
import com.ericsson.neptune.clustermgmt.service.IClusterConfigurationService;
import com.hazelcast.config.Config;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Service;

@Service(objectName = "Neptune:service=com.tandbergtv.neptune.clustermgmt.service.IClusterConfigurationService")
public class ClusterConfigurationService implements IClusterConfigurationService { //NOSONAR

    private static final String INSTALL_FOLDER_PROPERTY = "com.tandbergtv.cms.product.dir";
    private static final String PROPERTIES_FILE = "conf/workflow/cluster.properties";
    private static final Logger log = Logger.getLogger(ClusterConfigurationService.class);
    
    /**
     * Called by the container when the service is created; errors from joining never propagate out
     * of here.
     */
    @Override
    public void create() throws Exception {
        joinCluster();
    }
      
    @Override
    public void destroy() {
        leaveCluster();
    }
    
    /**
     * Reads cluster node initialization properties from a properties file.
     * @return an instance of Properties populated from the properties file.
     */
    private Properties readInitProperties() {
        // A missing or unreadable file leaves this empty, and HazelcastConfig then applies only
        // its defaults and the detected host address.
        Properties props = new Properties();
        InputStream is = null;
        try {
            // If the install folder property is unset, the parent is null and the path resolves
            // relative to the working directory.
            File f = new File(System.getProperty(INSTALL_FOLDER_PROPERTY), PROPERTIES_FILE);
            is = new FileInputStream(f);

            props.load(is);
        } catch (IOException e) {
            log.error("Can not load properties from " + PROPERTIES_FILE, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("Can not close input stream for properties file " + PROPERTIES_FILE, e);
                }
            }
        }
        return props;
    }
    
    private void joinCluster() {
        Properties props = readInitProperties();
        try {
            log.info("Hazelcast cluster participation is being turned on...");
            Config config = HazelcastConfig.create(props);
            // init sets up the default static instance, and Hazelcast.getCluster below refers to
            // that instance, so init must run first.
            Hazelcast.init(config);

            Cluster cluster = Hazelcast.getCluster();
            cluster.addMembershipListener(new NodeMembershipListener());

            log.info("Joined Hazelcast cluster");
        } catch (Exception e) {
            log.error("Can not join cluster", e);
        }
    }

    private void leaveCluster() {
       log.info("Leaving Hazelcast cluster");
       // shutdownAll stops every Hazelcast instance in this JVM, not only the one that joinCluster
       // started.
       Hazelcast.shutdownAll();
       log.info("Left Hazelcast cluster"); 
    }
}
