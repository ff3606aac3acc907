/*
 * Lists the direct child groups of a dotted settings path by scanning the file names in the
 * settings folder. It is a stateless singleton that looks up the configuration service through
 * JNDI on every call, because nothing injects it.
 */
package com.tandbergtv.neptune.settings.ejb.dao;

import com.tandbergtv.neptune.configuration.service.IConfigurationService;
import com.tandbergtv.neptune.configuration.settings.entity.SettingGroup;
import com.tandbergtv.neptune.settings.ejb.SettingsService;
import com.tandbergtv.neptune.util.InjectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the settings groups, one properties file each in the settings folder.
 */
public class SettingsDefinitionDAO {

    private static final String EXTENSION = ".properties";

    private static final SettingsDefinitionDAO instance = new SettingsDefinitionDAO();

    public static SettingsDefinitionDAO getInstance() {
        return instance;
    }

    /**
     * The groups directly under the parent path, in path order.
     */
    public List<SettingGroup> findSettingDefinitionsByParentPath(String parent) {
        IConfigurationService configurationService = (IConfigurationService) InjectionUtil.injectInstance(
                "cms/ConfigurationService/local", IConfigurationService.class);
        String[] names = configurationService.getFile(SettingsService.SETTINGS_DIR).list();
        List<SettingGroup> groups = new ArrayList<SettingGroup>();
        // list returns null when the folder is missing or cannot be read; in that case there are
        // no groups.
        if (names == null) {
            return groups;
        }
        // Sorting the file names gives path order, because each path is its file name without the
        // extension.
        Arrays.sort(names);
        String prefix = parent + ".";
        for (String name : names) {
            if (name.startsWith(prefix) && name.endsWith(EXTENSION)) {
                String path = name.substring(0, name.length() - EXTENSION.length());
                // Only direct children pass, meaning there is no dot after the prefix. For
                // example, parent a.b matches a.b.c.properties as a.b.c, but not
                // a.b.c.d.properties or a.bc.properties.
                if (path.indexOf('.', prefix.length()) < 0) {
                    groups.add(new SettingGroup(path));
                }
            }
        }
        return groups;
    }
}
