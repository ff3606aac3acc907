/*
 * Drives the synchronizer bean against components whose descriptors the test web server serves
 * from www/<name>/component. It then checks the registration files under
 * conf/neptune/componentRegistration, the component status, and the Module, Permission and
 * Role_Permission rows by SQL. serve writes a descriptor holding the given module elements, and
 * modules and permissions count a component's rows. Two tests end by checking that the
 * Administrator role links to every permission in the table, so adding or dropping permissions
 * must keep those links in step.
 */
package com.ericsson.neptune.componentmgr.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appserver.RunningServer;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.ericsson.neptune.componentmgr.service.internal.IJBossComponentSynchronizer;
import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.tandbergtv.neptune.realm.persist.Component;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComponentSynchronizerTest {

    /**
     * Counts the Administrator role's permission links, to be compared with the whole Permission
     * count.
     */
    private static final String ADMINISTRATOR_LINKS = "select count(*) from Role_Permission rp"
            + " join Role r on r.id = rp.Role_id where r.name = 'Administrator'";

    private static IComponentManager manager;

    private static IJBossComponentSynchronizer synchronizer;

    /**
     * Lies under the install folder and holds one file per registered component, named after it.
     */
    private static File registrationDir;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningServer.start();
        manager = (IComponentManager) RunningServer.lookup("cms/ComponentManager/local");
        synchronizer = (IJBossComponentSynchronizer) RunningServer.lookup("cms/JBossComponentSynchronizer/local");
        registrationDir = new File(RunningServer.install, "conf/neptune/componentRegistration");
    }

    private static Component create(String name, String baseURL) throws Exception {
        Component component = new Component();
        component.setName(name);
        component.setBaseURL(baseURL);
        return manager.create(component);
    }

    private static void serve(String name, String modules) throws Exception {
        RunningServer.write("www/" + name + "/component", "<component name=\"" + name + "\">" + modules + "</component>");
    }

    private static long modules(Component component) throws Exception {
        return RunningServer.sql("select count(*) from Module where componentId = ?", component.getId());
    }

    private static long permissions(Component component) throws Exception {
        return RunningServer.sql("select count(*) from Permission p join Module m on m.id = p.module_id"
                + " where m.componentId = ?", component.getId());
    }

    @Test
    public void synchronizeRegistersTheReachableComponents() throws Exception {
        Component s1 = create("sync1", RunningServer.componentUrl);
        Component s2 = create("sync2", RunningServer.componentUrl);
        // Nothing listens on port 1, so sync3 can't be reached and must stay UNKNOWN with no
        // registration file.
        Component s3 = create("sync3", "http://localhost:1");
        serve("sync1", "<module name=\"Assets\"><permission>view</permission><permission>edit</permission></module>"
                + "<module name=\"Jobs\"><permission>run</permission></module>");
        serve("sync2", "<module name=\"Titles\"><permission>view</permission></module>");
        // A component deleted by name leaves its modules behind.
        Component gone = create("sync-gone", RunningServer.componentUrl);
        serve("sync-gone", "<module name=\"Assets\"><permission>view</permission></module>");
        assertTrue(synchronizer.updateRegistration("sync-gone"));
        // The row goes by SQL, outside the manager, so only synchronize can clear its modules,
        // which is checked as 0 below.
        RunningServer.sql("delete from Component where id = ?", gone.getId());

        synchronizer.synchronize();

        assertTrue(new File(registrationDir, "sync1").isFile());
        assertTrue(new File(registrationDir, "sync2").isFile());
        assertFalse(new File(registrationDir, "sync3").exists());
        int started = IComponentManager.ComponentStatusType.STARTED.id();
        assertEquals(started, manager.getComponent(s1.getId()).getStatusId());
        assertEquals(started, manager.getComponent(s2.getId()).getStatusId());
        assertEquals(IComponentManager.ComponentStatusType.UNKNOWN.id(), manager.getComponent(s3.getId()).getStatusId());
        assertEquals(0, modules(gone));
        assertEquals(2, modules(s1));
        // sync1 has 2 modules with 2 + 1 = 3 permissions; sync2 has one module with one
        // permission.
        assertEquals(3, permissions(s1));
        assertEquals(1, permissions(s2));
        assertEquals(RunningServer.sql("select count(*) from Permission"), RunningServer.sql(ADMINISTRATOR_LINKS));
    }

    @Test
    public void updateRegistrationRemovesWhatTheDocumentDrops() throws Exception {
        Component component = create("update1", RunningServer.componentUrl);
        serve("update1", "<module name=\"Assets\"><permission>view</permission><permission>edit</permission></module>"
                + "<module name=\"Jobs\"><permission>run</permission></module>");
        assertTrue(synchronizer.updateRegistration("update1"));
        assertEquals(3, permissions(component));

        // The new descriptor drops Jobs and edit and adds delete, which leaves 1 module and 2
        // permissions, with edit gone.
        serve("update1", "<module name=\"Assets\"><permission>view</permission><permission>delete</permission></module>");
        assertTrue(synchronizer.updateRegistration("update1"));
        assertEquals(1, modules(component));
        assertEquals(0, RunningServer.sql("select count(*) from Permission p join Module m on m.id = p.module_id"
                + " where m.componentId = ? and p.name = 'edit'", component.getId()));
        assertEquals(2, permissions(component));
        assertEquals(RunningServer.sql("select count(*) from Permission"), RunningServer.sql(ADMINISTRATOR_LINKS));

        // Gives false for a name that no component has.
        assertFalse(synchronizer.updateRegistration("no-such-component"));
    }

    @Test
    public void registrationDataIsReadBackAndDeleted() throws Exception {
        File saved = new File(registrationDir.getPath() + ".saved");
        // With the folder moved away, getComponentRegistrationData gives an empty list instead of
        // failing, and the finally block puts the folder back.
        assertTrue(registrationDir.renameTo(saved));
        try {
            assertTrue(synchronizer.getComponentRegistrationData().isEmpty());
        } finally {
            assertTrue(saved.renameTo(registrationDir));
        }
        create("data1", RunningServer.componentUrl);
        serve("data1", "<module name=\"Assets\"><permission>view</permission></module>");
        assertTrue(synchronizer.updateRegistration("data1"));
        // A file one level above the registration folder, where "../x" would point.
        File outside = RunningServer.write("conf/neptune/x", "kept");

        List<String> names = new ArrayList<String>();
        for (ComponentType component : synchronizer.getComponentRegistrationData()) {
            names.add(component.getName());
        }
        assertTrue(names.contains("data1"));

        // The "../x" name must not reach outside the folder: data1 is deleted and the outside file
        // is kept.
        synchronizer.deleteComponentRegistrationData(Arrays.asList("data1", "../x"));
        assertFalse(new File(registrationDir, "data1").exists());
        assertTrue(outside.exists());
    }
}
