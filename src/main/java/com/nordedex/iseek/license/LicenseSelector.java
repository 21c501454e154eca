/*
 * Picks the license the application runs under and records which licensing method produced it.
 * resolveLicense starts from the preferred method (borrowed, server or local FlexNet, or the
 * Zalravio KeyServer). If that yields nothing it falls back to the best locally stored license,
 * built from FileLicenseSource, PreferencesLicenseSource and .txt files in the working directory.
 * Even that fallback license may be replaced by a floating license when it is the free license and
 * server.txt exists. loadLicense caches the result in currentLicense, and the other entry points
 * swap licenses inside that object's holder while synchronizing on it, so loadLicense must run
 * before any of them.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ApplicationInfo;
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

/**
 * Chooses the license to run with from the available license sources.
 */
final class LicenseSelector {
    /**
     * Null until loadLicense runs; the methods that dereference it throw NullPointerException
     * before that.
     */
    private static LicenseState currentLicense = null;

    /**
     * @return The "best" license we can currently find.
     */
    static LicenseState loadLicense() {
        // Startup load, allowed to bail out while an activation is in progress.
        currentLicense = resolveLicense(true);
        return currentLicense;
    }

    private static LicenseState resolveLicense(boolean bailWhenActivating) {
        LicensingMethod currentMethod = LicensingMethod.getPreferredLicensingMethod();
        // Holds the waiting or wishing method to stamp on the fallback license; if no branch sets
        // it, Geneious is used.
        LicensingMethod licenseMethod = null;

        // If the borrowed fetch throws QueuingException, currentMethod stays Flexnet_borrowed.
        // None of the later FlexNet branches match, and the local fallback is labelled Geneious.
        if (currentMethod == LicensingMethod.Flexnet_borrowed) {
            FlexnetLicenseFetcher fetcher = new FlexnetLicenseFetcher();
            try {
                LicenseState licenseState = fetcher.loadLicense(bailWhenActivating, FlexNetType.Type.Borrowed);
                if (licenseState != null) {
                    licenseState.setLicensingMethod(LicensingMethod.Flexnet_borrowed);
                    // A FlexNet license replaces any KeyServer license.
                    KeyServerLicense.setLicense(null);
                    return licenseState;
                }
                // Stale borrowed activations are removed only when some exist.
                if (hasActivations()) {
                    EvolveLicenseHelper.clearBorrowedLicense();
                    Activation.removeActivations(Activation.getEntries(ApplicationActivationTypes.BORROWED));
                }
                // The borrowed license is gone, so fall back to the license server.
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
                // The local variable is also updated, so the server branch below runs in this same
                // call.
                currentMethod = LicensingMethod.Flexnet_server;
            } catch (ActiveFlexNetLicenseInformation.QueuingException qe) {
            }
        }
        // This block and the Zalravio check below are separate ifs. The Zalravio else branch
        // therefore also runs after the FlexNet branches and serves as the fallback path.
        if (currentMethod == LicensingMethod.Flexnet_server) {
            // Returns at once on success; otherwise keeps the wishing or queueing method for the
            // fallback.
            LicenseAndMethod licenseAndMethod = tryFloatingLicense(bailWhenActivating);
            if (licenseAndMethod.license != null) {
                return licenseAndMethod.license;
            } else {
                licenseMethod = licenseAndMethod.method;
            }
        } else if (currentMethod == LicensingMethod.Flexnet_local) {
            try {
                LicenseState licenseState = new FlexnetLicenseFetcher().loadLicense(bailWhenActivating, FlexNetType.Type.TrialOrLocal);
                // The local license is accepted only once its usable date has passed; a null or
                // not-yet-usable license counts as wishing for FlexNet. A QueuingException leaves
                // licenseMethod null.
                if (licenseState != null && licenseState.getLicense().getDateBecomesUsable().before(new Date())) {
                    KeyServerLicense.setLicense(null);
                    if (!licenseState.isValid()) {
                        // An invalid local license is still returned, but downgraded and labelled
                        // Geneious rather than Flexnet_local.
                        licenseState.downgrade();
                        licenseState.setLicensingMethod(LicensingMethod.Geneious);
                        return licenseState;
                    } else {
                        licenseState.setLicensingMethod(LicensingMethod.Flexnet_local);
                        licenseState.update();
                        return licenseState;
                    }
                } else {
                    licenseMethod = LicensingMethod.Geneious_wishing_it_were_flexnet;
                }
            } catch (ActiveFlexNetLicenseInformation.QueuingException qe) {
            }
        }
        if (currentMethod == LicensingMethod.Zalravio) {
            LicenseState license = loadFromKeyServer();
            if (license != null) {
                license.setLicensingMethod(LicensingMethod.Zalravio);
                return license;
            } else {
                // Whether the KeyServer is queuing decides between waiting and merely wishing for
                // it.
                licenseMethod = KeyServerLicense.isQueuing() ? LicensingMethod.Geneious_waiting_for_zalravio :
                        LicensingMethod.Geneious_wishing_it_were_zalravio;
            }
        }
        else {
            assert currentMethod == LicensingMethod.Geneious ||
                    licenseMethod == LicensingMethod.Geneious_wishing_it_were_flexnet ||
                    licenseMethod == LicensingMethod.Geneious_queueing_for_flexnet;
        }
        // Reached whenever no branch above returned, including after a failed KeyServer fetch.
        LicenseState loadedLicense = loadBestLicense();
        // A local FlexNet license found among the stored licenses makes Flexnet_local the
        // preferred method for later loads.
        if (loadedLicense.getLicense() instanceof LocalFlexNetLicense) {
            licenseMethod = LicensingMethod.Flexnet_local;
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
        }
        // hasServerConfig is only evaluated for a FREE license, and it stores the server settings
        // as a side effect. A failed floating attempt still returns the free license, labelled
        // with the wishing or queueing method.
        if (loadedLicense.getLicense().getLicenseType() == LicenseTypeIssuedByGeneious.FREE &&
                hasServerConfig()) {
            LicenseAndMethod licenseAndMethod = tryFloatingLicense(bailWhenActivating);
            if (licenseAndMethod.license != null) {
                return licenseAndMethod.license;
            } else {
                licenseMethod = licenseAndMethod.method;
            }
        }

        if (licenseMethod == null) {
            licenseMethod = LicensingMethod.Geneious;
        }
        loadedLicense.setLicensingMethod(licenseMethod);
        // The fallback license never comes from the KeyServer, so any KeyServer license is
        // dropped.
        KeyServerLicense.setLicense(null);
        return loadedLicense;
    }

