/*
 * Builds objects that send selected methods to a separate override object and all other methods to
 * a base implementation, and offers two ways to do it. newInstance wraps an existing object in a
 * java.lang.reflect.Proxy over every interface it implements; OverrideProxy then routes calls by
 * method name and answers hashCode, equals and toString by identity. newInstanceNew instead has
 * ClassCreator define a subclass of a base class that also implements OverrideEnabling, and
 * MethodProxy sends the listed methods to the override object until setOverrideEnabled(false)
 * switches them to the superclass methods. Calls are matched to override methods by name only, so
 * the first override method with a matching name handles every overload of that name.
 */
package com.nordedex.core.documents;

import dynclass.ClassCreator;
import dynclass.ClassDefinition;
import dynclass.MethodDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MethodOverriderProxyClass {

    /**
     * creates a proxy implementing the interfaces of baseObject that calls the named method on overrideObject
     * and all other methods on baseObject
     */
    public static Object newInstance(Object baseObject, String methodName, Object overrideObject)  {
        try {
            // A null parameter-type array means only a public no-argument method matches,
            // inherited public methods included; if none exists, the NoSuchMethodException is
            // wrapped in a RuntimeException.
            Method method = overrideObject.getClass().getMethod(methodName, (Class[]) null);
            return newInstance(baseObject, new Method[]{method}, overrideObject);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);   
        }
    }

    /**
     * creates a subclass of baseClass whose named methods are delegated to overrideObject
     */
    public static Object newInstanceNew(Class baseClass, String[] methodNames, Object overrideObject)  {
        try {
            List<Method> methods = new ArrayList<Method>();
            for(String methodName : methodNames) {
                // Each name must resolve to a public no-argument method of overrideObject, or the
                // whole call fails before any class is defined.
                methods.add(overrideObject.getClass().getMethod(methodName, (Class[]) null));
            }
            return newInstanceNew(baseClass, methods.toArray(new Method[0]), overrideObject);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Added to every generated subclass, so callers can cast the result to it and switch between
     * override and superclass behaviour; the call returns the new setting.
     */
    public static interface OverrideEnabling {
        Boolean setOverrideEnabled(boolean enable);
    }

    /**
     * An interface's getMethods lists no Object methods, so index 0 is setOverrideEnabled, the
     * only method it declares.
     */
    private static Method methodOverrideEnable = OverrideEnabling.class.getMethods()[0];

    /**
     * Defines a subclass of baseClass that implements every interface reachable from baseClass
     * plus OverrideEnabling. The listed methods and setOverrideEnabled are all handled by a
     * MethodProxy, and the result is null if instantiation fails.
     */
    public static Object newInstanceNew(Class baseClass, Method[] overrideMethods, Object overrideObject) {
        Set<Class> interfaces = new HashSet<Class>();
        getClasses(baseClass, interfaces);
        interfaces.add(OverrideEnabling.class);
        // The array has one slot per override method plus a final slot for setOverrideEnabled;
        // with two overrides this gives three definitions, at indices 0 and 1 and then 2.
        MethodDefinition[] methodDefinitions = new MethodDefinition[overrideMethods.length + 1];
        int i  = 0;
        for(Method overrideMethod :overrideMethods) {
            methodDefinitions[i++] = new MethodDefinition(overrideMethod);
        }
        methodDefinitions[i] = new MethodDefinition(methodOverrideEnable);
        ClassDefinition definition = new ClassDefinition(baseClass, interfaces.toArray(new Class[0]), methodDefinitions);
        Class clazz = ClassCreator.defineClass(baseClass.getClassLoader(), definition);

        Method[] originalMethods = new Method[overrideMethods.length];
        for(int j = 0; j < overrideMethods.length; j++)  {
            Method overrideMethod = overrideMethods[j];
            try {
                // The generated class's superclass is baseClass, so this finds baseClass's method
                // with the same name and parameter types, which is used when overriding is
                // switched off.
                originalMethods[j] = clazz.getSuperclass().getMethod(overrideMethod.getName(), overrideMethod.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("should not happen");   
            }
        }
        MethodProxy methodProxy = new MethodProxy(overrideObject, overrideMethods);
        try {
            // overrideEnabled starts true, so calls made before setOriginalObject runs take the
            // override branch and never read the still-null original fields.
            Object base = ClassCreator.newInstance(clazz, methodProxy);
            methodProxy.setOriginalObject(base, originalMethods);
            return base;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Handler for the generated subclass. It receives only the methods listed in the class
     * definition and picks the target by name from overrideMethods, or from
     * originalObjectOverrideMethods when overriding is disabled.
     */
    private static class MethodProxy implements InvocationHandler {

        private Object obj;
        private Method[] overrideMethods;
        private Object originalObject;
        private Method[] originalObjectOverrideMethods;
        private boolean overrideEnabled = true;

        public MethodProxy(Object obj, Method[] overrideMethods) {
            this.obj = obj;
            this.overrideMethods = overrideMethods;
        }
        
        public Object invoke(Object arg0, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if(!overrideEnabled) {
                for(Method overriddenMethod : originalObjectOverrideMethods) {
                    if(methodName.equals(overriddenMethod.getName())) {
                        return overriddenMethod.invoke(originalObject, args);
                    }
                }
            }
            else {
                for(Method overriddenMethod : overrideMethods) {
                    if(methodName.equals(overriddenMethod.getName())) {
                        return overriddenMethod.invoke(obj, args);
                    }
                }
            }
            // Reached only when no method in the active list matched. setOverrideEnabled is the
            // only valid call here, and its Boolean argument becomes both the new mode and the
            // return value.
            if(methodName.equals(methodOverrideEnable.getName())) {
                overrideEnabled = (Boolean)args[0];
                return overrideEnabled;
            }
            else {
                 throw new RuntimeException("should not get here");    
            }
        }

        public void setOriginalObject(Object originalObject, Method[] originalObjectOverrideMethods) {
            this.originalObject = originalObject;
            this.originalObjectOverrideMethods = originalObjectOverrideMethods;
        }
    }

    /**
     * Unlike newInstanceNew, this wraps an existing object: the proxy implements only the
     * interfaces found by getClasses, so it can be cast to those but not to baseObject's class.
     */
    public static Object newInstance(Object baseObject, Method[] overrideMethods, Object overrideObject) {
        Set<Class> interfaces = new HashSet<Class>();
        getClasses(baseObject.getClass(), interfaces);
        return Proxy.newProxyInstance(baseObject.getClass().getClassLoader(), interfaces.toArray(new Class[0]),
                new OverrideProxy(baseObject, overrideMethods, overrideObject));
    }

    private static Integer proxyHashCode(Object proxy) {
        return System.identityHashCode(proxy);
    }

    private static Boolean proxyEquals(Object proxy, Object other) {
        return (proxy == other ? Boolean.TRUE : Boolean.FALSE);
    }

    private static String proxyToString(Object proxy) {
        // proxy.hashCode() goes back through OverrideProxy.invoke to proxyHashCode, so the hex
        // suffix is the proxy's identity hash.
        return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
    }

    private static class OverrideProxy implements InvocationHandler {

        private Object obj;
        private Method[] overrideMethods;
        private Object overrideObject;

        /**
         * Both the static block and the constructor assign these from Object's methods, and invoke
         * compares each dispatched Method against them.
         */
        private static Method hashCodeMethod;
        private static Method equalsMethod;
        private static Method toStringMethod;
        static {
            try {
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[]) null);
                equalsMethod =
                    Object.class.getMethod("equals", new Class[] { Object.class });
                toStringMethod = Object.class.getMethod("toString", (Class[]) null);
            } catch (NoSuchMethodException e) {
                throw new NoSuchMethodError(e.getMessage());
            }
        }


        private OverrideProxy(Object obj, Method[] overrideMethods, Object overrideObject) {
            this.obj = obj;
            this.overrideMethods = overrideMethods;
            this.overrideObject = overrideObject;
            try {
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[]) null);
                equalsMethod =
                    Object.class.getMethod("equals", new Class[] { Object.class });
                toStringMethod = Object.class.getMethod("toString", (Class[]) null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
            // An exception thrown by the target method is unwrapped so callers see the original;
            // any other reflective failure is wrapped in a RuntimeException.
            try {
                // Proxy dispatches hashCode, equals and toString with Object as the declaring
                // class; they are answered from the proxy's identity and are not forwarded to obj.
                if (method.getDeclaringClass() == Object.class) {
                    if (method.equals(hashCodeMethod)) {
                        return proxyHashCode(proxy);
                    } else if (method.equals(equalsMethod)) {
                        return proxyEquals(proxy, args[0]);
                    } else if (method.equals(toStringMethod)) {
                        return proxyToString(proxy);
                    } else {
                        throw new InternalError(
                            "unexpected Object method dispatched: " + method);
                    }
                } else {
                    String methodName = method.getName();
                    // The first override method whose name matches handles the call, whatever its
                    // parameter types; any other method is invoked on the wrapped object with the
                    // same arguments.
                    for(Method overriddenMethod : overrideMethods) {
                        if(methodName.equals(overriddenMethod.getName())) {
                            return overriddenMethod.invoke(overrideObject, args);
                        }
                    }
                    return method.invoke(obj, args);
                }
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Collects each interface reachable through superclasses and superinterfaces, including
     * baseClass itself if it is an interface; the Set drops repeats that come from shared
     * ancestors.
     */
    private static void getClasses(Class baseClass, Set<Class> interfaces) {
        if(baseClass == null || baseClass == Object.class) {
            return;
        }
        if(baseClass.isInterface()) {
            interfaces.add(baseClass);
        }
        getClasses(baseClass.getSuperclass(), interfaces);
        for (Class interfaceClass : baseClass.getInterfaces()) {
            getClasses(interfaceClass, interfaces);
        }
    }
}
