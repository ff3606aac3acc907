/*
 * With FIELD access, JAXB binds the fields directly: name comes from an XML attribute, and each
 * module child element becomes one entry of the module list.
 */
package com.ericsson.neptune.distributed.component.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The registration document of a component: its name and its modules.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "componentType")
public class ComponentType {

    @XmlAttribute
    protected String name;

    /**
     * The list starts empty and its getter returns it live, so JAXB and callers add to it in
     * place; there is no setter.
     */
    protected List<ModuleType> module = new ArrayList<ModuleType>();

    public String getName() {
        return name;
    }

    public List<ModuleType> getModule() {
        return module;
    }
}
