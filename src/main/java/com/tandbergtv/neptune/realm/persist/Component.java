/*
 * A JPA entity for a registered component: a generated id, a name, a base URL and an int status.
 * The named queries find a component by name, list all components in id order, and bulk-delete by
 * name. A bulk delete bypasses the persistence context, so managed copies already loaded are not
 * updated by it.
 */
package com.tandbergtv.neptune.realm.persist;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
        @NamedQuery(name = "Component.FindByName", query = "select c from Component c where c.name = :name"),
        @NamedQuery(name = "Component.FindAll", query = "select c from Component c order by c.id"),
        @NamedQuery(name = "Component.DeleteByName", query = "delete from Component c where c.name = :name") })
public class Component implements Serializable {

    private static final long serialVersionUID = 1L;

    // Matches the name of the id field, so that JPQL built from strings can refer to it.
    public static final String ID_FIELD_NAME = "id";

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String baseURL;

    private int statusId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    /**
     * Two components are equal when they have the same id; a component not yet stored equals
     * only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved component has a null id, so it equals only itself, even when compared with
        // another unsaved component that has the same name.
        return o instanceof Component && id != null && id.equals(((Component) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal ids give equal hashes. A component that receives its
        // id after being put into a hash set changes its hash and can no longer be found in that
        // set.
        return id == null ? 0 : id.hashCode();
    }
}
