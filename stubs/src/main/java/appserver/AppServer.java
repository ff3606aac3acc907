/*
 * Runs the beans in one JVM with JNDI, an embedded ActiveMQ broker, an H2-backed persistence unit,
 * field injection, resource-local transactions and create/start/stop/destroy lifecycle calls.
 */
package appserver;

import com.ericsson.neptune.alerts.ejb.AlertCmdMDBean;
import com.ericsson.neptune.alerts.ejb.AlertsAggregationService;
import com.ericsson.neptune.alerts.ejb.AlertsRecoveryService;
import com.ericsson.neptune.clustermgmt.ejb.ClusterConfigurationService;
import com.ericsson.neptune.componentmgr.ejb.ComponentManager;
import com.ericsson.neptune.componentmgr.ejb.ComponentSynchronizer;
import com.ericsson.neptune.componentmgr.ejb.JBossComponentSynchronizer;
import com.tandbergtv.neptune.authorization.ejb.InternalModuleSynchronizer;
import com.tandbergtv.neptune.configuration.ejb.ConfigurationService;
import com.tandbergtv.neptune.settings.ejb.SettingsService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the JBoss 5 application server that the beans were deployed in, which no registry
 * serves. It does the container's part and no more: JNDI, an embedded JMS broker, the NeptuneRealm
 * persistence unit on an in-memory H2 database, the beans with their injections and transactions,
 * the message-driven bean and the services' lifecycle.
 */
public class AppServer {

    private static final Logger logger = Logger.getLogger(AppServer.class);

    private static final String BROKER_URL = "vm://appserver?create=false";

    // In lifecycle order: the cluster first, since the alerts beans use Hazelcast, and the
    // configuration service before JBossComponentSynchronizer, which depends on it.
    private static final Class<?>[] BEANS = {ClusterConfigurationService.class, ConfigurationService.class,
            SettingsService.class, ComponentManager.class, InternalModuleSynchronizer.class,
            ComponentSynchronizer.class, JBossComponentSynchronizer.class, AlertsAggregationService.class,
            AlertsRecoveryService.class};

    private final List<Object> beans = new ArrayList<Object>();

    private final List<Object> proxies = new ArrayList<Object>();

    private BrokerService broker;

    private EntityManagerFactory entityManagerFactory;

    private EntityManager entityManager;

    private Connection messageDrivenConnection;

    /**
     * Starts the program from the install folder and runs until the JVM is stopped.
     */
    public static void main(String[] args) throws Exception {
        final AppServer server = new AppServer();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        InitialContext jndi = new InitialContext();

        broker = new BrokerService();
        broker.setBrokerName("appserver");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // Like the server's JmsXA outside a JTA transaction: sessions acknowledge and send at once.
        ActiveMQXAConnectionFactory jmsXA = new ActiveMQXAConnectionFactory(BROKER_URL);
        jmsXA.setXaAckMode(Session.AUTO_ACKNOWLEDGE);
        jndi.rebind("java:/JmsXA", jmsXA);
        jndi.rebind("ConnectionFactory", new ActiveMQConnectionFactory(BROKER_URL));
        jndi.rebind("queue/AlertCmdQueue", new ActiveMQQueue("AlertCmdQueue"));

        Map<String, String> datasource = new HashMap<String, String>();
        datasource.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        datasource.put("javax.persistence.jdbc.url", "jdbc:h2:mem:neptune;DB_CLOSE_DELAY=-1");
        entityManagerFactory = Persistence.createEntityManagerFactory("NeptuneRealm", datasource);
        entityManager = entityManagerFactory.createEntityManager();

        for (Class<?> beanClass : BEANS) {
            Object bean = beanClass.getDeclaredConstructor().newInstance();
            Object proxy = Proxy.newProxyInstance(beanClass.getClassLoader(), beanClass.getInterfaces(),
                    new BeanInvocationHandler(bean));
            jndi.rebind("cms/" + beanClass.getSimpleName() + "/local", proxy);
            beans.add(bean);
            proxies.add(proxy);
        }
        for (Object bean : beans) {
            inject(bean);
        }
        startMessageDrivenBean(new AlertCmdMDBean());
        for (Object bean : beans) {
            invoke(bean, "create");
        }
        for (Object bean : beans) {
            invoke(bean, "start");
        }
        jndi.close();
        logger.info("Application server started");
    }

