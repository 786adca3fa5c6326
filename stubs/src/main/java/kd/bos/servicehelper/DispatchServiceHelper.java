/*
 * Stand-in for the platform's service dispatcher: a service is found by app id and service name
 * in the classpath files /dispatch-services.properties (this project's) and
 * /dispatch-services-standin.properties (other applications' stand-ins), "<appId>.<ServiceName>=<class>"; its
 * method is called by name on a new instance.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class DispatchServiceHelper {
    private static Properties registry;

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                for (String name : new String[] {"dispatch-services.properties", "dispatch-services-standin.properties"}) {
                    Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            registry.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // cloudId is ignored in this stub, which finds the service by app and name only; the
        // platform routes the call by cloud as well.
        String cls = registry().getProperty(appId + "." + serviceName);
        if (cls == null) {
            throw new IllegalStateException("no service " + serviceName + " of app " + appId);
        }
        try {
            Object service = Class.forName(cls).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalStateException("service " + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
