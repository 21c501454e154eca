/*
 * Connects to a FlexNet floating-license server whose host and port are kept in the user
 * preference node "flexnet_server", defaulting to "localhost" and an empty port. createLicense
 * builds a queued checkout request for the floating feature against "port@host". A checked-out
 * license is held in a static AtomicReference shared by every instance. hasQueuedCheckout polls
 * that reference and checkoutFromServer hands it on as a LicenseState.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ApplicationInfo;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

/**
 * Obtains floating licenses from a FlexNet license server.
 */
public class FlexnetServerSource extends FlexNetType {
    private static final Preferences prefs = Preferences.userRoot().node("flexnet_server");

    /**
     * @param host The host of the flexlm server.
     * @param port The port of the flexlm server.
     * @return Whether the settings have changed.
     */
    public static boolean saveServerSettings(String host, String port) {
        // Nothing is written when both values match the stored ones. host and port must be
        // non-null, because equals is called on them.
        if (host.equals(getHost()) && port.equals(getPort())) {
            return false;
        } else {
            prefs.put("host", host);
            prefs.put("port", port);
            return true;
        }
    }

    public static String getServerSpec() {
        // For example, host "srv" and port "27000" give "27000@srv"; with nothing stored the
        // result is "@localhost".
        return getPort() + "@" + getHost();
    }

    public static String getHost() {
        return prefs.get("host", "localhost");
    }

    public static String getPort() {
        return prefs.get("port", "");
    }

    @Override
    protected License createLicense(FlexNetType.Type type) throws FlexlmException, InvalidLicenseException {
        // Only floating licenses come from this source; the assert runs only when assertions are
        // enabled.
        assert type == Type.Floating;
        // The request uses the first feature name of the type together with the feature version.
        FeatureSpecifier spec = new FeatureSpecifier((String) type.getFeatures().get(0), getFeatureVersion());
        ConnectionDataAdapter adaptor = new ConnectionDataAdapter() {
        };
        License license = new License(spec, getServerSpec(), new GeneiousInfo(), adaptor);
        license.setQueueMode(2);
        return license;
    }

    @Override
    protected boolean isQueueable() {
        return true;
    }

    @Override
    protected AtomicReference<License> getCheckedOutLicenseRef() {
        return checkedOutLicense;
    }


    /**
     * Static, so every instance shares it; hasQueuedCheckout synchronizes on this object.
     */
    private static final AtomicReference<License> checkedOutLicense = new AtomicReference<License>();

    /**
     * Has the side effect of clearing the current queued checkout if it no longer has a feature.
     */
    public static boolean hasQueuedCheckout() {
        // The checks run in order: no license gives false, a still-queued checkout gives true, and
        // a license with no feature is dropped and the method set to waiting for FlexNet. Any
        // FlexlmException gives false.
        synchronized (checkedOutLicense) {
            try {
                if (checkedOutLicense.get() == null) {
                    return false;
                }
                if (checkedOutLicense.get().checkoutIsStillQueued()) {
                    return true;
                }
                if (checkedOutLicense.get().getFeature() == null) {
                    checkedOutLicense.set(null);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);

                }
                return false;
            } catch (FlexlmException e) {
                return false;
            }
        }
    }

    static LicenseState checkoutFromServer() {
        try {
            // Wraps whatever license is currently checked out, then clears the reference so
            // hasQueuedCheckout no longer sees it.
            LicenseState result = createLicenseState(new ActiveFlexNetLicenseInformation(checkedOutLicense.get(), true, checkedOutLicense::set));
            checkedOutLicense.set(null);
            return result;
        } catch (InvalidLicenseException ilex) {
        } catch (FlexlmException fex) {
        } catch (LicenseApiConnection.TimeoutException tex) {
        }
        // Each of the three failures yields null, which obtainServerLicense treats as still
        // waiting for FlexNet.
        return null;
    }

    @Override
    protected String getUpgradeMessage(LicenseInformation computerLicense, String upgradeTo) {
        return "The license on the server does not include a free upgrade to " + ApplicationInfo.getVersionName();
    }

}
