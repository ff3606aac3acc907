/*
 * Posts recovery commands through the recovery bean's local interface to the test web server at
 * RunningServer.componentUrl, then checks the returned Future values and the server log. option
 * builds a Command option with the single parameter action=restart, which the log shows sent as a
 * JSON body.
 */
package com.ericsson.neptune.alerts.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.RunningServer;

import com.ericsson.neptune.alerts.entity.RecoveryOption;
import com.ericsson.neptune.alerts.entity.RecoveryOptionType;
import com.tandbergtv.neptune.alerts.service.IAlertsRecoveryService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class AlertsRecoveryServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RunningServer.start();
    }

    private static RecoveryOption option(String url) {
        RecoveryOption option = new RecoveryOption();
        option.setType(RecoveryOptionType.Command);
        option.setUrl(url);
        option.setParameters(Collections.singletonMap("action", "restart"));
        return option;
    }

    /**
     * A null option and one with an unparsable URL are skipped; one that nothing listens on
     * yields "".
     */
    @Test
    public void recoveryPostsTheParametersAndYieldsTheStatus() throws Exception {
        IAlertsRecoveryService service = (IAlertsRecoveryService) RunningServer.lookup("cms/AlertsRecoveryService/local");
        assertEquals("202", service.recover(option(RunningServer.componentUrl + "recover/one")).get());
        assertTrue(RunningServer.logged("POST /recover/one: {\"action\":\"restart\"}") > 0);

        // Of four options, the null one and the one with a space in its host are dropped, so two
        // futures come back in input order: 202 from the served path, and "" from port 1, where
        // nothing listens.
        List<Future<String>> results = service.recoverAll(Arrays.asList(option(RunningServer.componentUrl + "recover/two"),
                null, option("http://local host/bad"), option("http://localhost:1/recover")));
        assertEquals(2, results.size());
        assertEquals("202", results.get(0).get());
        assertEquals("", results.get(1).get());
    }
}
