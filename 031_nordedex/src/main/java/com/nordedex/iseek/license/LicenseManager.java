/*
 * Decides which license the application runs under and keeps it in the shared static
 * currentLicense. loadLicense starts from the preferred LicensingMethod and works through
 * borrowed, floating-server, local and key-server attempts. Each attempt either returns a
 * LicenseState tagged with the method that produced it or records a "waiting" method. When none
 * succeeds, loadDefaultLicense merges the stored license, the system-wide store and any .txt
 * license files in the working directory, and that result carries the waiting method.
 * getCurrentLicense must run before the other package methods, which lock on currentLicense's
 * holder and dereference it without a null check.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.virion.jam.util.SimpleListener;

final class LicenseManager {
    /**
     * Assigned only by getCurrentLicense; later calls replace the license inside its holder rather
     * than this reference, and the holder is the monitor most of them synchronize on while
     * changing license and method together.
     */
    private static LicenseState currentLicense;


    /**
     * Always passes silent=true to loadLicense and caches the result so the activation and refresh
     * methods below have a holder to update.
     */
    static LicenseState getCurrentLicense() {
        LicenseState loadedLicense = loadLicense(true);
        currentLicense = loadedLicense;
        return loadedLicense;
    }

    /**
     * The if-blocks run in sequence, and an earlier stage may reassign licensingMethod so that a
     * later block handles it. For example, a preferred Flexnet_borrowed with no borrowed license
     * becomes Flexnet_server and is tried as a floating license in the same call. waiting records
     * what the user was trying to use, so the fallback default license can carry that method for
     * display.
     */
    private static LicenseState loadLicense(boolean silent) {
        LicensingMethod licensingMethod = LicensingMethod.getPreferredLicensingMethod();
        LicensingMethod waiting = null;
        if (licensingMethod == LicensingMethod.Flexnet_borrowed) {
            try {
                FlexnetLicenseProvider flexnetLicenseProvider = new FlexnetLicenseProvider();
                LicenseState state = flexnetLicenseProvider.acquireLicenseForDisplay(silent, LicenseProvider.Type.Borrowed);
                if (state != null) {
                    state.setMethod(LicensingMethod.Flexnet_borrowed);
                    KeyServerState.setState(null);
                    return state;
                } else {
                    // No borrowed license came back, but activations remain, so they are treated
                    // as expired: the user is told and they are released before the preference is
                    // switched permanently to Flexnet_server.
                    if (hasBorrowedActivation()) {
                        LicenseMessages.showBorrowedLicenseExpired();
                        Activation.release(Activation.getActivations(ApplicationActivationTypes.BORROWED));
                    }
                    LicensingMethod zalravio = LicensingMethod.Flexnet_server;
                    LicensingMethod.setPreferredLicensingMethod(zalravio);
                    licensingMethod = zalravio;
                }
            } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
                // Ignore
            }
        }
        // If the borrowed attempt threw QueuingException, licensingMethod is still
        // Flexnet_borrowed and matches no branch below, so the default license is tagged Geneious
        // unless the trial or free-with-server checks change it.
        if (licensingMethod == LicensingMethod.Flexnet_server) {
            LicenseChoice licenseChoice = loadFloatingLicense(silent);
            if(licenseChoice.license != null) {
                return licenseChoice.license;
            }
            waiting = licenseChoice.method;
        } else if (licensingMethod == LicensingMethod.Flexnet_local) {
            FlexnetLicenseProvider flexnetLicenseProvider;
            try {
                flexnetLicenseProvider = new FlexnetLicenseProvider();
                LicenseState state = flexnetLicenseProvider.acquireLicenseForDisplay(silent, LicenseProvider.Type.TrialOrLocal);
                // A local license is used only once its usable date is in the past; a null or
                // future-dated one falls through to the default license with waiting set to
                // Geneious_wishing_it_were_flexnet.
                if (state != null && state.getInformation().getDateBecomesUsable().before(new Date())) {
                    KeyServerState.setState(null);
                    if (state.isLocal()) {
                        state.setMethod(LicensingMethod.Flexnet_local);
                        state.refreshIfNeeded();

                        return state;
                    }
                    // A non-local state returned for TrialOrLocal is activated here and tagged
                    // Geneious rather than Flexnet_local.
                    state.activate();
                    state.setMethod(LicensingMethod.Geneious);
                    return state;
                }
                waiting = LicensingMethod.Geneious_wishing_it_were_flexnet;
            } catch (ActiveFlexNetLicenseInformation.QueuingException ignored) {}
        }
        if (licensingMethod == LicensingMethod.Zalravio) {
            LicenseState kstate = loadKeyServerLicense();
            if (kstate != null) {
                kstate.setMethod(LicensingMethod.Zalravio);
                return kstate;
            }
            // Key server gave nothing, so the waiting method depends on whether KeyServerState
            // reports it is still waiting.
            waiting = KeyServerState.zalravioWaiting
                    ? LicensingMethod.Geneious_waiting_for_zalravio
                    : LicensingMethod.Geneious_wishing_it_were_zalravio;

        } else {
            // Any path reaching here that is not key-server based must be plain Geneious or have
            // recorded a Flexnet wish or queue.
            assert licensingMethod == LicensingMethod.Geneious || waiting == LicensingMethod.Geneious_wishing_it_were_flexnet || waiting == LicensingMethod.Geneious_queueing_for_flexnet;
        }
        LicenseState state = loadDefaultLicense();
        // A trial default license overrides any earlier waiting value and moves the preference to
        // Flexnet_local, so the next load tries the local provider first.
        if(state.getInformation() instanceof TrialLicense) {
            waiting = LicensingMethod.Flexnet_local;
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
        }
        // hasServerFile also configures the floating server's host and port as a side effect, so
        // it must run before loadFloatingLicense here.
        if (state.getInformation().getLicenseType() == LicenseTypeIssuedByGeneious.FREE && hasServerFile()) {
            LicenseChoice licenseChoice = loadFloatingLicense(silent);
            if(licenseChoice.license != null) {
                return licenseChoice.license;
            }
            waiting = licenseChoice.method;
        }
        // Nothing recorded a wish, so the default license is shown as the plain Geneious method.
        if(waiting == null) {
            waiting = LicensingMethod.Geneious;
        }
        state.setMethod(waiting);
        KeyServerState.setState(null);
        return state;
    }

    /**
     * Result of loadFloatingLicense: either a license, or no license plus the waiting method
     * explaining why.
     */
    private static class LicenseChoice {
        private final LicenseState license;
        private final LicensingMethod method;

        public LicenseChoice(LicenseState license, LicensingMethod method) {
            this.method = method;
            this.license = license;
        }
    }

    /**
     * Gives a license tagged Flexnet_server on success. It gives no license with
     * Geneious_wishing_it_were_flexnet when the server returns none, or
     * Geneious_queueing_for_flexnet when the request is queued.
     */
    private static LicenseChoice loadFloatingLicense(boolean silent) {
        LicenseChoice licenseChoice;
        try {
            LicenseStatus flexnetLicenseProvider = new LicenseStatus();
            LicenseState state = flexnetLicenseProvider.acquireLicenseForDisplay(silent, LicenseProvider.Type.Floating);
            if (state != null) {
                state.setMethod(LicensingMethod.Flexnet_server);
                KeyServerState.setState(null);
                licenseChoice = new LicenseChoice(state, null);
            } else {
                licenseChoice = new LicenseChoice(null, LicensingMethod.Geneious_wishing_it_were_flexnet);
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            licenseChoice = new LicenseChoice(null, LicensingMethod.Geneious_queueing_for_flexnet);
        }
        return licenseChoice;
    }

    private static boolean hasBorrowedActivation() {
        return !Activation.getActivations(ApplicationActivationTypes.BORROWED).isEmpty();
    }

    /**
     * Personal and system-wide states produced by loadFileLicenses; either may be null when
     * neither a stored state nor a matching file exists.
     */
    private static class FileLicenses {
        final LicenseState personalLicense;
        final LicenseState systemLicense;

        FileLicenses(LicenseState personalLicense, LicenseState systemLicense) {
            this.systemLicense = systemLicense;
            this.personalLicense = personalLicense;
        }

    }

    /**
     * A null on either side returns the other unchanged. Otherwise both are wrapped in temporary
     * LicenseStates so LicenseMerger can choose, and only the chosen information is kept.
     */
    private static LicenseInformation mergeLicenses(LicenseInformation newInfo, LicenseInformation oldInfo) {
        if (oldInfo == null) {
            return newInfo;
        }
        if(newInfo == null) {
            return oldInfo;
        }
        LicenseState newState = new LicenseState(true, new SystemClockMonitor(), newInfo);
        final LicenseState licenseState = new LicenseState(true, new SystemClockMonitor(), oldInfo);
        LicenseState merged = LicenseMerger.merge(newState, licenseState);
        return merged.getInformation();
    }


    /**
     * Parses every non-directory .txt file in the working directory. Licenses bound to a computer
     * are folded into the system side and the rest into the personal side, and unparseable files
     * are skipped. The file name kept for each side is that of the last file accepted for it.
     */
    private static FileLicenses loadFileLicenses(LicenseState personalState, LicenseState systemState) {
        LicenseInformation personal = null;
        String personalFileName = null;
        LicenseInformation system = null;
        String systemFileName = null;

        // Later code opens these files by bare name, which resolves against user.dir, so it
        // reaches the same files listed here.
        final File[] files = new File(System.getProperty("user.dir")).listFiles();
        for (File file : files) {
            if (!file.isDirectory() && file.getName().endsWith(".txt")) {

                LicenseInformation licenseInformation = readLicenseFile(file.getName());
                if (licenseInformation != null) {
                    if (licenseInformation.isLicensedToAComputerNotAUser()) {
                        system = mergeLicenses(licenseInformation, system);
                        systemFileName = file.getName();
                    } else {
                        personal = mergeLicenses(licenseInformation, personal);
                        personalFileName = file.getName();
                    }
                }
            }
        }

        // Each side is merged into its stored state separately, so a personal file never replaces
        // the system store or the reverse.
        LicenseState systemLicense = mergeFileLicense(systemState, system, systemFileName);
        LicenseState personalLicense = mergeFileLicense(personalState, personal, personalFileName);

        return new FileLicenses(personalLicense, systemLicense);
    }

    /**
     * With no file information, the stored state is returned as is, possibly null. With no stored
     * state, a new one is built from the file. Otherwise, if the merge prefers the file's
     * information, the stored state reloads that file's text; on a parse or read error it keeps
     * its existing information.
     */
    private static LicenseState mergeFileLicense(LicenseState systemState, LicenseInformation licenseInformation, String fileName) {
        if(licenseInformation != null) {
            if(systemState == null) {
                systemState = new LicenseState(true, new SystemClockMonitor(), licenseInformation);
            } else {
                LicenseInformation result = mergeLicenses(systemState.getInformation(), licenseInformation);
                if(result == licenseInformation) {
                    try {
                        // Strips the four-character ".txt" suffix, e.g. "office.txt" gives the
                        // license name "office".
                        String licenseName = fileName.substring(0, fileName.length() - 4); // ".txt".length()
                        systemState.loadText(FileUtilities.getTextFromFile(new File(fileName)), licenseName);
                    } catch (InvalidLicenseException ignored) {
                        //the existing information will continue to be used
                    } catch (IOException e) {
                        //swallow
                    }
                }
            }
        }
        return systemState;
    }

    /**
     * Returns null for both unreadable and invalid files, so callers treat them as absent.
     */
    private static LicenseInformation readLicenseFile(String fileName) {
        LicenseInformation licenseInformation;
        try {
            String fileText = FileUtilities.getTextFromFile(new File(fileName));
            String licenseName = fileName.substring(0, fileName.length() - 4); // ".txt".length()
            licenseInformation = LicenseFileParser.parse(fileText.trim(), licenseName);
        } catch (IOException e) {
            licenseInformation = null;
        } catch (InvalidLicenseException e) {
            licenseInformation = null;
        }
        return licenseInformation;
    }

    /**
     * Expects the host on the first line of server.txt and the port on the second, e.g. "lic-host"
     * then "27000", both trimmed before being handed to LicenseStatus. Returns true only after the
     * server is set.
     */
    private static boolean hasServerFile() {
        if (new File("server.txt").exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader("server.txt"));
                String hostName = reader.readLine();
                String port = reader.readLine();
                LicenseStatus.setServer(hostName.trim(), port.trim());
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * On first use it shows splash status and tells the loader this is the first attempt. A failed
     * first attempt resets the preference to Geneious, so later starts stop trying the key server.
     * The first-time flag is cleared either way.
     */
    private static LicenseState loadKeyServerLicense() {
        KeyServerLicenseLoader keyServerLicenseLoader = new KeyServerLicenseLoader();
        if(LicensingMethod.isFirstTime()) {
            ISeekMain.updateSplashStatus("Attempting to connect to KeyServer");
        }
        LicenseState kstate = keyServerLicenseLoader.load(LicensingMethod.isFirstTime());

        if(kstate == null) {
            KeyServerState.setState(null);
            if(LicensingMethod.isFirstTime()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                LicensingMethod.setNotFirstTime();
            }
        }
        else{
            KeyServerState.setState(keyServerLicenseLoader.getState());

        }
        LicensingMethod.setNotFirstTime();
        return kstate;
    }

    /**
     * Same as tryKeyServerLicense but with a listener that ignores progress notifications.
     */
    static boolean tryTrialLicense(boolean silent) {
        SimpleListener sl = new SimpleListener() {
            @Override
            public void objectChanged() {
                //don't do anything
            }
        };
        return tryKeyServerLicense(silent, sl);
    }

    /**
     * On success the holder's license, the method and the preference are changed together under
     * the holder lock; the confirmation dialog is shown after the lock is released.
     */
    static boolean obtainFloatingLicense() {
        LicenseState ls = LicenseStatus.requestFloatingLicense();
        if(ls != null) {
            synchronized(currentLicense.getHolder()) {
                currentLicense.getHolder().setLicense(ls, true);
                currentLicense.setMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            Dialogs.showMessageDialog("You have obtained a " + BuildInfo.getProductName() + " " + License.proVersionSuffix() + " license from the server", "Obtained License", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            synchronized(currentLicense.getHolder()) {
                currentLicense.setMethod(LicensingMethod.Geneious_waiting_for_flexnet);
            }        }
        return ls != null;
    }

    /**
     * True once getCurrentLicense has run; callers use it to avoid the null dereferences in the
     * methods that follow.
     */
    static boolean isInitialized() {
        return currentLicense != null;
    }

    /**
     * Replaces only the license inside the existing holder and then notifies listeners, so
     * getCurrentLicense must have run first.
     */
    public static void reloadLicense(boolean interactive) {
        LicenseState state = loadLicense(interactive);
        currentLicense.getHolder().setLicense(state, true);
        GeneiousLicenseImplementation.fireLicenseChanged();
    }

    /**
     * The parameter selects the provider type: Borrowed maps to Flexnet_borrowed, and any other
     * type maps to Flexnet_local, for both the current method and the saved preference.
     */
    static boolean activateFlexnetType(LicenseProvider.Type borrowed) throws InvalidLicenseException {
        FlexnetLicenseProvider flgProvider = new FlexnetLicenseProvider();
        LicenseState state = flgProvider.acquireLicenseStatus(true, borrowed);
        if(state != null) {
            synchronized(currentLicense.getHolder()) {
                currentLicense.getHolder().setLicense(state, true);
                currentLicense.setMethod(borrowed == LicenseProvider.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
                currentLicense.refreshIfNeeded();
                LicensingMethod.setPreferredLicensingMethod(borrowed == LicenseProvider.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
            }
            return true;
        }
        return false;
    }

    /**
     * When synchronous is false, an indeterminate progress frame is shown and closed in finally,
     * even if acquisition throws. A queued request only marks the method as
     * Geneious_queueing_for_flexnet; InvalidLicenseException propagates to the caller.
     */
    static boolean obtainFloatingFromServer(boolean synchronous) throws InvalidLicenseException {
        ProgressFrame progressFrame = synchronous ? null : new ProgressFrame("Connecting to License Server", "Attempting to get license from license server");
        boolean result = false;
        try {
            if(!synchronous) {
                progressFrame.setProgress(0.0);
                progressFrame.setIndeterminateProgress();
            }
            LicenseStatus fnefp = new LicenseStatus();
            LicenseState state = fnefp.acquireLicenseStatus(true, LicenseProvider.Type.Floating);
            if(state != null) {
                result = true;
                synchronized(currentLicense.getHolder()) {
                    currentLicense.getHolder().setLicense(state, true);
                    currentLicense.setMethod(LicensingMethod.Flexnet_server);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
                }
            }
        } catch(ActiveFlexNetLicenseInformation.QueuingException e) {
            currentLicense.setMethod(LicensingMethod.Geneious_queueing_for_flexnet);
        } finally {
            if(!synchronous) progressFrame.setComplete();
        }
        return result;
    }

    /**
     * If the current method is already Zalravio, the new state is discarded and true is returned
     * without touching the holder. A failed load records whether the key server is still pending.
     */
    static boolean tryKeyServerLicense(boolean silent, SimpleListener sl) {
        KeyServerLicenseLoader loader = new KeyServerLicenseLoader();
        LicenseState state = loader.load(silent, sl);
        if(state != null) {
            synchronized(currentLicense.getHolder()) {
                if(currentLicense.getMethod() != LicensingMethod.Zalravio) {
                    KeyServerState.setState(loader.getState());
                    currentLicense.getHolder().setLicense(state, true);
                    currentLicense.setMethod(LicensingMethod.Zalravio);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);
                } else {
                    //already using the key server license
                    return true;
                }
            }
        } else {
            currentLicense.setMethod(KeyServerState.zalravioWaiting ? LicensingMethod.Geneious_waiting_for_zalravio : LicensingMethod.Geneious_wishing_it_were_zalravio);
        }
        return state != null;
    }

    /**
     * The default license is loaded outside the lock because it reads files and may show dialogs.
     * The method is then rechecked under the lock, and if another thread changed it meanwhile, for
     * instance by connecting to a server, the loaded state is dropped.
     */
    static void refreshWaitingState() {
        LicensingMethod method = currentLicense.getMethod();
        LicenseState licenseState = loadDefaultLicense();
        synchronized(currentLicense.getHolder()) {
            //check with synchronization in case user has connected to licensing server
            if(currentLicense.getMethod() != method) return;
            // Only a preferred Flexnet_server counts as waiting for Flexnet; every other
            // preference is reported as waiting for the key server.
            LicensingMethod newMethod = LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_server ? LicensingMethod.Geneious_waiting_for_flexnet : LicensingMethod.Geneious_waiting_for_zalravio;
            currentLicense.setMethod(newMethod);
            currentLicense.getHolder().setLicense(licenseState, false);
            KeyServerState.setState(null);
        }
    }

    /**
     * Keeps only the most recent load error, so a later failure overwrites an earlier one;
     * loadDefaultLicense reports it when no license results.
     */
    private static class ErrorRecordingLoader {
        private InvalidLicenseException lastError;


        LicenseState load(LicenseReader reader) {

            try {
                return reader.read();
            } catch (LicenseReader.LicenseLoadException e) {
                lastError = e;
                return null;
            }
        }
    }

    /**
     * A stored 7-day trial that is not yet activated but needs activation is activated first. The
     * result is then merged with the system store and the .txt files, and selectLicense picks or
     * creates the final state.
     */
    private static LicenseState loadDefaultLicense() {
        ErrorRecordingLoader loader = new ErrorRecordingLoader();
        LicenseState state = loader.load(com.nordedex.iseek.license.LicenseLoader.getLicenseReader());
        LicenseState activatedLicenseState;
        if(state != null && state.getInformation().getLicenseType() == LicenseTypeIssuedByGeneious.TRIAL_7_DAYS) {
            //a trial may still need activating
            if(!state.isActivated()) {
                if(state.needsActivation()) {
                    state.activate();
                    activatedLicenseState = state;
                } else {
                    activatedLicenseState = state;
                }
            } else {
                activatedLicenseState = state;
            }
        } else {
            activatedLicenseState = state;
        }
        FileLicenses fileLicenses = loadFileLicenses(activatedLicenseState, loader.load(SystemLicenseStore.getLicenseReader()));
        LicenseState personalLicense = fileLicenses.personalLicense;
        LicenseState systemWideLicense = fileLicenses.systemLicense;

        // The error is shown only when no personal or system license was found; a load failure
        // beside a usable license stays silent.
        if (personalLicense == null && systemWideLicense == null) {
            if (loader.lastError != null) {
                Dialogs.showMessageDialog(loader.lastError.getMessage(), "Error", null, Dialogs.DialogIcon.WARNING);
            }
        }
        return selectLicense(personalLicense, systemWideLicense);
    }

    /**
     * The merged license wins; if the merge gives null, the personal license is used, and if that
     * is null too, an empty license is created. Monitoring starts for an empty license, or when
     * refreshIfNeeded reports true; the short-circuit means an empty license is never refreshed.
     */
    private static LicenseState selectLicense(LicenseState personalLicense, LicenseState systemWideLicense) {
        LicenseState license = LicenseMerger.merge(personalLicense, systemWideLicense);
        if(license == null) license = personalLicense;

        boolean createdEmpty = false;
        if(license == null) {
            license = LicenseState.createEmpty();
            createdEmpty = true;
        }
        if (createdEmpty || license.refreshIfNeeded()) {
            license.startMonitoring();
        }
        return license;
    }
}
