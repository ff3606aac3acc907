package com.ericsson.neptune.componentmgr.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appserver.RunningServer;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.tandbergtv.neptune.realm.persist.Component;
import com.tandbergtv.neptune.realm.persist.SearchMetadata;
import com.tandbergtv.neptune.realm.persist.SearchResult;
import com.tandbergtv.neptune.validation.ValidationException;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComponentManagerTest {

    /**
     * Set once in startServer and shared by every test and helper.
     */
    private static IComponentManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningServer.start();
        manager = (IComponentManager) RunningServer.lookup("cms/ComponentManager/local");
    }

    private static Component create(String name) throws ValidationException {
        return manager.create(component(name, "http://localhost:1/"));
    }

    private static Component component(String name, String baseURL) {
        Component component = new Component();
        component.setName(name);
        component.setBaseURL(baseURL);
        return component;
    }

    /**
     * Builds a string of n copies of c, used to go one character past the 100- and 200-character
     * limits.
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void createStoresTheComponent() throws Exception {
        Component component = create("cm-create");
        assertNotNull(component.getId());
        assertEquals("http://localhost:1/", manager.getComponent(component.getId()).getBaseURL());
    }

    @Test
    public void validationGivesEveryMessageOfBothFields() throws Exception {
        create("cm-taken");
        // Each row holds a name, a URL and the exact expected message: a blank name with an empty
        // URL, lengths of 101 and 201, and a name already taken. The messages for both fields come
        // joined by a space in one exception.
        String[][] cases = {
                {" ", "", "Component Name is required. Component URL is required."},
                {repeat('n', 101), repeat('u', 201),
                        "Component Name exceeds maximum length of 100 Component URL exceeds maximum length of 200"},
                {"cm-taken", "http://localhost:1/", "Component Name already exists."}};
        for (String[] c : cases) {
            try {
                manager.create(component(c[0], c[1]));
                fail("accepted " + c[0]);
            } catch (ValidationException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        // The overlong name must not have been stored by the failed create.
        assertNull(manager.getComponent(repeat('n', 101)));
    }

    @Test
    public void updateRenamesButNotOntoAnotherName() throws Exception {
        Component component = create("cm-update");
        create("cm-other");
        component.setName("cm-renamed");
        manager.update(component);
        assertEquals(component.getId(), manager.getComponent("cm-renamed").getId());
        // The earlier rename onto a free name passed, but renaming onto cm-other, which another
        // component holds, must be refused.
        component.setName("cm-other");
        try {
            manager.update(component);
            fail("renamed onto another component");
        } catch (ValidationException e) {
            assertEquals("Component Name already exists.", e.getMessage());
        }
    }

    @Test
    public void lookupsFindTheComponent() throws Exception {
        Component component = create("cm-lookup");
        assertEquals("cm-lookup", manager.getComponent(component.getId()).getName());
        assertEquals(component.getId(), manager.getComponent("cm-lookup").getId());
        assertTrue(manager.getComponents().contains(component));
        assertNull(manager.getComponent("cm-none"));
    }

    @Test
    public void searchReturnsOnePageInIdOrderAndTheTotal() throws Exception {
        create("cm-page1");
        create("cm-page2");
        List<Component> all = manager.getComponents();
        // SearchMetadata(1, 2) acts here as start 1 and size 2: the page must equal the second and
        // third of all components in id order, and the total count must cover all of them.
        SearchResult result = manager.getComponents(new SearchMetadata(1, 2));
        assertEquals(all.size(), result.getTotalCount());
        assertEquals(all.subList(1, 3), result.getResults());
    }

    @Test
    public void deleteRemovesModulesPermissionsAndRoleLinks() throws Exception {
        Component component = manager.create(component("cm-delete", RunningServer.componentUrl));
        // Two modules with two permissions each make four permissions, and the 4 asserted below
        // shows each permission gets one role link on registration.
        RunningServer.write("www/cm-delete/component", "<component name=\"cm-delete\"><module name=\"Assets\"><permission>view"
                + "</permission><permission>edit</permission></module><module name=\"Jobs\"><permission>view</permission>"
                + "<permission>run</permission></module></component>");
        IComponentSynchronizer synchronizer = (IComponentSynchronizer) RunningServer.lookup("cms/ComponentSynchronizer/local");
        assertTrue(synchronizer.updateRegistration("cm-delete"));
        String links = "select count(*) from Role_Permission rp join Permission p on p.id = rp.permissions_id"
                + " join Module m on m.id = p.module_id where m.componentId = ?";
        assertEquals(4, RunningServer.sql(links, component.getId()));
        long permissions = RunningServer.sql("select count(*) from Permission");
        long roleLinks = RunningServer.sql("select count(*) from Role_Permission");

        manager.deleteComponent(component.getId());
        assertNull(manager.getComponent(component.getId()));
        assertEquals(0, RunningServer.sql("select count(*) from Module where componentId = ?", component.getId()));
        // Deleting the component removes exactly its four permissions and their four role links,
        // and nothing belonging to other components.
        assertEquals(permissions - 4, RunningServer.sql("select count(*) from Permission"));
        assertEquals(roleLinks - 4, RunningServer.sql("select count(*) from Role_Permission"));
    }
}
