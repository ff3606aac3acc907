/*
 * Every context handed out is a proxy over one static map, and the environment passed in is
 * ignored.
 */
package appserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Part of the application-server stand-in: the server's JNDI, an in-memory naming context that
 * every InitialContext of the JVM shares. It supports lookup, bind, rebind and close.
 */
public class Naming implements InitialContextFactory, InvocationHandler {

    private static final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws NamingException {
        String operation = method.getName();
        if ("close".equals(operation)) {
            return null;
        }
        if ("lookup".equals(operation)) {
            Object bound = bindings.get(String.valueOf(args[0]));
            if (bound == null) {
                throw new NameNotFoundException(String.valueOf(args[0]));
            }
            return bound;
        }
        // Here bind quietly replaces a name that is already bound, unlike the Context contract,
        // under which bind throws NameAlreadyBoundException.
        if ("bind".equals(operation) || "rebind".equals(operation)) {
            bindings.put(String.valueOf(args[0]), args[1]);
            return null;
        }
        throw new OperationNotSupportedException(operation);
    }
}
