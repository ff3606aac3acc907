/*
 * Makes one blocking HTTP GET per call with the RESTEasy client on top of Commons HttpClient, asks
 * for JSON and returns the body as unparsed text. The two timeouts given at construction apply to
 * every request; nothing else is kept between calls.
 */
package com.tandbergtv.neptune.alerts.rest.client;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;
import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.executors.ApacheHttpClientExecutor;

/**
 * Fetches the alerts of a provider as JSON.
 */
public class RestClient {

    private static final Logger logger = Logger.getLogger(RestClient.class);

    private final int readTimeout;

    private final int connTimeout;

    /**
     * Both timeouts are in milliseconds.
     */
    public RestClient(int readTimeout, int connTimeout) {
        this.readTimeout = readTimeout;
        this.connTimeout = connTimeout;
    }

    /**
     * Returns the body of a GET of the URL; an answer other than 200 throws.
     */
    public String getJsonAlerts(String url) throws Exception {
        // A new HttpClient for each call, so the timeouts set below apply only to this request and
        // no connection manager is shared between calls.
        HttpClient httpClient = new HttpClient();
        HttpConnectionManagerParams params = httpClient.getHttpConnectionManager().getParams();
        // connTimeout limits how long opening the connection may take, and readTimeout limits each
        // wait for data. Both are in milliseconds, and in Commons HttpClient zero means no limit.
        params.setConnectionTimeout(connTimeout);
        params.setSoTimeout(readTimeout);
        ClientRequest request = new ClientRequest(url, new ApacheHttpClientExecutor(httpClient));
        request.accept("application/json");
        try {
            ClientResponse<String> response = request.get(String.class);
            if (response.getStatus() != 200) {
                throw new IOException("Alerts request to " + url + " returned " + response.getStatus());
            }
            String alerts = response.getEntity();
            logger.debug("Alerts from " + url + ": " + alerts);
            return alerts;
        } finally {
            // Runs both when the body was read and when the status check or the GET threw.
            request.clear();
        }
    }
}
