/*
 * Stateless EJB that fetches each component's registration XML from the component's REST endpoint,
 * saves it as a file named after the component and feeds its modules to the module synchronizer.
 * synchronize runs the global module sync, empties the registration directory, then calls
 * getRegistrationData for every stored component. That method does an authenticated GET and parses
 * the reply, and it always persists the component's resulting status. Administrator roles are
 * updated last. The remaining methods read, refresh or delete registration files.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.ericsson.neptune.distributed.component.jaxb.ObjectFactory;
import com.tandbergtv.neptune.authorization.service.IInternalModuleSynchronizer;
import com.tandbergtv.neptune.configuration.service.IConfigurationService;
import com.tandbergtv.neptune.configuration.settings.service.ISettingsService;
import com.tandbergtv.neptune.realm.persist.Component;
import com.tandbergtv.neptune.validation.ValidationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;
import org.jboss.resteasy.client.ClientExecutor;
import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.executors.ApacheHttpClientExecutor;

@Stateless
public class ComponentSynchronizer implements IComponentSynchronizer {

    private static final Logger logger = Logger.getLogger(ComponentSynchronizer.class);

    @EJB
    private IComponentManager componentManager;
    @EJB
    private IConfigurationService  configurationService;
    @EJB
    private IInternalModuleSynchronizer moduleSyncService;
    @EJB
    private ISettingsService settingsService;
    
    /**
     * Path handed to the configuration service to locate the registration directory.
     */
    private static final String NEPTUNE_COMPONENT_REG_DIR = "neptune/componentRegistration";
    private static final String REGISTRATION_SERVICE_LOCATOR = "/component";
    /**
     * Settings group that holds the username and password sent to component endpoints.
     */
    private static final String COMPONENT_LOGIN_SETTING = "com.ericsson.cms.neptune.componentmgr";
    
    @Override  //NOSONAR
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronize() {
        // The global module sync runs before any per-component sync.
        moduleSyncService.synchronize();
        List<Component> components = getComponents();
        File registrationDir = getRegistrationDir();
        if (!registrationDir.exists() && !registrationDir.mkdirs()) {
            logger.error("Unable to create registration directory [" + registrationDir.getAbsolutePath() + "]");
        }
        // Clear registration files from previous run
        for (File regFile: registrationDir.listFiles()) {
            if (!regFile.delete()) {
                logger.error("Unable to delete registration file " + regFile.getAbsolutePath());
            }
        }
        for (Component component : components) {
            ComponentType next = getRegistrationData(component, registrationDir);
            // A null result means the fetch or the parse failed; that component's modules are not
            // synchronized in this pass.
            if (next != null) {
                logger.info("Synchronizing component " + component.getName());
                moduleSyncService.synchronize(component.getId() , new ComponentTypeModuleProvider(next));
            }
        }
        // Runs once after all components, so administrator roles take in every module changed
        // during the pass.
        moduleSyncService.updateAdministratorRoles();       
    }

    @Override
    public boolean updateRegistration(String componentName) {
        Component component = componentManager.getComponent(componentName);
        if (null == component) {
            logger.error("Could not update registration for component - No component exists with name " + componentName);
            return false;
        }
        // Reuses the full fetch path, so for this one component it also rewrites the registration
        // file and the stored status.
        ComponentType componentType = getRegistrationData(component, getRegistrationDir());
        if (componentType != null) {
            moduleSyncService.synchronize(component.getId(), new ComponentTypeModuleProvider(componentType));
            moduleSyncService.updateAdministratorRoles();
            return true;
        }
        return false;
    }
    
    @Override
    public List<ComponentType> getComponentRegistrationData() {
        List<ComponentType> components = new ArrayList<ComponentType>();
        File registrationDir = getRegistrationDir();
        File[] regFiles = registrationDir.listFiles();
        // Unreadable or unparsable files are logged and skipped. No directory yet gives no data.
        for(File regFile: regFiles == null ? new File[0] : regFiles) {
            try {
                ComponentType component = unmarshallComponentType(regFile);
                if (component != null) {
                    components.add(component);
                }
            } catch (Exception e) {
                logger.error("Could not read Registration file " + regFile.getAbsolutePath() + ".  " + e.getLocalizedMessage());
            }
        }
        
        return components;
    }
    
    @Override
    public void deleteComponentRegistrationData(List<String> componentNames) {
        File regDir = getRegistrationDir();
        for (String name : componentNames) {
            try {
                // A name such as "../x" resolves outside regDir; that file is refused rather than
                // deleted.
                File regFile = getRegistrationFile(regDir, name);
                if (regFile == null) {
                    logger.error("Registration file for component " + name + " is outside the registration directory");
                    continue;
                }
                regFile.delete();
            } catch (IOException e) {
                logger.error("Could not resolve registration file for component " + name + ".  " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Resolves name inside regDir and returns null when its canonical path falls outside the
     * directory. Canonical paths resolve ".." and symbolic links before the comparison. The
     * separator is appended to the base so that a sibling with a shared prefix fails: with base
     * /data/reg, the file /data/reg2/x does not start with /data/reg/ and is rejected.
     */
    private File getRegistrationFile(File regDir, String name) throws IOException {
        File regFile = new File(regDir, name);
        String base = regDir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!regFile.getCanonicalPath().startsWith(base)) {
            return null;
        }
        return regFile;
    }
    
    /**
     * A slash is added only when missing, so base "x" or "x/" with name "enc" both yield
     * "x/enc/component". A null base URL throws NullPointerException here.
     */
    private String getRegistrationUrl(Component component) {
        String baseURL = component.getBaseURL();
        if (!baseURL.endsWith("/")) {
            baseURL = baseURL + "/";
        }
        return baseURL + component.getName() + REGISTRATION_SERVICE_LOCATOR;
    }
    
    private List<Component> getComponents() {
        return componentManager.getComponents();
    }
    
    private File getRegistrationDir() {
        return configurationService.getFile(NEPTUNE_COMPONENT_REG_DIR);
    }
    
    /**
     * A new JAXBContext is built on every call from the ObjectFactory package, loaded with that
     * class's class loader.
     */
    private Unmarshaller getComponentTypeUnmarshaller() throws JAXBException {
        Class factoryClass = ObjectFactory.class;
        JAXBContext jaxbContext = JAXBContext.newInstance(factoryClass.getPackage().getName(),
                factoryClass.getClassLoader());
        return jaxbContext.createUnmarshaller();
    }

    @SuppressWarnings("unchecked")
    private ComponentType unmarshallComponentType(File input) {
        ComponentType componentType = null;
        try {
            JAXBElement<ComponentType> element = 
                    (JAXBElement<ComponentType>) getComponentTypeUnmarshaller().unmarshal(input);
            componentType = element.getValue();
        } catch (JAXBException e) {
            logger.error("Could not parse registration data " + e.getLocalizedMessage());
        }
        return componentType;
    }

    @SuppressWarnings("unchecked")
    private ComponentType getRegistrationData(Component component, File regDir) {
        ComponentType componentType = null;
        component.setStatusId(IComponentManager.ComponentStatusType.UNKNOWN.id()); //NOSONAR
        String url = getRegistrationUrl(component);
        Map<String, String> login = settingsService.getProperties(COMPONENT_LOGIN_SETTING);
        HttpClient httpClient = new HttpClient();
        // The login comes from the settings; without a username none is sent.
        if (login.get("username") != null) {
            Credentials credentials = new UsernamePasswordCredentials(login.get("username"), login.get("password"));
            httpClient.getState().setCredentials(AuthScope.ANY, credentials);
            // Preemptive authentication sends the credentials with the first request instead of
            // waiting for a 401 challenge.
            httpClient.getParams().setAuthenticationPreemptive(true);
        }
        ClientExecutor clientExecutor = new ApacheHttpClientExecutor(httpClient);
        ClientRequest request = new ClientRequest(url, clientExecutor);
        BufferedWriter bw = null;
        try {
            File regFile = getRegistrationFile(regDir, component.getName());
            if (regFile == null) {
                throw new IOException("Registration file is outside the registration directory");
            }
            // The old file is deleted before the request is sent, so a failed fetch leaves the
            // component with no registration file.
            regFile.delete(); //Delete existing file
            ClientResponse<String> response = request.get();
            String xmlResponse = response.getEntity(String.class);
            Response.Status status = response.getResponseStatus();
            request.clear();
            if (status == Response.Status.OK) {
                // Parsing happens before the file is written, so a body that does not parse is
                // never saved.
                JAXBElement<ComponentType> element = 
                        (JAXBElement<ComponentType>) getComponentTypeUnmarshaller().unmarshal(new StreamSource(new StringReader(xmlResponse)));
                componentType = element.getValue();
                bw = new BufferedWriter(new FileWriter(regFile));
                bw.write(xmlResponse);
                component.setStatusId(IComponentManager.ComponentStatusType.STARTED.id()); //NOSONAR
            } else {
                logger.error("Component registration response Error: " + xmlResponse);
            }
        }catch (JAXBException e) {
            logger.error("Could not parse registration data " + e.getLocalizedMessage());
        } catch (Exception e) {
            logger.error("Component registration failed for " + component.getName() + " at " + url + ".  " + e.getLocalizedMessage());
        }  finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    logger.error("Error closing registration file for " + component.getName() + ".  " + e.getLocalizedMessage());
                }
            }
        }
        try {
			// Runs whether or not the fetch succeeded; update validates the component again, and a
			// ValidationException is only logged.
			componentManager.update(component);
		} catch (ValidationException e) {
            logger.error("Failed to set status for Component " + component.getName() + ".  " + e.getLocalizedMessage());
		}
        
        return componentType;
    }
}
