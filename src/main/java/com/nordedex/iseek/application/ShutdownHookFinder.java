/*
 * Locates, through reflection on the private ApplicationShutdownHooks registry, the shutdown hook
 * thread whose Runnable target's class name contains WToolkit. It throws IllegalStateException
 * when not on Windows. If no hook matches, or a reflection step fails after printing its stack
 * trace, it returns null.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

class ShutdownHookFinder {

    static Thread findWToolkitHook() {
        if(!SystemUtilities.isWindows()) {
            throw new IllegalStateException("Only call this method on Windows");
        }
        try {
            Class<?> appShutdownClass = Class.forName("java.lang.ApplicationShutdownHooks");
            Field hooksMapField = appShutdownClass.getDeclaredField("hooks");
            hooksMapField.setAccessible(true);
            IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>)hooksMapField.get(null);
            if(hooks != null) {
                // Holds the class monitor, which static synchronized methods of that class also
                // lock, while iterating the map.
                synchronized(appShutdownClass) {
                    Iterator<Map.Entry<Thread, Thread>> iterator = hooks.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Thread thread = iterator.next().getKey();
                        Field targetField = Thread.class.getDeclaredField("target");
                        targetField.setAccessible(true);
                        // Thread.target is the Runnable passed to the Thread constructor. It is
                        // null for threads that override run instead, and those are skipped.
                        Runnable target = (Runnable)targetField.get(thread);
                        if(target != null && target.getClass().getName().contains("WToolkit")) {
                            return thread;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        assert false : "Didn't find WToolkit hook. Maybe you are using a different version of Java and we need to update our hook finding code.";
        return null;
    }}
