/*
 * Builds and shows license messages: expiry, trial, subscription, tampering, not-yet-usable,
 * borrowed-expiry and release-confirmation dialogs. It also builds the label and description text
 * for a license. checkLicense sets the licenseChecked flag and uses the license type and usable
 * date to pick which dialog to show. Most dialogs are opened from new threads so callers do not
 * block; the trial and subscription expiry paths first call
 * GeneiousLicenseImplementation.makeSureInitialized on that thread. getLicenseLabel and
 * getLicenseDescription share usableFromText and formatDate to turn dates into text.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.settings.UrlSettings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.DialogActionsBuilder;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class LicenseDialogs {
    /**
     * Appended by getLicenseDescription for a licensee-holding license that is tied to a computer
     * and not served by a license server.
     */
    public static String computerLicenseNote = "<br>This copy of " + ProductInfo.getProductName() + " is licensed for all users of this computer.";

    public static void showExpiredDialog(String title, Component resourceLocator, boolean canRunNormallyUntilRestart) {
        showExpiredDialog(title, resourceLocator, canRunNormallyUntilRestart, null);
    }
    
    public static void showExpiredDialog(String title, Component resourceLocator, boolean canRunNormallyUntilRestart, String ignoreMeReason) {

        Dialogs.DialogAction[] actions = createDialogActions(canRunNormallyUntilRestart, ignoreMeReason);
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(actions, title, resourceLocator, Dialogs.DialogIcon.INFORMATION);
        String storeLocation = UrlSettings.getInstance().getUrl("STORE");
        String message = "<html><b>Your license has expired</b>" +
                "<br><br>If you want to keep using " + Geneious.getName() + ", you can do so by" +
                " purchasing a license (or requesting a quote first) at "+
                "<a href=\"" + storeLocation + "\">" + storeLocation + ".</a>" +
                "<br><br>If you don't activate a license " + Geneious.getName() + " will run with restricted" +
                " features so you can still access and export your data.</html>";

        // The extra 130 pixels widen the dialog when the extra run-normally button is added.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + (canRunNormallyUntilRestart ? 130 : 0));
        if(canRunNormallyUntilRestart) {
            // The remembered-preference key includes the major version, so "Don't show again"
            // applies only within that major version.
            Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, "trialNag_" + ProductInfo.getMajorVersion(), "Don't show again");
        }
        else {
            Dialogs.showDialog(dialogOptions, message);
        }
    }

    private static Dialogs.DialogAction[] defaultDialogActions(boolean addRunNormallyButton) {
        return createDialogActions(addRunNormallyButton, null);
    }

    private static Dialogs.DialogAction[] createDialogActions(boolean addRunNormallyButton, String messageIfRunningInRestrictedMode) {
        // The listener does nothing and performDialogAction returns true for every dialog; only
        // the builder's buttons are used.
        return new DialogActionsBuilder(new SimpleListener() {
            public void objectChanged() {
            }
        }, addRunNormallyButton, messageIfRunningInRestrictedMode) {
            @Override
            protected boolean performDialogAction(GDialog dialog) {
                return true;
            }
        }.getButtons();
    }

    static void showTamperingDialog(int licenseTypeId) {
        String title = "License error";
        // The license type id is shown as an error code so the specific license can be identified
        // from the message.
        Dialogs.showMessageDialog(
                ProductInfo.getProductName() + " has detected tampering with its license system." +
                        " Features have been " +
                        License.restrictedName(false) +
                        " until " + ProductInfo.getProductName() + " restarts. License error code: " + licenseTypeId,
                title, null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Set by checkLicense; isLicenseChecked and isRestrictedMode both return this same flag.
     */
    public static boolean licenseChecked = false;
    public static boolean isLicenseChecked() {
        return licenseChecked;
    }

    /**
     * @return whether the program runs with restricted features because the licence was found unusable
     */
    public static boolean isRestrictedMode() {
        return isLicenseChecked();
    }

    public static void showSubscriptionExpired() {
        showSubscriptionExpiredDialog("Your Subscription Has Expired", subscriptionExpiredMessage());
    }

    /**
     * @see #activationMessage(ManagedLicense)
     */
    public static String buildNotUsableYetMessage(ManagedLicense maybeNull) {
        return activationMessage(maybeNull);
    }

    /**
     * @return whether the user chose to release the current licence
     */
    public static boolean confirmReleaseLicense() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Release License", "Keep License"}, "Release Old License?", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
        // String.valueOf turns a null choice from a closed dialog into "null", which does not
        // match, so closing counts as keeping the license.
        String choice = String.valueOf(Dialogs.showDialog(options, "<html><b>Release your current license for use on another computer?</b><br><br>" +
                " Licenses can only be released a limited number of times. " +
                "Only keep the license if you intend to re-activate it on this computer later.</html>"));
        return "Release License".equals(choice);
    }


    public static void showTrialExpiredDialog() {
        String title="Your trial has expired";
        String message =
                "<p>Your free trial has expired. </p>" +
                        "<p>If you loved it, you can continue using " + Geneious.getName() +
                        " by purchasing a license (or requesting a quote first) at " + ProductInfo.Urls.toHtmlLink(ProductInfo.Urls.getStoreUrl()) + ".</p>";
        showLicenseExpiredDialog(title, message);
    }

    static void checkLicense(ManagedLicense container) {
        licenseChecked = true;
        // The seven-day trial always gets the trial message, even in tests or for cloud licenses.
        if (container.getLicenseInformation().getLicenseType().equals(FreeLicenseType.TRIAL_7_DAYS)) {
            showTrialExpiredDialog();
        }

        else if(!TestGeneious.isRunningTest() && !container.getLicenseInformation().isCloudLicense()) {
            // Other non-cloud licenses outside tests: a usable date already in the past means the
            // subscription ran out; otherwise the license is not usable yet.
            if (container.getLicenseInformation().getDateBecomesUsable().before(new Date()) ) {
                showSubscriptionExpiredDialog("Your Subscription Has Expired", subscriptionExpiredMessage());
            } else {
                showNotUsableYet(container);
            }
        }
    }

    private static void showNotUsableYet(ManagedLicense container) {
        showInfoDialog(activationMessage(container), "License Not Usable Yet");
    }

    /**
     * A null container gives generic wording instead of the formatted usable date.
     */
    public static String activationMessage(ManagedLicense container) {
        return "<p>Your license has been activated, " +
                (container == null ?
                        "but its start date has not yet been reached" :
                        "but its start date is on " + formatDate(container.getLicenseInformation().getDateBecomesUsable())
                ) +
                ".</p>" +
                "<p>" + Geneious.getName() + " will automatically start using your license when its start date is reached.</p>";
    }

    public static void showBorrowedExpiredDialog() {
        String message = "Your borrowed license has expired";
        String title = "Borrowed License Expired";

        Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
    }

    public static String expiredMessage(boolean however) {
        // The however flag only changes the opening words so the text can follow an earlier
        // sentence.
        return (however ? "<p>However, your " : "<p>Your ")+
                " license has expired." +
                "</p><p>If you want to keep using " + ProductInfo.getProductName() + ", you can do so by" +
                " purchasing a license (or requesting a quote first) at " + ProductInfo.Urls.toHtmlLink(ProductInfo.Urls.getStoreUrl()) + "." +
                "</p>";
    }

    public static String subscriptionExpiredMessage() {
        String storeLocation = UrlSettings.getInstance().getUrl("STORE");
        // The store link comes from the STORE url setting, the same source showExpiredDialog uses.
        return "<html><b>Your subscription to " + Geneious.getName() + " has expired.</b>" +
                "<br><br>To continue using " + Geneious.getName() + ", renew your subscription (or request a quote) at "+
                "<a href=\"" + storeLocation + "\">" + storeLocation + ".</a>"  +
                "<br><br>" + Geneious.getName() + " will run with restricted features until activated, so you can still access and export your data.</html>";
    }

    static void showPersonalLicenseExpired(String systemLicenseName, String personalLicenseName) {

        String title = "License expired";
        String message = "Your personal " +
                personalLicenseName + " license has expired. " + ProductInfo.getProductName() + " will now begin using the system-wide " +
                systemLicenseName + " license registered on this computer";

        showInfoDialog(message, title);
    }


    public static void showInfoDialog(String message, String title) {
        showMessageAsync(message, title, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Each call starts its own thread, so several messages may be open at once and their order is
     * not fixed.
     */
    private static void showMessageAsync(final String message, final String title, final Dialogs.DialogIcon icon) {
        // Shown from a separate thread so the caller does not wait for the dialog
        new Thread() {
            public void run() {
                Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), icon);
            }
        }.start();
    }

    private static void showDialogAsync(final Dialogs.DialogOptions options, final String message) {
        // Shown from a separate thread so the caller does not wait for the dialog
        new Thread("Show dialog: " + message) {
            public void run() {
                Dialogs.showDialog(options, message, null);
            }
        }.start();
    }

    static String getLicenseLabel(LicenseInformation licenseInfo, boolean usingServer, boolean licenseEnabled) {
        // The level description is passed through withQueuedLabel first, so a restricted label can
        // read "License Queued".
        String label = withQueuedLabel(licenseInfo.getLicenseType().getLicenseLevelDescription());
        StringBuilder appended = new StringBuilder();
        // Cloud licenses get no date, version or disabled suffix, only the label and any Beta
        // marker.
        if(!licenseInfo.isCloudLicense()) {
            Date expiryDate = licenseInfo.getExpiryDate();
            if (expiryDate != null) {
                if (usingServer) {
                    // On a license server the seven-day trial is shown under the free license name
                    // instead of a date suffix.
                    if (licenseInfo.getLicenseType().equals(FreeLicenseType.TRIAL_7_DAYS)) {      // Don't use "Trial"
                        label = FreeLicenseType.FREE.getLicenseLevelDescription();
                    } else {
                        appended.append(usableFromText(licenseInfo.getStartDate()));
                    }
                } else {
                    final long oneDay = 24 * 60 * 60 * 1000L;
                    final long mediumLimit = oneDay * 30;
                    // The absolute difference means an expiry up to 30 days either side of now
                    // counts as near.
                    long millisLeft = Math.abs(expiryDate.getTime() - System.currentTimeMillis());

                    if (millisLeft <= mediumLimit) {
                        // Examples: 12 hours left gives " - less than 1 day left" for a trial and
                        // " - Expires in less than 1 day" otherwise; more than 30 days adds
                        // nothing.
                        String timeRemaining = millisLeft < oneDay ? "less than 1 day" : Utils.getNiceTimeDifference(expiryDate, 6, 2);

                        appended.append(licenseInfo.getLicenseType().isTrialLicense() ?
                                " - " + timeRemaining + " left" :
                                " - Expires in " + timeRemaining);
                    }
                }
            }
            else if(licenseInfo.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false) != null) {
                appended.append(" - Your license does not cover this version");
            }
            if(!licenseEnabled) {
                appended.append(" - disabled");
            }
        }

        // " Beta" goes between the label and the suffixes, e.g. label + " Beta - disabled".
        return label + (BuildInfo.isBeta() ? " Beta" : "") + appended;
    }

    // While licenses are queueing, the restricted label is shown as "License Queued"
    public static String withQueuedLabel(String label) {
        // Only applies while GeneiousLicenseImplementation reports queueing and the label contains
        // the restricted name.
        if(GeneiousLicenseImplementation.isQueueing() && label.contains(License.restrictedName(true))) {
            label = label.replace(License.restrictedName(true), "License Queued");
        }
        return label;
    }

    public static String getLicenseDescription(LicenseInformation licenseInfo,  boolean usingServer, boolean licenseEnabled) {
        String description = licenseInfo.getDescription();
        int ultraVersion = licenseInfo.getUltraVersion();

        Date expiryDate = licenseInfo.getExpiryDate();
	    // A cloud license replaces the whole base description; the disabled and licensee parts may
	    // still be appended after it.
	    if(licenseInfo.isCloudLicense()) {
		    description = "Cloud subscription";
	    }
        else if(expiryDate != null) {
            // On a server the usable date is shown, or " - expired" once that date has passed.
            if (usingServer) {
                description += usableFromText(licenseInfo.getDateBecomesUsable());
            }
            else {
               String expiryString = formatDate(expiryDate);
               // Purchased licenses read like "… subscription - expires" followed by the formatted
               // date.
               description += (licenseInfo.isPurchased() ? " subscription" : "") +
                        " - expires " + expiryString;
            }
        }
        else if(ultraVersion != -1) {
            String message = licenseInfo.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
            if(message != null) {
                description += "<br>" + "<b>" + message + ".</b>";
            }
        }
        if(!licenseEnabled) {
            description += " disabled";
        }
        if(licenseInfo.hasLicensee()) {
            description += "<br>Registered to <b>" + licenseInfo.getLicenseeName() + "</b>";
            // The computer-wide note is skipped for licenses served by a license server.
            if(!licenseInfo.isUsingLicenseServer() && licenseInfo.isLicensedToAComputerNotAUser()) {
                description += computerLicenseNote;

            }
        }

        return description;
    }

    private static String usableFromText(Date startDate) {
        // A start date equal to or before now reads " - expired" even though the license may still
        // be usable.
        return startDate.after(new Date()) ? " - usable from " + formatDate(startDate) : " - expired";
    }

    private static String formatDate(Date startDate) {
        String return_value;
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
        // across the dialog threads; it gives a two-digit day, full month name and four-digit year
        // in the default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy");
        return_value = format.format(startDate);
        return return_value;
    }

    public static void showKeyServerNotice(String message, String feature, boolean addCheckbox) {
        // invokeLater runs the task on the Swing event thread.
        SwingUtilities.invokeLater(new StartupDialogTask(feature, addCheckbox, message));
    }

    private static void showLicenseExpiredDialog(final String title, final String message) {
        // Initialization runs on this new thread, and the dialog itself then opens on yet another
        // thread through showDialogAsync.
        new Thread("Show license expired dialog") {
            public void run() {
                GeneiousLicenseImplementation.makeSureInitialized();
                LicenseDialogs.showDialogAsync(new Dialogs.DialogOptions(
                        LicenseDialogs.defaultDialogActions(true), title, null, Dialogs.DialogIcon.INFORMATION),
                        "<html>" + message +
                        "<p>If you don't activate a license " + Geneious.getName() + " will run with " + License.restrictedName(false) +
                                " features so you can still access and export your data.</p></html>");
            }
        }.start();
    }

    private static void showSubscriptionExpiredDialog(final String title, final String message) {
        new Thread("Show subscription expired dialog") {
            public void run() {
                GeneiousLicenseImplementation.makeSureInitialized();
                // Unlike the trial path, the buttons carry the "Run in Restricted Mode" text.
                LicenseDialogs.showDialogAsync(new Dialogs.DialogOptions(
                        LicenseDialogs.createDialogActions(true, "Run in Restricted Mode"), title, null, Dialogs.DialogIcon.INFORMATION
                ), message);
            }
        }.start();
    }
}
