/*
 * Fetches a license key file from a KeyServer through the Zalravio License API and turns it into a
 * ManagedLicense, using the notification level to decide which problems reach the user.
 * fetchLicenseAndNotify turns queuing off, reads the file, parses it and returns the license only
 * when it is active. The help-menu listener is notified on the success path and on each handled
 * failure. On any failure the held License is dropped and null is returned, and a queued-key error
 * turns queuing back on.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.zalravio.License;
import com.zalravio.LicenseException;
import com.zalravio.ksapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.virion.jam.util.SimpleListener;

/**
 * Retrieves a license key file from a KeyServer.
 */
public final class ZalravioLicenseGetter {
    /**
     * The License for the current fetch. It is set from LicenseFactory at the start and nulled
     * whenever the fetch ends without an active license.
     */
    private License license;

    ZalravioLicenseGetter() {
    }

    License getLicense() {
        return license;
    }

    ManagedLicense fetchLicense(NotificationLevel notificationLevel) {
        // Supplies a listener that does nothing, for callers with no help menu to refresh.
        return fetchLicenseAndNotify(notificationLevel, new SimpleListener() {
            @Override
            public void objectChanged() {
            }
        });
    }

    public static enum NotificationLevel {
        FirstTimeEver, Polling, UserInitiatedOrOnStartup
    }

    ManagedLicense fetchLicenseAndNotify(NotificationLevel notificationLevel, SimpleListener updateHelpMenuListener) {
        license = LicenseFactory.getLicense();
        boolean wasQueuingBefore = LicenseFactory.isQueuing();
        // The earlier queuing state is saved first, so a user who was waiting in the queue can
        // still be told about a new error.
        LicenseFactory.setQueuing(false);
        try {
            // Only fetches below the UserInitiatedOrOnStartup level pass true as not
            // user-initiated.
            String licenseContent = readServerLicenseBytes(notificationLevel != NotificationLevel.UserInitiatedOrOnStartup);
            try {
                final ManagedLicense licenseContainer = parseLicense(licenseContent);
                updateHelpMenuListener.objectChanged();
                if (licenseContainer.isActive()) {
                    return licenseContainer;
                } else {
                    showExpiredError(describeUnusableLicense(licenseContainer));
                }
                // An inactive license is reported, its seat released, and the method falls through
                // to return null.
                license.release();
            } catch (Exception e1) {
                updateHelpMenuListener.objectChanged();
                // Parse failures, including a file shorter than two lines, are shown only for user
                // or startup fetches, and only when external polling can be disabled.
                if (notificationLevel == NotificationLevel.UserInitiatedOrOnStartup && License.canDisableExternalPolling()) {
                    showInvalidKeyError();
                }
            }
        } catch (LicenseException e) {
            final boolean queued = e.getError() == ksapi.ErrorMessage.KEY_ONQUEUE;
            updateHelpMenuListener.objectChanged();
            boolean userInitiatedOrStartup = notificationLevel == NotificationLevel.UserInitiatedOrOnStartup;
            // A user who was queued and now gets some other error is always told, whatever the
            // level.
            boolean tellUser = wasQueuingBefore && !queued;
            // Otherwise the error is shown for user or startup fetches, or for a queued key on the
            // very first fetch, unless shouldSuppressError hides it. A Polling fetch that gets
            // KEY_ONQUEUE with no earlier queue shows nothing but still turns queuing on.
            if (tellUser || ((userInitiatedOrStartup || (queued && notificationLevel == NotificationLevel.FirstTimeEver))
                    && !shouldSuppressError(e))) {
                handleLicenseException(e);
            }
            if (queued) {
                LicenseFactory.setQueuing(true);
            }
        }
        license = null;
        return null;
    }

    private boolean isServerUnreachable(LicenseException e) {
        return e.getError() == ksapi.ErrorMessage.KEY_NOCLIENT ||
                e.getError() == ksapi.ErrorMessage.KEY_SERVERNOTFOUND;
    }

    private boolean shouldSuppressError(LicenseException e) {
        // Errors are hidden only when external polling cannot be disabled and the error is none of
        // KEY_NOCLIENT, NOT_LINKED and TOO_OLD.
        return
                !License.canDisableExternalPolling() &&
                e.getError() != ksapi.ErrorMessage.KEY_NOCLIENT &&
                e.getError() != ksapi.ErrorMessage.NOT_LINKED &&
                e.getError() != ksapi.ErrorMessage.TOO_OLD;
    }

    private String describeUnusableLicense(ManagedLicense licenseContainer) {
        if (licenseContainer.isRegistered()) {
            // A registered license that is not active gets the message about the ultra version;
            // any other gets the expiry message.
            return licenseContainer.getLicenseInformation().getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        } else {
            return "The license file on the server is expired.";
        }
    }

    private String readServerLicenseBytes(boolean notUserInitiated) throws LicenseException {
        // option flags for the KeyServer license checkout
        int options = 1881145344;
        if (License.canDisableExternalPolling()) {
            options |= 0x20000;
        }
        try {
            // obtainingLicense is true only while obtain runs, and the finally block resets it
            // even when obtain throws.
            LicenseFactory.obtainingLicense = true;
            // The returned bytes are decoded with the platform default charset.
            return new String(license.obtain(options, notUserInitiated));
        } finally {
            LicenseFactory.obtainingLicense = false;
        }

    }

    private ManagedLicense parseLicense(String licenseContent) throws IOException, InvalidLicenseException {
        BufferedReader licenseReader = new BufferedReader(new StringReader(licenseContent));

        String ACTSignature = licenseReader.readLine();
        // The first line is kept as the signature, and the second is trimmed as the license line.
        // With fewer than two lines readLine returns null and trim throws, which the caller treats
        // as an invalid key.
        String licenseLine = licenseReader.readLine().trim();

        DateTamperingManager dateTamperingManager = new DateTamperingManager();
        LicenseInformation licenseInformation = ParsedPurchaseLicense.parse(licenseLine, ACTSignature, true);
        return new ManagedLicense(true, dateTamperingManager, licenseInformation, LicenseContext.getCurrent());
    }

    private void showInvalidKeyError() {
        LicenseDialogs.showKeyServerNotice(
                "The license file on the server contains an invalid key.", "Invalid Key", true);
    }

    private void showExpiredError(String errorMessage) {
        LicenseDialogs.showKeyServerNotice(errorMessage, "License Expired", true);
    }

    private void handleLicenseException(LicenseException e) {
        // KEY_ONQUEUE gets the queue dialog, KEY_NOCLIENT or KEY_SERVERNOTFOUND get the setup
        // error, and any other error gets the generic KeyServer message.
        if (e.getError() == ksapi.ErrorMessage.KEY_ONQUEUE) {

            showQueuedLicenseDialog(e);

        } else if (isServerUnreachable(e)) {
            showSwitchToZalravioError(e);
        } else {
            showKeyServerError(e);
        }
    }

    private void showKeyServerError(LicenseException e) {
        LicenseDialogs.showKeyServerNotice(
                "Error getting key from KeyServer: " + e.getMessage(), "Invalid Key", true);
    }

    private void showSwitchToZalravioError(LicenseException e) {
        LicenseDialogs.showKeyServerNotice("Geneious cannot switch to using Zalravio K2 licensing. " + e.getError().getMessage(),
                "KeyAccess Not Set Up Correctly", false);
    }

    private void showQueuedLicenseDialog(LicenseException e) {
        Dialogs.showMessageDialog(e.getError().getMessage() +
                ".  You will be given a license from KeyServer " +
                "when one comes available.", "No Licenses Free");
    }
}
