/*
 * Runs the alert aggregation bean inside the embedded server, which startServer brings up once per
 * class, and reaches the bean in two ways: through JNDI for its service interface, or through
 * RunningServer.server.getBean for its lifecycle methods. The tests check the totals of a whole
 * round, and that a round run directly through Aggregator leaves the JMS broker's client count
 * where it was. They also check that a zero poll interval makes no schedule, and that
 * Aggregator.readInitProperties reads conf/neptune/alerts.properties under the install folder. Two
 * tests stop the service or swap a settings file, and put them back in finally blocks so later
 * tests see the usual setup.
 */
package com.ericsson.neptune.alerts.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.RunningServer;

import com.ericsson.neptune.alerts.entity.AlertsSummary;
import com.tandbergtv.neptune.alerts.service.IAlertsAggregationService;

import java.io.File;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlertsAggregationServiceTest {

    /**
     * Log line counted before and after start() to tell whether a schedule was made.
     */
    private static final String SCHEDULED = "Alert aggregation job scheduled";

    @BeforeClass
    public static void startServer() throws Exception {
        RunningServer.start();
    }

    /**
     * The providers' alerts come in whole; the one that answers 404 and the group without a URL
     * add nothing. The list is read while later rounds refill it, so this waits for a whole one.
     */
    @Test
    public void aRoundStoresTheAlertsOfEveryProvider() throws Exception {
        IAlertsAggregationService service = (IAlertsAggregationService) RunningServer.lookup(
                "cms/AlertsAggregationService/local");
        AlertsSummary summary = service.getSummary();
        // Polls up to 600 times at 100 ms, about a minute, until the three totals add up to 4, the
        // 2 + 1 + 1 asserted below; on timeout the asserts report the last summary read.
        for (int i = 0; i < 600 && summary.getTotalErrors() + summary.getTotalWarnings()
                + summary.getTotalInformationals() != 4; i++) {
            Thread.sleep(100);
            summary = service.getSummary();
        }
        assertEquals(2, summary.getTotalErrors());
        assertEquals(1, summary.getTotalWarnings());
        assertEquals(1, summary.getTotalInformationals());
    }

    /**
     * A round, and the bean answering each of its requests, leave no JMS connection open.
     */
    @Test
    public void aRoundClosesItsConnections() throws Exception {
        AlertsAggregationService service = RunningServer.server.getBean(AlertsAggregationService.class);
        Broker broker = BrokerRegistry.getInstance().lookup("appserver").getBroker();
        // Stopping the service keeps its scheduled rounds from opening connections while the count
        // is taken, and the one-second sleep gives a round already under way time to end.
        service.stop();
        try {
            Thread.sleep(1000);
            int open = broker.getClients().length;
            new Aggregator().run();
            // Waits up to five seconds for clients opened by the round, or by the bean answering
            // its requests, to go away before comparing.
            for (int i = 0; i < 50 && broker.getClients().length > open; i++) {
                Thread.sleep(100);
            }
            assertEquals(open, broker.getClients().length);
        } finally {
            service.start();
        }
    }

    @Test
    public void aZeroPollIntervalSchedulesNothing() throws Exception {
        String settings = "conf/neptune/settings/com.ericsson.cms.neptune.uialerts.timeinterval.properties";
        File file = new File(RunningServer.install, settings);
        File saved = new File(file.getPath() + ".saved");
        // The real settings file is moved aside so the one written below is read instead, and the
        // finally block moves it back.
        assertTrue(file.renameTo(saved));
        try {
            RunningServer.write(settings, "poll_interval=0\nwait_time=0\ntime_interval=7\n");
            int scheduled = RunningServer.logged(SCHEDULED);
            RunningServer.server.getBean(AlertsAggregationService.class).start();
            // An unchanged count means start() logged no new schedule when the poll interval is
            // zero.
            assertEquals(scheduled, RunningServer.logged(SCHEDULED));
        } finally {
            assertTrue(saved.renameTo(file));
        }
    }

    @Test
    public void initPropertiesComeFromTheInstallFolder() throws Exception {
        File file = RunningServer.write("conf/neptune/alerts.properties", "alerts.limit=100\n");
        assertEquals("100", Aggregator.readInitProperties().getProperty("alerts.limit"));
        assertTrue(file.delete());
        // With the file deleted, readInitProperties gives an empty Properties rather than failing.
        assertTrue(Aggregator.readInitProperties().isEmpty());
    }
}
