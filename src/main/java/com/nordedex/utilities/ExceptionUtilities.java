/*
 * Creates an instance of any Exception class by reflection, with a given message and cause.
 * createException tries the declared constructors in this order: (String, Throwable), then
 * (Throwable), then (String), then none. Whatever the chosen constructor does not take is filled
 * in by writing Throwable's private fields directly. canCreateException does a trial creation once
 * per class and caches the outcome in two synchronized sets, and isSupportedExceptionClass simply
 * calls it.
 */
package com.nordedex.utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExceptionUtilities {
    private ExceptionUtilities() {
    }

    /**
     * getDeclaredConstructor only finds constructors declared by the class itself, non-public ones
     * included, so createException calls setAccessible before each use. A missing constructor
     * comes back as null.
     */
    private static <T extends Exception> Constructor<T> findConstructor(Class<T> exceptionClass, Class... paramTypes) {
        Constructor<T> openingConstructor;
        try {
            openingConstructor = exceptionClass.getDeclaredConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
            openingConstructor = null;
        }
        return openingConstructor;
    }

    private static Set<Class> creatableClasses = Collections.synchronizedSet(new HashSet<Class>());
    private static Set<Class> uncreatableClasses = Collections.synchronizedSet(new HashSet<Class>());

    /**
     * Whether exceptions of this class can be created by {@link #createException}, so a caller may
     * ask for failures to be reported as this class.
     */
    public static <T extends Exception> boolean isSupportedExceptionClass(Class<T> exceptionClass) {
        return canCreateException(exceptionClass);
    }

    public static <T extends Exception> boolean canCreateException(Class<T> exceptionClass) {
        // Repeat checks are answered from the sets, so each class is only tried for real once.
        if(creatableClasses.contains(exceptionClass)) {
           return true;
        }
        if(uncreatableClasses.contains(exceptionClass)) {
            return false;
        }
        try {
            // A throwaway creation with an empty message and a blank cause. Any RuntimeException
            // marks the class as not creatable, including a reflection failure that
            // createException has wrapped, or a constructor that throws.
            createException(exceptionClass, "", new Throwable());
            creatableClasses.add(exceptionClass);
            return true;
        }catch(RuntimeException e) {
            e.printStackTrace();
            uncreatableClasses.add(exceptionClass);
            return false;
        }
    }

    public static <T extends Exception> T createException(Class<T> exceptionClass, String message, Throwable cause) {
        T exception;
        try {
            boolean setsMessage = true;
            boolean setsCause = true;
            Constructor<T> openingConstructor = findConstructor(exceptionClass, String.class, Throwable.class);
            // Example: a class with only a (String) constructor fails the first two lookups, gets
            // the message from its constructor, and has its cause written into the field below.
            if(openingConstructor != null) {
                openingConstructor.setAccessible(true);
                exception = openingConstructor.newInstance(message, cause);
            }else {
                openingConstructor = findConstructor(exceptionClass, Throwable.class);
                if(openingConstructor != null) {
                    openingConstructor.setAccessible(true);
                    exception = openingConstructor.newInstance(cause);
                    setsMessage = false;
                }else {
                     openingConstructor = findConstructor(exceptionClass, String.class);
                    if(openingConstructor != null) {
                        openingConstructor.setAccessible(true);
                        exception = openingConstructor.newInstance(message);
                        setsCause = false;
                    }else {
                        openingConstructor = findConstructor(exceptionClass);
                        if(openingConstructor != null) {
                            openingConstructor.setAccessible(true);
                            exception = openingConstructor.newInstance();
                            setsCause = false;
                            setsMessage = false;
                        }else {
                            // Raised when the class has none of the four constructor shapes;
                            // canCreateException catches it and records the class as not
                            // creatable.
                            throw new RuntimeException("Exception class " + exceptionClass + " must have one of the following " +
                                    "constructors: (), (Throwable.class), (String.class) (String.class, Throwable.class)");
                        }
                    }
                }
            }

            // Fill in whatever the chosen constructor did not set
            if(!setsMessage) {
                // Throwable has no setter for its message, so the field itself is written; this
                // replaces anything the constructor stored there.
                Field field = Throwable.class.getDeclaredField("detailMessage");
                field.setAccessible(true);
                field.set(exception, message);
            }

            if(!setsCause) {
                // Writing the field directly, and not calling initCause, also works when the
                // constructor has already set a cause.
                Field field2 = Throwable.class.getDeclaredField("cause");
                field2.setAccessible(true);
                field2.set(exception, cause);
            }
            return exception;
        } catch (InstantiationException e) {
            // Every checked reflection failure is rethrown unchecked with the class named in the
            // message, so callers only need to handle RuntimeException.
            throw new RuntimeException("For class " + exceptionClass, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("For class " + exceptionClass, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("For class " + exceptionClass, e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("For class " + exceptionClass, e);
        }

    }
}