    /**
     * As built by tryFloatingLicense, exactly one of the two fields is non-null.
     */
    private static class LicenseAndMethod {
        private final LicenseState license;
        private final LicensingMethod method;

        public LicenseAndMethod(LicenseState licenseState, LicensingMethod newMethod) {
            method = newMethod;
            license = licenseState;
        }
    }

    /**
     * Returns the license with a null method on success, Geneious_wishing_it_were_flexnet when the
     * server gives nothing, and Geneious_queueing_for_flexnet when the checkout is queued.
     */
    private static LicenseAndMethod tryFloatingLicense(boolean maySuppressPopups) {
        try {
            LicenseState licenseState = new FlexnetServerSource().loadLicense(maySuppressPopups, FlexNetType.Type.Floating);
            if (licenseState != null) {
                licenseState.setLicensingMethod(LicensingMethod.Flexnet_server);
                KeyServerLicense.setLicense(null);
                return new LicenseAndMethod(licenseState, null);
            }
            else {
                return new LicenseAndMethod(null, LicensingMethod.Geneious_wishing_it_were_flexnet);
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException qe) {
            return new LicenseAndMethod(null, LicensingMethod.Geneious_queueing_for_flexnet);
        }

    }

    private static boolean hasActivations() {
        return !Activation.getEntries(ApplicationActivationTypes.BORROWED).isEmpty();
    }

    private static class LicensePair {
        final LicenseState userLicense;
        final LicenseState computerLicense;

        LicensePair(LicenseState userLicense, LicenseState computerLicense) {
            this.computerLicense = computerLicense;
            this.userLicense = userLicense;
        }
    }

    /**
     * If either side is null the other is returned, and two nulls give null. Otherwise both are
     * wrapped as valid states with empty features so LicenseMerger can pick the result;
     * mergeLicenseFile compares that result by identity.
     */
    private static LicenseInformation mergeLicenses(LicenseInformation license, LicenseInformation mergeTarget) {
        if (license == null) {
            return mergeTarget;
        }
        if (mergeTarget == null) {
            return license;
        }
        return LicenseMerger.merge(new LicenseState(true, new LicenseFeatures(), license), new LicenseState(true, new LicenseFeatures(), mergeTarget)).getLicense();
    }

    /**
     * Merges license keys stored in .txt files in the working directory into the given licenses.
     */
    private static LicensePair loadLicenseFiles(LicenseState existingUserLicense,
                                                LicenseState existingComputerLicense) {
        // Relative file names used below resolve against this same directory.
        File workingDirectory = new File(System.getProperty("user.dir"));
        LicenseInformation fileUserLicense = null;
        String userFileName = null;
        LicenseInformation fileComputerLicense = null;
        String computerFileName = null;
        for (File file : workingDirectory.listFiles()) {
            if (!file.isDirectory()) {
                if (file.getName().endsWith(".txt")) {
                    LicenseInformation fileLicense = readLicenseFile(file.getName());
                    if (fileLicense == null) {
                        continue;
                    }
                    // Files of each kind are merged together, but only the last file name seen is
                    // kept. listFiles guarantees no order, so with several files of one kind,
                    // which name is kept can vary.
                    if (fileLicense.isLicensedToAComputerNotAUser()) {
                        fileComputerLicense = mergeLicenses(fileLicense, fileComputerLicense);
                        computerFileName = file.getName();
                    } else {
                        fileUserLicense = mergeLicenses(fileLicense, fileUserLicense);
                        userFileName = file.getName();
                    }
                }
            }
        }
        existingComputerLicense = mergeLicenseFile(existingComputerLicense, fileComputerLicense, computerFileName);
        existingUserLicense = mergeLicenseFile(existingUserLicense, fileUserLicense, userFileName);
        return new LicensePair(existingUserLicense, existingComputerLicense);
    }

    /**
     * With no existing state, the file license becomes a new valid state with empty features. When
     * the merge picks the file license, the file's raw text is added as a key to the existing
     * state; key or read errors are ignored, leaving the state as it was.
     */
    private static LicenseState mergeLicenseFile(LicenseState existing, LicenseInformation fileLicense, String fileLicenseName) {
        if (fileLicense != null) {
            if (existing == null) {
                existing = new LicenseState(true, new LicenseFeatures(), fileLicense);
            } else {
                LicenseInformation merged = mergeLicenses(existing.getLicense(), fileLicense);
                if (merged == fileLicense) {
                    try {
                        // Only names ending in ".txt" reach here, so, for example, "pro.txt" gives
                        // the key name "pro".
                        String filename = fileLicenseName.substring(0, fileLicenseName.length() - ".txt".length());
                        existing.addLicenseKey(FileUtilities.getTextFromFile(new File(fileLicenseName)), filename);

                    } catch (InvalidLicenseException e) {
                    } catch (IOException e) {
                    }
                }
            }
        }
        return existing;
    }

    private static LicenseInformation readLicenseFile(String fileName) {
        try {
            String text = FileUtilities.getTextFromFile(new File(fileName)).trim();
            // Read or parse failures return null, so the caller skips that file.
            return KeyedLicense.parse(text, fileName.substring(0, fileName.length() - ".txt".length()));
        } catch (IOException e) {
            return null;
        } catch (InvalidLicenseException e) {
            return null;
        }
    }

    /**
     * Reads the license server's host and port from server.txt, if present, and stores them.
     */
    private static boolean hasServerConfig() {
        // server.txt is read from the current directory: the first line is the host and the second
        // the port, both trimmed.
        File server = new File("server.txt");
        if (server.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(server));
                String host = reader.readLine().trim();
                String port = reader.readLine().trim();
                // Returns true even when the stored settings were already the same.
                FlexnetServerSource.saveServerSettings(host, port);
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * On the first attempt a status line is shown, and fetchLicense is called with true.
     */
    private static LicenseState loadFromKeyServer() {
        ZalravioLicenseFetcher keyrepl = new ZalravioLicenseFetcher();
        if (LicensingMethod.hasNeverTriedZalravio()) {
            ISeekMain.setStatus("Attempting to connect to KeyServer");
        }
        LicenseState licenseState = keyrepl.fetchLicense(LicensingMethod.hasNeverTriedZalravio());
        if (licenseState == null) {
            KeyServerLicense.setLicense(null);
            // On first start, don't keep waiting for a KeyServer that couldn't be reached.
            if (LicensingMethod.hasNeverTriedZalravio()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                LicensingMethod.setEverTriedZalravio();
            }
        } else {
            KeyServerLicense.setLicense(keyrepl.getLicense());
        }
        // Marked as tried on every outcome, so later calls skip the status line and pass false to
        // fetchLicense.
        LicensingMethod.setEverTriedZalravio();
        return licenseState;
    }

    /**
     * Uses a listener that does nothing; wait is passed as the silent flag.
     */
    static boolean tryAcquireQuietly(boolean wait) {
        return tryKeyServer(wait, new SimpleListener() {
            public void objectChanged() {
            }
        });

    }

    /**
     * Takes over a license already checked out from the server. On failure it only marks the
     * method as waiting for FlexNet. The success dialog is shown after the holder lock is
     * released.
     */
    static boolean obtainServerLicense() {
        LicenseState licenseState = FlexnetServerSource.checkoutFromServer();
        if (licenseState == null) {
            synchronized (currentLicense.getLicenseHolder()) {
                currentLicense.setLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
            }
        } else {
            synchronized (currentLicense.getLicenseHolder()) {
                currentLicense.getLicenseHolder().setLicense(licenseState, true);
                currentLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            Dialogs.showMessageDialog("You have obtained a " + ApplicationInfo.getProductName() + " " + License.proVersionSuffix() + " license from the server", "Obtained License", null, Dialogs.DialogIcon.INFORMATION);

        }
        return licenseState != null;
    }

    /**
     * quiet is passed as bailWhenActivating. The new state goes into the existing holder and
     * currentLicense itself is not reassigned, so it must already be set.
     */
    public static void reloadLicense(boolean quiet) {
        LicenseState licenseState = resolveLicense(quiet);
        currentLicense.getLicenseHolder().setLicense(licenseState, true);
        GeneiousLicenseImplementation.fireLicenseChanged();
    }

    /**
     * Activates a local or borrowed FlexNet license and makes it the current license.
     *
     * @return Whether we successfully got a fresh license.
     */
    static boolean activateFlexnet(FlexNetType.Type preference) throws InvalidLicenseException {
        // Returns false when nothing is acquired; an InvalidLicenseException from the fetcher
        // propagates.
        LicenseState licenseState = new FlexnetLicenseFetcher().acquireLicense(true, preference);
        if (licenseState == null) {
            return false;
        } else {
            synchronized (currentLicense.getLicenseHolder()) {
                currentLicense.getLicenseHolder().setLicense(licenseState, true);
                // Borrowed maps to Flexnet_borrowed, and every other type maps to Flexnet_local,
                // both here and for the preferred method.
                currentLicense.setLicensingMethod(preference == FlexNetType.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
                currentLicense.update();
                LicensingMethod.setPreferredLicensingMethod(preference == FlexNetType.Type.Borrowed ? LicensingMethod.Flexnet_borrowed : LicensingMethod.Flexnet_local);
            }
            return true;
        }
    }

    /**
     * @param wait Whether to connect without showing a progress frame.
     * @return Whether we successfully got a fresh license.
     */
    static boolean connectToLicenseServer(boolean wait) throws InvalidLicenseException {
        // No progress frame exists when wait is true, so every use of frame is guarded by !wait.
        ProgressFrame frame = wait ? null : new ProgressFrame("Connecting to License Server", "Attempting to get license from license server", 0, true);
        boolean success = false;
        try {
            if (!wait) {
                frame.setProgress(0);
                frame.setIndeterminateProgress();
            }
            // A null license returns false, and the finally block still completes the frame.
            LicenseState licenseState = new FlexnetServerSource().acquireLicense(true, FlexNetType.Type.Floating);
            if (licenseState == null) {
                return false;
            }
            synchronized (currentLicense.getLicenseHolder()) {
                currentLicense.getLicenseHolder().setLicense(licenseState, true);
                currentLicense.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
                success = true;
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException qe) {
            // A queued checkout leaves the license unchanged and only records the queueing method.
            currentLicense.setLicensingMethod(LicensingMethod.Geneious_queueing_for_flexnet);
            return false;
        } finally {
            if (!wait) {
                frame.setComplete();
            }
        }
        // True only after the holder has received the new license.
        return success;
    }

    /**
     * On failure the method becomes waiting or wishing for Zalravio, depending on whether the
     * KeyServer is queuing; the current license is kept.
     */
    static boolean tryKeyServer(boolean silent, SimpleListener listenerOrNull) {
        ZalravioLicenseFetcher keyrepl = new ZalravioLicenseFetcher();
        LicenseState fetchedLicenseState = keyrepl.fetchLicenseWithListener(silent, listenerOrNull);
        if (fetchedLicenseState == null) {
            currentLicense.setLicensingMethod(KeyServerLicense.isQueuing() ? LicensingMethod.Geneious_waiting_for_zalravio :
                    LicensingMethod.Geneious_wishing_it_were_zalravio);
            return false;
        } else {
            synchronized (currentLicense.getLicenseHolder()) {
                // Another thread may already have switched us to Zalravio. Re-checking under the
                // lock avoids a second replacement.
                if (currentLicense.getLicensingMethod() == LicensingMethod.Zalravio) {
                    return true;
                }
                // The KeyServer license and the holder are updated together under the holder lock.
                KeyServerLicense.setLicense(keyrepl.getLicense());
                currentLicense.getLicenseHolder().setLicense(fetchedLicenseState, true);
                currentLicense.setLicensingMethod(LicensingMethod.Zalravio);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);
            }

            return true;
        }
    }

    /**
     * Falls back to the locally stored license and marks us as waiting for a license server, unless the licensing
     * method changed in the meantime.
     */
    static void refreshWaitingState() {
        // The method is captured before the slow loadBestLicense call outside the lock and
        // compared again under it.
        LicensingMethod expectedMethod = currentLicense.getLicensingMethod();
        LicenseState loadedLicenseState = loadBestLicense();
        synchronized (currentLicense.getLicenseHolder()) {
            if (currentLicense.getLicensingMethod() != expectedMethod) {
                return;
            }

            // Only the preferred FlexNet server maps to waiting for FlexNet. Every other
            // preference maps to waiting for Zalravio.
            LicensingMethod setTo = LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_server ? LicensingMethod.Geneious_waiting_for_flexnet : LicensingMethod.Geneious_waiting_for_zalravio;

            currentLicense.setLicensingMethod(setTo);
            currentLicense.getLicenseHolder().setLicense(loadedLicenseState, false);

            KeyServerLicense.setLicense(null);
        }
    }

    /**
     * Keeps the most recent load failure; a later successful load does not clear it.
     */
    private static class LoadErrorHolder {
        private com.nordedex.iseek.license.InvalidLicenseException loadError;

        LicenseState load(LicenseSource fileLicenseSource) {
            try {
                return fileLicenseSource.readLicense();
            } catch (LicenseSource.LicenseLoadException e) {
                loadError = e;
            }
            return null;
        }
    }

    /**
     * The file-based user license is read first, then the preferences-based computer license, and
     * then .txt files are merged into both before choosing.
     */
    private static LicenseState loadBestLicense() {
        LoadErrorHolder loadErrorHolder = new LoadErrorHolder();
        LicenseState fileUserLicense = loadErrorHolder.load(FileLicenseSource.getInstance());

        // An expired, unextended 7-day trial from the file source is downgraded before any
        // merging.
        if (fileUserLicense != null && fileUserLicense.getLicense().getLicenseType() == LicenseTypeIssuedByGeneious.TRIAL_7_DAYS && !fileUserLicense.isExtended() && fileUserLicense.isExpired()) {
            fileUserLicense.downgrade();
        }
        LicenseState fileComputerLicense = loadErrorHolder.load(PreferencesLicenseSource.getInstance());
        LicenseState userLicense = fileUserLicense;
        LicenseState computerLicense = fileComputerLicense;

        LicensePair fileLicenses = loadLicenseFiles(userLicense, computerLicense);
        userLicense = fileLicenses.userLicense;
        computerLicense = fileLicenses.computerLicense;
        // The error is shown only when nothing at all was loaded and at least one source failed.
        if (userLicense == null && computerLicense == null && loadErrorHolder.loadError != null) {
            Dialogs.showMessageDialog(loadErrorHolder.loadError.getMessage(), "Error", null, Dialogs.DialogIcon.WARNING);
        }

        return chooseLicense(userLicense, computerLicense);
    }

    /**
     * Uses the merge result if there is one, else the user license, else a new default. The
     * default is always saved, and any other choice is saved only when update() reports a change.
     */
    private static LicenseState chooseLicense(LicenseState preferUserLicense, LicenseState nullableComputerLicense) {
        LicenseState merged = LicenseMerger.merge(preferUserLicense, nullableComputerLicense);
        if (merged == null) {
            merged = preferUserLicense;
        }
        boolean dirty = false;
        if (merged == null) {
            merged = LicenseState.createDefault();
            dirty = true;
        }
        // For the default, short-circuiting means update() is never called on it.
        if (dirty || merged.update()) {
            merged.save();
        }
        return merged;
    }
}
