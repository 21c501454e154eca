/*
 * Connects a license implementation to License through reflection. registerImplementation finds
 * License's private static setLicenseImplementation and looks up six methods on the
 * implementation's own class by name and parameter types. It invokes the setter with the instance
 * and those methods, and only then calls initAfterBeingSet. Any lookup or invocation failure
 * aborts registration with a RuntimeException. The nested interface fixes the method names and
 * signatures that the lookup expects.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

public class LicenseBridge {

/**
     * Bridge to allow a license implementation class to be registered with {@link com.nordedex.geneious.publicapi.plugin.License}
     */
    public static void registerImplementation(LicenseImplementation licenseImplementation) {
        try {
            // The lookup expects an Object target followed by six Method handles, in the same
            // order as the arguments passed to invoke below.
            Method setImplementationMethod = License.class.getDeclaredMethod("setLicenseImplementation",
                                                             Object.class,
                                                             Method.class,
                                                             Method.class,
                                                             Method.class,
                                                             Method.class,
                                                             Method.class,
                                                             Method.class);
            // Needed because the setter is not public; setAccessible lets invoke call it.
            setImplementationMethod.setAccessible(true);

            // getDeclaredMethod only sees methods declared on this exact class, not inherited
            // ones. An implementation whose methods come from a superclass therefore fails here
            // with NoSuchMethodException.
            Class<?> klass = licenseImplementation.getClass();
            Method addLicenseTypeChangeListener = klass.getDeclaredMethod("addLicenseTypeChangeListener", SimpleListener.class);
            addLicenseTypeChangeListener.setAccessible(true);
            Method removeLicenseTypeChangeListener = klass.getDeclaredMethod("removeLicenseTypeChangeListener", SimpleListener.class);
            removeLicenseTypeChangeListener.setAccessible(true);
            Method addWeakLicenseTypeChangeListener = klass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);
            addWeakLicenseTypeChangeListener.setAccessible(true);
            Method removeWeakLicenseTypeChangeListener = klass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakLicenseTypeChangeListener.setAccessible(true);
            Method isProVersionMethod = klass.getDeclaredMethod("isProVersion");
            isProVersionMethod.setAccessible(true);
            Method isPluginLicenseActive = klass.getDeclaredMethod("isPluginLicenseActive", GeneiousPlugin.class, License.PluginLicense.class, boolean.class);
            isPluginLicenseActive.setAccessible(true);


            // The target is null because the setter is static.
            setImplementationMethod.invoke(null, licenseImplementation,
                    addLicenseTypeChangeListener,
                    removeLicenseTypeChangeListener,
                    addWeakLicenseTypeChangeListener,
                    removeWeakLicenseTypeChangeListener,
                    isProVersionMethod,
                    isPluginLicenseActive
            );

            // Runs only after the setter returned normally, so the implementation is already
            // registered when it initialises.
            licenseImplementation.initAfterBeingSet();

        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This needs to be implemented by any classes that will be registered as the license implementation.
     * The methods are looked up by name with reflection and passed to the private
     * License.setLicenseImplementation method.
     */
    public interface LicenseImplementation extends DontObfuscateMethodNames, DontRemoveUnusedMethods {

        public void addLicenseTypeChangeListener(SimpleListener simpleListener);

        public void removeLicenseTypeChangeListener(SimpleListener simpleListener);

        public void addWeakLicenseTypeChangeListener(SimpleListener simpleListener);

        public void removeWeakLicenseTypeChangeListener(SimpleListener simpleListener);

        public boolean isProVersion();

        /**
         * Looked up with parameters (GeneiousPlugin, License.PluginLicense, boolean), so changing
         * these parameter types breaks registration.
         */
        public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean mustShowWarning);

        /**
         * Not passed to License; registerImplementation calls it once, right after the setter
         * succeeds.
         */
        public void initAfterBeingSet();
    }
}
