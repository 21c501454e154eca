/*
 * Tracks the licensing state of plugin licenses in one static map from each PluginLicense to a
 * handle: a trial, a floating or single-user flexlm checkout, or an error placeholder. isLicensed
 * builds each handle from the license type stored per key in preferences. When no type is stored,
 * it probes the server, then a local source, then a trial, and saves whichever worked. Later
 * status checks, refreshes, descriptions and releases all work from that map. checkTrialLicense
 * requires isLicensed to have run first for the same license, and a daily timer releases every
 * handle and runs isLicensed again for each one.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationQuery;
import com.nordedex.activation.ActivationType;
import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.nordedex.utilities.Utils;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JTextPane;

public class PluginLicenses {
    /**
     * Maps each plugin license to the handle isLicensed last built for it. isLicensed never stores
     * a null handle, because its flexlm branches fall back to an ErrorLicense and its probe always
     * ends with a TrialLicense.
     */
    static final Map<License.PluginLicense, PluginLicenseHandle> activeLicenses = new HashMap<License.PluginLicense, PluginLicenseHandle>();
    
    /**
     * This node is keyed by DocumentTable's package rather than this one; checkTrialLicense keeps
     * its per-version trial markers here.
     */
    private static Preferences packagePreferences() {
        return Preferences.userNodeForPackage(DocumentTable.class);
    }
    private static Preferences classPreferences() {
        return Preferences.userNodeForPackage(PluginLicenses.class);
    }
    /**
     * Holds a per-key flag, so isLicensed shows the unlicensed dialog at most once for each
     * license key across runs.
     */
    private static Preferences askedOnLoadPreferences() {
        return classPreferences().node("askedOnLoad");
    }
    /**
     * Stores the PluginLicenseType name for each license key; getLicenseType reads it and
     * setLicenseType writes it.
     */
    private static Preferences licenseTypePreferences() {
        return classPreferences().node("pluginLicenseType");
    }

    private static final TrialManager trialManager = new TrialManager();
    private static final String nordedexProjectProperty = "com.nordedex.geneious.biomattersproject";
    /**
     * Read once when the class loads, so setting the system property later has no effect on
     * isLicenseBypassed.
     */
    private static final boolean nordedexProjectFlag = isNordedexProject();

    /**
     * describe gives the text shown by describeActiveLicenses, checkStatus reports Active, None or
     * Limbo, and release gives back whatever the handle holds.
     */
    private static interface PluginLicenseHandle {
        public String describe();
        public LicenseStatus checkStatus(boolean informUser);
        public void release();
    }

    /**
     * Keeps nothing but the license; all trial state lives in the shared TrialManager, so several
     * TrialLicense objects for one key report the same status.
     */
    private static final class TrialLicense implements PluginLicenseHandle {
        private final License.PluginLicense license;

        private TrialLicense(License.PluginLicense license) {
            this.license = license;
        }

        public String describe() {
            // getTimeRemaining returns a positive number of milliseconds left, -1 when the trial
            // is disabled, Long.MIN_VALUE when there is no license, and any other value once the
            // trial has expired; describe maps each case to its own text.
            long expiryTime = trialManager.getTimeRemaining(license, false);
            if (expiryTime > 0) {
                Date expiry = new Date(System.currentTimeMillis() + expiryTime);
                //format into day, month and year
                String expiryString = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(expiry);
                return "Trial, expires " + expiryString;
            } else if (expiryTime == -1) {
                return "Trial, disabled";
            } else if (expiryTime == Long.MIN_VALUE) {
                return "No license";
            } else {    //expired
                return "Expired";
            }
        }

        public LicenseStatus checkStatus(boolean informUser) {
            // Only a strictly positive remaining time counts as Active. informUser is passed on so
            // that TrialManager can show its own message.
            return trialManager.getTimeRemaining(license, informUser) > 0 ? LicenseStatus.Active : LicenseStatus.None;
        }
        public void release() { }
    }

    /**
     * Wraps one flexlm checkout. floating is true when the checkout came from the license server
     * and false when it came from the local source.
     */
    private static final class FlexnetLicense implements PluginLicenseHandle {
        private final License.PluginLicense license;
        private final com.macrovision.flexlm.License flexlmLicense;
        private final boolean floating;
        
        private FlexnetLicense(License.PluginLicense license, com.macrovision.flexlm.License flexlmLicense, boolean floating) {
            // Clears the expiry-prompt flag each time a checkout succeeds, so that a later expiry
            // or not-yet-valid error shows its dialog again; handleLicenseError sets the flag
            // after showing the dialog.
            classPreferences().putBoolean(promptedExpiryKey(license), false);

            this.license = license;
            this.flexlmLicense = flexlmLicense;
            this.floating = floating;

            try {
                // Only server checkouts are set to queue, so polling starts only for those. A
                // FlexlmException here only skips the polling.
                if (floating && flexlmLicense.checkoutIsStillQueued()) {
                    scheduleQueueCheck();
                }
            } catch (FlexlmException ignore) { }
        }

        /**
         * Polls the queue on a separate timer thread once a minute. When the checkout is granted,
         * it cancels the timer and tells the user; query errors are ignored, so polling continues.
         */
        private void scheduleQueueCheck() {
            final Timer timer = new Timer("Timer: check plugin license queue " + license.getKey());
            final TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        boolean stillQueued = flexlmLicense.checkoutIsStillQueued();
                        if (!stillQueued) {
                            // Cancelling from inside the task stops all later runs, while this run
                            // still goes on to show the dialog.
                            timer.cancel();
                            Dialogs.showMessageDialog("You have now obtained a license for " + license.getName(), "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } catch (FlexlmException ignore) { }
                }
            };

            // check the queue once a minute until a license is obtained
            timer.schedule(task, 60000, 60000);
        }

        public String describe() {
            // Produces text such as "Floating license, queued" or "Single-user license, expires
            // <date>"; describeLicense supplies the suffix, including its leading comma.
            return (floating ? "Floating license" : "Single-user license") + describeLicense(flexlmLicense);
        }

        /**
         * Returns Active only once the checkout is no longer queued; a queued or failing checkout
         * returns Limbo. isLicensed and isLicenseValid accept Limbo, while checkLicenseStatus
         * requires Active.
         */
        public LicenseStatus checkStatus(boolean informUser) {
            try {
                if(!flexlmLicense.checkoutIsStillQueued()) {
                    return LicenseStatus.Active;
                } else if(informUser) {
                    Dialogs.showMessageDialog("You are still queued for a " + license.getName() + " license.", "Still Queued", null, Dialogs.DialogIcon.INFORMATION);
                }
            } catch(FlexlmException e) {
                if(informUser) {
                    // Used here only to show the error to the user; the handle it returns is not
                    // kept, so this handle stays in the map and reports Limbo.
                    handleLicenseError(e, license, true, true);
                }
            }
            return LicenseStatus.Limbo;
        }

        public void release() {
            try {
                // Checks the license back in. Failures are ignored, so refreshLicenses and
                // removeLicenseByName can always carry on after calling release.
                flexlmLicense.checkin();
            } catch(FlexlmException ignore) { }
        }

        public com.macrovision.flexlm.License getFlexlmLicense() {
            return flexlmLicense;
        }

        public boolean isFloating() {
            return floating;
        }
    }

    /**
     * Stands in for a failed lookup, so the map still has an entry: its message appears in
     * describeActiveLicenses and its status is always None.
     */
    private static final class ErrorLicense implements PluginLicenseHandle {
        private final String message;

        private ErrorLicense(String message) {
            this.message = message;
        }

        public String describe() {
            return message;
        }

        public LicenseStatus checkStatus(boolean informUser) {
            return LicenseStatus.None;
        }

        public void release() { }
    }
    
    /**
     * Active means usable now, None means not licensed, and Limbo means a flexlm checkout exists
     * but is queued or failed its recheck.
     */
    private static enum LicenseStatus {
        Active, None, Limbo
    }

    /**
     * Licensing is bypassed only in headless mode, and then only for a server run or when the
     * project property is set; with a user interface, licensing always applies.
     */
    private static boolean isLicenseBypassed() {
        if (!Geneious.isHeadless()) {
            return false;
        }
        if (Geneious.isServer()) {
            return true;
        }
        
        if (nordedexProjectFlag) {
            return true;
        }

        return false;
    }
    
    private static boolean isNordedexProject() {
        // Any value other than exactly "true", including an absent property, gives false.
        return System.getProperty(nordedexProjectProperty, "false").equals("true");
    }

    /**
     * Checks licensing for a plugin, optionally with user interaction.  If no license is
     * available, may optionally present a UI with instructions for purchasing a
     * license or starting a trial.
     *
     * @param pluginLicense the license to check
     * @param explainFailures whether to offer user interaction if no license is available
     * @return true if a valid license was found, false otherwise
     */
    public static boolean isLicensed(License.PluginLicense pluginLicense, boolean explainFailures) {
        // Returns before any handle is stored, so the map gets no entry for this license while the
        // bypass holds.
        if(isLicenseBypassed()) {
            return true;
        }
        
        // The "fake" key never triggers the dialog shown on load.
        if(pluginLicense.getKey().equals("fake")) {
            explainFailures = false;
        }
        
        // The stored type picks the branch. unknown means nothing has been saved for this key yet,
        // so the probe below runs.
        PluginLicenseType type = getLicenseType(pluginLicense);

        boolean shouldWarn = false;
        
        PluginLicenseHandle handle = null;
        switch(type) {
            case trial:
                handle= new TrialLicense(pluginLicense);
                // Passing true lets TrialManager tell the user about the trial state; the status
                // that counts is read again at the end.
                handle.checkStatus(true);
                break;
            case flexNetLocal:
                // Once the type is known, only that source is tried, with user messages on. A null
                // result (test run, timeout, an error handleLicenseError does not map, or no local
                // source) becomes an ErrorLicense.
                handle = getLocalLicense(pluginLicense, true);
                if (handle == null) {
                    handle = new ErrorLicense("Error loading license");
                }
                break;
            case flexNetServer:
                handle = getServerLicense(pluginLicense, true);
                if (handle == null) {
                    handle = new ErrorLicense("Error getting license from server");
                }
                break;
            case unknown:
                //plugin license has not been checked before.  We need to check the local and server flexnet licenses, and it also
                //asks the user if they want to start a trial or not.
                handle = getServerLicense(pluginLicense, false);
                if (handle != null && handle.checkStatus(false) != LicenseStatus.None) {
                    setLicenseType(pluginLicense.getKey(), PluginLicenseType.flexNetServer);
                    break;
                }
                
                handle = getLocalLicense(pluginLicense, false);
                if (handle != null && handle.checkStatus(false) != LicenseStatus.None) {
                    setLicenseType(pluginLicense.getKey(), PluginLicenseType.flexNetLocal);
                    break;
                }

                // If the trial is also None, this TrialLicense stays as the stored handle and no
                // type is saved, so the whole probe runs again on the next call.
                handle = new TrialLicense(pluginLicense);
                if (handle.checkStatus(false) != LicenseStatus.None) {
                    setLicenseType(pluginLicense.getKey(), PluginLicenseType.trial);
                    break;
                }

                // The flag is written before the dialog opens, so cancelling the dialog still
                // prevents it from appearing on later loads.
                if(explainFailures && !askedOnLoadPreferences().getBoolean(pluginLicense.getKey(), false)) {
                    shouldWarn = true;
                    askedOnLoadPreferences().putBoolean(pluginLicense.getKey(), true);
                }
                
                break;
        }

        // The handle must be in the map before the dialog, because choosing a trial calls
        // refreshLicense, which reads this entry and replaces it through a nested isLicensed.
        synchronized (activeLicenses) {
            activeLicenses.put(pluginLicense, handle);
        }

        if(shouldWarn) {
            showLicenseDialog(pluginLicense);
        }

        // Reads the map again rather than using the local handle, because the dialog may have
        // replaced it. Limbo counts as licensed here.
        return activeLicenses.get(pluginLicense).checkStatus(false) != LicenseStatus.None;
    }

    /**
     * Determine whether a trial of the given plugin is available.
     * If a user has removed the plugin preferences file or a new
     * version of the plugin is installed, a new trial will
     * be allowed.
     *
     * @param plugin The plugin to determine whether to allow the trial
     * @param pluginLicense The license to check
     * @param explainFailures Whether to present a UI to the user to inform them about a missing license
     * @return whether a trial of the given plugin is available.
     */
    static boolean checkTrialLicense(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean explainFailures) {
        if(isLicenseBypassed()) {
            return true;
        }
        
        // Trial lengths over 186 are refused before any preference is read or written.
        if(pluginLicense.getTrialLength() > 186) {
            return false;
        }
        
        //obfuscated preferences key
        String prefsKey = "ColumnPositionId_" + PreferenceCipher.encode(pluginLicense.getKey() + plugin.getVersion(), 385);
        int prefsValue = packagePreferences().getInt(prefsKey, Integer.MIN_VALUE);

        // Integer.MIN_VALUE means no marker is stored. A stored value that differs from the
        // current trial version refuses the trial without overwriting it; for example, stored 3
        // against trial version 4 returns false.
        if(prefsValue != Integer.MIN_VALUE && prefsValue != pluginLicense.getTrialVersion()) {
            return false;
        }

        // Records the current trial version, so the next check with the same version passes the
        // step above.
        packagePreferences().putInt(prefsKey, pluginLicense.getTrialVersion());

        // Needs an entry in activeLicenses from an earlier isLicensed call; checkLicenseStatus
        // throws IllegalStateException otherwise.
        return checkLicenseStatus(pluginLicense, explainFailures);
    }

    private static boolean checkLicenseStatus(License.PluginLicense pluginLicense, boolean explainFailures) {
        boolean informUser = true;
        // The "fake" key turns off both the dialog and the handle's own messages to the user.
        if(pluginLicense.getKey().equals("fake")) {
            explainFailures = false;
            informUser = false;
        }
        PluginLicenseHandle handle;
        synchronized (activeLicenses) {
            handle = activeLicenses.get(pluginLicense);
        }
        if (handle == null) {
            throw new IllegalStateException("The PluginLicense \"" + pluginLicense.getName() + "\" was not returned from GeneiousPlugin.getPluginLicenses()");
        }
        LicenseStatus status = handle.checkStatus(informUser);
        // The dialog is offered only for None, not Limbo. Afterwards the map is read again,
        // because starting a trial replaces the handle through refreshLicense. Only Active counts
        // here, which is stricter than isLicensed.
        if(status == LicenseStatus.None && explainFailures) {
            showLicenseDialog(pluginLicense);
            synchronized (activeLicenses) {
                handle = activeLicenses.get(pluginLicense);
            }
            status = handle.checkStatus(informUser);
        }
        return status == LicenseStatus.Active;
    }

    private static void showLicenseDialog(final License.PluginLicense pluginLicense) {
        Utils.prepareForDialog();
        // Returns after the dialog preparation during tests, so tests never wait on a modal
        // dialog.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        Options options = new Options(GeneiousLicenseImplementation.class);

        JTextPane description = new JTextPane();
        Font font = GuiUtilities.getStandardDialogFont();
        String fontFamily = "font-family: " + font.getFamily() + "; ";
        String fontSize = "font-size: " + font.getSize() + "pt; ";
        // Inline CSS gives the HTML pane the standard dialog font's family and size.
        String style = "<head><style type=\"text/css\">" + "body{" + fontFamily + fontSize + "}</style></head>";

        description.setContentType("text/html");
        description.setText("<html>" + style + "<b>" + pluginLicense.getName()
                + " requires a license</b><br><br>Licenses can be purchased from " + AppBuild.Links.toHyperlink(AppBuild.Links.purchaseUrl()) + ".<br><br></html>"
        );

        description.setOpaque(false);
        description.setEditable(false);
        // Lets the purchase link in the HTML text be acted on when clicked.
        description.addHyperlinkListener(new DefaultHyperlinkListener());

        options.addCustomComponent(description);
        // The trial entry is always offered and preselected; its label and its last constructor
        // argument show whether a trial is available.
        boolean trialAvailable = trialManager.isTrialAvailable(pluginLicense);
        String trialLabel;
        if(trialAvailable) {
            trialLabel = "Start " + pluginLicense.getTrialLength() + " day trial";
        } else {
            trialLabel = "Start trial (no trial available)";
        }
        Options.OptionValue trialOption = new Options.OptionValue("trial", trialLabel, null, trialAvailable);
        final Options.OptionValue activateOption = new Options.OptionValue("activate", "Activate a license or connect to a license server");

        final Options.RadioOption radioOption = options.addRadioOption("howToActivate", "", new Options.OptionValue[]{trialOption, activateOption}, trialOption, Options.Alignment.VERTICAL_ALIGN);

        // Cancelling leaves licensing unchanged; the caller then reads the map again and gets the
        // same handle.
        if (!Dialogs.showOkCancelDialog(options.getPanel(), "Plugin License Required", null, Dialogs.DialogIcon.INFORMATION)) {
            return;
        }
        
        if(radioOption.getValue() == trialOption) {
            // The order follows setLicenseType's note: start the trial, save the trial type, then
            // refreshLicense releases the old handle and runs isLicensed, which now takes the
            // trial branch.
            trialManager.startTrial(pluginLicense);
            setLicenseType(pluginLicense.getKey(), PluginLicenseType.trial);
            refreshLicense(pluginLicense);
        } else {
            // Activation runs asynchronously. This thread checks every 20 ms until the callback
            // fires, whatever the result, so the caller's recheck happens only after activation
            // ends. This path does not replace the stored handle itself.
            final AtomicBoolean activationComplete = new AtomicBoolean(false);
            LicenseActivator.activateLicenseAsync(null, null, RegistrationTypeOptionValue.getAllTypes(false), new LicenseActivator.RegistrationCallback() {
                @Override
                public void onResult(RegistrationTypeOptionValue.RegistrationResult result) {
                    activationComplete.set(true);
                }
            }, pluginLicense.getKey(), pluginLicense.getName());
            while (!activationComplete.get()) {
                ThreadUtilities.sleep(20);
            }
        }
    }

    /**
     * Returns a floating handle, an ErrorLicense for error codes that handleLicenseError maps, or
     * null when running tests, for "fake", when the current licensing method is not server-based,
     * on timeout, or for unmapped errors. With isActualFeature false, checkout is silent and error
     * dialogs are suppressed.
     */
    private static PluginLicenseHandle getServerLicense(License.PluginLicense pluginLicense, boolean isActualFeature) {
        if(TestGeneious.isRunningTest()) {
            return null;
        }

        // Built from the plugin key in the same way as getActivationRequests, so activation
        // requests and checkouts use matching values.
        ActivationType activationType = new ActivationType(
                "PUBLISHER ACTIVATION",
                pluginLicense.getKey(),
                pluginLicense.getKey()
        );

        if(!pluginLicense.getKey().equals("fake")) {
            if (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server ||
                GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet) {
                com.macrovision.flexlm.License license;
                try {
                    license = checkoutFeature(pluginLicense, activationType, !isActualFeature);
                    return new FlexnetLicense(pluginLicense, license, true);
                } catch(FlexlmException e) {
                    return handleLicenseError(e, pluginLicense, true, isActualFeature);
                } catch(LicenseApiConnection.TimeoutException e) {
                    if(isActualFeature) {
                        showLicenseMessage(e.getMessage(), "Timeout Connecting to FlexNet");
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the server path, this does not filter "fake" or check the licensing method. It
     * prepares the trusted-storage libraries before checkout unless the build bundles them.
     */
    private static PluginLicenseHandle getLocalLicense(License.PluginLicense pluginLicense, boolean isActualFeature) {
        if(TestGeneious.isRunningTest()) {
            return null;
        }
        
        ActivationType activationType = new ActivationType(
                "PUBLISHER ACTIVATION",
                pluginLicense.getKey(),
                pluginLicense.getKey()
        );
        
        TrustedStorageLibManager copier =
                TrustedStorageLibManager.getCopier(System.getProperty("user.dir"), OsSpecificDirectory.getPath());

        if (!AppBuild.usesBundledTrustedStorageLibs()) {
            copier.manageTrustedStorageLibs();
        }

        try {
            com.macrovision.flexlm.License license = checkoutLocalFeature(activationType, !isActualFeature);
            // A missing local license source is reported as null rather than as an error;
            // isLicensed turns that into "Error loading license" when the type is known.
            if(license == null) {
                return null;
            }
            return new FlexnetLicense(pluginLicense, license, false);
        } catch(FlexlmException e) {
            return handleLicenseError(e, pluginLicense, false, isActualFeature);
        } catch(LicenseApiConnection.TimeoutException e) {
            if(isActualFeature) {
                showLicenseMessage(e.getMessage(), "Timeout Connecting to FlexNet");
            }
            return null;
        }
    }

    /**
     * Opens a server connection whose connection data registers a heartbeat listener, then checks
     * out the feature at version "1.0". silent is passed to both the connection and the checkout.
     */
    private static com.macrovision.flexlm.License checkoutFeature(License.PluginLicense pluginLicense, ActivationType activationType, boolean silent) throws FlexlmException, LicenseApiConnection.TimeoutException {
        ConnectionDataAdapter connectionData = new HeartbeatConnectionData();

        FeatureSpecifier specifier = new FeatureSpecifier(activationType.featureName, "1.0");

        LicenseSource aLicenseSource = FlexnetLicenseApi.connectToServer(ServerFlexnetLicenseLoader.getServerAddress(), connectionData, silent);

        final com.macrovision.flexlm.License license = new com.macrovision.flexlm.License(specifier, aLicenseSource);
        // queue for a license if none is currently free
        license.setQueueMode(2);
        FlexnetLicenseApi.checkOutLicense(license, silent);

        // The queue notice does not check silent, so a silent probe from isLicensed can show it
        // too.
        if(license.checkoutIsStillQueued()) {
            showLicenseMessage(
                    "No licenses for "
                            + pluginLicense.getName()
                            + " are currently available. You have been placed in the queue for a license.",
                    "No " + pluginLicense.getName() + " License Available"
            );
        }
        return license;
    }

    /**
     * Returns ", queued" while the checkout waits, "" when there is no feature or the expiry is
     * "permanent", and ", expires <date>" otherwise. A query error falls through to the feature
     * check.
     */
    private static String describeLicense(com.macrovision.flexlm.License license) {
        try {
            if(license.checkoutIsStillQueued()) {
                return ", queued";
            }
        } catch(FlexlmException e) {
            //ignore
        }

        Feature feature = license.getFeature();
        if(feature == null) {
            return "";
        }
        String expiryString = feature.getExpirationDate();
        return "permanent".equals(expiryString) ? "" : ", expires " + expiryString;
    }

    private static com.macrovision.flexlm.License checkoutLocalFeature(ActivationType activationType, boolean silent) throws FlexlmException, LicenseApiConnection.TimeoutException {
        // Returns null when there is no local license source, which getLocalLicense passes on as
        // null.
        LicenseSource source = FlexnetLicenseApi.obtainLicenseSource(silent);
        if(source == null) {
            return null;
        }
        source.enableDateSetbackDetection(false); // don't check for the system clock being set back
        FeatureSpecifier specifier = new FeatureSpecifier(activationType.featureName, "1.0");

        final com.macrovision.flexlm.License license = new com.macrovision.flexlm.License(specifier, source);
        FlexnetLicenseApi.checkOutLicense(license, silent);

        return license;
    }

    /**
     * Turns a flexlm error into a handle. -532 and -5 give a silent "No license". -10 is handled
     * as expiry and -31 as not yet valid, each shown at most once per key until a successful
     * checkout clears the flag. Every other code shows a failure dialog when isActualFeature is
     * true and returns null.
     */
    private static ErrorLicense handleLicenseError(FlexlmException e, License.PluginLicense pluginLicense, boolean serverLicense, boolean isActualFeature) {
        String message = null;
        switch(e.getMajor()) {
            case -532:
            case -5:
                return new ErrorLicense("No license");
            case -10:
                final Preferences licensePrefs = classPreferences();
                // The prompt needs both a real feature request and an unset flag; silent probes
                // never show it or set the flag.
                if(isActualFeature && !licensePrefs.getBoolean(promptedExpiryKey(pluginLicense),false)) {
                    message = "<html><b>Your " + (serverLicense ? "floating " : "single-user ") +
                            "license for " + pluginLicense.getName() + " has expired.</b><br><br>" +
                            "To continue using this feature you will need to purchase a new license from " +
                            AppBuild.Links.toHyperlink(AppBuild.Links.purchaseUrl()) + ".</html>";
                    final String title = pluginLicense.getName() + " License Expired";
                    showLicenseMessage(message, title);
                    licensePrefs.putBoolean(promptedExpiryKey(pluginLicense),true);
                }
                return new ErrorLicense("Expired " + (serverLicense ? "floating " : "single-user ") +"license");
            case -31:
                // Shares the promptedExpiry flag with the expiry case, so once either message has
                // been shown, neither appears again until the next successful checkout.
                if(isActualFeature && !classPreferences().getBoolean(promptedExpiryKey(pluginLicense),false)) {
                    message = "<html><b>Your " + (serverLicense ? "floating " : "single-user ") +
                            "license for " + pluginLicense.getName() + " is not yet valid.</b><br><br>" +
                            "Your license is not valid until a later date, once that date is reached this feature will become available.</html>";
                    final String title = pluginLicense.getName() + " License Not Yet Valid";
                    showLicenseMessage(message, title);
                    classPreferences().putBoolean(promptedExpiryKey(pluginLicense),true);
                }
                return new ErrorLicense("Inactive " + (serverLicense ? "floating " : "single-user ") +"license");
            default:
                if(isActualFeature) {
                    // Falls back to the exception's own message when LicenseChecker has no
                    // description for this error.
                    String description = LicenseChecker.describeFlexlmError(e);
                    if (description == null) {
                        description = e.getMessage();
                    }
                    message = "<html><b>Failed to " +
                            (serverLicense ? "obtain a floating " : "load single-user ") +
                            " license for " + pluginLicense.getName() + ":</b><br><br>" + description + "</html>";
                    final String title = pluginLicense.getName() + " License Failure";
                    showLicenseMessage(message, title);
                }
                return null;
        }
    }
    
    private static void showLicenseMessage(String message, String title) {
        // Every license notice in this class goes through this OK-only information dialog, set to
        // non-modal.
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);
        options.setModal(false);
        Dialogs.showDialog(options, message);
    }

    private static String promptedExpiryKey(License.PluginLicense pluginLicense) {
        // The FlexnetLicense constructor and both prompt cases in handleLicenseError use this same
        // key.
        return "promptedExpiry_" + pluginLicense.getKey();
    }

    static void scheduleLicenseRefresh() {
        // Does nothing when timers are disabled. Otherwise the first run falls just after midnight
        // tonight and repeats every 86,400,000 ms (24 hours).
        if(Utils.isTimerDisabled()) {
            return;
        }
        final Timer timer = new Timer("Timer: refresh plugin licenses");
        final TimerTask task = new RefreshTask();

        Date initialTime = nextRefreshTime();
        timer.schedule(task, initialTime,  24 * 60 * 60 * 1000);
    }

    private static class RefreshTask extends TimerTask {
        public void run() {
            // true means every released license is checked again straight away, without dialogs.
            refreshLicenses(true);
        }
    }

    private static Date nextRefreshTime() {
        // Example: called at 15:30 on one day, it adds a day, then sets AM, hour 0, minute 0 and
        // second 1, giving 00:00:01 the next day. Milliseconds are not cleared, so they carry over
        // from the current time.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE,1); //move to tomorrow.
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR,  0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,1);
        return cal.getTime();
    }

    /**
     * Releases and clears every handle while holding the map's lock. It then runs isLicensed for
     * each license while still holding the lock; this works because Java monitors are reentrant.
     * With false, the map stays empty, so checkLicenseStatus throws until isLicensed runs again.
     */
    public static void refreshLicenses(boolean licenseAutomatically) {
        List<License.PluginLicense> pluginLicenses = new ArrayList<License.PluginLicense>();

        synchronized (activeLicenses) {
            Set<Map.Entry<License.PluginLicense, PluginLicenseHandle>> entries = activeLicenses.entrySet();
            for (Map.Entry<License.PluginLicense, PluginLicenseHandle> entry : entries) {
                entry.getValue().release();
                pluginLicenses.add(entry.getKey());
            }
            
            activeLicenses.clear();
            
            if (licenseAutomatically) {
                for (License.PluginLicense pluginLicense : pluginLicenses) {
                        // explainFailures is false, so the daily refresh never opens the license
                        // dialog.
                        isLicensed(pluginLicense, false);
                }
            }
        }
    }
    
    public static void removeLicenseByName(String name) {
        synchronized (activeLicenses) {
            Set<Map.Entry<License.PluginLicense, PluginLicenseHandle>> entries = activeLicenses.entrySet();
            // Only the first license whose name matches is refreshed. The break right after remove
            // is required, because continuing a HashMap iteration after a removal would throw
            // ConcurrentModificationException.
            for (Map.Entry<License.PluginLicense, PluginLicenseHandle> entry : entries) {
                License.PluginLicense pluginLicense = entry.getKey();
                if (pluginLicense.getName().equals(name)) {
                    entry.getValue().release();
                    activeLicenses.remove(pluginLicense);

                    isLicensed(pluginLicense, false);
                    break;
                }
            }
        }
    }

    /**
     * Releases the old handle only; the entry is then overwritten by the put inside isLicensed
     * rather than removed here.
     */
    private static boolean refreshLicense(License.PluginLicense pluginLicense) {
        PluginLicenseHandle previousHandle = activeLicenses.get(pluginLicense);

        if(previousHandle != null) {
            previousHandle.release();
        }

        return isLicensed(pluginLicense, false);
    }

    /**
     * @param key The key of the license to refresh
     * @return Whether the license is now available
     */
    public static boolean refreshLicenseByKey(String key) {
        // Scans for the first tracked license with this key. If none is tracked, the method
        // returns true, so nothing to refresh counts as available.
        License.PluginLicense pluginLicense = null;
        synchronized (activeLicenses) {
            for (License.PluginLicense aLicense : activeLicenses.keySet()) {
                if (aLicense.getKey().equals(key)) {
                    pluginLicense = aLicense;
                    break;
                }
            }
        }

        if (pluginLicense != null) {
            return refreshLicense(pluginLicense);
        } else {
            return true;
        }
    }

    /**
     * Records how the plugin licence for a newly activated feature is obtained, and checks that
     * licence again. Plugin licence keys are their feature names (see getActivationRequests).
     */
    public static void addLicense(String featureName, PluginLicenseType type) {
        // The type is saved first, so the refresh takes that branch instead of probing. The
        // refresh runs only if the key is already in the map.
        setLicenseType(featureName, type);
        refreshLicenseByKey(featureName);
    }

    /**
     * @return whether the plugin licence for the feature is checked out and in force
     */
    public static boolean isLicenseValid(String featureName) {
        // Limbo counts as valid. A feature whose key is not in the map gives false.
        synchronized (activeLicenses) {
            for (Map.Entry<License.PluginLicense, PluginLicenseHandle> entry : activeLicenses.entrySet()) {
                if (entry.getKey().getKey().equals(featureName)) {
                    return entry.getValue().checkStatus(false) != LicenseStatus.None;
                }
            }
        }
        return false;
    }

    /**
     * Builds an HTML fragment that leaves out "fake" and is empty when nothing remains. For
     * example, one entry gives "<br><br><b>Plugin Licenses:</b><br>Name (Trial, expires ...)".
     */
    public static String describeActiveLicenses() {
        List<String> licenseDescriptions = new ArrayList<String>();

        synchronized (activeLicenses) {
            Set<Map.Entry<License.PluginLicense, PluginLicenseHandle>> entries = activeLicenses.entrySet();
            for (Map.Entry<License.PluginLicense, PluginLicenseHandle> entry : entries) {
                if(entry.getKey().getKey().equals("fake")) {
                    continue;
                }
                licenseDescriptions.add(entry.getKey().getName() + " (" + entry.getValue().describe() + ")");
            }
        }

        if(licenseDescriptions.isEmpty()) {
            return "";
        }
        
        return "<br><br><b>Plugin Licenses:</b><br>" + StringUtilities.join("<br>", licenseDescriptions);
    }

    /**
     * Constant names are saved in preferences through name() and read back through valueOf, so
     * renaming a constant breaks values that are already stored.
     */
    public static enum PluginLicenseType {
        flexNetLocal,
        flexNetServer,
        trial,
        unknown
    };

    private static PluginLicenseType getLicenseType(License.PluginLicense pluginLicense) {
        String value = licenseTypePreferences().get(pluginLicense.getKey(), null);
        if (value == null) {
            return PluginLicenseType.unknown;
        } else {
            // valueOf throws IllegalArgumentException if the stored text matches no constant.
            return PluginLicenseType.valueOf(value);
        }
    }
    
    /**
     * Sets the type of licensing to use for the specified plugin license.
     * @param pluginLicenseKey the key for the plugin license
     * @param type type of license to use
     *
     * Note: for "trial" type; first call {@link TrialManager#startTrial}, then this
     */
    public static void setLicenseType(String pluginLicenseKey, PluginLicenseType type) {
        licenseTypePreferences().put(pluginLicenseKey, type.name());
    }

    /**
     * Finds a license that provides the given feature.
     * @return The first license found that provides  the feature, or null if no license was found.
     */
    public static License.PluginLicense findLicenseByFeature(String featureName) {
        // Checks each flexlm handle on its own by querying feature names for just that handle.
        // Because single is false, activations of the publisher single-user type never match.
        for (Map.Entry<License.PluginLicense, PluginLicenseHandle> entry : activeLicenses.entrySet()) {
            PluginLicenseHandle licenseHandle = entry.getValue();
            if (licenseHandle instanceof FlexnetLicense) {
                if(getFeatureNames(Collections.singletonList(licenseHandle), false).contains(featureName)) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    /**
     * Gathers the features of the flexlm handles, queries activation entries for those features,
     * and keeps each entry's feature name. When single is false, entries listing the publisher
     * single-user activation type are skipped; both callers pass false.
     */
    private static List<String> getFeatureNames(Collection<PluginLicenseHandle> licenseHandles, boolean single) {
        List<Feature> features = new NullIgnoringList<Feature>();
        for (PluginLicenseHandle licenseHandle : licenseHandles) {
            if (licenseHandle instanceof FlexnetLicense) {
                features.add(((FlexnetLicense) licenseHandle).getFlexlmLicense().getFeature());
            }
        }

        List<ActivationQuery.ActivationEntry> activationTypes = Activation.queryEntries(new TrustedStorageOutputListenerByFeature(features));

        List<String> featureNames = new ArrayList<String>();
        for (ActivationQuery.ActivationEntry activationType : activationTypes) {
            if (!single && activationType.getActivationTypeNames().contains(ApplicationActivationType.PUBLISHER_SINGLE_USER.identifier)) {
                continue;   
            }
            
            featureNames.add(activationType.getFeatureName());
        }
        return featureNames;
    }

    /**
     * Only single-user (non-floating) flexlm handles are considered. They leave the map before the
     * user is asked, whatever the answer.
     */
    public static void releasePluginLicenses(GeneiousPlugin geneiousPlugin) {
        List<License.PluginLicense> pluginLicenses = geneiousPlugin.getPluginLicenses();

        List<PluginLicenseHandle> activeHandles = new ArrayList<PluginLicenseHandle>();
        for (License.PluginLicense pluginLicense : pluginLicenses) {
            PluginLicenseHandle activeHandle = activeLicenses.get(pluginLicense);
            if (activeHandle != null && activeHandle instanceof FlexnetLicense) {
                boolean floating = ((FlexnetLicense)activeHandle).isFloating();
                if (!floating) {
                    activeHandles.add(activeHandle);
                    activeLicenses.remove(pluginLicense);
                }
            }
        }

        // With no single-user handles, the user is never asked.
        if (activeHandles.isEmpty()) {
            return;
        }

        String message = "<html>Do you want to release the licenses associated with this plugin?<br>Note: Personal licenses can only be released twice every six months.</html>";
        boolean shouldRelease = Dialogs.showYesNoDialog(message, "Release Licenses", null, Dialogs.DialogIcon.QUESTION);

        if (!shouldRelease) {
            return;
        }

        // Checks in each license first, then asks Activation to return the matching activations by
        // feature name.
        for (PluginLicenseHandle activeHandle : activeHandles) {
            activeHandle.release();
        }
        Activation.returnLicenses(getFeatureNames(activeHandles, false), true, false);
    }

    /**
     * Produces one request for each tracked license, with the plugin key in both name fields,
     * matching how the checkout paths build their ActivationType.
     */
    public static List<ActivationType> getActivationRequests() {
        List<ActivationType> activationTypes = new ArrayList<ActivationType>();
        
        for (License.PluginLicense pluginLicense : activeLicenses.keySet()) {
            activationTypes.add(new ActivationType(
                    "PUBLISHER ACTIVATION",
                    pluginLicense.getKey(),
                    pluginLicense.getKey()
            ));
        }
        return activationTypes;
    }
}
