/*
 * Installs a LicenseImplementation into License by reflectively calling License's static
 * setLicenseImplementation. The call passes the object and five Method handles looked up on the
 * object's runtime class, then calls initAfterBeingSet. Any reflection failure is rethrown as a
 * RuntimeException.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.License;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

/**
 * Sets the implementation of {@link com.nordedex.geneious.publicapi.plugin.License} through reflection,
 * since its setLicenseImplementation method is not accessible.
 */
public class LicenseImplementationSetter {

    public static void setImplementation(final LicenseImplementation licenseImplementation) {
        try {
            // Looked up on License itself by its exact six-parameter signature: one Object and
            // five Methods.
            Method setLicenseImplementationMethod = License.class.getDeclaredMethod("setLicenseImplementation", Object.class, Method.class, Method.class, Method.class, Method.class, Method.class);
            setLicenseImplementationMethod.setAccessible(true);
            // getDeclaredMethod does not search superclasses. Every interface method must
            // therefore be declared in this concrete class, not inherited, or a
            // NoSuchMethodException is thrown.
            Class<? extends LicenseImplementation> licenseImplementationClass = licenseImplementation.getClass();

            Method addLicenseTypeChangeListener = licenseImplementationClass.getDeclaredMethod("addLicenseTypeChangeListener", SimpleListener.class);
            // setAccessible lets the handles be invoked even when the implementing class is not
            // public, such as a private nested or anonymous class.
            addLicenseTypeChangeListener.setAccessible(true);
            Method removeLicenseTypeChangeListener = licenseImplementationClass.getDeclaredMethod("removeLicenseTypeChangeListener", SimpleListener.class);
            removeLicenseTypeChangeListener.setAccessible(true);
            Method addWeakLicenseTypeChangeListener = licenseImplementationClass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);
            addWeakLicenseTypeChangeListener.setAccessible(true);
            Method removeWeakLicenseTypeChangeListener = licenseImplementationClass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakLicenseTypeChangeListener.setAccessible(true);

            Method isProVersionMethod = licenseImplementationClass.getDeclaredMethod("isProVersion");
            isProVersionMethod.setAccessible(true);
            // The null target works because setLicenseImplementation is static.
            setLicenseImplementationMethod.invoke(null,
                    licenseImplementation,
                    addLicenseTypeChangeListener,
                    removeLicenseTypeChangeListener,
                    addWeakLicenseTypeChangeListener,
                    removeWeakLicenseTypeChangeListener,
                    isProVersionMethod
            );
            // Reached only if the reflective call returned normally.
            licenseImplementation.initAfterBeingSet();

        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Wraps any exception thrown inside setLicenseImplementation itself.
            throw new RuntimeException(e);
        }
    }

    /**
     * Implementations must declare these methods directly on their own class, since
     * setImplementation finds them with getDeclaredMethod.
     */
    public static interface LicenseImplementation {

        public void addLicenseTypeChangeListener(SimpleListener listener);
        public void removeLicenseTypeChangeListener(SimpleListener listener);
        public void addWeakLicenseTypeChangeListener(SimpleListener listener);
        public void removeWeakLicenseTypeChangeListener(SimpleListener listener);

        public boolean isProVersion();

        /**
         * This method will be called once the implementation has been set, to provide a hook for any initialization
         * that might be required.
         */
        public void initAfterBeingSet();

    }

}
