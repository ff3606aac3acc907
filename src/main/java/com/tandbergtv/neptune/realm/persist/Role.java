/*
 * A JPA entity for a named role that holds any number of permissions through the Role_Permission
 * join table, loaded eagerly. Role.FindByPermissionId joins across that table to find every role
 * that holds a given permission id.
 */
package com.tandbergtv.neptune.realm.persist;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
        @NamedQuery(name = "Role.FindByName", query = "select r from Role r where r.name = :name"),
        @NamedQuery(name = "Role.FindByPermissionId", query = "select r from Role r join r.permissions p where p.id = :permissionId") })
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "Role_Permission")
    private Set<Permission> permissions = new HashSet<Permission>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Returns the live set, so callers add and remove permissions through it and a managed role
    // saves the change. Permission uses identity equality, so the set relies on there being one
    // instance per row within a persistence context.
    public Set<Permission> getPermissions() {
        return permissions;
    }
}
