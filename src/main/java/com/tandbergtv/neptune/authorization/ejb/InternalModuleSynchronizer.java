/*
 * Keeps the stored modules, permissions and Administrator role in step with what the components
 * declare, through the NeptuneRealm persistence unit. The per-component synchronize matches
 * modules by name, and permissions by name within a module. Stored entries that are no longer
 * declared are removed, but only after they are unlinked from every role that holds them. New
 * modules are persisted whole, with their permissions following by cascade. Managed entities are
 * changed in place, so the changes reach the database when the persistence context flushes,
 * without any merge calls.
 */
package com.tandbergtv.neptune.authorization.ejb;

import com.tandbergtv.neptune.authorization.service.IInternalModuleSynchronizer;
import com.tandbergtv.neptune.authorization.service.IModuleProvider;
import com.tandbergtv.neptune.realm.persist.Module;
import com.tandbergtv.neptune.realm.persist.Permission;
import com.tandbergtv.neptune.realm.persist.Role;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Local({IInternalModuleSynchronizer.class})
@Stateless
public class InternalModuleSynchronizer implements IInternalModuleSynchronizer {

    private static final Logger logger = Logger.getLogger(InternalModuleSynchronizer.class);

    private static final String ADMINISTRATOR_ROLE = "Administrator";

    @PersistenceContext(unitName = "NeptuneRealm")
    private EntityManager entityManager;

    @Override
    public void synchronize() {
        // Orphan modules are those whose componentId matches no Component row, for example after a
        // component is deleted. A module with a null componentId is not selected, because NOT IN
        // on null is never true.
        List<?> modules = entityManager.createQuery(
                "select m from Module m where m.componentId not in (select c.id from Component c)").getResultList();
        for (Object module : modules) {
            deleteModule((Module) module);
        }
    }

    @Override
    public void synchronize(Long componentId, IModuleProvider provider) {
        Query query = entityManager.createNamedQuery("Module.FindAllByComponentId");
        query.setParameter("componentId", componentId);
        // Stored modules are indexed by name. If two of them share a name, the later one from the
        // query replaces the earlier one in the map, and only the later one is matched.
        Map<String, Module> storedModules = new HashMap<String, Module>();
        for (Object module : query.getResultList()) {
            storedModules.put(((Module) module).getName(), (Module) module);
        }
        for (Module module : provider.getModules()) {
            // remove rather than get: each matched name leaves the map, so afterwards the map
            // holds only the stored modules that have no declared counterpart.
            Module storedModule = storedModules.remove(module.getName());
            if (storedModule == null) {
                // A new module is the provider's own object. It is tied to the component here and
                // persisted together with its permissions by cascade.
                module.setComponentId(componentId);
                entityManager.persist(module);
            } else {
                synchronizePermissions(storedModule, module);
            }
        }
        // What is left is no longer declared by the component.
        for (Module module : storedModules.values()) {
            deleteModule(module);
        }
    }

    @Override
    public void updateAdministratorRoles() {
        // Looks the role up by its fixed name; if several roles match, only the first one returned
        // is updated.
        Query query = entityManager.createNamedQuery("Role.FindByName");
        query.setParameter("name", ADMINISTRATOR_ROLE);
        List<?> roles = query.getResultList();
        Role role;
        if (roles.isEmpty()) {
            role = new Role();
            role.setName(ADMINISTRATOR_ROLE);
            // The new role is persisted first; because it is then managed, the permissions added
            // below are also written to its join table.
            entityManager.persist(role);
        } else {
            role = (Role) roles.get(0);
        }
        // Adds every stored permission, from any component. The role's permissions are a Set, so a
        // permission it already holds is not added a second time, and repeated runs add nothing
        // twice.
        for (Object permission : entityManager.createQuery("select p from Permission p").getResultList()) {
            role.getPermissions().add((Permission) permission);
        }
    }

    // Permissions the stored module has kept stay as they are, with their role links.
    private void synchronizePermissions(Module storedModule, Module module) {
        // The names the provider declares for this module. A duplicate declared name counts only
        // once.
        Set<String> names = new HashSet<String>();
        for (Permission permission : module.getPermissions()) {
            names.add(permission.getName());
        }
        // getPermissions returns a copy, so removing from the module inside this loop is allowed.
        // Each stored name found in the set is taken out of it, which leaves only the declared
        // names that have no stored permission.
        for (Permission permission : storedModule.getPermissions()) {
            if (!names.remove(permission.getName())) {
                // Roles are unlinked first. Removing the permission from the module deletes it
                // through orphan removal, and its Role_Permission rows would otherwise still refer
                // to it.
                unlinkFromRoles(permission);
                storedModule.removePermission(permission);
            }
        }
        // For example, with stored {read, write} and declared {read, admin}: write is unlinked and
        // removed, read is kept with its role links, and admin is added as new.
        for (String name : names) {
            Permission permission = new Permission();
            permission.setName(name);
            storedModule.addPermission(permission);
        }
    }

    private void deleteModule(Module module) {
        logger.info("Removing module " + module.getName() + " of component " + module.getComponentId());
        for (Permission permission : module.getPermissions()) {
            // Every permission is unlinked from its roles before the module is removed, because
            // removing the module cascades to its permissions.
            unlinkFromRoles(permission);
        }
        entityManager.remove(module);
    }

    private void unlinkFromRoles(Permission permission) {
        Query query = entityManager.createNamedQuery("Role.FindByPermissionId");
        query.setParameter("permissionId", permission.getId());
        for (Object role : query.getResultList()) {
            ((Role) role).getPermissions().remove(permission);
        }
    }
}
