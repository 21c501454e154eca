/*
 * Decides, after a license check, whether to show trial-expiry, upgrade or congratulation
 * messages, and may swap in a stored non-trial license. notifyTrialStatus first derives two flags:
 * whether the user is in a fading trial, and whether a licensed message is due. For local FlexNet
 * licenses it derives them by comparing the current Pro status with a stored per-user "expired"
 * marker, which it rewrites on each call. For a fading trial it first tries
 * tryUpgradeFromKeyServer and returns true at once if that replaces the license. Otherwise the
 * branch taken depends on LicenseState.isProEnabled(): the enabled branch shows messages and may
 * set a persisted notification flag, and the other branch rechecks the license and clears that
 * flag.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.doctable.DocumentTable;

import java.util.prefs.Preferences;

/**
 * Decides which trial and license status messages to show and keeps the state needed for that.
 */
public class TrialNotifier {
    /**
     * Persisted flag, set when a 7-day trial is found while Pro is enabled and cleared after the
     * later license status check; equals and hashCode read only this flag.
     */
    private final BooleanPreference trialNotification = new BooleanPreference(Preferences.userNodeForPackage(DocumentTable.class), "TRIAL_EXPIRY_NOTIFICATION", false);
    /**
     * Node holding the "expired" marker, which lets a local FlexNet license's Pro status be
     * compared across calls.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(TrialNotifier.class);

    /**
     * Returns true only when a fading trial was replaced by a stored license; every other path
     * returns false. squelchLocks suppresses the licensed message for non-local licenses only, and
     * showMessages gates both message dialogs.
     */
    boolean notifyTrialStatus(boolean squelchLocks, boolean trialFading, boolean showMessages, LicenseState computerLicense) {
        boolean showLicensedMessage = false;
        boolean livingInTrialLand = false;
        // True when the license currently grants Pro status.
        boolean currentlyLocalOrClockwalledTrial = computerLicense.getProStatus().equals(ProStatus.Pro);
        if (computerLicense.getLicense() instanceof LocalFlexNetLicense) {
            // Null when the marker was never written; that case takes the else branch, so the
            // first run with a local FlexNet license shows neither message.
            String registered = preferences.get("expired", null);
            // Only react when the stored state differs from the current one.
            if (registered != null && Boolean.parseBoolean(registered) == currentlyLocalOrClockwalledTrial) {
                // The stored marker is the inverse of the previous Pro status. For example, if the
                // stored value is "true" (not Pro last time) and the license is now Pro, the
                // values match: showLicensedMessage becomes true and livingInTrialLand false. If
                // the stored value is "false" and the license is now not Pro, livingInTrialLand
                // follows trialFading.
                livingInTrialLand = trialFading && !currentlyLocalOrClockwalledTrial;
                showLicensedMessage = currentlyLocalOrClockwalledTrial;
            } else {
                showLicensedMessage = false;
                livingInTrialLand = false;
            }
            // Written after the comparison, so the next call compares against this call's status.
            preferences.putBoolean("expired", !currentlyLocalOrClockwalledTrial);
        } else {
            // Non-local licenses are judged from the current state alone, with no stored
            // comparison.
            livingInTrialLand = trialFading && computerLicense.isTrial();
            showLicensedMessage = currentlyLocalOrClockwalledTrial && !squelchLocks;
        }
        if (livingInTrialLand) {
            // Captured before the upgrade attempt replaces the held license, so the message can
            // name both the old and the new level.
            String originalLevel = computerLicense.getLicense().getLicenseType().getLevel().toString();
            if (tryUpgradeFromKeyServer(computerLicense)) {
                EvolveLicenseHelper.showLicenseUpgradedMessage(computerLicense.getLicense().getLicenseType().getLevel().toString(), originalLevel);
                // Returning here skips every other message and all flag updates.
                return true;
            }
        }
        if (LicenseState.isProEnabled()) {
            // Only a fading TRIAL_7_DAYS license sets the flag; the flag is never cleared in this
            // branch.
            if (livingInTrialLand && computerLicense.getLicense().getLicenseType().equals(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS))
                trialNotification.set(true);
            if (showMessages) {
                // The product name plus " day" is passed to both message helpers.
                String expired = ApplicationInfo.getProductName() + " day";
                String evolve = License.proVersionSuffix();
                if (livingInTrialLand) {
                    if (!computerLicense.isExpired()) {
                        LicenseMessages.showDailyUseExpired(computerLicense, expired);
                    }
                } else if (showLicensedMessage && !TestGeneious.isRunningTest()) {
                    LicenseMessages.showCongratulationsTrialDay(expired, evolve);
                }
            }
        } else if (livingInTrialLand || trialNotification.get()) {
            // A borrowed license is reloaded first, so the status check sees what is currently
            // available.
            if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                LicenseSelector.reloadLicense(false);
            }
            LicenseMessages.checkLicenseStatus(computerLicense);
            // Cleared so that the next call skips this check unless the trial is still fading.
            trialNotification.set(false);
        }
        return false;
    }

    /**
     * Consistent with equals, since both depend only on the notification flag.
     */
    @Override
    public int hashCode() {
        return trialNotification.get() ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrialNotifier && trialNotification.get() == ((TrialNotifier) obj).trialNotification.get();
    }

    /**
     * Succeeds only under the Geneious licensing method, for a user-licensed (not
     * computer-licensed) license, when PreferencesLicenseSource yields an active non-trial
     * license. A load error counts the same as finding no license.
     */
    private boolean tryUpgradeFromKeyServer(LicenseState computerLicense) {
        if (LicensingMethod.getPreferredLicensingMethod() != LicensingMethod.Geneious) {
            return false;
        }
        // Holding this notifier's lock makes the licence check and the replacement one step with
        // respect to other calls on the same instance.
        synchronized (this) {
            if (computerLicense.getLicense().isLicensedToAComputerNotAUser()) {
                return false;
            }

            LicenseState mayBeDownUpgraded;
            try {
                mayBeDownUpgraded = PreferencesLicenseSource.getInstance().readLicense();
            } catch (LicenseSource.LicenseLoadException e) {
                mayBeDownUpgraded = null;
            }

            if (mayBeDownUpgraded == null || mayBeDownUpgraded.isTrial() || !mayBeDownUpgraded.isActive()) {
                return false;
            }
            computerLicense.getLicenseHolder().setLicense(mayBeDownUpgraded, true);
        }
        // Runs outside the lock, after the holder already has the new license.
        computerLicense.update();
        return true;
    }
}
