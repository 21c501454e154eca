/*
 * Holds one process-wide license state, loaded in the static initializer, and exposes it through
 * static queries and through the instance methods of LicenseManager.LicenseImplementation. Every
 * kind of license change ends in fireLicenseChanged. That includes a key entered at registration,
 * a change found by the periodic timer, and a switch of licensing method. It refreshes the cached
 * key hash, notifies listeners and asks the concurrent checker to refresh.
 * constructAndGetGeneiousLicenseImplementation must be called once before
 * getGeneiousLicenseImplementation, and initAfterBeingSet turns on the timer's consistency check.
 * shutdown stops the timer task's work, saves the state and releases the license when the checker
 * reports it licensed.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.LicenseManager;
import com.nordedex.iseek.license.registration.RegistrationHandler;
import com.nordedex.utilities.EdtUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.LicenseChecker;

/**
 * Implementation of {@link com.nordedex.iseek.application.LicenseManager.LicenseImplementation} using Geneious
 */

public final class GeneiousLicenseImplementation implements LicenseManager.LicenseImplementation {

    /**
     * Assigned once in the static initializer and shared by every static method; it is also the
     * monitor held while reading both pro statuses in checkForOriginalLicenseClass.
     */
    private static final LicenseState license;
    private static final LicenseChecker concurrentLicenseChecker;
    /**
     * Set by shutdown; the timer task checks it first and does nothing at all once it is true.
     */
    private static final AtomicBoolean isShutdown = new AtomicBoolean(false);
    private static GeneiousLicenseImplementation implementation;
    /**
     * Guards constructAndGetGeneiousLicenseImplementation so its listener is registered only on
     * the first call.
     */
    private static boolean initialised;
    /**
     * 1000 * 30 = 30,000 ms, so the timer task runs every 30 seconds.
     */
    public static final long TIMER_INTERVAL = 1000 * 30;
    /**
     * Cached hash of the current key; null means not yet computed or no key, and getLicenseKeyHash
     * then computes it lazily.
     */
    private static String licenseKeyHash;
    /**
     * Stays false until initAfterBeingSet, so the timer skips the consistency check until this
     * implementation has been installed.
     */
    private static AtomicBoolean isSet;
    /**
     * Makes sure the throwaway plugin license is applied through Licenses only once, however often
     * the check runs.
     */
    private static boolean loadedFakePluginLicense;
    /**
     * Limits the error message and shutdown to a single time even though the timer keeps calling
     * the check.
     */
    private static boolean showedDisabledBecauseOfLicenseHackMessage;

