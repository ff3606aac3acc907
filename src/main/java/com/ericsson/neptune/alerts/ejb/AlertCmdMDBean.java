/*
 * Handles one alert command per queue message: it fetches the JSON alerts from the URL carried in
 * the message and sends them back as a text reply. The reply goes to the request's reply-to queue
 * and carries the request's message ID as its correlation ID. The read timeout comes from settings
 * when the bean is built, and the connect timeout is fixed.
 */
package com.ericsson.neptune.alerts.ejb;

import com.tandbergtv.neptune.alerts.rest.client.RestClient;
import com.tandbergtv.neptune.configuration.settings.service.ISettingsService;
import com.tandbergtv.neptune.util.InjectionUtil;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * This MDB as the name suggests receives the REST command.   
 * It receives a URL as it's input, connects to the URL and get's the alerts.
 * The alerts are then sent back to the reply queue of the request, tagged with the request's message ID as correlation ID.
 */

@MessageDriven(name = "AlertCmdHandlerMDBean", activationConfig = {
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/AlertCmdQueue"),
		@ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge") })

public class AlertCmdMDBean implements MessageListener {

	private static final Logger logger = Logger.getLogger(AlertCmdMDBean.class);

	private static final  String ALERT_TIME_INTERVAL_SETTING = "com.ericsson.cms.neptune.uialerts.timeinterval";
	private static final  String READ_TIMEOUT_SETTING = "read_timeout";


	ISettingsService settingsService;
	

	// Milliseconds allowed to open the connection to the provider.
	private int connTimeout = 4000;

	// Milliseconds allowed to read the response; this default holds when the setting cannot be
	// read.
	private int readTimeout = 10000;
	
	@Resource
	private MessageDrivenContext context;
	
	
	// Settings are read once here, so a changed read_timeout applies only to bean instances
	// created afterwards.
	public AlertCmdMDBean(){
	
		settingsService = (ISettingsService) InjectionUtil.injectInstance(
				"cms/SettingsService/local", ISettingsService.class);
		
		loadReadTimeoutSetting();
	
	}
	

	// The REST call runs before any reply connection is opened, so if the fetch fails no reply is
	// sent and the requester waits out its own timeout.
	public void onMessage(Message msg) {
		
		QueueConnection queueConnection = null;
		QueueSession replySession = null;
		
		try {

			String url = msg.getStringProperty("url");
			Destination returnDestination = msg.getJMSReplyTo();
			// The request's ID becomes the reply's correlation ID so a requester can match a reply
			// to its request.
			String correlationId = msg.getJMSMessageID();
			
			RestClient compAlerts = new RestClient(readTimeout, connTimeout);

			String res = compAlerts.getJsonAlerts(url);
			
			QueueConnectionFactory connectionFactory = (QueueConnectionFactory) context.lookup("ConnectionFactory");
			queueConnection  = connectionFactory.createQueueConnection();
			replySession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			//Send the results as a message..
			if (returnDestination != null) {
				MessageProducer messageProducer = replySession.createProducer(returnDestination);
				
				messageProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			
				Message returnMessage = replySession.createTextMessage(res);
				
				returnMessage.setJMSCorrelationID(correlationId);

				messageProducer.send(returnMessage);
			}
		
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so onMessage returns normally even when the
			// fetch or send fails.
			logger.error(e);
		}finally {
	        
			try {
	            if(replySession != null ) {
	                replySession.close();
	            }                
	            if(queueConnection != null ) {
	                queueConnection.close();
	            }
	        } catch (JMSException e) {
	            logger.error("Failed to close the JMS session",e);
	        }
		}

	}

	// A missing or non-numeric setting throws inside the try block and leaves readTimeout at
	// 10000.
	private void loadReadTimeoutSetting() {
	    try {
	    	readTimeout = Integer.parseInt(settingsService.getProperties(ALERT_TIME_INTERVAL_SETTING).get(READ_TIMEOUT_SETTING));
	    	
	    } catch (Exception e) {
            logger.error("Unable to parse setting " + ALERT_TIME_INTERVAL_SETTING + ", " +
            		          READ_TIMEOUT_SETTING + ". Using default value " + readTimeout, e);
        }

    }
	
}
