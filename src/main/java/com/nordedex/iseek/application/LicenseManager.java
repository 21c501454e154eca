/*
 * Installs a license implementation into License through reflection. It finds License's declared
 * setLicenseImplementation method and collects six methods from the implementation's class. It
 * passes the instance and those methods to setLicenseImplementation, then calls initAfterBeingSet.
 * LicenseImplementation lists the methods this lookup expects to find.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

public class LicenseManager {
    public static void installLicenseImplementation(LicenseImplementation implementation) {
        try {
            // The signature looked up takes one Object and six Method parameters; the invoke call
            // below must pass the methods in the same order.
            Method setLicense_ = License.class.getDeclaredMethod("setLicenseImplementation",
                    Object.class, Method.class, Method.class, Method.class, Method.class, Method.class,Method.class
            );
            setLicense_.setAccessible(true);
            // getDeclaredMethod sees only methods declared on this exact class, so each of the six
            // must be declared by the implementation class itself, not merely inherited; a missing
            // one throws NoSuchMethodException.
            Class implementationClass = implementation.getClass();
            Method addListener = implementationClass.getDeclaredMethod("addLicenseTypeChangeListener", SimpleListener.class);
            addListener.setAccessible(true);
            Method removeListener = implementationClass.getDeclaredMethod("removeLicenseTypeChangeListener", SimpleListener.class);
            removeListener.setAccessible(true);
            Method addWeakListener = implementationClass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);
            addWeakListener.setAccessible(true);
            Method removeWeakListener = implementationClass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakListener.setAccessible(true);
            Method isProInstalled = implementationClass.getDeclaredMethod("isProVersion");
            isProInstalled.setAccessible(true);
            Method pluginLicenseActive = implementationClass.getDeclaredMethod("isPluginLicenseActive", GeneiousPlugin.class, License.PluginLicense.class, boolean.class);
            pluginLicenseActive.setAccessible(true);

            // Invoked with a null target, so setLicenseImplementation must be a static method.
            setLicense_.invoke(null, implementation, addListener, removeListener, addWeakListener, removeWeakListener, isProInstalled, pluginLicenseActive);

            // Runs only after the reflective registration has returned without error.
            implementation.initAfterBeingSet();
        } catch (NoSuchMethodException e) {
            // Every reflective failure, including an exception thrown inside
            // setLicenseImplementation, surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public interface LicenseImplementation extends DontObfuscateMethodNames, DontRemoveUnusedMethods {
        public void addLicenseTypeChangeListener(SimpleListener listener);
        public void removeLicenseTypeChangeListener(SimpleListener listener);
        public void addWeakLicenseTypeChangeListener(SimpleListener listener);
        public void removeWeakLicenseTypeChangeListener(SimpleListener listener);
        public boolean isProVersion();
        public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense license, boolean forceUpdate);
        public void initAfterBeingSet();
    }
}