    static {
        // Any Throwable, checked or not, is rethrown unchanged through rethrow, so class
        // initialization fails with the original exception rather than a wrapper.
        try {
            license = LicenseSelector.loadLicense();
            concurrentLicenseChecker = LicenseChecker.create(license);
            if(!EdtUtilities.isLicenseCheckingDisabled()) {
                // Unless license checking is disabled, the checker is told the loaded licensing
                // method once at startup.
                concurrentLicenseChecker.createListener().onChanged(license.getLicensingMethod());
            }

            // setLicense runs before fireLicenseChanged, so an InvalidLicenseException from a
            // rejected key propagates before any listener is notified.
            RegistrationHandler.setListener(new RegistrationHandler.RegistrationListener() {
                public void licenseEntered(String licenseeName, String key) throws InvalidLicenseException {
                    license.setLicense(licenseeName, key);
                    fireLicenseChanged();
                }
            }
            );
            Licenses.scheduleRefresh();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
        // The constructor starts the periodic timer, so loading this class starts it unless
        // license checking is disabled.
        implementation = new GeneiousLicenseImplementation();
        initialised = false;
        licenseKeyHash = null;
        isSet = new AtomicBoolean(false);
        loadedFakePluginLicense = false;
        showedDisabledBecauseOfLicenseHackMessage = false;
    }

    public static void makeSureInitialized() {
        // calling this also ensures the above static block is executed
        EdtUtilities.initialize();
    }

    public static LicensingMethod currentLicensingMethod() {
        return license.getLicensingMethod();
    }

    /**
     * Order matters: the hash is updated first so listeners read the new value, then listeners
     * run, then the concurrent checker refreshes.
     */
    public static void fireLicenseChanged() {
        if (license == null) {
            return;
        }
        updateLicenseKeyHash();
        LicenseListeners.fireChanged();
        concurrentLicenseChecker.refreshLicense();
    }

    private static void updateLicenseKeyHash() {
        // Only a key-bearing license gets a hash here; otherwise the cache is cleared to null.
        licenseKeyHash = license.getLicenseInformation().hasKey() ? LicenseKeyHasher.hash(license.getLicenseInformation()) : null;
    }

    /**
     * Requires a licensee (asserted only when assertions are enabled); a null cache is filled by
     * hashing the current information.
     */
    public static String getLicenseKeyHash() {
        assert hasLicensee();
        if (licenseKeyHash == null) {
            licenseKeyHash = LicenseKeyHasher.hash(license.getLicenseInformation());
        }
        return licenseKeyHash;
    }

    public static boolean hasLicensee() {
        return license.getLicenseInformation().hasLicensee();
    }

    public void initAfterBeingSet() {
        isSet.set(true);
    }

    public static void checkForOriginalLicenseClass() {
        boolean pluginActiveStatus;
        boolean normalLicenseStatus;
        boolean pluginActive;
        boolean normalLicense;
        // Both pro-status reads happen under the license monitor so they see the same state.
        synchronized (license) {
            pluginActive = implementation.isProVersion();
            normalLicense = License.isProVersion();
        }
        // Under tests the method returns after the reads and compares nothing.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        synchronized(Licenses.licenseHandlers) {
            // A plugin license named "fake" and a minimal plugin offering only it let both sources
            // be asked the same question about a known license.
            final License.PluginLicense pluginLicense = new License.PluginLicense("fake", "Fake", 0, 0);
            GeneiousPlugin plugin = new GeneiousPlugin() {
                public String getName() {
                    return "fake";
                }

                public String getDescription() {
                    return null;
                }

                public String getHelp() {
                    return null;
                }

                public String getAuthors() {
                    return null;
                }

                public String getVersion() {
                    return "1.0";
                }

                public String getMinimumApiVersion() {
                    return null;
                }

                public int getMaximumApiVersion() {
                    return 0;
                }

                public List<License.PluginLicense> getPluginLicenses() {
                    return Collections.singletonList(pluginLicense);
                }
            };
            if(!loadedFakePluginLicense) {
                loadedFakePluginLicense = true;
                Licenses.applyLicense(pluginLicense, false);
            }
            // Both activity checks run under the licenseHandlers lock, after the throwaway license
            // has been applied.
            pluginActiveStatus =  implementation.isPluginLicenseActive(plugin, pluginLicense, false);
            normalLicenseStatus = License.isPluginLicenseActive(plugin, pluginLicense, false);
        }
        // A disagreement in either pair triggers the message and shutdown. For example
        // pluginActive true, normalLicense false and both statuses false give the code 2; all four
        // true give 2+1+4+8 = 15.
        if((normalLicense != pluginActive) || (normalLicenseStatus != pluginActiveStatus)) {
            if(!showedDisabledBecauseOfLicenseHackMessage) {
                showedDisabledBecauseOfLicenseHackMessage = true;
                // bit flags describing the results of each of the four checks
                LicenseMessages.showTamperingError((pluginActive?2:0) + (normalLicense?1:0)+(pluginActiveStatus ? 4:0) + (normalLicenseStatus ? 8:0));
                ((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
            }
            
        }
    }

    public static boolean wouldLoseProIfBuildDateWas(Date buildDate) {
        return license.wouldLoseProIfBuildDateWas(buildDate);
    }

    /**
     * With license checking disabled no timer is created. Otherwise, every TIMER_INTERVAL, the
     * task skips everything after shutdown and runs the consistency check once set. It fires a
     * change when the state reports one, and then refreshes the checker under the license lock.
     */
    private GeneiousLicenseImplementation() {
        if (EdtUtilities.isLicenseCheckingDisabled()) return;
        new LicenseCheckTimer(TIMER_INTERVAL, new Runnable() {
            public void run() {
                if (isShutdown.get()) {
                    return;
                }
                if (isSet.get()) {
                    checkForOriginalLicenseClass();
                }
                if (license.checkForChange()) {
                    fireLicenseChanged();
                }
                synchronized (license.getLock()) {
                    concurrentLicenseChecker.refreshLicense();
                }
            }
        }
        ).start();
    }

    public static String getFrameTitle() {
        return license.getFrameTitle();
    }

    public static String getLicenseDescription() {
        return license.getLicenseDescription();
    }

    /**
     * Zalravio licenses and computer-bound licenses are not per user.
     */
    public static boolean isPerUserLicense() {
        return (currentLicensingMethod() != LicensingMethod.Zalravio && !license.getLicenseInformation().isLicensedToAComputerNotAUser());
    }

    /**
     * State is saved whether or not a license is held; the license is released and licenses
     * refreshed only when the checker reports it licensed, which is also the only case returning
     * true.
     */
    public static boolean shutdown() {
        isShutdown.set(true);
        license.save();
        if (concurrentLicenseChecker.isLicensed()) {
            license.release();
            Licenses.refreshLicenses(false);
            return true;
        }
        return false;
    }

    private static final Object constructAndGetGeneiousLicenseImplementationLock = new Object();

    /**
     * The first call registers a listener that keeps the key hash current and saves the state
     * except under tests. A later call fails the assertion when assertions are enabled, and
     * otherwise just returns the same instance.
     */
    public static GeneiousLicenseImplementation constructAndGetGeneiousLicenseImplementation() {
        synchronized (constructAndGetGeneiousLicenseImplementationLock) {
            if (initialised) {
                assert false : "Constructing the license implementation more than once!";
            } else {
                initialised = true;
                LicenseListeners.addListener(
                        new SimpleListener() {
                            public void objectChanged() {
                                updateLicenseKeyHash();
                                if(!TestGeneious.isRunningTest()) {
                                    license.save();
                                }
                            }
                        }
                );
            }
        }
        return implementation;
    }

    public static GeneiousLicenseImplementation getGeneiousLicenseImplementation() {
        // Only checked when assertions are enabled; without them this returns the instance even
        // before construction was requested.
        assert initialised;
        return implementation;
    }

    public static boolean isCurrentPurchasedLicense() {
        return license.isPurchased();
    }

    public static ProStatus getCurrentProStatus() {
        return license.getProStatus();
    }

    public static boolean doesntProvideProPurelyBecauseOfTheBuildDate() {
        return license.isProBlockedOnlyByBuildDate();
    }

    public static Date getUpgradeEligibilityExpiryDate() {
        return license.getUpgradeEligibilityExpiryDate();
    }

    public static void setActive(boolean active) {
        // Listeners are notified only when setActive reports that the state actually changed.
        if (license.setActive(active)) {
            fireLicenseChanged();
        }
    }

    public static boolean isEligibleForTrial() {
        // A trial is offered only when it beats the current license and the state allows starting
        // one.
        return trialIsbetterThan(license) && license.canStartTrial();
    }

    /**
     * A purchased license is never beaten. A Standard-level license whose holder never used a
     * trial always is. Otherwise the trial wins only if the current license is expired at the date
     * computed for a 7-day trial starting now, so a license lasting past that date keeps
     * precedence.
     */
    private static boolean trialIsbetterThan(LicenseState currentLicense) {
        if (currentLicense.isPurchased()) return false;
        if (currentLicense.getLicenseInformation().getLicenseType().getLevel() == Level.Standard && !currentLicense.hasUsedTrial()) return true;
        Date thisTrialExpires = new TrialExpiryCalculator(new Date(), LicenseTypeIssuedByGeneious.TRIAL_7_DAYS).getExpiryDate();
        return currentLicense.getLicenseInformation().isExpiredAt(thisTrialExpires);
    }

    public static void startTrial() {
        license.startTrial();
    }

    public void addLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.addListener(listener);
    }

    public void removeLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.removeListener(listener);
    }

