/*
 * Runs command-type recovery options by posting their parameters as JSON to each option's URL on a
 * fixed pool of worker threads. Each task turns a relative URL into an absolute one against a
 * local base, then returns the HTTP status code as a string, or an empty string on timeout or
 * error. recover submits one task, and recoverAll waits for a batch to finish.
 */
package com.ericsson.neptune.alerts.ejb;

import com.ericsson.neptune.alerts.entity.RecoveryOption;
import com.ericsson.neptune.alerts.entity.RecoveryOptionType;
import com.tandbergtv.neptune.alerts.service.IAlertsRecoveryService;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ejb.Local;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.ejb3.annotation.Service;

@Service(objectName = "Neptune:service=com.tandbergtv.neptune.alerts.service.IAlertsRecoveryService")
@Local(IAlertsRecoveryService.class)
public class AlertsRecoveryService implements IAlertsRecoveryService {

    private static final Logger logger = Logger.getLogger(AlertsRecoveryService.class);

    private static final String DEFAULT_BASE_URL = "https://localhost:8443";

    /**
     * Shared by all requests, so at most ten recovery requests run at once. After stop, new
     * submissions are rejected.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);

    private int connTimeout = 30000;

    private int readTimeout = 60000;

    public Future<String> recover(RecoveryOption recoveryOption) {
        // createFixRecoveryOptionTask returns null for a non-command option or a bad URL, and the
        // executor rejects a null task.
        return executorService.submit(createFixRecoveryOptionTask(recoveryOption));
    }

    /**
     * Options that yield no task are left out, so the returned futures match only the kept
     * options, in their order. invokeAll blocks until every task has finished.
     */
    public List<Future<String>> recoverAll(List<RecoveryOption> recoveryOptions) throws InterruptedException {

        List<FixRecoveryOptionTask> tasks = new ArrayList<FixRecoveryOptionTask>();

        for (RecoveryOption option : recoveryOptions) {
            FixRecoveryOptionTask task = createFixRecoveryOptionTask(option);
            if (task != null) {
                tasks.add(task);
            }

        }

        return executorService.invokeAll(tasks);

    }

    /**
     * Returns null for a null option, a non-command option, or a URL that cannot be parsed; the
     * last case is logged.
     */
    private FixRecoveryOptionTask createFixRecoveryOptionTask(RecoveryOption option) {

        if (option == null || option.getType() != RecoveryOptionType.Command) {
            return null;
        }

        try {
            return new FixRecoveryOptionTask(option.getUrl(), option.getParameters());
        } catch (Exception e) {
           logger.error("An error occured while creating the FixRecoveryOptionTask for RecoveryOption: " + option
                    + ", Error: " + e);
        }

        return null;
    }

    public void stop() {
        executorService.shutdownNow();
    }

    /**
     * A task to execute a fix recovery option by sending a REST request
     */
    private final class FixRecoveryOptionTask implements Callable<String> {
        private String url;
        private Map<String, String> params;

        public FixRecoveryOptionTask(String url, Map<String, String> parameters) throws URISyntaxException {

            URI uri = new URI(url);

            if (uri.isAbsolute()) {
                // URL an absolute address
                this.url = url;

            } else {
                // prepend the base url
                this.url = DEFAULT_BASE_URL + url;
            }

            this.params = parameters;
        }

        @Override
        public String call() throws Exception {
            return sendRecoveryRequest();
        }

        /**
         * Never throws; the caller tells failure apart by the empty string versus a status code.
         */
        private String sendRecoveryRequest() {

            logger.info("Executing recovery request for Url: " + url + ", params: " + params);

            HttpURLConnection conn = null;

            try {

                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                conn.setConnectTimeout(connTimeout); // Connection can not be
                                                     // established in the time
                                                     // set
                conn.setReadTimeout(readTimeout); // Response can not be
                                                  // read in the time
                                                  // set

                ObjectMapper mapper = new ObjectMapper();
                // The parameter map is written as a flat JSON object, for example {"id":"5"}.
                String jsonString = mapper.writeValueAsString(params);
                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                osw.write(jsonString);
                osw.close();

                // Only 202 Accepted is logged as success, but every status code is returned the
                // same way.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                   logger.info("Alert recovery URL: " + this.url + ", returned successfully.");
                } else {
                   logger.info("Alert recovery URL:" + this.url + " connection failed: HTTP error code : "
                            + conn.getResponseCode() + " response message:" + conn.getResponseMessage());

                }

                return Integer.toString(conn.getResponseCode());

            } catch (SocketTimeoutException e) {
                logger.error(this.url + " connection timed out:" + e.getMessage());
                // An empty string marks a timeout, which is logged separately from other errors.
                return "";

            } catch (Exception e) {
            	logger.error("Error occurred sending recover request to url: " + url + ", parameters: " + params + ", Error: " + e);
                return "";

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        }
    }

}
