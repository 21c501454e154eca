package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

/**
 * Provides methods to check what type of Geneious license the user has: "Basic" or "Pro", plus optional
 * per-plugin licenses ({@link PluginLicense}).
 * <p>
 * The actual checks are delegated to an implementation set through {@code setLicenseImplementation}.
 * The two most useful methods are {@link #isProVersion()} and
 * {@link #isPluginLicenseActive(GeneiousPlugin, com.nordedex.geneious.publicapi.plugin.License.PluginLicense, boolean)}.
 */
public final class License {

    /**
     * Null until setLicenseImplementation runs; every check below dereferences the stored Method
     * objects, so calling any of them before that throws NullPointerException.
     */
    private static Object implementation;

    private static Method addTypeChangeListenerMethod;
    private static Method removeTypeChangeListenerMethod;
    private static Method addWeakTypeChangeListenerMethod;
    private static Method removeWeakTypeChangeListenerMethod;
    private static Method isProVersionMethod;
    private static Method pluginLicenseActiveMethod;

    private License() {}

    /**
     * Returns whatever the implementation reports; the result is unboxed, so an implementation
     * returning null would throw NullPointerException here.
     */
    public static boolean isProVersion() {
        try {
            // Both reflection failures are rethrown unchecked so callers need no checked
            // exceptions; the cause is kept for diagnosis.
            return (Boolean)isProVersionMethod.invoke(implementation);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Represents a license key for a plugin, made up of the key, the plugin name, the trial version and the trial length.
     */
    public static final class PluginLicense {
        private final String key;
        private final String name;
        private final int trialVersion;
        private final int trialLength;

        /**
         * Creates a PluginLicense with the desired parameters.
         *
         * @param key The license key
         * @param name The name of the plugin
         * @param trialVersion The trial version; must not be {@code Integer.MIN_VALUE}
         * @param trialLength The trial length
         * @throws IllegalArgumentException if key or name is null or empty, or trialVersion is {@code Integer.MIN_VALUE}
         */
        public PluginLicense(String key, String name, int trialVersion, int trialLength) {
            if(key == null || key.length() == 0) {
                throw new IllegalArgumentException("key cannot be null or empty");
            }
            if(name == null || name.length() == 0) {
                throw new IllegalArgumentException("name cannot be null or empty");
            }
            // Integer.MIN_VALUE is rejected, so it can never be a stored trial version.
            if(trialVersion == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("trial version cannot be Integer.MIN_VALUE");
            }

            this.key = key;
            this.name = name;
            this.trialVersion = trialVersion;
            this.trialLength = trialLength;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getTrialVersion() {
            return trialVersion;
        }

        public int getTrialLength() {
            return trialLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PluginLicense license = (PluginLicense) o;

            // Two licenses are equal only when all four fields match; hashCode below combines the
            // same four fields so equal licenses hash alike.
            if (trialLength != license.trialLength) return false;
            if (trialVersion != license.trialVersion) return false;
            // The constructor forbids null key and name, so these null branches only matter for
            // completeness.
            if (key != null ? !key.equals(license.key) : license.key != null) return false;
            if (name != null ? !name.equals(license.name) : license.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination; with int overflow the result wraps silently,
            // which is harmless for hashing.
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + trialVersion;
            result = 31 * result + trialLength;
            return result;
        }
    }

    /**
     * Checks whether the specified {@code pluginLicense} is active for the {@code plugin}.
     *
     * @param plugin The plugin to check
     * @param pluginLicense The license to check
     * @param freeWhenPro Passed on to the license implementation
     * @return true if the license is active for the plugin
     *
     * @throws IllegalArgumentException If either plugin or pluginLicense is null
     */
    public static boolean isPluginLicenseActive(GeneiousPlugin plugin, PluginLicense pluginLicense, boolean freeWhenPro) {
        if(plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }
        if(pluginLicense == null) {
            throw new IllegalArgumentException("pluginLicense cannot be null");
        }

        try {
            // Arguments are passed in the order plugin, license, freeWhenPro; the implementation's
            // Method must accept exactly this signature.
            return (Boolean)pluginLicenseActiveMethod.invoke(implementation, plugin, pluginLicense, freeWhenPro);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The word used for features that are turned off without a full licence.
     *
     * @param capitalized whether the word starts with a capital letter
     * @return "Restricted" or "restricted"
     */
    public static String restrictedName(boolean capitalized) {
        return capitalized ? "Restricted" : "restricted";
    }

    public static String proVersionSuffix() {
        return "Pro";
    }

    public static String freeVersionSuffix() {
        return "Basic";
    }

    public static String freeVersionName() {
        return Geneious.getName() + " " + freeVersionSuffix();
    }

    public static String proVersionName() {
        return Geneious.getName() + " " + proVersionSuffix();
    }

    /**
     * Unlike the other suffixes, this one is placed before the product name.
     */
    public static String premiumVersionPrefix() {
        return "uber";
    }

    public static String premiumVersionName() {
        return premiumVersionPrefix() + " " + Geneious.getName();
    }

    /**
     * Creates a label for a Pro-only feature. If the user is not using the Pro version, the label will contain "(Pro only)" at the end. If the user is
     * already using the Pro version, then the {@code labelText} is used, unaltered.
     *
     * @param labelText The label text to use
     * @return {@code labelText} with " (Pro only)" added at the end, or just {@code labelText} if the user is running Pro version
     * @see #proOnlyButtonName(String) 
     */
    public static String proOnlyName(String labelText) {
        // Queries the license on every call, so the label reflects the license type at the time it
        // is built.
        return License.isProVersion() ? labelText : labelText + " (Pro only)";
    }

    /**
     * A shortened version of {@link #proOnlyName(String)} for use on buttons
     * @see #proOnlyName(String) 
     */
    public static String proOnlyButtonName(String labelText) {
        return License.isProVersion() ? labelText : labelText + " (Pro)";
    }

    /**
     * Adds a listener to be notified when the license type changes.
     *
     * @param listener The listener
     *
     * @see #removeLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)
     * @see #removeWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)
     * @see #addWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener) 
     */
    public static void addLicenseTypeChangeListener(SimpleListener listener) {
        // Plain and weak registrations use separate Method objects; a listener must be removed
        // with the method matching how it was added.
        try {
            addTypeChangeListenerMethod.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Removes a listener to license type changes
     *
     * @param listener The listener to remove
     *
     * @see #removeWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)
     * @see #addLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)
     * @see #addWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener) 
     */
    public static void removeLicenseTypeChangeListener(SimpleListener listener) {
        try {
            removeTypeChangeListenerMethod.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes a weak listener to license type changes, added by {@link #addWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)}.
     *
     * @param listener the listener to remove
     */
    public static void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        try {
            removeWeakTypeChangeListenerMethod.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a weak listener to be notified when the license type changes. Remove it with
     * {@link #removeWeakLicenseTypeChangeListener(org.virion.jam.util.SimpleListener)}.
     *
     * @param listener the listener to add.
     */
    public static void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        try {
            addWeakTypeChangeListenerMethod.invoke(implementation, listener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets up the license key implementation. Can only be done once.
     *
     * @throws RuntimeException if the implementation has already been set
     */
    private static void setLicenseImplementation(Object implementation,
                                         Method addTypeChangeListenerMethod,
                                         Method removeTypeChangeListenerMethod,
                                         Method addWeakTypeChangeListenerMethod,
                                         Method removeWeakTypeChangeListenerMethod,
                                         Method isProVersionMethod,
                                         Method pluginLicenseActiveMethod
    ) {
        // Only the implementation field guards reuse; passing a null implementation leaves the
        // guard open so a later call could set everything again.
        if(License.implementation != null) {
            throw new RuntimeException("The license key implementation has already been set");
        }

        License.addTypeChangeListenerMethod = addTypeChangeListenerMethod;
        License.removeTypeChangeListenerMethod = removeTypeChangeListenerMethod;
        License.isProVersionMethod = isProVersionMethod;
        License.pluginLicenseActiveMethod = pluginLicenseActiveMethod;

        // The Method fields are assigned around this line; a caller reading implementation as
        // non-null mid-way could still see null weak-listener methods.
        License.implementation = implementation;
        License.addWeakTypeChangeListenerMethod = addWeakTypeChangeListenerMethod;
        License.removeWeakTypeChangeListenerMethod = removeWeakTypeChangeListenerMethod;
    }
}
