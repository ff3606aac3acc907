/*
 * Maps a relative path to a File under the conf folder of the install folder. The install folder
 * is read from the com.tandbergtv.cms.product.dir system property on each call. The class is
 * registered as a JBoss service with a local interface and keeps no state.
 */
package com.tandbergtv.neptune.configuration.ejb;

import com.tandbergtv.neptune.configuration.service.IConfigurationService;

import java.io.File;

import javax.ejb.Local;

import org.jboss.ejb3.annotation.Service;

@Service(objectName = "Neptune:service=com.tandbergtv.neptune.configuration.service.IConfigurationService")
@Local(IConfigurationService.class)
public class ConfigurationService implements IConfigurationService {

    private static final String INSTALL_FOLDER_PROPERTY = "com.tandbergtv.cms.product.dir";
    private static final String CONFIGURATION_DIR = "conf";

    /**
     * If the install-dir property is unset, the path resolves against the working directory.
     */
    @Override
    public File getFile(String path) {
        // For example, with the property set to /opt/p, getFile("a/b.txt") gives
        // /opt/p/conf/a/b.txt; nothing checks that the file exists.
        return new File(new File(System.getProperty(INSTALL_FOLDER_PROPERTY), CONFIGURATION_DIR), path);
    }
}
