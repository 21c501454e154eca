/*
 * Decides whether each plugin license is usable and keeps the result in a shared cache keyed by
 * license. checkLicense picks a source from the type saved in preferences. On first use it tries a
 * floating server checkout, then a locally activated checkout, then a trial, and saves whichever
 * first gives a non-None status; later calls go straight to that source. Each source is wrapped in
 * a LicenseState whose getStatus reports Active, None or Limbo. checkPluginLicense reads only the
 * cached state, so checkLicense must run for a license first. A daily timer releases and rechecks
 * every cached entry, and other entry points build summaries and list, return or release
 * activations.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationFeature;
import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.activation.records.ActivationRecord;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License.PluginLicense;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.LicenseMenuActions;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationExecution;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.utilities.SettingsFlusher;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JTextPane;

/**
 * Manages license checking for plugins.
 */
public class PluginLicenseManager {

    /**
     * Shared by the entry points and the refresh timer thread, and most accesses lock on the map
     * itself. It holds one entry per license with the state found by the last checkLicense.
     * Entries are removed only by getStatus and releasePluginLicenses.
     */
    static final Map<PluginLicense, LicenseState> licenseCache = new HashMap<PluginLicense, LicenseState>();

    /**
     * Holds the per-plugin-version trial marker written by checkPluginLicense, under another
     * package's preference node.
     */
    private static final Preferences packagePrefs = Preferences.userNodeForPackage(DocumentTable.class);

    private static final Preferences classPrefs = Preferences.userNodeForPackage(PluginLicenseManager.class);
    /**
     * Keyed by license key; true means the startup license dialog was already offered once, so an
     * unlicensed plugin prompts only on its first load, even across runs.
     */
    private static final Preferences askedOnLoadPrefs = classPrefs.node("askedOnLoad");
    /**
     * Maps a license key to a PluginLicenseType name. A missing key reads as unknown, which makes
     * checkLicense run the full server, local and trial probe.
     */
    private static final Preferences licenseTypePrefs = classPrefs.node("pluginLicenseType");

    /**
     * One instance serves both the trial states and the license dialog.
     */
    private static final TrialChecker trialChecker = new TrialChecker();

