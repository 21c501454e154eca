/*
 * Builds the text and dialogs for license expiry, tampering, start dates and release, along with
 * short strings describing a license's level and details. Some show methods run the dialog on a
 * new thread so the caller returns at once. showExpiredDialog, showTamperingError,
 * showBorrowedLicenseExpired and confirmReleaseLicense call Dialogs on the calling thread instead,
 * and showKeyServerPrompt first moves to the Swing event thread. applyExpiredLicense is the branch
 * point for an expired license. It sets the shared restrictedMode flag and picks the trial,
 * subscription or not-yet-usable message. The describe methods assemble labels from
 * LicenseInformation, adding start, expiry, version, licensee and system-wide notes.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppInfo;
import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ListenerDialogChoice;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

/**
 * Builds and shows license related dialogs and messages.
 *
 */
public class LicenseDialogs {

    /**
     * HTML fragment appended by describeLicense for a computer-bound license not served by a
     * license server.
     */
    public static String systemWideNotice = "<br>This copy of " + AppInfo.getName() + " is licensed for all users of this computer.";

    /**
     * The options variant with no alternate continue label.
     */
    public static void showExpiredDialog(String message, Component parent, boolean allowDisable) {
        showExpiredDialogWithOptions(message, parent, allowDisable, null);
    }

    private static void showExpiredDialogWithOptions(String message, Component parent, boolean allowDisable, String alternateContinueChoice) {
        Dialogs.DialogAction[] choices = buildActions(allowDisable, alternateContinueChoice);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(choices, message, parent, Dialogs.DialogIcon.INFORMATION);

        // The STORE configuration property serves as both the link target and the visible link
        // text.
        String str = Configuration.getInstance().getProperty("STORE");
        String warning = "<html><b>Your license has expired</b><br><br>If you want to keep using " + Geneious.getName() + ", you can do so by purchasing a license (or requesting a quote first) at <a href=\"" + str + "\">" + str + ".</a><br><br>If you don't activate a license " + Geneious.getName() +  " will run with restricted features so you can still access and export your data.</html>";
        // Widens the dialog by 130 pixels only when the remember-my-preference checkbox is shown.
        options.setMaxWidth(options.getMaxDimensions().width + (allowDisable ? 130 : 0));    // 130 allows for the checkbox text

        if(allowDisable) {
            // The preference key includes the application version, so a Don't show again choice is
            // stored per version.
            Dialogs.showDialogWithRememberMyPreference(options, warning, "trialNag_" + AppInfo.getVersion(), "Don't show again");
        }
        else {
            Dialogs.showDialog(options, warning);
        }
    }

    private static Dialogs.DialogAction[] buildDefaultActions(boolean allowDisable) {
        return buildActions(allowDisable, null);
    }

    /**
     * The Runnable does nothing and onChosen returns true for every choice. Only the action list
     * from ListenerDialogChoice is used, shaped by allowDisable and the optional continue label.
     */
    private static Dialogs.DialogAction[] buildActions(boolean allowDisable, String alternateContinueChoice) {
        return new ListenerDialogChoice(new Runnable() {
            public void run() {
            }
        }, allowDisable, alternateContinueChoice) {
            @Override
            protected boolean onChosen(GDialog dialog) {
                return true;
            }
        }.getActions();
    }

