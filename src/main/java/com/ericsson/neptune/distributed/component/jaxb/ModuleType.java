package com.ericsson.neptune.distributed.component.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A module of a registration document: its name and the names of its permissions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moduleType")
public class ModuleType {

    @XmlAttribute
    protected String name;

    protected List<String> permission = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public List<String> getPermission() {
        return permission;
    }
}