    /**
     * @return true if any single-user (non-floating) FlexNet licenses are held
     */
    public static boolean release() {
        // Only inspects the cache under its lock and returns at the first FlexnetLicense that is
        // not floating. An empty cache, or one holding only trial, error or floating states, gives
        // false.
        synchronized (licenseCache) {
            for (LicenseState licenseState : licenseCache.values()) {
                if (licenseState instanceof FlexnetLicense && !((FlexnetLicense) licenseState).isFloating()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Common view of one license result: getDescription feeds the summary text, getStatus decides
     * usability and may show dialogs when asked, and release gives back whatever the state holds.
     */
    private static interface LicenseState {
        String getDescription();
        LicenseStatus getStatus(boolean showMessages);
        void release();
    }

    /**
     * Stands for a failed or absent license. Its status is always None and release does nothing;
     * the message only shows up as the summary description.
     */
    private static final class ErrorLicense implements LicenseState {
        private String message;

        private ErrorLicense(String message) {
            this.message = message;
        }

        @Override
        public String getDescription() {
            return message;
        }

        @Override
        public LicenseStatus getStatus(boolean showMessages) {
            return LicenseStatus.None;
        }

        @Override
        public void release() {
        }
    }

    /**
     * Wraps one flexlm checkout. floating marks a server checkout that may still be waiting in the
     * server queue; local checkouts pass false.
     */
    private static final class FlexnetLicense implements LicenseState {
        private final PluginLicense license;
        private final com.macrovision.flexlm.License checkout;
        private final boolean floating;

        private FlexnetLicense(PluginLicense license, com.macrovision.flexlm.License checkout, boolean floating) {
            // handleFlexlmError sets this flag after showing an expired or not-yet-valid message,
            // so each new checkout wrapper clears it.
            classPrefs.putBoolean(getPromptedExpiryKey(license), false);    // allow expiry messages to be shown again
            this.license = license;
            this.checkout = checkout;
            this.floating = floating;
            try {
                // Only a floating checkout that is still queued needs polling. A flexlm error here
                // just skips the timer, and the state keeps reporting Limbo until it is rechecked.
                if (floating && checkout.checkoutIsStillQueued()) {
                    scheduleQueueCheck();
                }
            } catch (FlexlmException ignored) {
            }
        }

        // Check every 60 seconds whether we have obtained a license
        private void scheduleQueueCheck() {
            // Each queued checkout gets its own named timer thread. The task cancels that timer
            // once the checkout leaves the queue, so the notice appears only once.
            final Timer timer = new Timer("Timer: check plugin license queue " + license.getKey());
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Errors are swallowed so the timer keeps polling on the next tick.
                        if(!checkout.checkoutIsStillQueued()) {
                            timer.cancel();
                            Dialogs.showMessageDialog("You have now obtained a license for " + license.getName(), "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } catch (FlexlmException ignored) {
                    }
                }
            }, 60 * 1000, 60 * 1000);
        }

        @Override
        public String getDescription() {
            // Example: a non-floating checkout whose feature expiry is "permanent" gives
            // "Single-user license"; a queued floating one gives "Floating license, queued".
            return (floating ? "Floating license" : "Single-user license") + getExpirySuffix(checkout);
        }

        @Override
        public LicenseStatus getStatus(boolean showMessages) {
            try {
                // Active as soon as the checkout has left the queue. A queued checkout or a flexlm
                // error gives Limbo, which checkLicense counts as usable but checkLicenseStatus
                // does not.
                if(!checkout.checkoutIsStillQueued()) {
                    return LicenseStatus.Active;
                }
                if(showMessages) {
                    Dialogs.showMessageDialog("You are still queued for a " + license.getName() + " license.", "Still Queued", null, Dialogs.DialogIcon.INFORMATION);
                }
            } catch (FlexlmException e) {
                if(showMessages) {
                    // Shows the error dialog for its side effect only; the returned ErrorLicense
                    // is discarded and the status stays Limbo.
                    handleFlexlmError(e, license, true, true);
                }
            }
            return LicenseStatus.Limbo;
        }

        @Override
        public void release() {
            try {
                // Check-in errors are ignored, so release never throws.
                checkout.checkin();
            } catch (FlexlmException ignored) {
            }
        }

        public com.macrovision.flexlm.License getCheckout() {
            return checkout;
        }

        public boolean isFloating() {
            return floating;
        }
    }

    /**
     * Holds no resources and asks trialChecker on every call, so its status follows the remaining
     * trial days without being rebuilt.
     */
    private static final class TrialLicense implements LicenseState {
        private final PluginLicense license;

        private TrialLicense(PluginLicense license) {
            this.license = license;
        }

        @Override
        public String getDescription() {
            // The count is read as follows: positive means running, -1 means disabled,
            // Long.MIN_VALUE means no license, and zero or any other negative means expired.
            long days = trialChecker.trialDaysRemaining(license, false);
            if(days > 0) {
                Date date = new Date(System.currentTimeMillis() + days);
                String dateString = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(date);
                return "Trial, expires " + dateString;
            } else if(days == -1) {
                return "Trial, disabled";
            } else if (days == Long.MIN_VALUE) {
                return "No license";
            } else {
                return "Expired";
            }
        }

        @Override
        public LicenseStatus getStatus(boolean showMessages) {
            // Only a positive remaining count is Active; a trial never reports Limbo.
            return trialChecker.trialDaysRemaining(license, showMessages) > 0 ?
                    LicenseStatus.Active : LicenseStatus.None;
        }

        @Override
        public void release() {
        }
    }

    /**
     * Active is usable; None is unusable; Limbo is a floating checkout that is still queued or
     * whose state could not be read.
     */
    private static enum LicenseStatus {
        Active,
        None,
        Limbo
    }

    /**
     * A queued checkout gives ", queued" before the feature is looked at. A missing feature or a
     * "permanent" expiry gives "", and otherwise the expiry string from flexlm is appended as
     * given.
     */
    private static String getExpirySuffix(com.macrovision.flexlm.License checkout) {
        try {
            if (checkout.checkoutIsStillQueued()) {
                return ", queued";
            }
        } catch (FlexlmException ignored) {
        }
        Feature feature = checkout.getFeature();
        if (feature == null) {
            return "";
        }
        String expiry = feature.getExpirationDate();
        return "permanent".equals(expiry) ? "" : ", expires " + expiry;
    }

    /**
     * Builds and caches a fresh state for the license and returns true unless that state is None,
     * so Limbo counts as licensed.
     */
    public static boolean checkLicense(PluginLicense license, boolean showMessages) {
        // In server mode every license passes and the cache is left untouched.
        if (Geneious.isServer()) {
            return true;
        }

        if(showMessages) {
            // Runs before the fake-key test, so a fake license still sets this menu flag when
            // messages are requested.
            LicenseMenuActions.setPluginLicense(true);
        }

        // The key "fake" never shows dialogs; it is also left out of the summary and skips the
        // server checkout.
        if (license.getKey().equals("fake")) {
            showMessages = false;
        }

        boolean showLicenseDialog = false;
        LicenseState licenseState = null;
        // valueOf in getLicenseType throws IllegalArgumentException if the stored name matches no
        // constant.
        switch (getLicenseType(license)) {
            case unknown:
                LicenseState serverLicense = checkFlexnetServer(license, false);
                // Probes run silently, and a null result or a None state falls through to the next
                // source. Example: no server method is configured, so the server probe gives null.
                // The local checkout then fails with major code -5 and gives ErrorLicense "No
                // license" with status None. A trial with days left is Active, and the type is
                // saved as trial so later calls skip both probes.
                if (serverLicense == null || serverLicense.getStatus(false) == LicenseStatus.None) {
                    LicenseState localLicense = checkFlexnetLocal(license, false);
                    if (localLicense == null || localLicense.getStatus(false) == LicenseStatus.None) {
                        licenseState = new TrialLicense(license);
                        if (licenseState.getStatus(false) != LicenseStatus.None) {
                            setLicenseType(license.getKey(), PluginLicenseType.trial);
                        } else if(showMessages && !askedOnLoadPrefs.getBoolean(license.getKey(), false)) {
                            askedOnLoadPrefs.putBoolean(license.getKey(), true);
                            showLicenseDialog = true;
                        }
                    } else {
                        licenseState = localLicense;
                        // Once a type is saved, later calls use only this source, with messages
                        // on, so its errors are shown instead of falling back to other sources.
                        setLicenseType(license.getKey(), PluginLicenseType.flexNetLocal);
                    }
                } else {
                    licenseState = serverLicense;
                    setLicenseType(license.getKey(), PluginLicenseType.flexNetServer);
                }
                break;
            case flexNetServer:
                // A null comes from an unconfigured server, a test run or an unmapped error code.
                // It becomes an ErrorLicense, so every branch leaves a non-null state in the
                // cache.
                licenseState = checkFlexnetServer(license, true);
                if (licenseState == null) {
                    licenseState = new ErrorLicense("Error getting license from server");
                }
                break;
            case flexNetLocal:
                licenseState = checkFlexnetLocal(license, true);
                if (licenseState == null) {
                    licenseState = new ErrorLicense("Error loading license");
                }
                break;
            case trial:
                licenseState = new TrialLicense(license);
                // the return value is not needed here
                licenseState.getStatus(true);
                break;
        }
        synchronized (licenseCache) {
            // Replaces any earlier entry without releasing it; recheckLicense and getStatus
            // release before calling here.
            licenseCache.put(license, licenseState);
        }
        if (showLicenseDialog) {
            // The dialog runs outside the lock, and its trial path calls recheckLicense, which
            // replaces the entry just stored.
            showLicenseDialog(license);
        }
        // Reads the cache again instead of using licenseState, so a state set by the dialog
        // decides the result.
        return licenseCache.get(license).getStatus(false) != LicenseStatus.None;
    }

    // Checks whether the plugin's license is active, optionally prompting the user if it is not
    static boolean checkPluginLicense(GeneiousPlugin plugin, PluginLicense license, boolean showMessages) {
        // Every check passes on a server, before the trial-length and trial-version tests.
        if(Geneious.isServer()) {
            return true;
        }
        // Any trial length above 186 fails at once, whatever the cached state.
        if(license.getTrialLength() > 186) {
            return false;
        }
        // The key combines the license key with the plugin version and is then hashed, so each
        // plugin version has its own slot. The first call stores the license's trial version, and
        // a later call for the same plugin version with a different trial version returns false
        // without reading the cache.
        String key = license.getKey() + plugin.getVersion();
        key = "ColumnPositionId_" + DiagnosticCodes.hashKey(key, 385);
        int lastTrialVersion = packagePrefs.getInt(key, Integer.MIN_VALUE);
        if(lastTrialVersion != Integer.MIN_VALUE && lastTrialVersion != license.getTrialVersion()) {
            return false;
        }
        // Writes the same value again on each passing call.
        packagePrefs.putInt(key, license.getTrialVersion());
        return checkLicenseStatus(license, showMessages);
    }

    private static boolean checkLicenseStatus(PluginLicense license, boolean showMessages) {
        // Passed as showMessages to getStatus, so a real license lets its state show its own
        // messages even when the caller's showMessages is false; the fake key turns both off.
        boolean considerLiberalTrialCheck = true;
        if (license.getKey().equals("fake")) {
            showMessages = false;
            considerLiberalTrialCheck = false;
        }
        LicenseState licenseState;
        synchronized (licenseCache) {
            licenseState = licenseCache.get(license);
        }
        // A missing entry means checkLicense never ran for this license, so this fails fast with
        // IllegalStateException.
        if (licenseState == null) {
            throw new IllegalStateException("The PluginLicense \"" + license.getName() + "\" was not returned from GeneiousPlugin.getPluginLicenses()");
        }
        LicenseStatus status = licenseState.getStatus(considerLiberalTrialCheck);
        // Only None opens the dialog; Limbo returns false without a prompt.
        if (status == LicenseStatus.None && showMessages) {
            showLicenseDialog(license);
            synchronized (licenseCache) {
                // Read again because the dialog's trial path puts a new state into the cache.
                licenseState = licenseCache.get(license);
            }
            status = licenseState.getStatus(considerLiberalTrialCheck);
        }
        // Stricter than checkLicense: only Active passes.
        return status == LicenseStatus.Active;
    }

    private static void showLicenseDialog(PluginLicense license) {
        // make sure settings are written to disk before the dialog is shown
        SettingsFlusher.flush();
        // In tests this returns after the flush, so no dialog appears and no state changes.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        Options options = new Options(GeneiousLicenseImplementation.class);
        JTextPane textPane = new JTextPane();
        Font dialogFont = GuiUtilities.getStandardDialogFont();
        // Inline CSS copies the standard dialog font family and point size into the HTML body.
        String fontSettings = "<head><style type=\"text/css\">" +
                "body{" +
                "font-family: " + dialogFont.getFamily() + "; " + "font-size: " + dialogFont.getSize() + "pt; " +
                "}" +
                "</style></head>";
        textPane.setContentType("text/html");
        textPane.setText("<html>" + fontSettings +
                "<b>" + license.getName() + " requires a license</b><br><br>Licenses can be " +
                "purchased from " + BuildInfo.purchaseSite.link(BuildInfo.purchaseSite.getUrl()) + ".<br><br>" +
                "</html>");
        textPane.setOpaque(false);
        textPane.setEditable(false);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        options.addCustomComponent(textPane);

        // When no trial can start, the trial option is still listed, with its label saying so and
        // trialAvailable passed to the option; it stays the default choice.
        boolean trialAvailable = trialChecker.canStartTrial(license);

        String startTrial = trialAvailable ? "Start " + license.getTrialLength() + " day trial" : "Start trial (no trial available)";
        Options.OptionValue trialOption = new Options.OptionValue("trial", startTrial, null, trialAvailable);
        Options.OptionValue activateOption = new Options.OptionValue("activate", "Activate a license or connect to a license server");
        Options.RadioOption radioOption = options.addRadioOption("howToActivate", "", new Options.OptionValue[] {
                trialOption, activateOption
        }, trialOption, Options.Alignment.VERTICAL_ALIGN);

        // Cancel leaves the license type and the cache unchanged.
        if (!Dialogs.showOkCancelDialog(options.getPanel(), "Plugin License Required", null, Dialogs.DialogIcon.INFORMATION)) {
            return;
        }

        if (radioOption.getValue() == trialOption) {
            // The order matters: recheckLicense calls checkLicense, which reads the saved type, so
            // saving trial first sends it straight to a TrialLicense.
            trialChecker.startTrial(license);
            setLicenseType(license.getKey(), PluginLicenseType.trial);
            recheckLicense(license);
        } else {
            // The callback sets the flag whatever the result, and this thread polls every 20 ms
            // until then. The cached state is left as it was, and checkLicenseStatus reads it
            // again afterwards.
            final AtomicBoolean activated = new AtomicBoolean(false);
            LicenseActivator.activateLicense(null, false, new LicenseActivator.ActivationCallback() {
                @Override
                public void onResult(LicenseActivator.RegistrationResult result) {
                    activated.set(true);
                }
            }, license.getKey(), license.getName());
            while (!activated.get()) {
                ThreadUtilities.sleep(20);
            }
        }
    }

    /**
     * Returns null in tests, for the fake key, or when the licensing method is neither of the two
     * server methods. Otherwise it returns a floating FlexnetLicense, or whatever
     * handleFlexlmError returns, which is null for unmapped codes.
     */
    private static LicenseState checkFlexnetServer(PluginLicense license, boolean showMessages) {
        if(TestGeneious.isRunningTest()) {
            return null;
        }
        // Only request.featureName is used later, as the flexlm feature name.
        ActivationFeature request = new ActivationFeature("PUBLISHER ACTIVATION", license.getKey(), license.getKey());
        if(!license.getKey().equals("fake") &&
                (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server
                || GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet)) {
            try {
                return new FlexnetLicense(license, checkoutQueuedLicense(license, request), true);
            } catch (FlexlmException e) {
                return handleFlexlmError(e, license, true, showMessages);
            }
        }
        return null;
    }

    private static LicenseState checkFlexnetLocal(PluginLicense license, boolean showMessages) {
        if(TestGeneious.isRunningTest()) {
            return null;
        }
        ActivationFeature request = new ActivationFeature("PUBLISHER ACTIVATION", license.getKey(), license.getKey());
        // Trusted-storage libraries are prepared from the working directory and the OS-specific
        // directory before the local checkout is tried.
        TrustedStorageLibManager.getCopier(System.getProperty("user.dir"), OsSpecificDirectory.getDirectory()).manageTrustedStorageLibs(false);

        try {
            // Local checkouts are single-user, so floating is false and no queue polling starts.
            return new FlexnetLicense(license, checkoutLocalLicense(request), false);
        } catch(FlexlmException e) {
           return handleFlexlmError(e, license, false, showMessages);
        }
    }
    
    private static void showLicenseMessage(String message, String title) {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);
        // Asks for a non-modal dialog.
        options.setModal(false);
        Dialogs.showDialog(options, message);
    }

    private static com.macrovision.flexlm.License checkoutQueuedLicense(PluginLicense license, ActivationFeature request) throws FlexlmException {
        ServerConnectionData connectionData = new ServerConnectionData();
        FeatureSpecifier featureSpecifier = new FeatureSpecifier(request.featureName, "1.0");
        com.macrovision.flexlm.License checkout = new com.macrovision.flexlm.License(featureSpecifier, LicenseServerSettings.getLicenseServer(), new GeneiousInfo(), connectionData);
        checkout.setQueueMode(2);
        // Requests one seat; any flexlm failure reaches checkFlexnetServer, which maps it.
        checkout.checkout(1);
        // The queue notice is shown here once, and the FlexnetLicense constructor then starts
        // polling for the seat.
        if(checkout.checkoutIsStillQueued()) {
            showLicenseMessage("No licenses for " + license.getName() + " are currently available. You have been placed in the queue for a license.",
                    "No " + license.getName() + " License Available");
         }
        return checkout;
    }

    private static com.macrovision.flexlm.License checkoutLocalLicense(ActivationFeature request) throws FlexlmException {
        LicenseSource source = ApplicationActivationExecution.getLicenseSource();
        // Date setback detection is turned off on the shared license source before the feature is
        // checked out from it.
        source.enableDateSetbackDetection(false);
        FeatureSpecifier featureSpecifier = new FeatureSpecifier(request.featureName, "1.0");
        com.macrovision.flexlm.License checkout = new com.macrovision.flexlm.License(featureSpecifier, source);
        checkout.checkout(1);
        return checkout;
    }

    /**
     * Maps a flexlm major code to a state. Codes -532 and -5 give a silent "No license". Codes -10
     * and -31 give expired or inactive states and, with messages, at most one dialog until a new
     * FlexnetLicense clears the flag. Any other code shows a failure message and returns null,
     * which callers treat as no source or wrap in their own ErrorLicense.
     */
    private static ErrorLicense handleFlexlmError(FlexlmException e, PluginLicense license, boolean floating, boolean showMessages) {
        switch (e.getMajor()) {
            case -532:
            case -5:
                return new ErrorLicense("No license");
            case -10:
                if(showMessages) {
                    // The -10 and -31 branches share this flag, so after either message neither
                    // shows again until a checkout resets it.
                    if(!classPrefs.getBoolean(getPromptedExpiryKey(license), false)) {
                        showLicenseMessage("<html><b>Your " + (floating ? "floating " : "single-user ") + "license for " + license.getName() + " has expired.</b><br><br>" +
                                               "To continue using this feature you will need to purchase a new license from " + BuildInfo.purchaseSite.link(BuildInfo.purchaseSite.getUrl()) + ".</html>",
                                   license.getName() + " License Expired");
                        classPrefs.putBoolean(getPromptedExpiryKey(license), true);
                    }
                   }
                   return new ErrorLicense("Expired " + (floating ? "floating " : "single-user ") + "license");
            case -31:
                if(showMessages) {
                    if(!classPrefs.getBoolean(getPromptedExpiryKey(license), false)) {
                        showLicenseMessage("<html><b>Your " + (floating ? "floating " : "single-user ") + "license for " + license.getName() + " is not yet valid.</b><br><br>" +
                                               "Your license is not valid until a later date, once that date is reached this feature will become available.</html>",
                                license.getName() + " License Not Yet Valid");
                        classPrefs.putBoolean(getPromptedExpiryKey(license), true);
                    }
                   }
                   return new ErrorLicense("Inactive " + (floating ? "floating " : "single-user ") + "license");
            default:if(showMessages) {
                        // The provider's message is preferred, with the exception text as the
                        // fallback.
                        String message = LicenseProvider.errorMessageFor(e);
                        if(message == null) {
                            message = e.getMessage();
                        }
                        showLicenseMessage("<html><b>Failed to " + (floating ? "obtain a floating " : "load single-user ") + " license for " + license.getName() + ":</b><br><br>" + message + "</html>", license.getName() + " License Failure");
                    }
                    return null;
        }
    }

    private static String getPromptedExpiryKey(PluginLicense license) {
        // Example: a license key "abc" gives "promptedExpiry_abc".
        return "promptedExpiry_" + license.getKey();
    }

    static void scheduleLicenseRefresh() {
        // No refresh timer is started while settings are being flushed.
        if(SettingsFlusher.isFlushing()) {
            return;
        }
        // A new timer is created on each call; it first runs at getNextRefreshTime and then every
        // 86,400,000 ms, which is 24 hours.
        new Timer("Timer: refresh plugin licenses").schedule(new RefreshTask(), getNextRefreshTime(), 24L * 60L * 60L * 1000L);
    }

    private static class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Passing true releases every cached license and then rechecks each one silently.
            getStatus(true);
        }
    }

    static Date getNextRefreshTime() {
        // Example: called at 15:30:12.345 this gives 00:00:01.345 on the next day. Milliseconds
        // are never set, so they carry over from the current time.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, 1);
        // Setting AM with HOUR 0 gives midnight, and SECOND 1 puts the run one second after it.
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        return cal.getTime();
    }

    public static void getStatus(boolean clear) {
        List<PluginLicense> pluginLicenses = new ArrayList<PluginLicense>();
        synchronized (licenseCache) {
            // Every state is released and the cache emptied under its lock. With clear true each
            // license is rechecked while the lock is still held, which works because
            // checkLicense's synchronized block re-enters the same monitor.
            for(Map.Entry<PluginLicense, LicenseState> entry : licenseCache.entrySet()) {
                entry.getValue().release();
                pluginLicenses.add(entry.getKey());
            }
            licenseCache.clear();
            // With clear false the cache stays empty, so checkPluginLicense throws until
            // checkLicense runs again for each license.
            if(clear) {
                for(PluginLicense license : pluginLicenses) {
                    checkLicense(license, false);
                }
            }
        }
    }

    // releases the current license and checks it again
    // returns true if the license is active
    private static boolean recheckLicense(PluginLicense license) {
        // The old state is released first, because checkLicense overwrites the entry without
        // releasing it.
        LicenseState current = licenseCache.get(license);
        if(current != null) {
            current.release();
        }
        return checkLicense(license, false);
    }

    // convenience method for recheckLicense that takes a key rather than a PluginLicense
    public static boolean recheckLicenseByKey(String key) {
        PluginLicense toCheck = null;
        synchronized (licenseCache) {
            // Matches on the key string and takes the first hit.
            for(PluginLicense license : licenseCache.keySet()) {
                if(license.getKey().equals(key)) {
                    toCheck = license;
                    break;
                }
            }
        }
        if(toCheck != null) {
            return recheckLicense(toCheck);
        }
        // A key with no cached license counts as licensed.
        return true;
    }

    public static String getLicenseSummary() {
        List<String> summaryList = new ArrayList<String>();
        synchronized (licenseCache) {
            for(Map.Entry<PluginLicense, LicenseState> entry : licenseCache.entrySet()) {
                // The fake license is left out of the user-facing summary.
                if(entry.getKey().getKey().equals("fake")) {
                    continue;
                }
                // Example entry: "Name (Floating license, expires X)".
                summaryList.add(entry.getKey().getName() + " (" + entry.getValue().getDescription() + ")");
            }
        }
        // Returns an empty string when nothing is listed, so callers can append the result
        // unconditionally.
        if(summaryList.isEmpty()) {
            return "";
        }
        return "<br><br><b>Plugin Licenses:</b><br>" + StringUtilities.join("<br>", summaryList);
    }

    public static List<String> getActivations() {
        // includeAll true keeps non-returnable activations in the list.
        return collectActivations(licenseCache.values(), true);
    }

    private static List<String> collectActivations(Collection<LicenseState> licenseStates, boolean includeAll) {
        // Collects the features of FlexnetLicense states only; trial and error states add nothing.
        List<Feature> features = new NullIgnoringList<Feature>();
        for(LicenseState state : licenseStates) {
            if(state instanceof FlexnetLicense) {
                features.add(((FlexnetLicense) state).getCheckout().getFeature());
            }
        }
        // Activation records are narrowed to these features through the listener.
        List<ActivationRecord> activated = Activation.getActivations(new TrustedStorageOutputListenerByFeature(features));
        List<String> featureNames = new ArrayList<String>();
        for(ActivationRecord request : activated) {
            // With includeAll false, non-returnable records are dropped, leaving only activations
            // that can be returned.
            if(!includeAll && request.getActivationTypes().contains(ApplicationActivationTypes.ActivationType.NON_RETURNABLE)) {
                continue;
            }
            // Only the record id is kept.
            featureNames.add(request.getId());
        }
        return featureNames;
    }

    public static void releasePluginLicenses(GeneiousPlugin plugin) {
        List<PluginLicense> licenses = plugin.getPluginLicenses();
        List<LicenseState> toRelease = new ArrayList<LicenseState>();
        for(PluginLicense license : licenses) {
            LicenseState state = licenseCache.get(license);
            // Only single-user FlexNet states are handled. They are removed from the cache before
            // the user is asked, so answering No keeps the checkouts but drops them from the
            // cache.
            if(state != null && state instanceof FlexnetLicense && !((FlexnetLicense) state).isFloating()) {
                toRelease.add(state);
                licenseCache.remove(license);
            }
        }
        // With nothing to release, no dialog is shown.
        if(toRelease.isEmpty()) {
            return;
        }
        if(!Dialogs.showYesNoDialog("<html>Do you want to release the licenses associated with this plugin?<br>" +
                "Note: Licenses can only be released twice every six months.</html>",
                "Release Licenses", null, Dialogs.DialogIcon.QUESTION)) {
            return;
        }
        for(LicenseState state : toRelease) {
            state.release();
        }
        // Checkouts are checked in first, then only the returnable activations of those states are
        // returned.
        Activation.returnActivations(collectActivations(toRelease, false), true, false);
    }

    public static List<ActivationFeature> getActivationRequests() {
        List<ActivationFeature> requests = new ArrayList<ActivationFeature>();
        // Built from the cache, so it covers only licenses checked since the cache was last
        // cleared.
        for (PluginLicense license : licenseCache.keySet()) {
            requests.add(new ActivationFeature("PUBLISHER ACTIVATION", license.getKey(), license.getKey()));
        }
        return requests;
    }

    /**
     * Stored by constant name in licenseTypePrefs, so renaming a constant makes saved values fail
     * in valueOf.
     */
    public static enum PluginLicenseType {
        flexNetLocal,
        flexNetServer,
        trial,
        unknown
    }

    private static PluginLicenseType getLicenseType(PluginLicense license) {
        String typeString = licenseTypePrefs.get(license.getKey(), null);
        if(typeString == null) {
            return PluginLicenseType.unknown;
        }
        return PluginLicenseType.valueOf(typeString);
    }

    public static void setLicenseType(String key, PluginLicenseType type) {
        // Overwrites any earlier type for the key; checkLicense reads it on its next call.
        licenseTypePrefs.put(key, type.name());
    }
}
