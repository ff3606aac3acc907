package com.ericsson.neptune.componentmgr.service.internal;

import com.ericsson.neptune.distributed.component.jaxb.ComponentType;

import java.util.List;

/**
 * The deployment service that synchronizes the components when it starts.
 */
public interface IJBossComponentSynchronizer {

    void start() throws Exception;

    void synchronize();

    boolean updateRegistration(String componentName);

    List<ComponentType> getComponentRegistrationData();

    void deleteComponentRegistrationData(List<String> componentNames);
}
