package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the JBoss 5 annotation of the same name, whose builds on Maven Central do not
 * resolve, as their parent POM is not served: marks a singleton service bean, optionally with its
 * management object name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    String objectName() default "";
}
