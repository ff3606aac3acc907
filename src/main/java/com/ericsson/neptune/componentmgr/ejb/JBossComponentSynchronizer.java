/*
 * JBoss service that runs a full component synchronization when it starts and otherwise forwards
 * every call to the injected IComponentSynchronizer bean. The Depends annotation makes the
 * container start the realm configuration and configuration services first, so they are already
 * running when synchronize is called at start.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.ericsson.neptune.componentmgr.service.internal.IJBossComponentSynchronizer;
import com.ericsson.neptune.distributed.component.jaxb.ComponentType;

import java.util.List;

import javax.ejb.EJB;

import org.jboss.ejb3.annotation.Depends;
import org.jboss.ejb3.annotation.Service;

@Service
@Depends({"Neptune:service=com.tandbergtv.neptune.realm.conf.IRealmConfigurationService",
          "Neptune:service=com.tandbergtv.neptune.configuration.service.IConfigurationService"})
public class JBossComponentSynchronizer implements IJBossComponentSynchronizer { 

	@EJB
	IComponentSynchronizer componentSynchronizer;

    @Override
	public void start() throws Exception {
    	synchronize();
	}

    @Override
    public void synchronize() {
	    // The call goes through the EJB proxy, so the REQUIRES_NEW transaction on the target
	    // method applies.
	    componentSynchronizer.synchronize();
	}

    @Override
    public List<ComponentType> getComponentRegistrationData() {
        return componentSynchronizer.getComponentRegistrationData();
    }

    @Override
    public boolean updateRegistration(String componentName) {
        return componentSynchronizer.updateRegistration(componentName);
    }


    @Override
    public void deleteComponentRegistrationData(List<String> componentNames) {
        componentSynchronizer.deleteComponentRegistrationData(componentNames);
        
    }

}
