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

/**
 * This class provides ability to get a proxied object (using java types) or class.
 * When a method is called a different object is delegated to for the call.
 * <p/>
 * To override object:
 * Object obj1;
 * Object obj2;
 * <p/>
 * obj2 is proxied allowing the method .toString() to be re-defined
 * The proxied obj2 delegates all other calls to obj1
 * obj2 = MethodOverriderProxyClass.newInstance(obj1, "toString", obj2)
 * So now 'obj2' calls obj1 for all methods except .toString() which is called from obj2.toString
 */
public class MethodOverriderProxyClass {

    /**
     * Get a proxy object that behaves like obj however method with name 'methodName' is delegated to methodOverride object.
     * @param obj - object to proxy
     * @param methodName - the method name.  This will use the reflection API to find the Method's of the especified name.
     * The reflection method will break is there is overloading etc.  This class is intended only as a last ditch way to generate
     * proxied object with over-ridden methods.
     * @param methodOverride - the object to be delegated to
     * @return a proxied object
     */
    public static Object newInstance(Object obj, String methodName, Object methodOverride) {
        // Only a public no-argument method with this name is looked up; overloads with parameters
        // are never found.
        try {
            Method method = methodOverride.getClass().getMethod(methodName, (Class[])null);
            return newInstance(obj, new Method[]{method}, methodOverride);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }


    public static Object newInstanceNew(Class superClass, String[] methodNames, Object methodOverride) {
        try {
            List<Method> methods = new ArrayList<Method>();
            for(String name : methodNames) {
                methods.add(methodOverride.getClass().getMethod(name, (Class[])null));
            }
            // The lookup throws RuntimeException if any name lacks a public no-argument method, so
            // nothing is created.
            return newInstanceNew(superClass, methods.toArray(new Method[0]), methodOverride);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * OverrideEnabling declares one method, so index zero is setOverrideEnabled.
     */
    private static Method methodOverrideEnable = OverrideEnabling.class.getMethods()[0];


    /**
     * Unlike the "newInstance" method this does not use Runtime Proxies.
     * This method additionally has the ability to create instances for abstract classes
     * @param superClass - the super class of the new instance
     * @param methodsToOverride - the methods on the superClass to over-ride.  Must over-ride all if abstract class
     * TODO: should work out by itself the methods to override for abstract classes
     * @param methodOverride - the object to delegate method calls to
     * @return the new instance of type 'superClass' with methods 'methodsToOveride' delegating to calss 'methodOverride'
     */
    public static Object newInstanceNew(Class superClass, Method[] methodsToOverride, Object methodOverride) {
        Set<Class> interfaces = new HashSet<Class>();
        getClasses(superClass, interfaces);
        // Every generated class also implements OverrideEnabling, so callers can switch between
        // the delegate and the superclass implementations.
        interfaces.add(OverrideEnabling.class);
        MethodDefinition[] methodDefinitions = new MethodDefinition[methodsToOverride.length + 1];
        int count = 0;
        for(Method method : methodsToOverride) {
            methodDefinitions[count++] = new MethodDefinition(method);            
        }
        // The extra slot, from the length + 1 sizing, holds setOverrideEnabled so calls to it
        // reach MethodProxy as well.
        methodDefinitions[count] = new MethodDefinition(methodOverrideEnable);
        ClassDefinition classDef = new ClassDefinition(
                superClass, interfaces.toArray(new Class[0]), methodDefinitions);
        Class clazz = ClassCreator.defineClass(superClass.getClassLoader(), classDef);
        Method[] superClassMethods = new Method[methodsToOverride.length];

        for (int i = 0; i < methodsToOverride.length; i++) {            
            Method method = methodsToOverride[i];
            try {
                // Superclass methods are resolved so that, with overriding disabled, calls run the
                // inherited implementations on the same object.
                superClassMethods[i] = clazz.getSuperclass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("should not happen");
            }
        }
        MethodProxy proxy = new MethodProxy(methodOverride, methodsToOverride);
        try {
            Object superObject = ClassCreator.newInstance(clazz, proxy);
            // The original object is set only after construction, so an override call during the
            // superclass constructor sees originalObject still null.
            proxy.setOriginalObject(superObject, superClassMethods);
            return superObject;
        } catch (Exception e) {
            // Construction failures are printed and the method returns null rather than throwing.
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param obj - object to proxy
     * @param methodOverrides - the methods that are to be delegated to
     * @param methodOverride - the object on which method will be called
     * @return a proxied object
     */
    public static Object newInstance(Object obj, Method[] methodOverrides, Object methodOverride) {
        Set<Class> interfaces = new HashSet<Class>();
        getClasses(obj.getClass(), interfaces);
        
        return Proxy.newProxyInstance(
                obj.getClass().getClassLoader(), interfaces.toArray(new Class[0]),
                new OverrideProxy(obj, methodOverrides, methodOverride));
    }


    private static class MethodProxy implements InvocationHandler {
        private Object delegate;
        private Method[] overrideMethods;
        private Object originalObject;
        private Method[] originalObjectOverrideMethods;
        private boolean overrideEnabled = true;

        public MethodProxy(Object delegate, Method[] overrideMethod) {
            this.delegate = delegate;
            this.overrideMethods = overrideMethod;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if(!overrideEnabled) {
                // Methods are matched by name only, so overloaded methods share one dispatch
                // target.
                for(Method originalObjectOverrideMethod :  originalObjectOverrideMethods) {
                    if(methodName.equals(originalObjectOverrideMethod.getName())) {
                        return originalObjectOverrideMethod.invoke(originalObject, args);
                    }
                }
            }
            else {
                for(Method overrideMethod : overrideMethods) {
                    if(methodName.equals(overrideMethod.getName())) {
                        return overrideMethod.invoke(delegate, args);
                    }
                }
            }
            // This is reached only when no override method name matched, so an override called
            // setOverrideEnabled would hide the switch.
            if(methodName.equals(methodOverrideEnable.getName())) {
                // The new state is returned, matching the Boolean return type of
                // setOverrideEnabled.
                overrideEnabled = (Boolean)args[0];
                return overrideEnabled;
            }
            throw new RuntimeException("should not get here");
        }

        public void setOriginalObject(Object originalObject, Method[] originalObjectOverrideMethods) {
            this.originalObject = originalObject;
            this.originalObjectOverrideMethods = originalObjectOverrideMethods;
        }
    }


    /**
     * Invocation handler to handle overriding of Methods on another object
     * Uses the Java Runtime API Proxy.
     * Will work for all Methods except for where there is overloading.
     *
     */
    private static class OverrideProxy implements InvocationHandler {
        private Object delegate;
        private Method[] overrideMethods;
        private Object overrideObject;

        private static Method hashCodeMethod;
        private static Method equalsMethod;
        private static Method toStringMethod;

        static {
            try {
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                equalsMethod = Object.class.getMethod("equals",
                                                      new Class[]{Object.class});
                toStringMethod = Object.class.getMethod("toString", (Class[])null);
            } catch (NoSuchMethodException e) {
                throw new NoSuchMethodError(e.getMessage());
            }
        }



        private OverrideProxy(Object delegate, Method[] overrideMethods, Object overrideObject) {
            this.delegate = delegate;
            this.overrideMethods = overrideMethods;
            this.overrideObject = overrideObject;
            try {
                // Reassigns the same static values already set in the static block.
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                equalsMethod = Object.class.getMethod("equals", new Class[]{Object.class});
                toStringMethod = Object.class.getMethod("toString", (Class[])null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Object methods are answered by the proxy itself, never by the delegate, so
                // identity semantics apply.
                if (method.getDeclaringClass() == Object.class) {
                    if (method.equals(hashCodeMethod)) {
                        return proxyHashCode(proxy);
                    } else if (method.equals(equalsMethod)) {
                        return proxyEquals(proxy, args[0]);
                    } else if (method.equals(toStringMethod)) {
                        return proxyToString(proxy);
                    } else {
                        throw new InternalError("unexpected Object method dispatched: " + method);
                    }
                }

                String methodName = method.getName();
                for(Method overrideMethod: overrideMethods) {
                    // Matching is by name only, so every overload of an overridden name goes to
                    // overrideObject with the original arguments.
                    if(methodName.equals(overrideMethod.getName())) {
                        return overrideMethod.invoke(overrideObject, args);
                    }
                }
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Unwraps reflective failures so callers see the exception thrown by the real
                // method.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * recursive get all the interfaces the underlying class that the proxy uses
     * @param cls - the class to get interfaces for 
     * @param ambigClasses - adds interfaces to this array object without clearing
     */
    private static void getClasses(Class cls, Set<Class> ambigClasses) {
        // Object and null end the recursion; only interfaces are collected, because Proxy can
        // implement only interfaces.
        if(cls == null || cls == Object.class) {
            return;
        }
        if(cls.isInterface()) {
            ambigClasses.add(cls);
        }

        getClasses(cls.getSuperclass(), ambigClasses);
        Class[] interfaces = cls.getInterfaces();
        for (Class anInterface : interfaces) {
            getClasses(anInterface, ambigClasses);
        }
        return;
    }

    private static Integer proxyHashCode(Object proxy) {
        return System.identityHashCode(proxy);
    }

    private static Boolean proxyEquals(Object proxy, Object other) {
        return (proxy == other ? Boolean.TRUE : Boolean.FALSE);
    }

    private static String proxyToString(Object proxy) {
        // proxy.hashCode() is routed back through invoke to proxyHashCode, giving the identity
        // hash.
        return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
    }


    public interface OverrideEnabling {
        Boolean setOverrideEnabled(boolean toSet);
    }

    


}
