package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the JBoss 5 annotation of the same name, whose builds on Maven Central do not
 * resolve, as their parent POM is not served: the object names of the services that must start
 * before this one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Depends {
    String[] value();
}
