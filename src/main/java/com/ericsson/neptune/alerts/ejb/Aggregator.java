/*
 * Polls every configured alert provider over JMS and stores the combined alerts in the
 * cluster-wide alert list. A scheduled run first checks that this node is the first cluster
 * member, then builds one URL per provider that has a non-empty provider.url. It sends each URL as
 * a request on the command queue with a temporary reply queue, then gathers JSON replies until
 * none arrives within the timeout. The parsed alerts replace the stored list through the
 * aggregation service. A separate static helper loads a properties file from the install folder.
 */
package com.ericsson.neptune.alerts.ejb;

import com.ericsson.neptune.alerts.entity.Alert;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.Member;
import com.tandbergtv.neptune.alerts.service.IAlertsAggregationService;
import com.tandbergtv.neptune.configuration.settings.entity.SettingGroup;
import com.tandbergtv.neptune.configuration.settings.service.ISettingsService;
import com.tandbergtv.neptune.settings.ejb.dao.SettingsDefinitionDAO;
import com.tandbergtv.neptune.util.InjectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * Polls the configured alert providers via JMS and stores the aggregated alerts. 
 */
public class Aggregator implements Runnable {

	/**
	 * Path relative to the install folder; readInitProperties resolves it with java.io.File.
	 */
	private static final String PROPERTIES_FILE = "conf/neptune/alerts.properties";

	private static final String INSTALL_FOLDER_PROPERTY = "com.tandbergtv.cms.product.dir";


	private static final Logger logger = Logger.getLogger(Aggregator.class);

	/**
	 * Milliseconds to wait for each reply; gathering ends after this long passes with no new
	 * reply.
	 */
	private int responseTimeout = 10000;
	
	/**
	 * JNDI name of the queue that AlertCmdMDBean consumes.
	 */
	private String alertQueueName="queue/AlertCmdQueue" ;
	
	IAlertsAggregationService alertsAggregationService;
	ISettingsService settingsService ; 
	
	public Aggregator(){
		alertsAggregationService = (IAlertsAggregationService) InjectionUtil.injectInstance(
				"cms/AlertsAggregationService/local", IAlertsAggregationService.class);
		settingsService = (ISettingsService) InjectionUtil.injectInstance(
				"cms/SettingsService/local", ISettingsService.class);
	}

	public void run() {
		// The first entry of Hazelcast's member set is the oldest member, so every node picks the
		// same one.
		Member oldestNode = Hazelcast.getCluster().getMembers().iterator().next();

		// Only the node that is that member polls, so each scheduled round does one poll across
		// the cluster.
		if (Hazelcast.getCluster().getLocalMember().equals(oldestNode)) {


			pollAlertProviders();

		}

	}
	
