package com.tandbergtv.neptune.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up beans for classes that the container does not inject.
 */
public final class InjectionUtil {

    private InjectionUtil() {
    }

    /**
     * The object bound at that JNDI name, which must be of the given type.
     */
    public static Object injectInstance(String jndiName, Class<?> type) {
        try {
            InitialContext context = new InitialContext();
            try {
                return type.cast(context.lookup(jndiName));
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            throw new IllegalStateException("Unable to look up " + jndiName, e);
        }
    }
}
