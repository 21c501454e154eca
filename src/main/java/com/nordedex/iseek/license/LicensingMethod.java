package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.zalravio.ksapi;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public enum LicensingMethod {
    Geneious, Zalravio, Geneious_waiting_for_zalravio, Flexnet_server, Flexnet_borrowed, Flexnet_local, Geneious_queueing_for_flexnet, Geneious_waiting_for_flexnet,
    Geneious_wishing_it_were_zalravio, Geneious_wishing_it_were_flexnet,
    ;

    private static final String KEY = "licensingMethod";
    private static final String EVER_SET_KEY = "licensingMethodEverSet";
    private static final String TRIED_ZALRAVIO_KEY = "tested";
    private static SimpleListenerManager listeners = new SimpleListenerManager();

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(LicensingMethod.class).node(KEY);
    }

    /**
     * Sets the preferred licensing method but does NOT record that this method has been set!  See:
     * {@link #hasPreferredLicensingMethodEverBeenSet()}.  Use this method when you need to set the means in a way
     * that should be considered "invisible" to the user.  If it's an explicit setting by the user, use
     * {@link #setPreferredLicensingMethod(LicensingMethod)}
     *
     * @param licensingMethod the new means
     */
    public static void setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod licensingMethod) {
        _setPreferredLicensingMethod(licensingMethod);
    }

    /**
     * Use this method when the user has explicitly changed the preference.
     * @param method the new means.
     */
    public static void setPreferredLicensingMethod(LicensingMethod method) {
        // The ever-set marker is written before the method, so listeners fired by the write
        // already see it as set.
        getPreferences().put(EVER_SET_KEY, "true");
        _setPreferredLicensingMethod(method);
    }

    private static void _setPreferredLicensingMethod(LicensingMethod method) {
        getPreferences().put(KEY, method.toString());
        listeners.fire();        
    }

    public static void addPreferredMethodListener(SimpleListener listener) {
        listeners.add(listener);
    }


    /**
     * Told of the licensing method after it changes.
     */
    public interface Listener {
        void onChanged(LicensingMethod method);
    }

    public static boolean hasNeverTriedZalravio() {
        // Only the presence of the key matters; its stored value is never read.
        return getPreferences().get(TRIED_ZALRAVIO_KEY, null) == null;
    }

    public static void setEverTriedZalravio() {
        getPreferences().put(TRIED_ZALRAVIO_KEY, "true");
    }

    /**
     * Parses a stored licensing method name.
     * @return the licensing method, or {@code null} if {@code str} is empty
     */
    private static LicensingMethod fromString(String str) {
        if (str.equals("")) {
            return null;
        } else {
            // A stored name that no longer matches a constant makes valueOf throw
            // IllegalArgumentException.
            return LicensingMethod.valueOf(str);
        }
    }

    /**
     * @return {@code true} if the licensing method has been set through
     * {@link #setPreferredLicensingMethod(LicensingMethod)}
     */
    public static boolean hasPreferredLicensingMethodEverBeenSet() {
        return getPreferences().get(EVER_SET_KEY, null) != null;
    }

    public static LicensingMethod getPreferredLicensingMethod() {
        LicensingMethod result = fromString(getPreferences().get(KEY, ""));
        if (result != null) {
            return result;
        } else {
            return getMethodFirstTime();
        }
    }

    private static LicensingMethod getMethodFirstTime() {
        LicensingMethod result;
        // Under tests the Zalravio library is never probed. Otherwise a KeyInitLib return of 0
        // selects Zalravio.
        if (!TestGeneious.isRunningTest() && 0 == ksapi.KeyInitLib()) {
            result = Zalravio;
        } else {
            result = Geneious;
        }
        // The first-time choice is stored without EVER_SET_KEY, so
        // hasPreferredLicensingMethodEverBeenSet stays false until the user picks a method.
        _setPreferredLicensingMethod(result);
        return result;
    }

    public interface MethodChangeListener {
        void onMethodChanged(LicensingMethod newMethod, ManagedLicense license);
    }
}
