/*
 * A JPA entity for one named module of a component. It refers to its component only by id and owns
 * its permissions. The permission list cascades every operation, removes orphans and is loaded
 * eagerly, so persisting or removing a module does the same to its permissions. Callers get a copy
 * of the list and change it only through addPermission and removePermission.
 */
package com.tandbergtv.neptune.realm.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

@Entity
@NamedQuery(name = "Module.FindAllByComponentId", query = "select m from Module m where m.componentId = :componentId")
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    private Long componentId;

    private String name;

    // A permission taken out of this list is deleted with it.
    @OneToMany(mappedBy = "module", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<Permission> permissions = new ArrayList<Permission>();

    public Long getId() {
        return id;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A copy, so that callers may remove permissions while they iterate over it.
     */
    public List<Permission> getPermissions() {
        return new ArrayList<Permission>(permissions);
    }

    public void addPermission(Permission permission) {
        // The back-reference is set first. With mappedBy, the foreign key is written from
        // Permission.module, so a permission added without it would be stored with no module.
        permission.setModule(this);
        permissions.add(permission);
    }

    public void removePermission(Permission permission) {
        // Matching uses equals, which Permission does not override, so the exact instance held in
        // the list must be passed.
        permissions.remove(permission);
    }
}
