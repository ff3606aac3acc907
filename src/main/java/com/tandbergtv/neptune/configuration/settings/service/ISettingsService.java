package com.tandbergtv.neptune.configuration.settings.service;

import java.util.Map;

public interface ISettingsService {

    /**
     * The values of the settings group at that path; empty when the group has none.
     */
    Map<String, String> getProperties(String path);
}
