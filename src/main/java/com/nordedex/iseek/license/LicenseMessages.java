/*
 * Builds and shows the user-facing license texts: registration and trial offers, expiry and
 * not-yet-usable notices, and one-line descriptions and summaries of a license. Most notices run
 * on a newly started thread through showMessageAsync or showDialogAsync, so callers return without
 * waiting for the dialog; showTrialOffer is the blocking exception. checkLicenseStatus picks the
 * notice that fits a license that cannot be used. The nested RegistrationDialogs supplies the
 * expiry dialog, its two actions and a shared HTML footer.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.Component;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LicenseMessages {
    /**
     * Built once during class initialization from the product names and purchase link, then reused
     * by both the registration dialog and the trial offer.
     */
    private static final String trialOfferHtml =  "<html>You are entitled to a <b>free</b> " + getTrialPeriodName() + " trial of " +
                License.proVersionName() + ", including great features such as sequence editing," +
                " cloning, contig assembly and much more!<br><br>" +
                "When your trial ends, the program will revert to " + License.freeVersionName() + ", but" +
                " you won't lose any data and you can unlock the Pro features any time by" +
                " purchasing a license from " + BuildInfo.purchaseSite.link(BuildInfo.purchaseSite.getUrl()) + ".</html>";

    /**
     * Settings key handed to the don't-show-again dialog, so once the user ticks it the trial-day
     * greeting is suppressed.
     */
    private static final String dontShowAgainKey = "ALERT_GENEIOUS_DAY";

    /**
     * Eligible users get the trial offer with three choices; others are told to buy and get two.
     * The dialog runs on a TrialOfferThread, which receives the trial button label so it can
     * recognise that choice.
     */
    public static void showRegistrationDialog(final Frame parent, final JComponent rootPane) {
        final String productName = License.proVersionName();
        final String closeButton = "Close";
        final String trialButton = "Start " + License.proVersionSuffix() + " Trial";
        // The free-version choice shares the Close label, so closing and choosing the free version
        // give the same result.
        final String useFree = closeButton;
        final String enterLicenseButton = "Enter a License";
        final String html;
        final String[] options;
        if(GeneiousLicenseImplementation.isEligibleForTrial()) {
            html = trialOfferHtml;
            options = new String [] {trialButton, enterLicenseButton, useFree};
        } else {
            html = "<html>To continue using " + productName + " and all of its great features such as sequence editing," +
                " primer design and contig assembly you need to purchase a license.<br><br>If you have already purchased, click on Enter a License, otherwise visit " +
                BuildInfo.purchaseSite.link(BuildInfo.purchaseSite.getUrl()) + " to purchase online now.";
            options = new String [] {enterLicenseButton, useFree};
        }

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Register " + productName, parent);

        new TrialOfferThread(dialogOptions, html, rootPane, trialButton).start();
    }

    /**
     * Must only be called for trial-eligible users, otherwise it throws. It blocks until the
     * dialog closes, and any answer other than the trial button, including a plain close, starts
     * nothing.
     */
    public static void showTrialOffer(String title, Component parent, String noTrialButtonText) {
        if(!GeneiousLicenseImplementation.isEligibleForTrial()) {
            throw new IllegalStateException("User is not eligible for a trial");
        }
        final String trialButton = "Start " + License.proVersionSuffix() + " Trial";
        String result = (String) Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{trialButton, noTrialButtonText}, title, parent, Dialogs.DialogIcon.NO_ICON), trialOfferHtml);
        if(trialButton.equals(result)) {
            GeneiousLicenseImplementation.startTrial();
        }
    }

    static void showTamperingError(final int errorCode) {
        Dialogs.showMessageDialog(BuildInfo.getProductName() + " has detected tampering with its license system. The "
                + License.proVersionSuffix() + " features have been disabled until " + BuildInfo.getProductName() + " restarts. "
                +"License error code: " + errorCode, "License error", null, Dialogs.DialogIcon.WARNING);
    }

    public static void showTrialExpiredMessage() {
        RegistrationDialogs.showLicenseExpiredDialog("Your trial license has expired.",
            "<p>Your free " + License.proVersionSuffix() + " trial has expired. " +
            "</p>" +
            "<p>If you loved it, you can unlock the Pro features for as long as you like by purchasing a license (" +
            "or requesting a quote first!) at " + BuildInfo.purchaseSite.link(BuildInfo.purchaseSite.getUrl()) + ".</p>");
    }

    public static String getTrialPeriodName() {
        return "14 day";
    }

    /**
     * The order of checks matters: a 7-day trial always gets the trial-expired notice whatever its
     * dates. Test runs get nothing. A usable date already past means expired, and a future one
     * means not usable yet.
     */
    static void checkLicenseStatus(LicenseState licenseState) {
        if(licenseState.getInformation().getLicenseType().equals(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS)) {
            LicenseMessages.showTrialExpiredMessage();
        } else if(TestGeneious.isRunningTest()) {
            //don't do stuff that won't work during tests
        } else if(licenseState.getInformation().getDateBecomesUsable().before(new Date())) {
            LicenseMessages.showLicenseExpired();
        } else {
            showNotUsableYet(licenseState);
        }
    }

    private static void showNotUsableYet(LicenseState licenseState) {
        LicenseMessages.showInfoMessage(getNotUsableYetMessage(licenseState), "License Not Usable Yet");
    }

    /**
     * With a null state only the generic sentence is produced; otherwise the usable date is
     * formatted like "05 March 2024".
     */
    public static String getNotUsableYetMessage(LicenseState licenseState) {
        return "<p>Your " + License.proVersionName() + " license has been registered, " +
                    (licenseState == null
                        ? "but its start date has not yet been reached"
                        :   "but it will not give you access to " +
                            License.proVersionSuffix() + " features" +
                            " until " + formatDate(licenseState.getInformation().getDateBecomesUsable()) + ".</p>" +
                            "<p>Geneious will automatically start using your license when its start date is reached.</p>"
                    );
    }

    public static void showBorrowedLicenseExpired() {
        Dialogs.showMessageDialog("Your borrowed license has expired", "Borrowed License Expired", null, Dialogs.DialogIcon.INFORMATION);
    }

    public static void showLicenseExpired() {
        RegistrationDialogs.showLicenseExpiredDialog("Your License Has Expired", LicenseMessages.getLicenseExpiredMessage(false));
    }

    /**
     * With anotherFollows true the text starts "However, your", so it reads as a continuation of a
     * preceding message.
     */
    public static String getLicenseExpiredMessage(boolean anotherFollows) {
        String message = anotherFollows ? "<p>However, your " : "<p>Your ";
        message += License.proVersionName() + " license has expired.</p>" +
            "<p>If you want to keep using the " + License.proVersionSuffix() + " features of " + BuildInfo.getProductName() +
            ", you can do so by purchasing another license (" +
            "or requesting a quote first!) at " + BuildInfo.purchaseSite.link(BuildInfo.purchaseSite.getUrl()) + ".</p>";
        return message;
    }

    /**
     * Shown from a new thread so the caller is not blocked while the dialog is open.
     */
    static void showCongratulationsTrialDay(String todayName, String license) {
        final String message = "Congratulations! Today is " + todayName + ". This means that today, " +
                        "you can try out the " + license + " features for free. Congratulations, " +
                        "and happy researching!\n\n" +
                        "The Helixsoft development team.\n";
        new Thread() {

            public void run() {
                Dialogs.showOkDialogWithDontShowAgain(null, dontShowAgainKey, message, BuildInfo.getProductName() + " day");
            }
        }.start();
    }

    static void showDailyUseExpired(LicenseState licenseState, String todayName) {
        LicenseMessages.showInfoMessage("Your " + licenseState.getInformation().getLicenseType().getLicenseLevelDescription() + " license has expired. " +
                "Luckily for you, today is " + todayName + ", which means that you get " +
                "another day's use of your license. After that, you will have to purchase a license.\n\n" +
                "The Helixsoft development team.\n", "License expired");
    }

    static void showPersonalLicenseExpired(String systemVersion, String personalVersion) {
        LicenseMessages.showInfoMessage("Your personal " + personalVersion + " license has expired. " +
                    BuildInfo.getProductName() + " will now begin using the system-wide " + systemVersion + " license " +
                    "registered on this computer", "License expired");
    }

    public static void showInfoMessage(String message, String title) {
        showMessageAsync(message, title, Dialogs.DialogIcon.INFORMATION);
    }

    static void showMessageAsync(final String message, final String title, final Dialogs.DialogIcon icon) {
        new Thread() {

            public void run() {
                Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), icon);
            }
        }.start();
    }

    static void showDialogAsync(final Dialogs.DialogOptions options, final String message) {
        new Thread() {
            @Override
            public void run() {
                Dialogs.showDialog(options, message, null);
            }
        }.start();
    }

    /**
     * Produces "<level> <version>[ Beta]" followed by suffixes. For partner builds with an expiry
     * date, a 7-day trial is described at the FREE level; any other license gets a usable-from or
     * expired note. For other builds, remaining time is added only within 30 days of expiry on
     * either side because of Math.abs. A license with no expiry gets the upgrade note only when
     * appendBlurb is set.
     */
    static String getLicenseDescription(LicenseInformation li, boolean partnerVersion, boolean enabled, boolean appendBlurb) {
        String licenseDesc = li.getLicenseType().getLicenseLevelDescription();

        StringBuffer result = new StringBuffer();
        if (!li.getLicenseType().isForCommercialUse()) {
            result.append(" - For non-commercial use only");
        }

        Date expiryDate = li.getExpiryDate();
        if (expiryDate != null) {
            if (partnerVersion) {
                if(li.getLicenseType().equals(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS)) {
                    licenseDesc = LicenseTypeIssuedByGeneious.FREE.getLicenseLevelDescription();
                } else {
                    result.append(describeUsableFrom(li.getStartDate()));
                }
            } else {
                // The products are computed in long: 86,400,000 ms per day times 30 gives
                // 2,592,000,000, which exceeds the int maximum of 2,147,483,647.
                long mSecsInDay = 1000L * 60L * 60L * 24L;
                long oneMonth = mSecsInDay * 30;
                long diff = Math.abs(expiryDate.getTime() - System.currentTimeMillis());
                // Example: an expiry 10 days ahead gives about 864,000,000 ms, which is under the
                // month limit, so " - Expires in ..." is appended, or " - ... left" for trial
                // types.
                if (diff <= oneMonth) {
                    String text;
                    if (diff < mSecsInDay) {
                        text = "less than 1 day";
                    } else {
                        text = SettingsFlusher.formatTimeLeft(expiryDate, 6, 2);
                    }
                    String remaining;
                    if (li.getLicenseType().isTrialLicense()) {
                        remaining = " - " + text + " left";
                    } else {
                        remaining = " - Expires in " + text;
                    }
                    result.append(remaining);
                }
            }
        } else if (appendBlurb) {
            result.append(" - Your license does not support upgrades for this version");
        }
        if (!enabled) {
            result.append(" - disabled");
        }
        String betaBlurb = BuildType.isBeta() ? " Beta" : "";
        return licenseDesc + " " + BuildInfo.getVersion() + betaBlurb + result;
    }

    /**
     * Adds the expiry or usable-from note, then a licensee line. The all-users note appears only
     * for a computer-bound license that is not served by a license server.
     */
    static String getLicenseSummary(LicenseInformation li, boolean partnerVersion, boolean enabled) {
        String s = li.getDescription();
        Date expiryDate = li.getExpiryDate();

        if (expiryDate != null) {
            if (partnerVersion) {
                s += describeUsableFrom(li.getDateBecomesUsable());
            } else {
                String expiry = formatDate(expiryDate);
                s += " - expires " + expiry;
            }
        }

        if (!enabled) {
            s += " disabled";
        }
        if(li.hasLicensee()) {
            s += "<br>Registered to <b>" + li.getLicenseeName() + "</b>";

            if(!li.isUsingLicenseServer() && li.isLicensedToAComputerNotAUser()) {
                s += "<br>This copy of " + BuildInfo.getProductName() + " is licensed for all users of this computer.";
            }
        }
        return s;
    }

    /**
     * Any start date not in the future, including one exactly now, is reported as " - expired".
     */
    private static String describeUsableFrom(Date startDate) {
        if (startDate.after(new Date())) {
            return " - usable from " + formatDate(startDate);
        } else {
            return " - expired";
        }
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe and these
     * messages are built on several threads.
     */
    private static String formatDate(Date d) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy");
        return format.format(d);
    }

    /**
     * Runs on the Swing event thread, after events already queued there.
     */
    public static void showMessageLater(final String message, final String title, final boolean showBlockUntilClosed) {
        SwingUtilities.invokeLater(new MessageLaterRunnable(title, showBlockUntilClosed, message));
    }

    private static class RegistrationDialogs {
        /**
         * Initialization and dialog creation happen off the caller's thread, so callers may be on
         * the event thread or inside license loading without blocking.
         */
        static void showLicenseExpiredDialog(final String title, final String content) {
            new Thread("Show license expired dialog") {
                @Override
                public void run() {
                    GeneiousLicenseImplementation.makeSureInitialized();
                    showDialogAsync(
                        createOptions(title),
                        wrapInHtml(content));
                }
            }.start();
        }

        /**
         * Always returns true, so the dialog closes once the activation UI has been opened.
         */
        private static boolean acceptRegistration(JComponent rootPane) {
            LicenseActivator.activateLicense(rootPane, true);
            return true;
        }

        /**
         * Returning true just closes the dialog; keeping the free version needs no further action.
         */
        static Dialogs.DialogAction useFreeVersionAction = new Dialogs.DialogAction("Use " + License.freeVersionName()) {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        private static Dialogs.DialogAction enterLicenseAction = new Dialogs.DialogAction("Enter a License") {
            public boolean performed(GDialog dialog) {
                return acceptRegistration(dialog.getRootPane());
            }
        };
        static final Dialogs.DialogAction[] dialogActions = {useFreeVersionAction, enterLicenseAction};

        private static Dialogs.DialogOptions createOptions(String title) {
            return new Dialogs.DialogOptions(dialogActions, title, null, Dialogs.DialogIcon.INFORMATION);
        }

        /**
         * Appended by wrapInHtml after every expiry message body, before the closing html tag.
         */
        private static String footerHtml = "<p>Any questions?  Email " +
                "<a href=\"mailto:" + BuildInfo.getSupportEmail() + "\">" + BuildInfo.getSupportEmail() + "</a>" +
                "<br>Any comments?  Email " +
                "<a href=\"mailto:" + BuildInfo.getCommentsEmail() + "\">" + BuildInfo.getCommentsEmail() + "</a>" +
                "</p>" +
                "<p>Note: Academics may continue to use " + License.freeVersionName() + " " +
                "academically for free.</p>";

        private static String wrapInHtml(String body) {
            return
                "<html>" +
                    body +
                    footerHtml +
                "</html>";
        }
    }
}
