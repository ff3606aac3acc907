/*
 * Two lifecycle calls, create and destroy. Only create may throw.
 */
package com.ericsson.neptune.clustermgmt.service;

public interface IClusterConfigurationService {

    void create() throws Exception;

    void destroy();
}
