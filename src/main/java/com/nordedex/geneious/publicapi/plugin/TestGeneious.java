/*
 * Runs test setup by reflection against GeneiousTestImplementation, which only has to be on the
 * classpath at run time. It also holds process-wide flags telling whether code runs under a test
 * or in the application. The initialize methods are synchronized on the class, so setup calls run
 * one at a time. Each flag setter works once, and a second call throws IllegalStateException.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility for initialising Geneious IF YOU ARE RUNNING A JUNIT TEST.
 * This will set up Geneious ready to run plugins.
 *
 */
public class TestGeneious {

    /**
     * Defaults to true, so code counts as running under a test until setNotRunningTest is called.
     */
    private static AtomicBoolean runningTest = new AtomicBoolean(true);
    /**
     * These guards make each setter one-shot: getAndSet returns the previous value, so a second
     * call sees true and throws.
     */
    private static AtomicBoolean notRunningTestSet = new AtomicBoolean(false);
    private static AtomicBoolean runningApplication = new AtomicBoolean(false);
    private static AtomicBoolean runningApplicationSet = new AtomicBoolean(false);

    private TestGeneious() {
    }

    public static synchronized void initialize() {
        invokeTestImplementation("initialize");
    }

    public static synchronized void initializePlugins(String... classNames) {
       // The cast to Object passes the array as a single argument instead of spreading it as
       // varargs, matching a method that takes an array parameter.
       invokeTestImplementation("initializePlugins", (Object)classNames);
    }

    public static synchronized void initializeAllPlugins() {
       invokeTestImplementation("initializeAllPlugins");
    }

    public static synchronized void initializeAllBundledPlugins() {
       invokeTestImplementation("initializeAllBundledPlugins");
    }

    public static synchronized void initializePlugins(GeneiousPlugin... plugins) {
       invokeTestImplementation("initializePlugins", (Object)plugins);
    }

    private static void invokeTestImplementation(String methodName, Object... arguments) {
        try {
            // Loaded by name so this class compiles without the test implementation; if it is
            // absent, the ClassNotFoundException branch handles it.
            Class clazz = TestGeneious.class.getClassLoader().loadClass("com.nordedex.geneious.publicapi.plugin.GeneiousTestImplementation");
            Class[] paramTypes = new Class[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                Object c = arguments[i];
                // Parameter types come from the runtime classes of the arguments, so the target
                // method must declare exactly those types.
                paramTypes[i] = c.getClass();
            }
            Method method = clazz.getMethod(methodName, paramTypes);
            // Invoked with a null target, so the looked-up methods must be static.
            method.invoke(null, arguments);
        } catch (ClassNotFoundException e) {
            final String errorString = "Geneious application files are not in the classpath. " +
                    "In your test run-time settings (click on the test name in the IntelliJ tool bar and choose 'edit configurations...', " +
                    "make sure the test is configured to use the 'classpath and jdk of module' of 'coreWithBundledPlugins' or 'coreWithBundledAndExternalPlugins'.";
            System.err.println(errorString);
            throw new IllegalStateException(errorString, e);
        } catch (Exception e) {
            // Other reflection failures, including exceptions thrown by the invoked method, are
            // wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

    }
    
    public static boolean isRunningTest() {
        return runningTest.get();
    }

    public static void setNotRunningTest() {
        if(notRunningTestSet.getAndSet(true)) {
            throw new IllegalStateException("setNotRunningTest() should be called only once");
        }
        runningTest.set(false);
    }

    @Deprecated
    public static boolean isRunningApplication() {
        return runningApplication.get();
    }

    public static void setRunningApplication() {
        if(runningApplicationSet.getAndSet(true)) {
            throw new IllegalStateException("setRunningApplication() should be called only once");
        }
        runningApplication.set(true);
    }
}
