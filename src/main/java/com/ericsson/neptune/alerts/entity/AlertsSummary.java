/*
 * A Serializable bean of three counters, one for each SeverityType value: errors, warnings and
 * informational alerts. Each count starts at zero and changes only through its setter, which
 * accepts any int without checks.
 */
package com.ericsson.neptune.alerts.entity;

import java.io.Serializable;

public class AlertsSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private int totalErrors;

    private int totalWarnings;

    private int totalInformationals;

    public int getTotalErrors() {
        return totalErrors;
    }

    public void setTotalErrors(int totalErrors) {
        this.totalErrors = totalErrors;
    }

    public int getTotalWarnings() {
        return totalWarnings;
    }

    public void setTotalWarnings(int totalWarnings) {
        this.totalWarnings = totalWarnings;
    }

    public int getTotalInformationals() {
        return totalInformationals;
    }

    public void setTotalInformationals(int totalInformationals) {
        this.totalInformationals = totalInformationals;
    }
}
