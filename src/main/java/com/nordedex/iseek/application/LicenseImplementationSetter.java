/*
 * Hands a LicenseImplementation to the License class by reflection. install looks up a declared
 * method of License named setLicenseImplementation that takes an Object and seven Method handles,
 * makes it accessible, and calls it statically with the implementation and handles for seven of
 * its interface methods. Only after that call succeeds does it call initAfterBeingSet. Every
 * reflection failure is rethrown unchecked.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

public class LicenseImplementationSetter {

    //Do not obfuscate interface as we refer to methods by string name
    public interface LicenseImplementation extends DontObfuscateMethodNames, DontRemoveUnusedMethods {
        /**
         * These method names must match the string literals used in install, which looks each one
         * up by name and parameter types.
         */
        void addLicenseTypeChangeListener(SimpleListener listener);
        void removeLicenseTypeChangeListener(SimpleListener listener);
        void addWeakLicenseTypeChangeListener(SimpleListener listener);
        void removeWeakLicenseTypeChangeListener(SimpleListener listener);
        boolean isProVersion();
        boolean isCommercialUser();
        boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense type, boolean forPlugin);
        void initAfterBeingSet(); //called after the implementation has been set in the license class.
    }

    public static void install(LicenseImplementation implementation) {
        try {
            Method setLicenseImplementationMethod = License.class.getDeclaredMethod("setLicenseImplementation",
                    Object.class, Method.class, Method.class, Method.class, Method.class, Method.class, Method.class,
                    Method.class);
            setLicenseImplementationMethod.setAccessible(true);
            // getDeclaredMethod on the runtime class only finds methods declared directly on that
            // class, not inherited ones, so the concrete class must declare all seven itself, or a
            // NoSuchMethodException is thrown.
            Class<? extends LicenseImplementation> implementationClass = implementation.getClass();
            Method addLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("addLicenseTypeChangeListener", SimpleListener.class);
            addLicenseTypeChangeListenerMethod.setAccessible(true);
            Method removeLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("removeLicenseTypeChangeListener", SimpleListener.class);
            removeLicenseTypeChangeListenerMethod.setAccessible(true);
            Method addWeakLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);        
            addWeakLicenseTypeChangeListenerMethod.setAccessible(true);
            Method removeWeakLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakLicenseTypeChangeListenerMethod.setAccessible(true);
            Method isProVersionMethod = implementationClass.getDeclaredMethod("isProVersion");
            isProVersionMethod.setAccessible(true);
            Method isPluginLicenseActiveMethod = implementationClass.getDeclaredMethod("isPluginLicenseActive", GeneiousPlugin.class, License.PluginLicense.class, boolean.class);
            isPluginLicenseActiveMethod.setAccessible(true);
            Method isCommercialUserMethod = implementationClass.getDeclaredMethod("isCommercialUser");
            isCommercialUserMethod.setAccessible(true);
            // Arguments are matched by position: after the implementation come the add, remove,
            // add-weak and remove-weak listener methods, then isProVersion, isPluginLicenseActive
            // and isCommercialUser. Swapping two of them would bind the wrong handle. The null
            // target means a static call.
            setLicenseImplementationMethod.invoke(null, implementation, addLicenseTypeChangeListenerMethod, removeLicenseTypeChangeListenerMethod, addWeakLicenseTypeChangeListenerMethod, removeWeakLicenseTypeChangeListenerMethod, isProVersionMethod, isPluginLicenseActiveMethod, isCommercialUserMethod);
            // Called last so the implementation is already registered with License when its own
            // setup runs.
            implementation.initAfterBeingSet();
        }
        catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch(InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
