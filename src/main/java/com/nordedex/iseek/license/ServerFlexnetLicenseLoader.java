/*
 * Obtains a floating license from a FlexNet license server whose host and port are kept in user
 * preferences. getFlexnetLicense connects to the port@host address, finds the product's default
 * feature and builds a License set to queue mode 2. When all seats are taken, the queued listener
 * stores the pending license in a shared atomic reference, tells the user and aborts with a
 * QueuingException. getQueuingState then polls that reference, and fetchQueuedLicense wraps it
 * into a ManagedLicense.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLSocketFactory;

public class ServerFlexnetLicenseLoader extends LicenseChecker {

    /**
     * All server settings live under the per-user preferences node named flexnet_server.
     */
    private static Preferences getPreferences() {
        return Preferences.userRoot().node("flexnet_server");
    }

    private static final String hostPreferenceKey = "host";
    private static final String portPreferenceKey = "port";


    /**
     * @return true if the server address was changed
     */
    public static boolean saveServerAddress(String host, String port) {
        // Nothing is written when both values match what is stored, including the defaults when
        // nothing has been saved yet.
        if (host.equals(getHost()) && port.equals(getPort())) {
            return false;
        }
        Preferences preferences = getPreferences();
        preferences.put(hostPreferenceKey, host);
        preferences.put(portPreferenceKey, port);
        return true;
    }

    public static String getServerAddress() {
        // Gives the port@host form; with no saved settings this is 27001@localhost.
        return getPort() + "@" + getHost();
    }

    public static String getHost() {
        return getPreferences().get(hostPreferenceKey, "localhost");
    }

    public static String getPort() {
        return getPreferences().get(portPreferenceKey, "27001");
    }

    @Override
    protected License getFlexnetLicense(ApplicationActivationType productKey, boolean queueingAllowed) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        // Only the served floating activation type is expected here.
        assert productKey == ApplicationActivationType.SERVED_FLOATING_ALT;
        long start = ActivityLog.currentTime();
        final String server = getServerAddress();
        // The adapter attaches a ServerHeartbeatListener to each heartbeat and reports a server
        // timeout of 10.
        LicenseSource licenseSource = FlexnetLicenseApi.connectToServer(server, new ConnectionDataAdapter() {
            @Override
            public void initHeartbeat(Heartbeat heartbeat) {
                heartbeat.addHeartbeatListener(new ServerHeartbeatListener(this));
            }

            @Override
            public int getServerTimeout() {
                return 10;
            }
        }, false);
        // Each of the three steps is timed separately and logged only when it passes the 1000
        // threshold.
        ActivityLog.logIfSlow(start, 1000, "initializing FlexNet license source for server license: " + server);

        start = ActivityLog.currentTime();
        FeatureSpecifier licenseSpecifier = productKey.findDefaultFeature(licenseSource);
        ActivityLog.logIfSlow(start, 1000, "getting license server license specifier");

        start = ActivityLog.currentTime();
        License license = new License(licenseSpecifier, licenseSource);
        ActivityLog.logIfSlow(start, 1000, "creating license object");
        license.setQueueMode(2);
        return license;
    }

    /**
     * Holds the license waiting in the server's queue, or null when there is none. The queued
     * listener, getQueuingState and fetchQueuedLicense share it.
     */
    private static final AtomicReference<License> queuedLicense = new AtomicReference<License>();

    static {
        // opens an https socket once up front to work around a FlexNet SSL issue
        ActivityLog.log("creating https socket to avoid flexnet ssl bug");
        try {
            SSLSocketFactory.getDefault().createSocket();
        } catch (IOException ignore) {

        }
    }

    public static enum QueuingState {
        NotQueuing,
        Queuing,
        CheckedOut
    }

    public static QueuingState getQueuingState() {
        synchronized (queuedLicense) {
            try {
                if(queuedLicense.get() == null) {
                    return QueuingState.NotQueuing;
                } else if(queuedLicense.get().checkoutIsStillQueued()) {
                    return QueuingState.Queuing;
                } else {
                    // Once a checkout is no longer queued, a null feature is taken as no license:
                    // the reference is cleared and the preferred licensing method becomes
                    // Geneious_waiting_for_flexnet.
                    if(queuedLicense.get().getFeature() == null) {
                        queuedLicense.set(null);
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
                        return QueuingState.NotQueuing;
                    }
                    return QueuingState.CheckedOut;
                }
            } catch (FlexlmException e) {
                // A FlexNet error while polling reports not queuing but leaves the reference as it
                // is.
                return QueuingState.NotQueuing;
            }
        }
    }

    static ManagedLicense fetchQueuedLicense() {
        ManagedLicense license = null;
        try {
            License lic = queuedLicense.get();
            // Wraps the queued license with queuing allowed. On any of the three caught failures
            // the reference is kept and null is returned.
            license = createLicense(new ActiveFlexNetLicenseInformation(lic, true, queuedListener()));
            // Cleared only after createLicense succeeds.
            queuedLicense.set(null);
        } catch (InvalidLicenseException e) {

        } catch (FlexlmException e) {

        } catch (LicenseApiConnection.TimeoutException e) {

        }
        return license;
    }

    @Override
    protected ActiveFlexNetLicenseInformation createActiveInformation(License license, boolean canQueue) throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException {
        return new ActiveFlexNetLicenseInformation(license, canQueue, queuedListener());
    }

    private static ActiveFlexNetLicenseInformation.QueuedListener queuedListener() {
        return new ActiveFlexNetLicenseInformation.QueuedListener() {
            public void queued(License license) throws ActiveFlexNetLicenseInformation.QueuingException, FlexlmException {
                // The license is stored before the dialog and the exception, so getQueuingState
                // can see it after this checkout attempt is aborted.
                queuedLicense.set(license);
                assert license.checkoutIsStillQueued();
                Dialogs.showMessageDialog("All seats are in use.  You will be given a license from the license server when one comes available.", "No Licenses Free");
                // Always throws, so a queued checkout never finishes this path normally.
                throw new ActiveFlexNetLicenseInformation.QueuingException();
            }
        };
    }

    @Override
    protected String getLicenseErrorMessage(LicenseInformation licenseInfo) {
        // The message names the product version, the product and its purchase page URL, all taken
        // from AppBuild.
        return "The license on the server does not support " +
                AppBuild.getProductVersionName() +
                ". You can purchase a license for " +
                AppBuild.getProductName() +
                " online at " +
                AppBuild.Website.getUrl(AppBuild.Website.getPurchasePage()) +
                ".";
    }
}
