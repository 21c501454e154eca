/*
 * Builds objects whose chosen methods are answered by a separate override object. newInstance
 * wraps an existing object in a java.lang.reflect.Proxy over every interface found in its class
 * hierarchy: calls whose name matches an override method go to the override object, Object's
 * hashCode, equals and toString are answered by proxy identity, and all other calls go to the
 * wrapped object. newInstanceNew instead generates a subclass of a given class through
 * ClassCreator that also implements MethodOveriderProxyClass$OverrideEnabling. Its handler sends
 * matching calls to the override object while overriding is on, and to the superclass methods once
 * setOverrideEnabled(false) is called. Methods are matched by name only, so overloads are not told
 * apart.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logs.Logs;

import dynclass.ClassCreator;
import dynclass.ClassDefinition;
import dynclass.MethodDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MethodOveriderProxyClass {


    /**
     * Looks up a public no-argument method with this name on the override object's class and
     * passes it to the array form. A missing method becomes a RuntimeException that wraps the
     * NoSuchMethodException.
     */
    public static Object newInstance(Object originalObject, String methodName, Object overrideObject) {
        Method method;
        try {
            method = overrideObject.getClass().getMethod(methodName, (Class[])null);
        }
        catch(NoSuchMethodException ex) {
        	throw new RuntimeException(ex);
        }
        return newInstance(originalObject, new Method[] {method}, overrideObject);
    }
    /**
     * Resolves each name, in order, to a public no-argument method of the override object. One
     * missing name aborts the whole call with a RuntimeException, and a repeated name gives a
     * repeated entry.
     */
    public static Object newInstanceNew(Class superClass, String[] methodNames, Object overrideObject) {
        try {
        	List methods = new ArrayList();
        	for(String methodName: methodNames) {
        		methods.add(overrideObject.getClass().getMethod(methodName, (Class[])null));
        	}
            return newInstanceNew(superClass, (Method[])methods.toArray(new Method[0]), overrideObject);
        }
        catch(NoSuchMethodException ex) {
        	throw new RuntimeException(ex);
        }
    }

    /**
     * OverrideEnabling declares one method and extends nothing, so element 0 is
     * setOverrideEnabled. Its name is what the handler below checks for.
     */
    private static Method methodOverrideEnable = MethodOveriderProxyClass$OverrideEnabling.class.getMethods()[0];
    
    /**
     * Defines the class, resolves the superclass methods used while overriding is off, then
     * creates an instance and registers that instance with its handler. Any failure after the
     * class is defined prints the stack trace and returns null.
     */
    public static Object newInstanceNew(Class superClass, Method[] methods, final Object overrideObject) {
    	Set interfaces = new HashSet();
        // The generated class also implements every interface reached from superClass, plus the
        // toggle interface, so callers can cast the instance to any of them.
        getClasses(superClass, interfaces);
        interfaces.add(MethodOveriderProxyClass$OverrideEnabling.class);
        
        // One slot for each override method, plus a last slot that always holds
        // setOverrideEnabled.
        MethodDefinition[] mds = new MethodDefinition[methods.length+1];
        int mdsIndex = 0;
		for(Method method: methods) {
			mds[mdsIndex++] = new MethodDefinition(method);
		}
		mds[mdsIndex] = new MethodDefinition(methodOverrideEnable);

		ClassDefinition definition = new ClassDefinition(superClass, (Class[])interfaces.toArray(new Class[0]), mds);

		/**
		 * get the context class loader
		 */
		ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
		//Set the context classloader
		Thread.currentThread().setContextClassLoader(DocumentSerializer.getCompleteClassLoader());
		// The class is defined while the thread's context loader is DocumentSerializer's complete
		// class loader. The caller's loader is put back right afterwards.
		Class clazz = ClassCreator.defineClass(definition);
        //Restore the old classloader
		Thread.currentThread().setContextClassLoader(oldContextClassLoader);

		// superMethods[i] is the superclass method with the same name and parameter types as
		// methods[i]. These are the targets used while overriding is off.
		final Method[] superMethods = new Method[methods.length];
		for(int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			try {
				superMethods[i] = clazz.getSuperclass().getMethod(method.getName(), method.getParameterTypes());
			}
			catch(NoSuchMethodException ex) {
				// Each override method must also exist as a public method of the superclass, with
				// the same name and parameters.
				throw new RuntimeException("should not happen");
			}
		}


		// Declared with var so the anonymous type keeps setOriginalObject visible. It is called at
		// the end of this method, which a plain InvocationHandler variable would not allow.
		// Overriding starts enabled.
		final var handler = new InvocationHandler() {
            private Object obj;
            private Method[] overrideMethods;
            private Object originalObject;
            private Method[] originalObjectOverrideMethods;
            private boolean overrideEnabled = true;

            {
                obj = overrideObject;
                overrideMethods = methods;
            }
                    
            // The first method whose name matches is used: from the override list while enabled,
            // or from the superclass list while disabled. setOverrideEnabled is handled only when
            // no listed name matched. Any other name reaching here throws a RuntimeException.
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String methodName = method.getName();
                if(!overrideEnabled) {
                    for(Method om: originalObjectOverrideMethods) {
                        if(methodName.equals(om.getName())) {
                            // originalObject is the generated instance itself, set through
                            // setOriginalObject.
                            return om.invoke(originalObject, args);
                        }
                    }
                }
                else {
                    for(Method om: overrideMethods) {
                        if(methodName.equals(om.getName())) {
                            return om.invoke(obj, args);
                        }
                    }
                }
                if(methodName.equals(methodOverrideEnable.getName())) {
                    Logs.logDebug("found override method");
                    Logs.logDebug("arguments ="+args);
                    Logs.logDebug("arguments[0] ="+args[0]);
                    // The Boolean argument is unboxed and stored, and the new state is returned to
                    // match the interface's Boolean result.
                    overrideEnabled = ((Boolean)args[0]).booleanValue();
                    Logs.logDebug("result ="+overrideEnabled);
                    return overrideEnabled;
                }
                throw new RuntimeException("should not get here");
            }
            // Has to run before overriding is switched off; until then
            // originalObjectOverrideMethods is null and the disabled branch would throw a
            // NullPointerException.
            public void setOriginalObject(Object originalObject, Method[] originalObjectOverrideMethods) {
                this.originalObject = originalObject;
                this.originalObjectOverrideMethods = originalObjectOverrideMethods;
            }
            
        };
		try {
			// The instance is created with this handler, then registered as its own "original".
			// Disabled calls therefore go to the superclass methods on that same object.
			Object instance = ClassCreator.newInstance(clazz, handler);
            handler.setOriginalObject(instance, superMethods);
            return instance;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
    }
    /**
     * The proxy implements only the interfaces collected from the original's class, and it is
     * defined in that class's loader. Callers must cast it to an interface, never to the original
     * class.
     */
    public static Object newInstance(final Object originalObject, final Method[] methods, final Object overridingObject) {
        Set interfaces = new HashSet();
        getClasses(originalObject.getClass(), interfaces);
        return java.lang.reflect.Proxy.newProxyInstance(originalObject.getClass().getClassLoader(), (Class[])interfaces.toArray(new Class[0]), 
                new java.lang.reflect.InvocationHandler() {
                    private Object obj;
                    private Method[] overrideMethods;
                    private Object overrideObject;
                 
                    // Kept in static fields so invoke can test which of Object's methods a call
                    // is, by comparing Method objects. If they cannot be found when the class is
                    // initialised, a NoSuchMethodError is thrown.
                    private static Method  hashCodeMethod, equalsMethod, toStringMethod;
                    static {
                    	try {
                    		hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                    		equalsMethod = Object.class.getMethod("equals", Object.class);
                    		toStringMethod = Object.class.getMethod("toString", (Class[])null);
                    	}
                    	catch(NoSuchMethodException ex) {
                    		throw new NoSuchMethodError(ex.getMessage());
                    	}
                    }
                    
                    {
                        this.obj = originalObject;
                        this.overrideMethods = methods;
                        this.overrideObject = overridingObject;
                        try {
                    		hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                    		equalsMethod = Object.class.getMethod("equals", Object.class);
                    		toStringMethod = Object.class.getMethod("toString", (Class[])null);
                    	}
                    	catch(NoSuchMethodException ex) {
                    		throw new RuntimeException(ex);
                    	}
                    }
                    
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            // A proxy routes only hashCode, equals and toString from Object to its
                            // handler. They are answered by proxy identity, so two proxies around
                            // the same object compare unequal.
                            if(method.getDeclaringClass() == Object.class) {
                                if (method.equals(hashCodeMethod)) {
                		            return proxyHashCode(proxy);
                		        }
                		        if (method.equals(equalsMethod)) {
                		            return proxyEquals(proxy, args[0]);
                		        }
                		        if (method.equals(toStringMethod)) {
                		            return proxyToString(proxy);
                		        }
                		        throw new InternalError(
                		            "unexpected Object method dispatched: " + method);

                            }
                            String methodName = method.getName();
                            // Matching is by name only. The args are passed unchanged, so the
                            // override method must accept the same arguments.
                            for(Method om: overrideMethods) {
                                if(methodName.equals(om.getName())) {
                                    return om.invoke(overrideObject, args);
                                }
                            }
                        
                            return method.invoke(obj, args);
                        
                        }
                        catch(InvocationTargetException ex) {
                            // The exception thrown by the target method is rethrown as it is.
                            // Other reflection failures, such as wrong argument types, are wrapped
                            // in a RuntimeException.
                            throw ex.getTargetException();
                        }
                        catch(Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        
                    }
    
                });
    }

    private static void getClasses(Class clazz, Set interfaces) {
        if(clazz == null || clazz == Object.class)
            return;
        if(clazz.isInterface()) {
            interfaces.add(clazz);
        }
        getClasses(clazz.getSuperclass(), interfaces);
        Class[] moreInterfaces = clazz.getInterfaces();
        for(Class moreInterface: moreInterfaces) {
            getClasses(moreInterface, interfaces);
        }
    }

    private static Integer proxyHashCode(Object proxy) {
        return System.identityHashCode(proxy);
    }
    private static Boolean proxyEquals(Object proxy, Object other) {
            return (proxy == other ? Boolean.TRUE : Boolean.FALSE);
    }
    private static String proxyToString(Object proxy) {
            // proxy.hashCode() comes back through the handler to identityHashCode, which gives the
            // same "name@hex" form as Object.toString.
            return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
    }
    
}
