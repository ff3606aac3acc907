/*
 * Checks a Component's name and base URL before it is stored, collecting every problem into one
 * ValidationException instead of stopping at the first. Name uniqueness is checked through the
 * component manager passed to the constructor, which is why ComponentManager builds its validator
 * with itself.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.tandbergtv.neptune.realm.persist.Component;
import com.tandbergtv.neptune.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

public class ComponentValidator {
	
	private final IComponentManager componentManager;
	
	private static final int NAME_MAX_LENGTH = 100;
    private static final int URL_MAX_LENGTH = 200;
	
	/**
	 * Class constructor.
	 *
	 * @param componentManager the component manager
	 */
	public ComponentValidator(IComponentManager componentManager) {
		this.componentManager = componentManager;
	}
	
	/**
	 * Both checks always run, so a component that lacks both fields gets two messages in one
	 * exception.
	 */
	public void validateComponent(Component component) throws ValidationException {
		List<String> validationMessages = new ArrayList<String>();
		validateName(component, validationMessages);
		validateBaseURL(component, validationMessages);
		if (!validationMessages.isEmpty()) {
			throw new ValidationException(validationMessages);
		}
	}
	
	/**
	 * Each failed rule returns early, so there is at most one message for the name. Blank means
	 * null or whitespace only. Length is counted on the untrimmed string, so 101 characters fails.
	 * A different stored component with the same name fails; a stored one that is equal to the
	 * argument passes, as happens on update.
	 */
	private void validateName(Component component, List<String> messages) {
		String name = component.getName();
		if (isBlank(name)) {
			messages.add("Component Name is required.");
			return;
		}

		if (name.length() > NAME_MAX_LENGTH) {
			messages.add("Component Name exceeds maximum length of " + NAME_MAX_LENGTH);
			return;
		}

		Component existingComponent = componentManager.getComponent(name);
		if (existingComponent != null && !existingComponent.equals(component)) {
			messages.add("Component Name already exists.");
			return;
		}
	}

    /**
     * Same blank and length rules as the name, with no uniqueness check; for example, a
     * 201-character URL fails.
     */
    private void validateBaseURL(Component component, List<String> messages) {
        String baseURL = component.getBaseURL();
        if (isBlank(baseURL)) {
            messages.add("Component URL is required.");
            return;
        }

        if (baseURL.length() > URL_MAX_LENGTH) {
            messages.add("Component URL exceeds maximum length of " + URL_MAX_LENGTH);
            return;
        }
    }

	private boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
