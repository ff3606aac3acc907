package com.tandbergtv.neptune.authorization.service;

public interface IInternalModuleSynchronizer {

    /**
     * Removes the modules of components that no longer exist.
     */
    void synchronize();

    /**
     * Makes the component's stored modules and permissions match the provider's.
     */
    void synchronize(Long componentId, IModuleProvider provider);

    /**
     * Gives the Administrator role every permission, creating the role when missing.
     */
    void updateAdministratorRoles();
}