    public void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.addWeakListener(listener);
    }

    public void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.removeWeakListener(listener);
    }

    public boolean isProVersion() {
        return license.isProVersion();
    }


    public static void setPreferredLicensingMethod(final LicensingMethod preferredLicensingMethod) {
        // Asking for the method already in use does nothing, so no refresh or thread is started.
        if (preferredLicensingMethod == GeneiousLicenseImplementation.license.getLicensingMethod()) {
            return;
        }
        if (preferredLicensingMethod == LicensingMethod.Geneious) {
            LicensingMethod.setPreferredLicensingMethod(preferredLicensingMethod);
            // Leaving Zalravio goes through the selector's waiting-state refresh. Otherwise, the
            // method is switched directly under the license lock.
            if (GeneiousLicenseImplementation.license.getLicensingMethod() == LicensingMethod.Zalravio) {
                LicenseSelector.refreshWaitingState();
            } else {
                synchronized (GeneiousLicenseImplementation.license.getLock()) {
                    GeneiousLicenseImplementation.license.setLicensingMethod(LicensingMethod.Geneious);
                }
            }
        } else {
            // Only Geneious and Zalravio are handled here. The Zalravio switch runs on its own
            // thread so the caller does not wait for the key server.
            assert preferredLicensingMethod == LicensingMethod.Zalravio;
            Thread thread = new Thread("Switch to Zalravio license") {
                public void run() {
                    LicensingMethod.setPreferredLicensingMethod(preferredLicensingMethod);
                    switchToZalravioLicenseIfPossible(false);
                }
            };
            thread.start();
        }
    }

    static void applyLicensingMethod(LicensingMethod licensingMethod) {
        // Does nothing while the checker is still null, as it is before the static initializer
        // assigns it.
        if(concurrentLicenseChecker != null) {
            concurrentLicenseChecker.createListener().onChanged(licensingMethod);
            fireLicenseChanged();
        }
    }

    public static void switchToGeneiousLicense() {
        LicenseSelector.refreshWaitingState();
    }

    public static boolean switchToZalravioLicenseIfPossible(boolean quietly) {
        boolean result;
        // Quiet mode tries without any window. Otherwise an indeterminate progress frame is shown
        // and completed both by the listener and after the call returns, so it closes even if the
        // listener never fires.
        if (quietly) {
            result = LicenseSelector.tryAcquireQuietly(true);
        } else {
            final ProgressFrame frame = new ProgressFrame("Switching to Zalravio K2 License", "", 0, true);
            frame.setIndeterminateProgress();
            result = LicenseSelector.tryKeyServer(false, new SimpleListener() {
                public void objectChanged() {
                    frame.setComplete();
                }
            }
            );
            frame.setComplete();
        }
        return result;
    }

    /**
     * Only a user-initiated (or startup) switch shows progress; polling switches quietly.
     */
    public static boolean switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel notificationLevel) {
        // Any level other than UserInitiatedOrOnStartup gives quietly = true.
        return switchToZalravioLicenseIfPossible(notificationLevel != ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup);
    }

    public static boolean switchToQueuedFlexNetLicense() {
        return LicenseSelector.obtainServerLicense();
    }

    public static boolean tryToGetFlexNetServerLicense(boolean quietly) throws InvalidLicenseException {
        return LicenseSelector.connectToLicenseServer(quietly);
    }

    public static boolean tryToGetFlexNetLocalLicense(FlexNetType.Type type) throws InvalidLicenseException {
        return LicenseSelector.activateFlexnet(type);
    }

    public static void reload(boolean quietly) {
        LicenseSelector.reloadLicense(quietly);
    }

    public static Date getExpiryDate() {
        return license.getLicenseInformation().getExpiryDate();
    }

    public static boolean releaseFlexNetServerLicense() {
        // The cast requires the current information to be an ActiveFlexNetLicenseInformation; for
        // any other kind it throws ClassCastException.
        return ((ActiveFlexNetLicenseInformation)license.getLicenseInformation()).checkIn();
    }

    /**
     * @return the key of the current local FlexNet licence if it is not a trial, else null
     */
    public static String getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense() {
        String key = getKeyOfCurrentlyActivatedFlexNetSingleUserLicense();
        // Yields null when there is no local key or when VendorStringLicense classifies the key as
        // a trial.
        return key != null && !VendorStringLicense.isTrial(key) ? key : null;
    }

    /**
     * @return whether the current licence comes from a licence server (a floating licence), as
     * reported in usage tracking
     */
    public static boolean isFloatingForUsageTracking() {
        return license.getLicenseInformation().isUsingLicenseServer();
    }

    /**
     * @return whether the program is queueing for a FlexNet server licence
     */
    public static boolean isQueueing() {
        return currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet;
    }

    /**
     * No licensing method here is a cloud licence.
     */
    public static boolean isCloudLicense() {
        return false;
    }

    /**
     * Nothing to clear, as there is never a cloud licence (see {@link #isCloudLicense()}).
     */
    public static void clearCloudLicense() {
    }

    public static Date getIssueDate() {
        return license.getLicenseInformation().getIssueDate();
    }

    public static Date getStartDate() {
        return license.getLicenseInformation().getStartDate();
    }

    /**
     * @return whole days until the current licence expires, or -1 if it has no expiry date or has expired
     */
    public static long getLicenseRemainDays() {
        Date expiry = getExpiryDate();
        if (expiry == null) {
            return -1;
        }
        // Days are truncated: an expiry 36 hours away gives 129,600,000 / 86,400,000 = 1.
        long millis = expiry.getTime() - System.currentTimeMillis();
        return millis < 0 ? -1 : millis / (24L * 60 * 60 * 1000);
    }

    /**
     * @param includeLicensingMethod whether the licensing method is appended
     * @return the current licence type for usage reports
     */
    public static String getLicenseStatusForReporting(boolean includeLicensingMethod) {
        // String.valueOf turns a null type into "null"; with the method included the result looks
        // like "type (method)".
        String status = String.valueOf(license.getLicenseInformation().getLicenseType());
        return includeLicensingMethod ? status + " (" + currentLicensingMethod() + ")" : status;
    }

    /**
     * @return the licensing method the current licence comes through, for usage reports
     */
    public static String getLicenseSubtype() {
        return String.valueOf(currentLicensingMethod());
    }

    /**
     * @return null: the licences here carry no modality
     */
    public static String getLicenseModality() {
        return null;
    }

    public static int getUltraVersion() {
        return license.getLicenseInformation().getUltraVersion();
    }

    public static Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return license.getLicenseInformation().getUpgradeEligibilityExpiryIfOldPerpetual();
    }

    public static String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean however) {
        return license.getLicenseInformation().getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(however);
    }

    public static boolean licenseUnavailablePurelyBecauseOfTheUltraVersion() {
        // True exactly when a message is produced, so the message and this flag always agree.
        return getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false) != null;
    }

    /**
     * No old-style concurrent licence is registered by this licensing code.
     */
    public static boolean oldStyleConcurrentRegistered() {
        return false;
    }

    public static boolean isOldStyleConcurrent() {
        return false;
    }

    /**
     * @return null: there is no old-style concurrent licence
     */
    public static LicenseInformation getOldStyleConcurrentInfoEvenIfNotInUse() {
        return null;
    }

    /**
     * @return null: there is no old-style concurrent licence to clear
     */
    public static Boolean clearOldStyleConcurrent() {
        return null;
    }

    public static String getKeyOfCurrentlyActivatedFlexNetSingleUserLicense() {
        // A key is returned only for the Flexnet_local method, whatever the information holds
        // otherwise.
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_local ? license.getLicenseInformation().getKey(): null;
    }

    public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean triggerError) {
        // Also used by checkForOriginalLicenseClass as one of the two sources compared.
        return Licenses.isLicensed(plugin, pluginLicense, triggerError);
    }

    // rethrows the original throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type lets callers write throw rethrow(t) to satisfy definite-assignment and flow
        // checks.
        throw (T) thrown;
    }
}
