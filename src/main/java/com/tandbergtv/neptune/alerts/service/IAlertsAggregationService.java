/*
 * Holds one list of alerts, which is set and read as a whole, together with a summary of counts.
 */
package com.tandbergtv.neptune.alerts.service;

import com.ericsson.neptune.alerts.entity.Alert;
import com.ericsson.neptune.alerts.entity.AlertsSummary;

import java.util.List;

public interface IAlertsAggregationService {

    AlertsSummary getSummary();

    List<Alert> getAlerts();

    void setAlerts(List<Alert> alerts);
}
