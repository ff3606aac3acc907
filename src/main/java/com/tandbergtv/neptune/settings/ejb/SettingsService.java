/*
 * Reads one settings group per call from its properties file, found through the configuration
 * service under the conf folder, and returns its values as a new map of strings. Nothing is
 * cached, so each call sees the file as it is at that moment.
 */
package com.tandbergtv.neptune.settings.ejb;

import com.tandbergtv.neptune.configuration.service.IConfigurationService;
import com.tandbergtv.neptune.configuration.settings.service.ISettingsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * Each settings group is a properties file, conf/neptune/settings/<group path>.properties.
 */
@Local({ISettingsService.class})
@Stateless
public class SettingsService implements ISettingsService {

    public static final String SETTINGS_DIR = "neptune/settings";

    private static final Logger logger = Logger.getLogger(SettingsService.class);

    @EJB
    private IConfigurationService configurationService;

    /**
     * A missing or unreadable group yields no values.
     */
    @Override
    public Map<String, String> getProperties(String path) {
        Map<String, String> values = new HashMap<String, String>();
        // For example, the path com.x.p1 reads conf/neptune/settings/com.x.p1.properties under the
        // install folder.
        File file = configurationService.getFile(SETTINGS_DIR + "/" + path + ".properties");
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            props.load(is);
        } catch (IOException e) {
            logger.debug("Can not load settings from " + file, e);
        } finally {
            // is stays null when opening the file failed, so then there is nothing to close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("Can not close settings file " + file, e);
                }
            }
        }
        // stringPropertyNames keeps only entries whose key and value are Strings. The map is
        // filled after the stream has been closed.
        for (String name : props.stringPropertyNames()) {
            values.put(name, props.getProperty(name));
        }
        return values;
    }
}
