/*
 * Starts the tests' shared application server once and gives the tests helpers for writing files
 * into the install folder, JNDI lookups, counting log messages and running SQL on the database.
 * The static fields are set by start and read by the tests. start must run before write, because
 * write resolves paths against install. Every root-logger message is kept in memory for the whole
 * run.
 */
package appserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The program as the tests run it: one application server for the whole test run, started from a
 * new install folder, and a component stand-in serving the folder www of it.
 */
public final class RunningServer {

    public static File install;

    public static File www;

    public static String componentUrl;

    public static AppServer server;

    private static final List<String> messages = new ArrayList<String>();

    private RunningServer() {
    }

    public static synchronized void start() throws Exception {
        // Synchronized and guarded, so repeated or concurrent calls start only one server; once
        // server is set, later calls return at once.
        if (server != null) {
            return;
        }
        install = Files.createTempDirectory("neptune").toFile();
        www = new File(install, "www");
        // The URL uses the port the component server reports and ends in a slash, so the file
        // paths below can be appended to it.
        componentUrl = "http://localhost:" + ComponentServer.start(0, www).getAddress().getPort() + "/";
        // Copies the cluster configuration from the conf folder of the working directory, reading
        // it as UTF-8. FileWriter in write uses the platform charset.
        write("conf/workflow/cluster.properties", new String(Files.readAllBytes(new File("conf/workflow/cluster.properties").toPath()), "UTF-8"));
        String settings = "conf/neptune/settings/com.ericsson.cms.neptune.uialerts.";
        // Alert settings: p1 and p2 point at JSON files served from www, p3 points at a file that
        // is never written, and p4 has no provider.url.
        write(settings + "timeinterval.properties", "poll_interval=1000\nwait_time=0\ntime_interval=7\nread_timeout=5000\n");
        write(settings + "p1.properties", "provider.url=" + componentUrl + "alerts/p1.json\n");
        write(settings + "p2.properties", "provider.url=" + componentUrl + "alerts/p2.json\n");
        write(settings + "p3.properties", "provider.url=" + componentUrl + "alerts/missing.json\n");
        write(settings + "p4.properties", "description=no provider\n");
        // Between them, the two files hold two Error alerts, one Warning and one Informational.
        write("www/alerts/p1.json", "[{\"severity\":\"Error\"},{\"severity\":\"Error\"},{\"severity\":\"Warning\"}]");
        write("www/alerts/p2.json", "[{\"severity\":\"Informational\"}]");
        // Set before the server starts, so ConfigurationService resolves conf files inside this
        // install folder.
        System.setProperty("com.tandbergtv.cms.product.dir", install.getPath());
        // Records each root-logger message as text. The list is locked because server threads log
        // to it while tests read it.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                synchronized (messages) {
                    messages.add(String.valueOf(event.getMessage()));
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        server = new AppServer();
        server.start();
    }

    public static Object lookup(String name) throws Exception {
        // Uses the default JNDI environment of the test JVM.
        return new InitialContext().lookup(name);
    }

    public static File write(String path, String text) throws IOException {
        File file = new File(install, path);
        // Creates any missing parent folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
        return file;
    }

    /**
     * How many log messages so far start with the text.
     */
    public static int logged(String text) {
        // Counts by prefix. For example, logged("Removing module") counts every module removal
        // logged so far.
        int n = 0;
        synchronized (messages) {
            for (String message : messages) {
                if (message.startsWith(text)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Waits up to a minute until the text has been logged.
     */
    public static boolean awaitLogged(String text) throws InterruptedException {
        // 600 tries of 100 ms make up the minute, and the loop returns early as soon as a match
        // appears.
        for (int i = 0; i < 600 && logged(text) == 0; i++) {
            Thread.sleep(100);
        }
        return logged(text) > 0;
    }

    /**
     * Runs a statement on the program's database: a query gives its first value, an update the
     * number of rows.
     */
    public static long sql(String sql, Object... parameters) throws Exception {
        // The in-memory H2 database named neptune, which only this JVM can reach.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:neptune");
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            // execute returns false for an update. For example, a delete of three rows returns 3.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            ResultSet result = statement.getResultSet();
            // Only the first column of the first row is read, as a long. An empty result makes
            // getLong throw.
            result.next();
            return result.getLong(1);
        } finally {
            connection.close();
        }
    }
}
