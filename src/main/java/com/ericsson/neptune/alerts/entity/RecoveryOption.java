package com.ericsson.neptune.alerts.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A way to recover from an alert: a Command option is a URL to POST its parameters to.
 */
public class RecoveryOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private RecoveryOptionType type;

    private String url;

    private Map<String, String> parameters;

    public RecoveryOptionType getType() {
        return type;
    }

    public void setType(RecoveryOptionType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
