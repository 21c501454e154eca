package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

/**
 * Allows access to information about the Geneious Pro version. The licensing mechanism itself is not exposed,
 * only whether the application is a Pro version and notifications when this changes.
 */
public final class License {
    /**
     * These reflective bindings are filled in once by setLicenseImplementation. That method is
     * private, so it can only be reached through reflection.
     */
    private static Object implementation;
    private static Method isProVersion;
    private static Method addLicenseTypeChangeListener;
    private static Method removeLicenseTypeChangeListener;
    private static Method addWeakLicenseTypeChangeListener;
    private static Method removeWeakLicenseTypeChangeListener;

    private License() {}

    /**
     * Determines whether the application is running a Pro version.
     *
     * @return true if the application is Pro, false otherwise.
     */
    public static boolean isProVersion() {
        try {
            // The Method fields are null until the implementation is set, so calling this earlier
            // fails with a NullPointerException.
            return (Boolean)isProVersion.invoke(implementation);
        } catch (IllegalAccessException e) {
            // Checked reflection exceptions are wrapped, with the original kept as the cause, so
            // callers need no throws clause.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return The suffix to use for the pro version of the application
     */
    public static String proVersionSuffix() {
        return "Pro";
    }

    /**
     * @return The suffix to use for the free version of the application
     */
    public static String freeVersionSuffix() {
        return "Basic";
    }

    /**
     * @return The name of the application when no product key that gives access to the Pro functionality is present.
     */
    public static String freeVersionName() {
        // This gives the application name, a space, and the suffix, as in "<name> Basic".
        return Geneious.getName() + " " + freeVersionSuffix();
    }

    /**
     * @return The name of the application when a product key that gives access to the Pro functionality is present.
     */
    public static String proVersionName() {
        return Geneious.getName() + " " + proVersionSuffix();
    }

    /**
     * @return The prefix to use to identify the premium "Uber" version of the software
     */
    public static String premiumVersionPrefix() {
        return "uber";
    }


    /**
     * @return The name of the application when a product key that gives access to the Premium functionality is present.
     */
    public static String premiumVersionName() {
        // Unlike the Pro and free names, the prefix goes before the application name, as in "uber
        // <name>".
        return premiumVersionPrefix() + " " + Geneious.getName();
    }

    /**
     * Utility method for putting "(Pro only)" on names when the software is not a Pro version or leaving it as is if it
     * is a Pro version.
     *
     * @param name The name to append "(Pro only)" to, if the software is not a Pro version
     * @return {@code name + " (Pro only)"} or {@code name} depending on if the current software is Pro
     */
    public static String proOnlyName(String name) {
        // The license is queried on every call, so the result follows license changes.
        return isProVersion() ? name : name + " (Pro only)";
    }

    /**
     * Utility method for putting "(Pro)" on names when the software is not a Pro version or leaving it as is if it is a
     * Pro version.
     *
     * @param name The name to append "(Pro)" to, if the software is not a Pro version
     * @return {@code name + " (Pro)"} or {@code name} depending on if the current software is Pro
     */
    public static String proOnlyButtonName(String name) {
        return isProVersion() ? name : name + " (Pro)";
    }

    /**
     * Adds a SimpleListener to listen out for changes to the software's pro status.
     * <br/><br/>
     * The listener stays registered until it is removed with
     * {@link #removeLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)}.
     *
     * @param listener The SimpleListener to add.
     */
    public static void addLicenseTypeChangeListener(SimpleListener listener) {
        try {
            addLicenseTypeChangeListener.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes a SimpleListener previously added with {@link #addLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)}.
     *
     * @param listener The SimpleListener to remove.
     */
    public static void removeLicenseTypeChangeListener(SimpleListener listener) {
        try {
            removeLicenseTypeChangeListener.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes a weak listener that was added with {@link License#addWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)}.
     *
     * @param listener The SimpleListener to remove.
     */
    public static void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        try {
            removeWeakLicenseTypeChangeListener.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a weak SimpleListener to be notified if the software's pro status changes. The advantage of using this
     * method over {@link #addLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)} is that you do not have
     * to remember to remove the listener, however the disadvantage is its potential fragility - the listener will be
     * targeted for garbage collection if there is no strong reference to it.
     *
     * @param listener The listener to add to be notified if the software's pro status changes - should be held in
     *                 reference in another object with the same lifetime as this object.
     */
    public static void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        try {
            addWeakLicenseTypeChangeListener.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This can be set only once. A later call with an implementation already present throws, and
     * none of the bindings are changed.
     */
    private static void setLicenseImplementation(Object implementation, Method addLicenseTypeChangeListener,
                                                 Method removeLicenseTypeChangeListener, Method addWeakLicenseTypeChangeListener,
                                                 Method removeWeakLicenseTypeChangeListener, Method isProVersion) {
        if(License.implementation != null) {
            throw new RuntimeException("The license key implementation has already been set");
        }
        License.addLicenseTypeChangeListener = addLicenseTypeChangeListener;
        License.removeLicenseTypeChangeListener = removeLicenseTypeChangeListener;
        License.isProVersion = isProVersion;
        License.implementation = implementation;
        License.addWeakLicenseTypeChangeListener = addWeakLicenseTypeChangeListener;
        License.removeWeakLicenseTypeChangeListener = removeWeakLicenseTypeChangeListener;
    }
}
