/*
 * Stateless EJB that stores and looks up Component entities through JPA in the NeptuneRealm
 * persistence unit. create and update run ComponentValidator before writing, then flush so that
 * database errors surface within the call. Deleting by id first removes the component's modules,
 * after unlinking their permissions from roles and modules, and then removes the component itself.
 * Deleting by name runs a single named bulk-delete query, and paged searches go to
 * EntitySearchService.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.tandbergtv.neptune.realm.persist.Component;
import com.tandbergtv.neptune.realm.persist.Module;
import com.tandbergtv.neptune.realm.persist.Permission;
import com.tandbergtv.neptune.realm.persist.Role;
import com.tandbergtv.neptune.realm.persist.SearchMetadata;
import com.tandbergtv.neptune.realm.persist.SearchResult;
import com.tandbergtv.neptune.realm.search.EntitySearchService;
import com.tandbergtv.neptune.validation.ValidationException;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Local({IComponentManager.class})
@Stateless
public class ComponentManager implements IComponentManager {

	@PersistenceContext(unitName = "NeptuneRealm")
	private EntityManager entityManager;
	
	private final ComponentValidator validator;
	private EntitySearchService<Component> searchService; 

	public ComponentManager() {
		// The validator gets this bean so that it can check name uniqueness through
		// getComponent(String).
		validator = new ComponentValidator(this);
		// The search service is keyed on the component id field.
		searchService = new EntitySearchService<Component>(Component.class, Component.ID_FIELD_NAME);
	}

	@Override
	public Component create(Component component) throws ValidationException {
		validator.validateComponent(component);
		entityManager.persist(component);
		// Flushing forces the insert now, so constraint violations are raised inside create rather
		// than at commit.
		entityManager.flush();
		return component;
	}

    public void deleteComponent(String name) { //NOSONAR
        // A bulk JPQL delete goes straight to the database, bypassing the persistence context, so
        // entities already loaded in this context are not changed by it.
        Query query = entityManager.createNamedQuery("Component.DeleteByName");
        query.setParameter("name", name);
        query.executeUpdate();
        entityManager.flush();
    }

    @Override
    public void deleteComponent(Long key) {
        Component component = getComponent(key);
        // Modules and their permission links are removed first, so the component is not removed
        // while modules still reference it.
        deleteComponentData(key);  //NOSONAR
        entityManager.remove(component);
    }

    @Override
	public Component getComponent(Long key) {
        // Returns null when no component has this key.
        return entityManager.find(Component.class, key);
	}

	@Override
	public Component getComponent(String name) {
		Query query = entityManager.createNamedQuery("Component.FindByName");
		query.setParameter("name", name);

		Component component = null;

		try {
			// When nothing matches, the lookup returns null instead of throwing; more than one
			// match still throws NonUniqueResultException.
			component = (Component) query.getSingleResult();
		}
		catch (NoResultException nre) {}

		return component;
	}

	@Override
	public List<Component> getComponents() {
		Query query = entityManager.createNamedQuery("Component.FindAll");
		return query.getResultList();
	}

    @Override
    public SearchResult getComponents(SearchMetadata searchMetadata) {
        // Paging and filter criteria come from searchMetadata; the other arguments are fixed for
        // components.
        return searchService.getSearchResult(entityManager, "component", null, null, searchMetadata);
    }
	
	@Override
	public Component update(Component component) throws ValidationException {
		validator.validateComponent(component);
		// The managed copy returned by merge is discarded, so the caller gets back the same object
		// it passed in.
		entityManager.merge(component);
		entityManager.flush();
		return component;
	} 
	
    // For each module of the component, unlink its permissions and then remove the module.
    private void deleteComponentData(Long componentId) {
        Query query = entityManager.createNamedQuery("Module.FindAllByComponentId");
        query.setParameter("componentId", componentId);
        List<?> modules = query.getResultList();
        if (modules != null) {
            for (Object moduleObject : modules) {
                Module module = (Module)moduleObject;
                deletePermissions(module);
                entityManager.remove(module);
            }
        }
    }

    private void deletePermissions(Module module) {
        // Each permission is removed from every role that lists it and then from its own module,
        // so no role still holds it once the module is deleted.
        for (Permission permission : module.getPermissions()) {
            Query query = entityManager.createNamedQuery("Role.FindByPermissionId");
            query.setParameter("permissionId", permission.getId());
            List<?> roles = query.getResultList();
            for (Object roleObject : roles) {
                ((Role)roleObject).getPermissions().remove(permission);
            }
            permission.getModule().removePermission(permission);
        }
    }
}
