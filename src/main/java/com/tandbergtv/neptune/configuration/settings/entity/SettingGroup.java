package com.tandbergtv.neptune.configuration.settings.entity;

import java.io.Serializable;

/**
 * A group of settings, named by its dotted path.
 */
public class SettingGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;

    public SettingGroup(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
