package com.tandbergtv.neptune.configuration.service;

import java.io.File;

public interface IConfigurationService {

    /**
     * The file at that path under the install folder's conf directory.
     */
    File getFile(String path);
}