    public void stop() {
        try {
            for (int i = beans.size() - 1; i >= 0; i--) {
                invoke(beans.get(i), "stop");
            }
            for (int i = beans.size() - 1; i >= 0; i--) {
                invoke(beans.get(i), "destroy");
            }
            messageDrivenConnection.close();
            entityManager.close();
            entityManagerFactory.close();
            broker.stop();
            logger.info("Application server stopped");
        } catch (Exception e) {
            logger.error("Application server stopped with errors", e);
        }
    }

    /**
     * The bean itself, for its lifecycle methods, which the server calls outside its interfaces.
     */
    public <T> T getBean(Class<T> beanClass) {
        for (Object bean : beans) {
            if (beanClass.isInstance(bean)) {
                return beanClass.cast(bean);
            }
        }
        return null;
    }

    private void inject(Object bean) throws Exception {
        for (Field field : bean.getClass().getDeclaredFields()) {
            Object value = null;
            if (field.isAnnotationPresent(EJB.class)) {
                for (Object proxy : proxies) {
                    // In this stub the first proxy of the field's type is injected and the
                    // annotation's attributes are ignored, whereas a container resolves @EJB by
                    // beanName or mappedName when they are given.
                    if (value == null && field.getType().isInstance(proxy)) {
                        value = proxy;
                    }
                }
            } else if (field.isAnnotationPresent(PersistenceContext.class)) {
                // Every bean here shares one EntityManager, whereas a container gives each
                // transaction its own persistence context.
                value = entityManager;
            } else if (field.isAnnotationPresent(Resource.class) && field.getType() == MessageDrivenContext.class) {
                value = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageDrivenContext.class},
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                                // Only lookup works in this stub, and any other
                                // MessageDrivenContext method throws
                                // UnsupportedOperationException, whereas a container implements
                                // them all.
                                if (!"lookup".equals(method.getName())) {
                                    throw new UnsupportedOperationException(method.getName());
                                }
                                InitialContext context = new InitialContext();
                                try {
                                    return context.lookup((String) args[0]);
                                } finally {
                                    context.close();
                                }
                            }
                        });
            }
            if (value != null) {
                field.setAccessible(true);
                field.set(bean, value);
            }
        }
    }

    /**
     * The bean listens on the destination that its activation config names.
     */
    private void startMessageDrivenBean(MessageListener bean) throws Exception {
        inject(bean);
        String destination = null;
        for (ActivationConfigProperty property : bean.getClass().getAnnotation(MessageDriven.class).activationConfig()) {
            if ("destination".equals(property.propertyName())) {
                destination = property.propertyValue();
            }
        }
        InitialContext jndi = new InitialContext();
        try {
            messageDrivenConnection = ((ConnectionFactory) jndi.lookup("ConnectionFactory")).createConnection();
            Session session = messageDrivenConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createConsumer((Destination) jndi.lookup(destination)).setMessageListener(bean);
            messageDrivenConnection.start();
        } finally {
            jndi.close();
        }
    }

    private static void invoke(Object bean, String lifecycleMethod) throws Exception {
        Method method;
        try {
            method = bean.getClass().getMethod(lifecycleMethod);
        } catch (NoSuchMethodException e) {
            return;
        }
        method.invoke(bean);
        logger.info(bean.getClass().getSimpleName() + "." + lifecycleMethod + "() done");
    }

    /**
     * Runs each call of a bean that has a persistence context in a transaction, or in the one
     * already active. As in the server, the persistence context ends with the transaction.
     */
    private final class BeanInvocationHandler implements InvocationHandler {

        private final Object bean;

        private final boolean transactional;

        BeanInvocationHandler(Object bean) {
            this.bean = bean;
            boolean persistent = false;
            for (Field field : bean.getClass().getDeclaredFields()) {
                persistent |= field.isAnnotationPresent(PersistenceContext.class);
            }
            this.transactional = persistent;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            EntityTransaction transaction = entityManager.getTransaction();
            boolean begun = transactional && !transaction.isActive();
            if (begun) {
                transaction.begin();
            }
            try {
                Object result = method.invoke(bean, args);
                if (begun) {
                    transaction.commit();
                }
                return result;
            } catch (InvocationTargetException e) {
                // Here the bean's exception is rethrown unchanged and any exception rolls back a
                // transaction this call began, whereas a container rolls back on an application
                // exception only when it is marked for rollback, and wraps runtime exceptions in
                // EJBException.
                throw e.getCause();
            } finally {
                if (begun) {
                    if (transaction.isActive()) {
                        transaction.rollback();
                    }
                    entityManager.clear();
                }
            }
        }
    }
}
