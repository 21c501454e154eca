/*
 * Keeps one handler per plugin license in a shared static map, and each handler is either a
 * Flexnet checkout or a time-limited trial. A Flexnet checkout is floating, from a license server,
 * or single-user, from trusted storage. applyLicense fills the map and checkLicense reads it, so a
 * license must be applied before it is checked, or an IllegalStateException follows. checkLicense
 * upgrades a trial entry to Flexnet whenever a checkout now succeeds, and it prompts the user to
 * start a trial or activate when nothing is active. A daily timer calls refreshLicenses, which
 * checks every license back in and applies it again; most accesses synchronize on the map itself.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationFeature;
import com.nordedex.activation.ActivationInfo;
import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ApplicationFlags;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.nordedex.iseek.license.registration.RegistrationHandler;
import com.nordedex.utilities.EdtUtilities;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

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

public class LicenseManager {
    /**
     * Keyed by plugin license, and each value is either a trial or a Flexnet handler. checkLicense
     * replaces entries when a Flexnet checkout succeeds, refreshLicenses clears them, and
     * releasePluginLicenses removes single-user ones.
     */
    static final Map<License.PluginLicense, PluginLicenseHandler> licenseHandlers = new HashMap<License.PluginLicense, PluginLicenseHandler>();
    /**
     * Node for the document-table package; isLicensed reads and writes the per-plugin-version
     * trial version here.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(DocumentTable.class);
    private static final Preferences packagePrefs = Preferences.userNodeForPackage(LicenseManager.class);
    /**
     * Records, per license key, that the user was already asked on load, so applyLicense prompts
     * at most once per key across runs.
     */
    private static final Preferences askedOnLoadPrefs = packagePrefs.node("askedOnLoad");
    /**
     * Shared trial policy: trial handlers, the status text and the prompt dialog all query or
     * start trials through this one instance.
     */
    private static final TrialManager trialPolicy = new TrialManager();

    /**
     * Common view of a license source: status text for describeLicenses, an Active/None/Limbo
     * check that may show dialogs when interactive, and a release step used on refresh and unload.
     */
    private interface PluginLicenseHandler {
        String getStatusText();
        LicenseStatus checkStatus(boolean interactive);
        void release();
        boolean isFlexnet();
    }

    /**
     * Fallback handler used when no Flexnet checkout is available; it holds no resources, so
     * release has nothing to do.
     */
    private static final class TrialLicenseHandler implements PluginLicenseHandler {
        private final License.PluginLicense license;

        private TrialLicenseHandler(License.PluginLicense license) {
            this.license = license;
        }

        public String getStatusText() {
            // Despite the variable name, the value is treated as milliseconds, because it is added
            // directly to the current time below.
            final long daysLeft = trialPolicy.getTimeRemaining(license, false);
            if(daysLeft > 0) {
                // With 3 days remaining, 259,200,000 is added to now, and the result is formatted
                // as a two-digit day, an English month abbreviation and a four-digit year.
                final Date expiry = new Date(System.currentTimeMillis() + daysLeft);
                String expiryText = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(expiry);
                return "Trial, expires " + expiryText;
            }
            // -1 and Long.MIN_VALUE are sentinel results from the trial policy, shown as disabled
            // and as no license; zero and any other negative value count as expired.
            if(daysLeft == -1) {
                return "Trial, disabled";
            }
            if(daysLeft == Long.MIN_VALUE) {
                return "No license";
            }
            return "Expired";
        }

        public LicenseStatus checkStatus(boolean interactive) {
            // Only a positive remaining time counts as Active, and a trial never yields Limbo; the
            // interactive flag is passed straight to the trial policy.
            return trialPolicy.getTimeRemaining(license, interactive) > 0 ? LicenseStatus.Active : LicenseStatus.None;
        }

        public void release() {
        }

        public boolean isFlexnet() {
            return false;
        }
    }

    /**
     * Wraps a Flexnet license handle that is either floating, meaning from a server and possibly
     * still queued, or single-user, from trusted storage.
     */
    private static final class FlexnetLicenseHandler implements PluginLicenseHandler {
        private final License.PluginLicense license;

        private final com.macrovision.flexlm.License flexlmLicense;
        private final boolean floating;

        private FlexnetLicenseHandler(License.PluginLicense license, final com.macrovision.flexlm.License flexlmLicense, boolean floating) {
            // Clears the once-only expiry and not-yet-valid prompt flag for this license, so a
            // later error of either kind is shown again.
            packagePrefs.putBoolean(expiryPromptKey(license), false);

            this.license = license;
            this.flexlmLicense = flexlmLicense;
            this.floating = floating;

            // A floating checkout that is still queued gets a background poll that tells the user
            // when a seat is granted; if the queue check itself fails, no poll is started.
            try {
                if(floating && flexlmLicense.checkoutIsStillQueued()) {
                    startQueueWatch();
                }
            } catch (FlexlmException e) {
                // ignore
            }

        }

        /**
         * Polls on its own timer thread and cancels the timer on the first poll that finds the
         * checkout no longer queued, so the message appears once. A failed poll is ignored and
         * retried a minute later.
         */
        private void startQueueWatch() {
            final Timer timer = new Timer("Timer: check plugin license queue " + license.getKey());
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    try {
                        if(!flexlmLicense.checkoutIsStillQueued()) {
                            timer.cancel();
                            Dialogs.showMessageDialog("You have now obtained a license for " + license.getName(), "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } catch (FlexlmException e) {
                        // ignore
                    }
                }
            };
            // First run after 60,000 ms, then every 60,000 ms.
            timer.schedule(timerTask, 1000*60, 1000*60);
        }

        public String getStatusText() {
            return (floating ? "Floating license" : "Single-user license") + describeExpiry(flexlmLicense);
        }

        /**
         * Never returns None: a checkout that is not queued is Active, while a checkout still
         * queued or any Flexnet error yields Limbo, with a message or error dialog only when
         * interactive.
         */
        public LicenseStatus checkStatus(boolean interactive) {
            try {
                if(!flexlmLicense.checkoutIsStillQueued()) {
                    return LicenseStatus.Active;
                }
                if(interactive) {
                    Dialogs.showMessageDialog("You are still queued for a " + license.getName() + " license.", "Still Queued", null, Dialogs.DialogIcon.INFORMATION);
                }
            } catch (FlexlmException e1) {
                if(interactive) {
                    reportLicenseError(e1, license, true);
                }
            }
            return LicenseStatus.Limbo;
        }

        /**
         * Failures are swallowed because callers drop the handler from the map whether or not the
         * checkin worked.
         */
        public void release() {
            try {
                flexlmLicense.checkin();
            } catch (FlexlmException e) {
                // ignore, there's not much we can do and we still need to remove the license from our list
            }
        }

        public boolean isFlexnet() {
            return true;
        }

        public com.macrovision.flexlm.License getFlexlmLicense() {
            return flexlmLicense;
        }

        public boolean isFloating() {
            return floating;
        }
    }

    /**
     * Active grants access, None lets checkLicense show the license prompt, and Limbo denies
     * access without prompting.
     */
    private enum LicenseStatus {
        Active,
        None,
        Limbo // queued, etc
    }

    /**
     * Sets up the license handler for a plugin license.
     * @param license the plugin license
     * @param promptIfLimbo whether or not the user may be prompted
     */
    public static void applyLicense(License.PluginLicense license, boolean promptIfLimbo) {
        // Record that a license to a non-free plugin has been installed.
        ApplicationFlags.setPayForPluginInstalled(true);
        // The "fake" key never prompts, and describeLicenses also leaves it out.
        if(license.getKey().equals("fake")) {
            promptIfLimbo = false;
        }

        FlexnetLicenseHandler flexnet = createLicenseHandler(license, promptIfLimbo);
        TrialLicenseHandler trial = new TrialLicenseHandler(license);
        // FlexnetLicenseHandler.checkStatus returns only Active or Limbo, so any non-null Flexnet
        // handler is kept, and the trial handler is used only when createLicenseHandler returned
        // null.
        LicenseStatus flexnetStatus = flexnet != null ? flexnet.checkStatus(false) : null;
        if(flexnet != null && (flexnetStatus == LicenseStatus.Active || flexnetStatus == LicenseStatus.Limbo)) {
            synchronized (licenseHandlers) {
                licenseHandlers.put(license, flexnet);
            }
        } else {
            synchronized (licenseHandlers) {
                licenseHandlers.put(license, trial);
            }
            // Prompts only when prompting is allowed, this key was never asked before and the
            // trial is not running. The asked flag is stored before the dialog, so cancelling does
            // not bring the prompt back on the next load.
            if(promptIfLimbo && !askedOnLoadPrefs.getBoolean(license.getKey(), false)) {
                if(trial.checkStatus(promptIfLimbo) == LicenseStatus.None) {
                    askedOnLoadPrefs.putBoolean(license.getKey(), true);
                    promptForLicense(license);
                }
            }
        }
    }

    /**
     * Checks whether the user is allowed to access to a plugin.  If it returns false then the user must have their plugin license activated or start their trial
     * @param plugin the plugin to check
     * @param license the license that the plugin to be tested for
     * @param interactive   Whether any messages or prompts to the user should be displayed
     * @return true if the user is allowed to access the plugin
     * @see #applyLicense(com.nordedex.geneious.publicapi.plugin.License.PluginLicense, boolean)
     */
    static boolean isLicensed(GeneiousPlugin plugin, License.PluginLicense license, boolean interactive) {
        // Any license whose trial length is above 186 is refused outright.
        if(license.getTrialLength() <= 186) {
            // the trial version stored for this plugin version must match the license's trial version
            String key = "ColumnPositionId_" + PreferenceKeyEncoder.encode(license.getKey() + plugin.getVersion(), 385);
            // Integer.MIN_VALUE means nothing was stored yet. For example, a stored 2 against a
            // license trial version of 3 denies access, while a first call or a stored 3 passes
            // on.
            int installedVersion = prefs.getInt(key, Integer.MIN_VALUE);
            if (!(installedVersion == Integer.MIN_VALUE || installedVersion == license.getTrialVersion())) {
                return false;
            }
            // Writing the value after each match pins later checks of this plugin version to the
            // same trial version.
            prefs.putInt(key, license.getTrialVersion());
            return checkLicense(license, interactive);
        }
        return false;
    }

    private static boolean checkLicense(License.PluginLicense license, boolean interactive) {
        if(license.getKey().equals("fake")) {
            interactive = false;
        }
        PluginLicenseHandler handler;
        synchronized (licenseHandlers) {
            handler = licenseHandlers.get(license);
        }
        // A missing entry means applyLicense never ran for this license, or refreshLicenses(false)
        // emptied the map.
        if(handler == null) {
            throw new IllegalStateException("The PluginLicense \"" + license.getName() + "\" was not returned from GeneiousPlugin.getPluginLicenses()");
        }

        // A trial entry is retried against Flexnet on every check, so a license activated in the
        // meantime takes over. The retry is non-interactive, so its errors stay silent; the None
        // test passes for any non-null handler.
        if(!(handler.isFlexnet())) {
            // recheck for a Flexnet license
            FlexnetLicenseHandler flexnetHandler = createLicenseHandler(license, false);
            if(flexnetHandler != null && flexnetHandler.checkStatus(false) != LicenseStatus.None) {
                handler = flexnetHandler;
                synchronized (licenseHandlers) {
                    licenseHandlers.put(license, flexnetHandler);
                }
            }
        }
        // Only None with interactive leads to the prompt, whose result becomes the answer; Limbo,
        // and None without interaction, both return false.
        LicenseStatus status = handler.checkStatus(interactive);
        if(status == LicenseStatus.None && interactive) {
            return promptForLicense(license);
        }
        return status == LicenseStatus.Active;
    }

    /**
     * Returns true only when the trial is started, or when an activation succeeds and then grants
     * this license. Cancelling, a failed registration or a test run return false.
     */
    private static boolean promptForLicense(License.PluginLicense license) {
        if(TestGeneious.isRunningTest()) {
            return false;
        }
        Options options = new Options(GeneiousLicenseImplementation.class);
        options.addLabel("<html><b>" + license.getName() + " requires a license</b><br><br>" +
                "Go to " + ApplicationInfo.Links.toHtmlLink(ApplicationInfo.Links.getPurchaseUrl()) +  " to purchase a plugin license.</html>", false, false);
        options.addLabel(" ");
        // Only an available trial shows its day count in the option label.
        boolean trialAvailable = trialPolicy.isTrialAvailable(license);
        String trialString;
        if(trialAvailable) {
            trialString = "Start " + license.getTrialLength() + " day trial";
        } else {
            trialString = "Start trial (no trial available)";
        }
        Options.OptionValue trialStart = new Options.OptionValue("trial", trialString, null, trialAvailable);
        Options.OptionValue activateRegistration = new Options.OptionValue("activate", "Activate a license or connect to a license server");
        Options.RadioOption howToActivate = options.addRadioOption("howToActivate", "", new Options.OptionValue[]{
                trialStart,
                activateRegistration
        }, trialStart, Options.Alignment.VERTICAL_ALIGN);
        boolean ok = Dialogs.showOkCancelDialog(options.getPanel(), "Plugin License Required", null, Dialogs.DialogIcon.INFORMATION);
        if(!ok) {
            return false;
        }
        // Choosing the trial starts it and grants access at once, without rechecking; the map
        // entry stays the trial handler.
        if(howToActivate.getValue() == trialStart) {
            // start the trial
            trialPolicy.startTrial(license);
            return true;
        }

        // The registration dialog reports through a callback, so these flags carry its result back
        // to this thread, and AtomicBoolean makes the writes visible across threads.
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        RegistrationHandler.showRegistrationDialog(null, false, new RegistrationHandler.Callback() {
            public void onResult(RegistrationHandler.RegistrationResult result) {
                succeeded.set(result == RegistrationHandler.RegistrationResult.success);
                done.set(true);
            }
        });
        // Blocks the calling thread, polling every 20 ms, until the callback sets done.
        while(!done.get()) {
            ThreadUtilities.sleep(20);
        }
        if(!succeeded.get()) {
            return false;
        }
        // The current entry is a trial handler, so this non-interactive check retries the Flexnet
        // checkout and stores it if it works; otherwise the activated license does not cover this
        // plugin.
        if(!checkLicense(license, false)) {
            Dialogs.showMessageDialog("The license was activated successfully but it doesn't allow access to " + license.getName(), "Incorrect License", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }

    /**
     * Returns null in tests or when the trusted-storage checkout fails. Under the server or
     * queueing licensing method, a key other than "fake" first tries a floating checkout and falls
     * back to trusted storage if that throws. Errors reach the user only when interactive.
     */
    private static FlexnetLicenseHandler createLicenseHandler(License.PluginLicense license, boolean interactive) {
        if(TestGeneious.isRunningTest()) {
            return null;
        }
        ActivationFeature licenseSource = new ActivationFeature("PUBLISHER ACTIVATION", license.getKey(), license.getKey());
        if(!license.getKey().equals("fake")) {
            if (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server ||
                    GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet) {
                try {
                    com.macrovision.flexlm.License flexLicense = checkoutFloatingLicense(license, licenseSource);
                    return new FlexnetLicenseHandler(license, flexLicense, true);
                } catch (FlexlmException e) {
                    if (interactive) {
                        reportLicenseError(e, license, true);
                    }
                }
            }
        }
        // Trusted-storage support libraries are set up before each trusted checkout, using the
        // working directory and the OS-specific directory.
        TrustedStorageLibManager.getCopier(System.getProperty("user.dir"), OsSpecificDirectory.getPath()).manageTrustedStorageLibs();
        com.macrovision.flexlm.License flexLicense = null;
        try {
            flexLicense = checkoutTrustedLicense(licenseSource);
        } catch (FlexlmException e) {
            if(interactive) {
                reportLicenseError(e, license, false);
            }
            return null;
        }
        return new FlexnetLicenseHandler(license, flexLicense, false);
    }

    /**
     * Checks out one seat from the configured server. If none is free the handle stays queued and
     * the user is told, so the caller receives a queued handle instead of an exception.
     */
    private static com.macrovision.flexlm.License checkoutFloatingLicense(License.PluginLicense license, ActivationFeature licenseSource) throws FlexlmException {
        ConnectionDataAdapter connectionDataAdapter = new ConnectionDataAdapter() {};

        FeatureSpecifier featureSpecifier = new FeatureSpecifier(licenseSource.featureName, "1.0");

        com.macrovision.flexlm.License licenseHandle = new com.macrovision.flexlm.License(featureSpecifier, FlexnetServerSource.getServerSpec(), new GeneiousInfo(), connectionDataAdapter);
        licenseHandle.setQueueMode(2);

        licenseHandle.checkout(1);
        if(licenseHandle.checkoutIsStillQueued()) {
            showInfoDialog("No licenses for " + license.getName() + " are currently available. " +
                    "You have been placed in the queue for a license.", "No " + license.getName() + " License Available");
        }
        return licenseHandle;
    }

    /**
     * Builds the suffix for the status text: ", queued", ", expires " plus the feature's date, or
     * empty for a permanent or missing feature. A failed queue check falls through to the expiry
     * part.
     */
    private static String describeExpiry(com.macrovision.flexlm.License license) {
        try {
            if(license.checkoutIsStillQueued()) {
                return ", queued";
            }
        } catch (FlexlmException e) {
            // ignore
        }
        Feature feature = license.getFeature();
        if(feature == null) {
            return "";
        }
        String expiry = feature.getExpirationDate();
        return "permanent".equals(expiry) ? "" : ", expires " + expiry;
    }

    /**
     * Checks out one seat from local trusted storage, with date setback detection turned off on
     * the source beforehand.
     */
    private static com.macrovision.flexlm.License checkoutTrustedLicense(ActivationFeature licenseSource) throws FlexlmException {
        LicenseSource source = LicenseSource.createLicenseSource("TRUSTED_STORAGE", new GeneiousInfo(), null);
        source.enableDateSetbackDetection(false);

        FeatureSpecifier featureSpecifier = new FeatureSpecifier(licenseSource.featureName, "1.0");

        com.macrovision.flexlm.License license = new com.macrovision.flexlm.License(featureSpecifier, source);

        license.checkout(1);
        return license;
    }

    /**
     * Major codes -10 and -31 give an expired or not-yet-valid dialog once per license; the flag
     * behind that is reset when a Flexnet handler is next created. Codes -5 and -532 are never
     * shown, and every other code goes to the general failure dialog.
     */
    private static void reportLicenseError(FlexlmException fe, License.PluginLicense license, boolean floating) {
        switch(fe.getMajor()) {
            case -10:
            case -31:
                if(packagePrefs.getBoolean(expiryPromptKey(license), false)) { // already prompted once about this
                    return;
                }
                if(fe.getMajor() == -10) {
                    showInfoDialog("<html><b>Your " + (floating ? "floating " : "single-user ") + "license for "
                            + license.getName() + " has expired.</b><br><br>"
                            + "To continue using this feature you will need to purchase a new license from "
                            + ApplicationInfo.Links.toHtmlLink(ApplicationInfo.Links.getPurchaseUrl()) + ".</html>", license.getName() + " License Expired");
                    packagePrefs.putBoolean(expiryPromptKey(license), true);
                } else {
                    showInfoDialog("<html><b>Your " + (floating ? "floating " : "single-user ") + "license for "
                            + license.getName() + " is not yet valid.</b><br><br>"
                            + "Your license is not valid until a later date, once that date is reached"
                            + " this feature will become available.</html>", license.getName() + " License Not Yet Valid");
                    packagePrefs.putBoolean(expiryPromptKey(license), true);
                }
                break;
            case -5:
            case -532:
                // not reported
                return;
        }

        // Prefers the library-specific description and falls back to the exception message when
        // there is none.
        String err = FlexNetType.describeError(fe);
        if(err == null) {
            err = fe.getMessage();
        }
        showInfoDialog("<html><b>Failed to " + (floating ? "obtain a floating " : "load single-user ")
                + " license for " + license.getName() + ":</b><br><br>" + err + "</html>", license.getName() + " License Failure");
    }

    /**
     * Shows an information dialog with only an OK button, built non-modal; it is used for checkout
     * and license error messages.
     */
    private static void showInfoDialog(String message, String title) {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);
        options.setModal(false);
        Dialogs.showDialog(options, message);
    }

    /**
     * One preference key per license, for example "promptedExpiry_abc" for key "abc".
     */
    private static String expiryPromptKey(License.PluginLicense license) {
        return "promptedExpiry_" + license.getKey();
    }

    /**
     * Skipped during manual tests; otherwise a dedicated timer refreshes licenses just after the
     * next midnight and then every DAY_LENGTH.
     */
    static void scheduleRefresh() {
        if(EdtUtilities.isManualTest()) {
            return;
        }
        final Timer timer = new Timer("Timer: refresh plugin licenses");
        timer.schedule(new LicenseRefreshTask(), nextRefreshTime(), DAY_LENGTH);
    }

    // reloads all plugin licenses
    private static class LicenseRefreshTask extends TimerTask {
        public void run() {
            refreshLicenses(true);
        }
    }

    /**
     * Called at 15:42:10, it returns 00:00:01 on the next calendar day, because AM together with
     * HOUR 0 selects midnight; milliseconds keep their current value.
     */
    static Date nextRefreshTime() {
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);

        tomorrow.set(Calendar.AM_PM, Calendar.AM);
        tomorrow.set(Calendar.HOUR, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 1);

        return tomorrow.getTime();
    }


    /**
     * Checks every handler back in and empties the map. With silently true, each license is
     * applied again with prompting allowed; with false the map stays empty, so checkLicense throws
     * for those licenses until they are applied again. The whole pass holds the map lock, and
     * applyLicense re-entering it is allowed because Java monitors are reentrant.
     */
    public static void refreshLicenses(boolean silently) {
        List<License.PluginLicense> licenses = new ArrayList<License.PluginLicense>();
        synchronized (licenseHandlers) {
            for (Map.Entry<License.PluginLicense, PluginLicenseHandler> entry : licenseHandlers.entrySet()) {
                entry.getValue().release();
                licenses.add(entry.getKey());
            }
            licenseHandlers.clear();

            if(silently) {
                for (License.PluginLicense license : licenses) {
                    applyLicense(license, true);
                }
            }
        }
    }

    /**
     * @return A single line describing the current activated plugin licenses
     */
    public static String describeLicenses() {
        // Produces output such as "<br>Plugin Licenses: Name (Floating license, queued), Other
        // (Trial, disabled)".
        List<String> strings = new ArrayList<String>();
        synchronized (licenseHandlers) {
            for (Map.Entry<License.PluginLicense, PluginLicenseHandler> entry : licenseHandlers.entrySet()) {
                if(entry.getKey().getKey().equals("fake")) {
                    continue;
                }
                strings.add(entry.getKey().getName() + " (" + entry.getValue().getStatusText() + ")");
            }
        }
        // Empty when only the fake license, or none at all, is registered, so no header appears.
        if(strings.isEmpty()) {
            return "";
        }
        return "<br>Plugin Licenses: " + StringUtilities.join(", ", strings);
    }

    /**
     * Passes running=true, so session-only activations are included, unlike the release path.
     */
    public static List<String> listActivatedFeatures() {
        Collection<PluginLicenseHandler> handlers = licenseHandlers.values();
        return collectFeatures(handlers, true);
    }

    /**
     * Gathers the Flexnet features held by the given handlers, asks the activation layer for
     * activated applications matching them and returns their feature names. With running false,
     * session-only activations are skipped.
     */
    private static List<String> collectFeatures(Collection<PluginLicenseHandler> handlers, boolean running) {
        List<Feature> usedFeatures = new NullIgnoringList<Feature>();
        for (PluginLicenseHandler handler : handlers) {
            if (handler instanceof FlexnetLicenseHandler) {
                FlexnetLicenseHandler flexnetLicense = (FlexnetLicenseHandler) handler;
                usedFeatures.add(flexnetLicense.getFlexlmLicense().getFeature());
            }
        }

        final List<ActivationInfo.ActivatedApplication> activateApplications = Activation.getActivatedApplications(new TrustedStorageOutputListenerByFeature(usedFeatures));
        List<String> featureNames = new ArrayList<String>();
        for (ActivationInfo.ActivatedApplication application : activateApplications) {
            boolean onlyThisSession = application.getActivationTypes().contains(ApplicationActivationTypes.ActivationType.SESSION_ONLY);
            if(!running && onlyThisSession) {
                continue;
            }
            featureNames.add(application.getFeatureName());
        }
        return featureNames;
    }

    /**
     * @param plugin The plugin to attempt to release their licences.
     */
    public static void releasePluginLicenses(GeneiousPlugin plugin) {
        // Only single-user Flexnet handlers are collected; trial and floating entries stay in the
        // map.
        List<License.PluginLicense> licenses = plugin.getPluginLicenses();
        List<PluginLicenseHandler> releases = new ArrayList<PluginLicenseHandler>();
        for (License.PluginLicense license : licenses) {
            PluginLicenseHandler handler = licenseHandlers.get(license);
            if(handler != null && handler instanceof FlexnetLicenseHandler) {
                FlexnetLicenseHandler flexNetLicenseHandler = (FlexnetLicenseHandler) handler;
                if(!flexNetLicenseHandler.isFloating()) {
                    releases.add(handler);
                    // Entries are removed before the user is asked, so answering No leaves them
                    // out of the map without being checked in or returned.
                    licenseHandlers.remove(license);
                }
            }
        }
        if(releases.isEmpty()) {
            return;
        }
        if(Dialogs.showYesNoDialog("<html>Do you want to release the licenses associated with this plugin?<br>Note: Licenses can only be released twice every six months.</html>",
                "Release Licenses", null, Dialogs.DialogIcon.QUESTION)) {
            for (PluginLicenseHandler release : releases) {
                release.release();
            }
            // Seats are checked in first; the features are then gathered without session-only
            // activations and returned through the activation layer.
            List<String> features = collectFeatures(releases, false);
            Activation.returnLicenses(features, true, false);
        }
    }

    /**
     * 86,400,000 ms, the period of the daily refresh timer.
     */
    static final long DAY_LENGTH = 1000 * 60 * 60 * 24;
}
