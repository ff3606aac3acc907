/*
 * Turns a component's JAXB registration document into unsaved realm Module entities, so that the
 * module synchronizer can compare them with the stored ones. Each call builds new objects, so two
 * calls never return the same entities.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.ericsson.neptune.distributed.component.jaxb.ModuleType;
import com.tandbergtv.neptune.authorization.service.IModuleProvider;
import com.tandbergtv.neptune.realm.persist.Module;
import com.tandbergtv.neptune.realm.persist.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules and permissions of a component's registration document.
 */
public class ComponentTypeModuleProvider implements IModuleProvider {

    private final ComponentType componentType;

    public ComponentTypeModuleProvider(ComponentType componentType) {
        this.componentType = componentType;
    }

    @Override
    public List<Module> getModules() {
        List<Module> modules = new ArrayList<Module>();
        for (ModuleType moduleType : componentType.getModule()) {
            Module module = new Module();
            module.setName(moduleType.getName());
            // Each permission goes through addPermission, which sets its module back-reference, so
            // the owning side of the relation is filled before the module is persisted.
            for (String name : moduleType.getPermission()) {
                Permission permission = new Permission();
                permission.setName(name);
                module.addPermission(permission);
            }
            modules.add(module);
        }
        // Duplicate module or permission names are copied as they are; nothing is merged here.
        return modules;
    }
}