    /**
     * Shown on the calling thread with a null parent.
     */
    static void showTamperingError(int errorCode) {
        Dialogs.showMessageDialog(AppInfo.getName() + " has detected tampering with its license system. " +
                "Features have been " + License.restrictedName(false) + " until " + AppInfo.getName() + " restarts. " +
                "License error code: " + errorCode,
                "License error", null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Set by applyExpiredLicense and never cleared in this class, and shared by every caller since
     * it is static.
     */
    public static boolean restrictedMode = false;

    public static boolean isRestrictedMode() {
        return restrictedMode;
    }

    public static void showTrialExpired() {
        showLicenseExpiredDialog("Your trial has expired", "<p>Your free trial has expired. </p><p>If you loved it, you can continue using " + Geneious.getName() +  " by purchasing a license (or requesting a quote first) at " + AppInfo.Links.getUrl(AppInfo.Links.store()) + ".</p>");
    }

    /**
     * restrictedMode is set before any check, so it becomes true even when no dialog appears, as
     * for cloud licenses or while tests run. The 7-day trial always gets the trial message. Other
     * licenses get the subscription message once their usable date has passed, and the
     * not-yet-usable message otherwise.
     */
    static void applyExpiredLicense(ActiveLicense badLicense) {
        restrictedMode = true;
        boolean isTrial = badLicense.getLicenseInformation().getLicenseType().equals(FreeLicenseType.TRIAL_7_DAYS);
        if(isTrial) {
            showTrialExpired();
        }
        else if(!TestGeneious.isRunningTest() && !badLicense.getLicenseInformation().isCloudLicense()) {
            // A usable date equal to now falls to the not-usable-yet branch, since before is
            // strict.
            if(badLicense.getLicenseInformation().getDateBecomesUsable().before(new Date())) {
                showSubscriptionExpired();
            }
            else {
                showNotUsableYet(badLicense);
            }
        }
    }

    private static void showNotUsableYet(ActiveLicense activeLicense) {
        showInfoDialog(buildNotUsableYetMessage(activeLicense), "License Not Usable Yet");
    }

    /**
     * With null it gives a general sentence without a date.
     */
    public static String buildNotUsableYetMessage(ActiveLicense maybeNull) {
        return "<p>Your license has been activated, " + (maybeNull == null ? "but its start date has not yet been reached" : "but its start date is on " + formatDate(maybeNull.getLicenseInformation().getDateBecomesUsable())) + ".</p>" +
        "<p>" + Geneious.getName() + " will automatically start using your license when its start date is reached.</p>";
    }

    public static void showBorrowedLicenseExpired() {
        Dialogs.showMessageDialog("Your borrowed license has expired", "Borrowed License Expired", null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * With conjunction true the sentence opens with However, to follow an earlier statement.
     */
    public static String buildExpiredMessage(boolean conjunction) {
        String type = conjunction ? "<p>However, your " : "<p>Your ";
        return type + " license has expired." +
        "</p><p>If you want to keep using " + AppInfo.getName() + ", you can do so by purchasing a license (or requesting a quote first) at " + AppInfo.Links.getUrl(AppInfo.Links.store()) + "." +
        "</p>";
    }

    private static String buildSubscriptionExpiredMessage() {
        String str = Configuration.getInstance().getProperty("STORE");
        return "<html><b>Your subscription to " + Geneious.getName() + " has expired.</b><br>" +
                        "<br>To continue using " + Geneious.getName() + ", renew your subscription at <a href=\"" + str + "\">" + str + ".</a><br><br>" + Geneious.getName() + " will run with restricted features until activated, so you can still access and export your data.</html>";
    }

    public static String buildReleaseConfirmMessage() {
        return "<html><b>Are you sure you want to release your license? </b><br><br>Licenses can only be released a limited number of times. </a><br><br>";
    }

    /**
     * The first argument names the new system-wide level and the second the expired personal one,
     * which the message mentions first.
     */
    static void showPersonalLicenseExpired(String licenseToBeginUsing, String expiredLicense) {
        showInfoDialog("Your personal " + expiredLicense + " license has expired. " + AppInfo.getName() + " will now begin using the system-wide " + licenseToBeginUsing + " license registered on this computer", "License expired");
    }

    /**
     * Shows an information message on a background thread.
     */
    public static void showInfoDialog(String message, String title) {
        showMessageAsync(message, title, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Each call starts its own thread, so the caller never waits for the dialog.
     */
    private static void showMessageAsync(final String message, final String title, final Dialogs.DialogIcon icon) {
        new Thread(() -> Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), icon)).start();
    }

    /**
     * The thread is named after the message, and showDialog gets a null third argument.
     */
    private static void showOptionsDialog(final Dialogs.DialogOptions options, final String message) {
        new Thread("Show dialog: " + message) {
            @Override
            public void run() {
                Dialogs.showDialog(options, message, null);
            }
        }.start();
    }

    /**
     * Cloud licenses get only the level name. For others with an expiry date, the 7-day trial
     * shows the free level name, other trials a start-date note, and non-trials a countdown within
     * 30 days. Example: 10 days left gives Expires in plus the Utils.formatTimeUntil text, and 12
     * hours gives less than 1 day.
     */
    static String describeLicenseLevel(LicenseInformation licenseInfo, boolean isTrial, boolean usable) {
        String level = toQueuedLabel(licenseInfo.getLicenseType().getLicenseLevelDescription());
        StringBuilder message = new StringBuilder();
        if(!licenseInfo.isCloudLicense()) {
            Date date = licenseInfo.getExpiryDate();
            if (date != null) {
                if(isTrial) {
                    if(licenseInfo.getLicenseType().equals(FreeLicenseType.TRIAL_7_DAYS)) {
                        level = FreeLicenseType.FREE.getLicenseLevelDescription();
                    } else {
                        message.append(describeStartDate(licenseInfo.getStartDate()));
                    }
                }
                else {
                    // Thirty days is 2,592,000,000 ms, above the int range, so the L suffix keeps
                    // the product in long arithmetic.
                    long thirtyDays = 1000L * 60 * 60 * 24 * 30;
                    // An absolute value, so expiry dates up to 30 days on either side of now pass
                    // the check below.
                    long timeRemaining = Math.abs(date.getTime() - System.currentTimeMillis());
                    if(timeRemaining <= thirtyDays) {
                        String expiresDate = timeRemaining < 24 * 60 * 60 * 1000 ? "less than 1 day" : Utils.formatTimeUntil(date, 6, 2);
                        // Trial types read as time left, other types as Expires in.
                        message.append(licenseInfo.getLicenseType().isTrialLicense()
                        ? (" - " + expiresDate + " left") : (" - Expires in " + expiresDate));
                    }
                }
            } else if (licenseInfo.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false) != null) {
                // Only reached when there is no expiry date and the version message is non-null.
                message.append(" - Your license does not cover this version");
            }

            // Added after any countdown, and only for non-cloud licenses.
            if(!usable) {
                message.append(" - disabled");
            }
        }

        // The Beta suffix sits between the level name and the details.
        return level + (com.nordedex.geneious.common.BuildInfo.isBeta() ? " Beta" : "") + message;
    }

    /**
     * While licensing is queueing, replaces the restricted-mode name inside a label, such as the
     * bracketed part of the FREE description, with License Queued. Otherwise the input is returned
     * unchanged.
     */
    public static String toQueuedLabel(String input) {
        if (GeneiousLicenseImplementation.isQueueing() && input.contains(License.restrictedName(true))) {
           input = input.replace(License.restrictedName(true), "License Queued");
       }
       return input;
        }

    /**
     * Starts from the license description, except for cloud licenses, which get a fixed label.
     * isExpired chooses a start-date note over the expiry date. The version warning is checked
     * only with no expiry date and getUltraVersion not -1. The disabled, licensee and system-wide
     * parts are added for every license, cloud included.
     */
    public static String describeLicense(LicenseInformation licenseInfo, boolean isExpired, boolean isDateValid) {
        String message;
        message = licenseInfo.getDescription();
        int ultraVersion = licenseInfo.getUltraVersion();
        Date date = licenseInfo.getExpiryDate();
        if (licenseInfo.isCloudLicense()) {
            message = "Cloud subscription";
        } else if(date != null) {
            if(isExpired) {
                // Shows the usable-from date if it is still ahead, otherwise expired.
                message += describeStartDate(licenseInfo.getDateBecomesUsable());
            }
            else {
                String expdate = formatDate(date);
                // Purchased licenses insert subscription before the expiry date, which is in dd
                // MMMM yyyy form.
                message += (licenseInfo.isPurchased() ? " subscription" : "") + " - expires " + expdate;
            }
        }
        else if(ultraVersion != -1) {
            String warning = licenseInfo.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
            if(warning != null) {
                message += "<br><b>" + warning + ".</b>";
            }
        }
        if(!isDateValid) {
            message += " disabled";
        }

        if(licenseInfo.hasLicensee()) {
            message += "<br>Registered to <b>" + licenseInfo.getLicenseeName() + "</b>";
        }

        boolean licensedToMachineNotSelf = !licenseInfo.isUsingLicenseServer() && licenseInfo.isLicensedToAComputerNotAUser();
        if(licensedToMachineNotSelf) {
            message += systemWideNotice;
        }

        return message;
    }

    /**
     * A date not strictly after now, including the current instant, counts as expired.
     */
    private static String describeStartDate(Date date) {
        if(date.after(new Date())) {
            return " - usable from " + formatDate(date);
        }
        else {
            return " - expired";
        }
    }

    private static String formatDate(Date date) {
        // A new formatter per call means none is shared between the dialog threads, and the month
        // name follows the default locale.
        return new SimpleDateFormat("dd MMMM yyyy").format(date);
    }

    /**
     * Builds the options on the event thread, then shows the dialog on a new thread and, once it
     * returns, switches the preferred licensing method if the box is ticked. When showPreferences
     * is false the box is not passed to the dialog, so it stays unticked and the method is
     * unchanged.
     */
    public static void showKeyServerPrompt(final String message, final String title, final boolean showPreferences) {
        SwingUtilities.invokeLater(() -> {
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);

            JCheckBox option = new JCheckBox("Do not try to connect to KeyServer on startup");

            final JCheckBox optionIfRequired = showPreferences ? option : null;
            new Thread(() -> {
                Dialogs.showDialog(options, message, optionIfRequired);
                if(option.isSelected()) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                }
            }).start();
        });
    }

    /**
     * makeSureInitialized runs on this thread first, then showOptionsDialog starts a second thread
     * for the dialog itself.
     */
    private static void showLicenseExpiredDialog(final String title, final String message) {
        new Thread("Show license expired dialog") {
            public void run() {
                GeneiousLicenseImplementation.makeSureInitialized();
                showOptionsDialog(new Dialogs.DialogOptions(buildDefaultActions(true), title, null, Dialogs.DialogIcon.INFORMATION), "<html>" + message + "<p>If you don't activate a license " + Geneious.getName() +  " will run with " + License.restrictedName(false) +  " features so you can still access and export your data.</p></html>");
            }
        }.start();
    }

    /**
     * The message is built on the caller's thread, and the continue choice is labelled Run in
     * Restricted Mode.
     */
    public static void showSubscriptionExpired() {
        final String title = "Your Subscription Has Expired";
        final String message = buildSubscriptionExpiredMessage();

        new Thread("Show subscription expired dialog") {
            @Override
            public void run() {
                GeneiousLicenseImplementation.makeSureInitialized();
                showOptionsDialog(new Dialogs.DialogOptions(buildActions(true, "Run in Restricted Mode"), title, null, Dialogs.DialogIcon.INFORMATION), message);
            }
        }.start();
    }

    /**
     * Blocks until answered. Only the exact Release License label returns true, so Keep License or
     * a dialog closed without a choice returns false.
     */
    public static boolean confirmReleaseLicense() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Release License", "Keep License"}, "Release Old License?", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
        String choice = Dialogs.showDialog(options, "<html><b>Release your current license for use on another computer?</b><br><br>" +
                " Licenses can only be released a limited number of times. " +
                "Only keep the license if you intend to re-activate it on this computer later.</html>");
        return "Release License".equals(choice);
    }
}
