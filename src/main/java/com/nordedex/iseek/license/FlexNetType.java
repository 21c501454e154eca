package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.components.Dialogs;

import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Obtains the application licence from FlexNet. Subclasses say where the licence comes from
 * (trusted storage on this computer, or a licence server) by creating the FlexNet
 * {@link License} to check out.
 */
public abstract class FlexNetType {
    /**
     * The kinds of FlexNet licence, with the FlexNet features that grant them.
     */
    public enum Type {
        Floating("floating_license"),
        Borrowed("floating_license"),
        TrialOrLocal("single_user_license", "group_license");

        private final List<String> features;

        Type(String... features) {
            this.features = Collections.unmodifiableList(Arrays.asList(features));
        }

        List<String> getFeatures() {
            return features;
        }
    }

    /**
     * @return the licence to check out for the type
     */
    protected abstract License createLicense(Type type) throws FlexlmException, InvalidLicenseException;

    /**
     * @return whether a checkout may wait in the server's queue
     */
    protected abstract boolean isQueueable();

    /**
     * @return where a queued checkout is kept until it completes
     */
    protected abstract AtomicReference<License> getCheckedOutLicenseRef();

    /**
     * @return the message shown when the licence does not include an upgrade to the given version
     */
    protected abstract String getUpgradeMessage(LicenseInformation computerLicense, String upgradeTo);

    /**
     * @return the feature version to ask for: the running major version
     */
    protected String getFeatureVersion() {
        return Integer.toString(AppBuild.getMajorVersion());
    }

    static LicenseState createLicenseState(LicenseInformation information) {
        return new LicenseState(true, new LicenseFeatures(), information);
    }

    /**
     * @return a description of the FlexNet error for the user
     */
    static String describeError(FlexlmException e) {
        String described = LicenseChecker.describeFlexlmError(e);
        return described != null ? described : e.getMessage();
    }

    /**
     * Tries to check out a licence without bothering the user.
     *
     * @param suppressPopups whether to keep error dialogs from appearing
     * @return the licence, or null if none could be checked out
     * @throws ActiveFlexNetLicenseInformation.QueuingException if the request waits in the server's queue
     */
    LicenseState loadLicense(boolean suppressPopups, Type type) throws ActiveFlexNetLicenseInformation.QueuingException {
        try {
            return checkOut(type);
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            throw e;
        } catch (InvalidLicenseException e) {
            if (!suppressPopups) {
                Dialogs.showMessageDialog(e.getMessage(), "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
            }
            return null;
        } catch (FlexlmException e) {
            if (!suppressPopups) {
                Dialogs.showMessageDialog(describeError(e), "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
            }
            return null;
        } catch (LicenseApiConnection.TimeoutException e) {
            return null;
        }
    }

    /**
     * Checks out a licence at the user's request.
     *
     * @param interactive whether errors are shown to the user
     * @return the licence, or null if none could be checked out
     * @throws InvalidLicenseException if the licence obtained is not valid
     * @throws ActiveFlexNetLicenseInformation.QueuingException if the request waits in the server's queue
     */
    LicenseState acquireLicense(boolean interactive, Type type) throws InvalidLicenseException, ActiveFlexNetLicenseInformation.QueuingException {
        try {
            return checkOut(type);
        } catch (FlexlmException e) {
            if (interactive) {
                Dialogs.showMessageDialog(describeError(e), "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
            }
            return null;
        } catch (LicenseApiConnection.TimeoutException e) {
            return null;
        }
    }

    private LicenseState checkOut(Type type) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        final License license = createLicense(type);
        ActiveFlexNetLicenseInformation.QueuedListener queuedListener = null;
        if (isQueueable()) {
            queuedListener = new ActiveFlexNetLicenseInformation.QueuedListener() {
                public void queued(License queuedLicense) throws ActiveFlexNetLicenseInformation.QueuingException {
                    getCheckedOutLicenseRef().set(queuedLicense);
                    throw new ActiveFlexNetLicenseInformation.QueuingException();
                }
            };
        }
        return createLicenseState(new ActiveFlexNetLicenseInformation(license, false, queuedListener));
    }
}
