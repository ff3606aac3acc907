/*
 * Keeps the aggregated alerts in a Hazelcast list shared by the cluster and schedules the polling
 * job when the service starts. Reads and writes of the list take both the instance monitor and a
 * cluster-wide Hazelcast lock. getSummary counts the stored alerts by severity. start must run
 * before any polling happens, and stop ends it.
 */
package com.ericsson.neptune.alerts.ejb;

import com.ericsson.neptune.alerts.entity.Alert;
import com.ericsson.neptune.alerts.entity.AlertsSummary;
import com.ericsson.neptune.alerts.entity.SeverityType;
import com.hazelcast.core.Hazelcast;
import com.tandbergtv.neptune.alerts.service.IAlertsAggregationService;
import com.tandbergtv.neptune.configuration.settings.service.ISettingsService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.ejb.EJB;
import javax.ejb.Local;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Service;

@Service(objectName = "Neptune:service=com.tandbergtv.neptune.alerts.service.IAlertAggregationService")
@Local(IAlertsAggregationService.class)
public class AlertsAggregationService  implements IAlertsAggregationService {

	 private static final String ALERTS_LIST = "alertsList";

	 private static final String ALERTS_LOCK = "alertsLock";
	 
     private static final Logger logger = Logger.getLogger(AlertsAggregationService.class);

     /**
      * Both values are in milliseconds, because JobScheduler schedules in milliseconds; 0 means no
      * setting was parsed.
      */
     int waitTime = 0; 
     int pollInterval = 0; 

     private JobScheduler scheduler;
     
    @EJB
    private ISettingsService settingsService;
    
    public void start() throws Exception {
    	    	    
    	try {
            // Integer.parseInt throws NumberFormatException for a missing value too. If
            // poll_interval fails, both values stay 0; if only wait_time fails, the interval is
            // kept with no initial delay.
            pollInterval = Integer.parseInt(settingsService.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval").get("poll_interval"));
            waitTime = Integer.parseInt(settingsService.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval").get("wait_time"));
    		
    	} catch (NumberFormatException e) {
    		logger.error("Unable to parse Aggregator pollInterval or waitTime setting.", e);
    	}
		
		
        //starts a job to poll the various providers of alerts.. 
    	if(pollInterval == 0){
    		return;
    	}
    	
    	// One thread, so a round that overruns delays the next one and rounds never overlap.
    	scheduler = new JobScheduler(1);    	  	
    	scheduler.schedule(new Aggregator(), waitTime,pollInterval);
    	// For example, a poll_interval of 60000 logs "every 60 secs".
    	logger.info("Alert aggregation job scheduled every " + (pollInterval/1000) +" secs");

    }

    /**
     * Ends the polling, so that no round runs once the cluster is left.
     */
    public void stop() {
        if (scheduler != null) {
            scheduler.stop();
        }
    }

    /**
     * An empty or missing list gives a summary with the default totals. Severities other than the
     * three counted are skipped.
     */
    public synchronized AlertsSummary getSummary() {

        AlertsSummary sum = new AlertsSummary();
        List<Alert> alerts = getAlerts();

        if (alerts == null || alerts.isEmpty()) {
            return sum;
        }

        int errors = 0;
        int warnings = 0;
        int informationals = 0;

        for (Alert alert : alerts) {
            if (alert.getSeverity() == SeverityType.Error) {
                errors++;
            }else if (alert.getSeverity() == SeverityType.Warning) {
                warnings++;
            }else if (alert.getSeverity() == SeverityType.Informational) {
                informationals++;
            }
        }

        sum.setTotalErrors(errors);
        sum.setTotalWarnings(warnings);
        sum.setTotalInformationals(informationals);
        return sum;
    }

    public synchronized List<Alert> getAlerts() {
    	Lock lock = Hazelcast.getLock(ALERTS_LOCK);
    	try{
    		lock.lock();
    		// Returns a read-only view over the cluster-wide list, not a copy.
    		List<Alert> alerts = Hazelcast.getList(ALERTS_LIST);
    		return Collections.unmodifiableList(alerts);
    	}finally{
    		lock.unlock();
    	}
    }
    
	@Override
	public synchronized void setAlerts(List<Alert> alerts) {
		Lock lock = Hazelcast.getLock(ALERTS_LOCK);
    	try{
    		lock.lock();
    		List<Alert> alertsList = Hazelcast.getList(ALERTS_LIST);
    		alertsList.clear();
    		alertsList.addAll(alerts);
    	}finally{
    		lock.unlock();
    	}
	}

}
