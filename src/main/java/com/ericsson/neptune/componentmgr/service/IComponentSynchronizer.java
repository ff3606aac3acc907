/*
 * Keeps components in step with their registration documents, either all at once or for one named
 * component, and reads or deletes those documents.
 */
package com.ericsson.neptune.componentmgr.service;

import com.ericsson.neptune.distributed.component.jaxb.ComponentType;

import java.util.List;

public interface IComponentSynchronizer {

    void synchronize();

    boolean updateRegistration(String componentName);

    List<ComponentType> getComponentRegistrationData();

    void deleteComponentRegistrationData(List<String> componentNames);
}
