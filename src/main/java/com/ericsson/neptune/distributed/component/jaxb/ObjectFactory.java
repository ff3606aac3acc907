/*
 * Registers component, with no namespace, as the root element for ComponentType, so JAXB can read
 * and write registration documents whose top element is component.
 */
package com.ericsson.neptune.distributed.component.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName COMPONENT_QNAME = new QName("", "component");

    @XmlElementDecl(namespace = "", name = "component")
    public JAXBElement<ComponentType> createComponent(ComponentType value) {
        // The null scope makes this a global element declaration.
        return new JAXBElement<ComponentType>(COMPONENT_QNAME, ComponentType.class, null, value);
    }
}