	/**
	 * Sends one request per provider, then collects replies on a single temporary queue. Any
	 * exception, including a bad setting or a non-text reply, skips the store step, so the
	 * previously stored alerts stay in place.
	 */
	private  void pollAlertProviders(){
		
		Context jndiContext = null ;
		QueueConnection queueConnection = null;
		QueueSession queueSession = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		try { 
		
			
			jndiContext = new InitialContext();
			QueueConnectionFactory connectionFactory = (QueueConnectionFactory) jndiContext
					.lookup("java:/JmsXA");
			queueConnection = connectionFactory.createQueueConnection();
	        queueSession = queueConnection.createQueueSession(true,
					Session.SESSION_TRANSACTED);
			
			Queue queue = (Queue) jndiContext.lookup(alertQueueName);
			QueueSender queueSender = queueSession.createSender(queue);
			
			queueSender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			
			

			// Shared by all requests in this round, so replies from every provider arrive on one
			// queue.
			TemporaryQueue replyQueue = queueSession.createTemporaryQueue();
			
			
			// Each child setting group under this path is treated as one alert provider.
			List<SettingGroup> providers = SettingsDefinitionDAO.getInstance().findSettingDefinitionsByParentPath("com.ericsson.cms.neptune.uialerts");
			
			for(SettingGroup g: providers){
				
				logger.debug(g.getPath());
				logger.debug( settingsService.getProperties(g.getPath()));
				
				
				
				String providerURL = settingsService.getProperties(g.getPath()).get("provider.url");
				
				/*
				 * If there is no provider defined skip
				 */
				if (providerURL==null || providerURL.isEmpty())
					continue;
			
				// time_interval is a number of days. A missing or non-numeric value throws and
				// aborts the whole round, not just this provider.
				String duration_days = settingsService.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval").get("time_interval");
				
				// The long literal keeps the product in long arithmetic; for example, 7 days gives
				// 7*24*3600*1000 = 604800000 ms.
				Date dateBefore = new Date(System.currentTimeMillis() - Integer.parseInt(duration_days)*24L * 3600 * 1000);
				// The start time is midnight of the day that many days back, as "yyyy-MM-dd
				// 00:00:00".
				StringBuilder start_time = new StringBuilder(dateFormat.format(dateBefore.getTime())).append(" 00:00:00");
				
				
				
				StringBuilder url = new StringBuilder();
				URI urlTemp = new URI(providerURL);
	
				if (urlTemp.isAbsolute())
				{
					//URL an absolute address
					url.append(urlTemp);
					logger.debug(url);
				}
				else
				{
					//prepend the base url				
					url = url.append("https://localhost:8443").append(urlTemp);
				}
				
				// URL encoding turns " 00:00:00" into "+00%3A00%3A00" in the query string.
				url.append("?startTime=").append(URLEncoder.encode(start_time.toString(),"UTF-8"));
				
				
				// The body stays empty; the MDB reads only the url property and the reply-to
				// queue.
				ObjectMessage message = queueSession.createObjectMessage();
				message.setJMSReplyTo(replyQueue);
				message.setStringProperty("url", url.toString());
				queueSender.send(queue, message);
			
			
			}
			
			// Started only after all sends, because a JMS connection delivers nothing to consumers
			// until it is started.
			queueConnection.start();
			MessageConsumer consumer = queueSession.createConsumer(replyQueue);
			
			List<Alert> allAlerts = new ArrayList<Alert>();
			Message response;	
			// The number of replies is not counted; a provider that answers later than the timeout
			// is dropped for this round.
			while( (response = consumer.receive(responseTimeout)) !=null){
				
				
				// The cast relies on the replies being text messages, as AlertCmdMDBean sends
				// them.
				TextMessage res = (TextMessage)response;
				
				logger.debug("Recv Json String from MDB:" + res.getText());
				
				String jSonString = res.getText();
				
				// Null or empty replies, such as those from a provider that returned nothing, add
				// no alerts.
				if (jSonString!=null && !jSonString.isEmpty()){
					List<Alert> componentAlertList = getAlertsFromJsonString(jSonString);
				
					logger.debug("List of Alerts: " + componentAlertList);
				
					allAlerts.addAll(componentAlertList);
				
				}

				
			}
			
			logger.debug("Total # of alerts from polled alert providers: " + allAlerts.size());
			
			// Replaces the whole stored list, so alerts that no provider reported again disappear.
			alertsAggregationService.setAlerts(allAlerts);
				
			
		}
		catch (Exception e) {
			logger.error("Exception while sending the event", e);
		} finally{
			try {
				// The session closes first, then the connection, then the JNDI context; a failure
				// here is only logged.
				if(queueSession != null){
					queueSession.close();
				}
				if(queueConnection != null){
					queueConnection.close();
				}
				if(jndiContext != null){
					jndiContext.close();
				}
				
			} catch (Exception e) {
				logger.error("Failed to close the JMS session and context", e);
			}
		}
		
		
	}
	
	/**
	 * Jackson maps a JSON array to a List of Alert; input that is not a JSON array throws.
	 */
	private  List<Alert> getAlertsFromJsonString(String jsonString) throws Exception{
		
	       ObjectMapper mapper = new ObjectMapper();
	       JavaType type = mapper.getTypeFactory().constructCollectionType(
	            List.class, Alert.class);
	       
	       return mapper.readValue(jsonString, type);
	}
	
    /**
     * Uses the install folder from the system property or else the default path. A missing or
     * unreadable file is logged at debug level and gives an empty Properties object, not an error.
     */
    public static Properties readInitProperties() {

        Properties props = new Properties();
        InputStream is = null;
        String optFolder = System.getProperty(INSTALL_FOLDER_PROPERTY);
        if (optFolder == null) {
        	optFolder = "/opt/tandbergtv/cms";        	        	
        }
        try {
            File f = new File(optFolder, PROPERTIES_FILE);
            is = new FileInputStream(f);
            props.load(is);
            
        } catch ( IOException e) {
            logger.debug("Can not load properties from " + PROPERTIES_FILE, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("Can not close input stream for properties file " + PROPERTIES_FILE, e);
                }
            }
        }
        return props;
    }
	

}
