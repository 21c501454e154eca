package com.nordedex.iseek.license;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.macrovision.flexlm.ConnectionData;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

/**
 * The Flexnet Api layer.
 * <p/>
 * Use this instead of directly invoking the flexnet API. Allows us to codify some minor changes in usage
 * and to time out the activities if they take too long.
 */
public class FlexnetLicenseApi extends LicenseApiConnection {
    private static LicenseSource source;
    private static boolean initialized = false;

    /**
     * @param interactive true if any errors should pop up interactively to the user
     * @return A license source that you can use to query various things about the licenses on the Trusted Storage of this machine.
     *         May be null if the user does not have the FlexNet Software installed.
     * @throws com.macrovision.flexlm.FlexlmException
     *          if there are any other problems.
     * @throws TimeoutException if it takes too long
     */
    public static LicenseSource obtainLicenseSource(boolean interactive) throws FlexlmException, TimeoutException {
        final InstallFlexnetAction.FlexNetInstalled flexNetInstalled = InstallFlexnetAction.checkAndInstallFlexNet(interactive, null);
        final boolean flexnetInstalled;
        // Only the plain No case shows the launch-failed message. A user who declined the install
        // gets null without a message.
        if(flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.No) {
            flexnetInstalled = false;
            if(!interactive) {
                Dialogs.showMessageDialog(Activation.LAUNCH_FAILED_MESSAGE, "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
            }
        }else if(flexNetInstalled == InstallFlexnetAction.FlexNetInstalled.NoAndUserDidntWantToInstallIt){
            flexnetInstalled = false;
        }else {
            flexnetInstalled = true;
        }

        if(!flexnetInstalled) {
            return null;
        }

        // initialized is set even when createSource returned null, so a failed Trusted Storage
        // source is not retried until reset() is called.
        synchronized (lock) {
            if(!initialized) {
                source = createSource("TRUSTED_STORAGE", null, interactive, "read your license from Trusted Storage");
                initialized = true;
            }
            if(source == null) {
                if(!interactive) {
                    Dialogs.showMessageDialog("Could not initialize Trusted Storage access.  FlexNet licenses cannot be loaded; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON); 
                }
            }
            return source;
        }
    }

    /**
     * @return A license source that you can use to query various things about the licenses on the given machine.
     * @throws com.macrovision.flexlm.FlexlmException
     * @throws TimeoutException if it takes too long
     */
    public static LicenseSource connectToServer(final String name, final ConnectionData connectionData, boolean interactive) throws FlexlmException, TimeoutException {
        return createSource(name, connectionData, interactive, "connect to the license server");
    }

    /**
     * @return A license source that you can use to query various things about the licenses on the given machine.
     * @throws com.macrovision.flexlm.FlexlmException
     * @throws TimeoutException if it takes too long
     */
    private static LicenseSource createSource(final String name, final ConnectionData connectionData, boolean interactive, String error) throws FlexlmException, TimeoutException {
        // This shares the lock with obtainLicenseSource and checkOutLicense, so only one source
        // creation or checkout runs at a time.
        synchronized (lock) {
            ActivityLog.log("Performing license API call to " + error);
            LicenseSource licenseSource;
            try {
                licenseSource = performInNewThread(new ApiCall<LicenseSource>() {
                    public LicenseSource _call() throws LicenseApiCallException {
                        try {
                            // The first failure is swallowed on purpose. Stale activations are
                            // then removed and creation is tried once more, and only a second
                            // failure reaches the caller.
                            return LicenseSource.createLicenseSource(name, new GeneiousInfo(), connectionData);
                        } catch (FlexlmException e) {
                            //ignore errors the first time around we try.  This way if there are stale activations, we will kill them.
                        }
                        try {
                            Activation.removeInvalidLicenses();
                            return LicenseSource.createLicenseSource(name, new GeneiousInfo(), connectionData);
                        } catch (FlexlmException e) {
                            throw new LicenseApiCallException(e);
                        }
                    }
                }, error, 40000, interactive);
            } catch (LicenseApiCallException e) {
                // The cast assumes every LicenseApiCallException raised here wraps a
                // FlexlmException, which holds for the _call body above.
                throw (FlexlmException) e.getCause();
            }
            return licenseSource;
        }
    }

    public static void reset() {
        synchronized (lock) {
            source = null;
            initialized = false;
        }
    }

    /**
     * This is static final, so it is initialised with the class before any method can synchronise
     * on it.
     */
    private static final Object lock = new Object();

    /**
     * @return the result of checking out a license
     */
    public static boolean checkOutLicense(final License license, boolean interactive) throws FlexlmException, TimeoutException {
        synchronized (lock) {
            ActivityLog.log("Performing license API call to check out license");
            try {
                return performInNewThread(new ApiCall<Boolean>() {
                    public Boolean _call() throws LicenseApiCallException {
                        try {
                            // This checks out a single license unit.
                            return license.checkout(1);
                        } catch (FlexlmException e) {
                            throw new LicenseApiCallException(e);
                        }
                    }

                    @Override
                    protected void rollback() throws LicenseApiCallException {
                        try {
                            license.checkin();
                        } catch (FlexlmException e) {
                            throw new LicenseApiCallException(e);
                        }
                    }
                }, "check out your license", 40000, interactive);
            } catch (LicenseApiCallException e) {
                throw (FlexlmException) e.getCause();
            }
        }
    }

    /**
     * @throws com.macrovision.flexlm.FlexlmException
     * @throws TimeoutException if it takes too long
     */
    public static Feature[] fetchFeatureDetails(final LicenseSource source, final String name, boolean interactive) throws FlexlmException, TimeoutException {
        // This runs outside the lock, so it can overlap with source creation or checkout.
        ActivityLog.log("Performing license API call to get license details");
        try {
            return performInNewThread(new ApiCall<Feature[]>() {
                protected Feature[] _call() throws LicenseApiCallException {
                    try {
                        return source.getFeatureDetails(name);
                    } catch (FlexlmException e) {
                        throw new LicenseApiCallException(e);
                    }
                }
            }, "get your license details", 40000, interactive);
        } catch (LicenseApiCallException e) {
            throw (FlexlmException) e.getCause();
        }
    }
}
