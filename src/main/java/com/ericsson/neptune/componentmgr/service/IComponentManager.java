/*
 * The operations to store, change, delete, look up and page through components. Create and update
 * may reject their input with a ValidationException.
 */
package com.ericsson.neptune.componentmgr.service;

import com.tandbergtv.neptune.realm.persist.Component;
import com.tandbergtv.neptune.realm.persist.SearchMetadata;
import com.tandbergtv.neptune.realm.persist.SearchResult;
import com.tandbergtv.neptune.validation.ValidationException;

import java.util.List;

public interface IComponentManager {

    /**
     * A component's status as a numeric id, read through id(): UNKNOWN is 0 and STARTED is 1.
     */
    enum ComponentStatusType {
        UNKNOWN(0), STARTED(1);

        private final int id;

        private ComponentStatusType(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }
    }

    Component create(Component component) throws ValidationException;

    Component update(Component component) throws ValidationException;

    void deleteComponent(Long key);

    Component getComponent(Long key);

    Component getComponent(String name);

    List<Component> getComponents();

    SearchResult getComponents(SearchMetadata searchMetadata);
}
