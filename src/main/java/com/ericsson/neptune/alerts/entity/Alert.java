package com.ericsson.neptune.alerts.entity;

import java.io.Serializable;

/**
 * An alert of a provider. Serializable, since the aggregated list is shared in the cluster.
 */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    private SeverityType severity;

    public SeverityType getSeverity() {
        return severity;
    }

    public void setSeverity(SeverityType severity) {
        this.severity = severity;
    }
}
