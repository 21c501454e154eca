/*
 * Picks the license the application runs under and records which licensing method produced it.
 * resolveLicense tries borrowed FlexNet, server FlexNet, KeyServer (Zalravio), stored licenses
 * merged with any .txt license files in the working directory, local FlexNet and a server.txt
 * host. Several attempts read or change shared static state along the way: the preferred licensing
 * method, the held KeyServer license, the FlexNet queuing state and the saved server address.
 * Stored and file licenses are merged through LicenseChooser, and reconcile falls back to a
 * default license that is saved.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.activation.ActivationQuery;
import com.nordedex.activation.ActivationQuery.ActivationEntry;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.nordedex.iseek.license.registration.RegistrationOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

final class LicenseLoader {

    private LicenseLoader() {
    }

    /**
     * Resolves a license, then records which licensing method produced it. Every branch except a
     * kept Zalravio license clears the KeyServer license, so only one source stays in effect.
     */
    static LicenseContainer loadLicense(boolean isInteractive, boolean acceptChangedProperties) {
        com.nordedex.geneious.common.logging.ActivityLog.log("Starting to load license");

        LicenseContainer container = resolveLicense(isInteractive, acceptChangedProperties);
        // resolveLicense returns a container on every path, and reconcile falls back to
        // LicenseContainer.createDefault, so no null check is made here.
        LicenseInformation information = container.getLicenseInformation();

        // The concrete information class is printed only under tests, to show which branch below
        // is taken.
        if (TestGeneious.isRunningTest()) {
            System.out.println("License type: " + information.getClass());
        }

        if (information instanceof ParsedPurchaseLicense) {
            // A purchase license counts as Zalravio only while that is still preferred and a
            // KeyServer license is held. Otherwise it is treated as a Geneious license.
            if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio && KeyServerLicense.hasLicense()) {
                container.setLicensingMethod(LicensingMethod.Zalravio);
            } else {
                container.setLicensingMethod(LicensingMethod.Geneious);
                KeyServerLicense.setLicense(null);
            }
        } else if (information instanceof VendorStringLicense) {
            // A computer-bound vendor string license is a server checkout. Otherwise it counts as
            // borrowed only when its information is an ActiveFlexNetLicenseInformation reporting
            // isBorrowed, and as local in every other case.
            if (information.isLicensedToAComputerNotAUser()) {
                container.setLicensingMethod(LicensingMethod.Flexnet_server);
            } else if (isBorrowedLicense(information)) {
                container.setLicensingMethod(LicensingMethod.Flexnet_borrowed);
            } else {
                container.setLicensingMethod(LicensingMethod.Flexnet_local);
            }
            KeyServerLicense.setLicense(null);
        } else {
            if (information instanceof GeneiousLicenseInformation) {
                container.setLicensingMethod(LicensingMethod.Geneious);
            } else {
                // The assertion is only checked when the JVM runs with assertions enabled; without
                // them any other information type takes the pending branch.
                assert information instanceof PendingLicenseInformation;
                // Waiting for KeyServer is checked before FlexNet queuing, so when both hold the
                // method is Geneious_waiting_for_zalravio.
                if (KeyServerLicense.isWaitingForZalravio()) {
                    container.setLicensingMethod(LicensingMethod.Geneious_waiting_for_zalravio);
                } else if (ServerFlexnetLicenseLoader.getQueuingState() != ServerFlexnetLicenseLoader.QueuingState.NotQueuing) {
                    container.setLicensingMethod(LicensingMethod.Geneious_queueing_for_flexnet);
                } else {
                    container.setLicensingMethod(LicensingMethod.Geneious);
                }
                KeyServerLicense.setLicense(null);
            }
        }

        return container;
    }

    /**
     * Information of any other type is never treated as borrowed.
     */
    private static boolean isBorrowedLicense(LicenseInformation information) {
        if (!(information instanceof ActiveFlexNetLicenseInformation)) {
            return false;
        }
        return ((ActiveFlexNetLicenseInformation) information).isBorrowed();
    }

    /**
     * Tries sources in preference order: borrowed, then server, then Zalravio, then the stored
     * and local licenses, then server.txt. The first valid result wins. When a server or Zalravio
     * attempt is still queuing or waiting, the default license is returned so the stored ones are
     * not tried.
     */
    private static LicenseContainer resolveLicense(boolean isInteractive, boolean acceptChangedProperties) {
        // The timestamp check, which can delete trial activations, runs only when changed
        // properties are accepted.
        if (acceptChangedProperties) {
            checkDateTampering();
        }
        LicensingMethod licensingMethod = LicensingMethod.getPreferredLicensingMethod();
        if (licensingMethod == LicensingMethod.Flexnet_borrowed) {
            try {
                LicenseContainer container = new LocalFlexNetLicenseLoader(false).getLicense(isInteractive, ApplicationActivationType.Borrowed, true);
                if (container != null) {
                    return container;
                }

                // No borrowed license could be obtained: release the borrowed activations and fall back to the server.
                if (hasActiveTrialActivation()) {
                    // Runs only when borrowed activation entries exist; it resets the borrowed
                    // state and releases those same entries before falling back.
                    BorrowedLicenseState.reset();
                    Activation.releaseEntries(Activation.getEntries(ApplicationActivationType.Borrowed));
                }
                // The preference is saved as server, so later loads skip the borrowed attempt. The
                // local variable also changes, so the server block just below runs in this same
                // call.
                licensingMethod = LicensingMethod.Flexnet_server;
                LicensingMethod.setPreferredLicensingMethod(licensingMethod);
            } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
                // A queuing failure from the borrowed or local loader is not expected here, so it
                // is rethrown unchecked rather than handled.
                throw new IllegalStateException(e);
            }
        }
        if (licensingMethod == LicensingMethod.Flexnet_server) {
            LicenseContainer container = loadServerLicense(isInteractive);
            if (container != null) {
                return container;
            }
            // loadServerLicense returns null both when no license is found and when it is queuing.
            // The queuing state tells the two apart, and only plain failure lets the later sources
            // be tried.
            if (ServerFlexnetLicenseLoader.getQueuingState() != ServerFlexnetLicenseLoader.QueuingState.NotQueuing) {
                return loadDefaultLicense();
            }
        }
        if (licensingMethod == LicensingMethod.Zalravio) {
            final LicenseContainer sassLicense = loadZalravioLicense();
            if (sassLicense != null) {
                return sassLicense;
            }
            if (KeyServerLicense.isWaitingForZalravio()) {
                return loadDefaultLicense();
            }
        }
        // The flag is true only when Geneious is the preferred method, and it is passed down to
        // the serializers as their skipWeb argument. The stored license is loaded and reconciled
        // whatever the method, because it is also a fallback further down.
        final LicenseContainer storedLicense = loadAndReconcile(licensingMethod == LicensingMethod.Geneious);
        if (storedLicense.isValid() && licensingMethod == LicensingMethod.Geneious) {
            return storedLicense;
        }
        LicenseContainer localLicense = null;
        // Local checkout is forced only when local FlexNet is the preferred method. Any other
        // method builds the loader with serverMode true and a non-forced local check.
        boolean forceLicenseCheckoutIfNoValidLicense = licensingMethod == LicensingMethod.Flexnet_local;
        try {
            // Obtaining is forced only if a preferred method has been set at some point. With
            // local preferred but never set explicitly, forceObtain stays false.
            final boolean forceObtain = forceLicenseCheckoutIfNoValidLicense && LicensingMethod.hasPreferredLicensingMethodEverBeenSet();
            localLicense = new LocalFlexNetLicenseLoader(!forceLicenseCheckoutIfNoValidLicense).getLicense(isInteractive, ApplicationActivationType.Local, forceObtain);
            if (localLicense != null) {
                // State is refreshed before isValid is read, so the validity test sees the current
                // status.
                localLicense.refreshLicenseState();
                if (forceLicenseCheckoutIfNoValidLicense && localLicense.isValid()) {
                    return localLicense;
                }
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            throw new IllegalStateException(e);
        }
        // Without a forced local checkout, a valid stored license wins over the local one.
        if (storedLicense.isValid()) {
            return storedLicense;
        }
        // server.txt is tried only after the stored license has been rejected, and only if it
        // names a usable host and port.
        if (loadServerConfigFile()) {
            LicenseContainer fnetServerContainer = loadServerLicense(isInteractive);
            if (fnetServerContainer != null) {
                return fnetServerContainer;
            }
        }
        if (localLicense != null) {
            // A local license is returned if it is invalid, or if checkout was forced (by this
            // point a forced one is invalid, since a valid one returned earlier). A valid local
            // license that was not forced falls through to the stored license.
            if (!localLicense.isValid() || forceLicenseCheckoutIfNoValidLicense) {
                return localLicense;
            }
        }
        return storedLicense;
    }

    public static LicenseContainer loadDefaultLicense() {
        // With both inputs null, reconcile creates the default container and saves it.
        return reconcile(null, null);
    }

    /**
     * Several encoded preferences each hold the time of the last check. The values are flagged as
     * changed if any entry is not a number, or if the largest is later than now. For example, a
     * stored 1,000,500 against a current 1,000,000 is flagged. A flag deletes every trial
     * activation.
     */
    private static void checkDateTampering() {
        EncodedPreference[] encodedPreferences = LicenseSerializer.getEncodedPreferences("variable", "standard", "format");
        long max = 0;
        boolean hasUserChangedValuesFromPast = false;
        for (EncodedPreference encodedPreference : encodedPreferences) {
            // An empty value is skipped, so a preference that has never been written neither
            // raises max nor sets the flag.
            String time = encodedPreference.load("");
            if (!"".equals(time)) {
                try {
                    max = Math.max(Long.valueOf(time).longValue(), max);
                } catch (NumberFormatException e) {
                    // One unparsable value is enough to set the flag, so scanning stops and the
                    // rest of max is left uncomputed.
                    hasUserChangedValuesFromPast = true;
                    break;
                }
            }
        }
        long currentTime = System.currentTimeMillis();
        if (max > currentTime) {
            hasUserChangedValuesFromPast = true;
        }
        // Every entry is overwritten with the current time whatever the result, so the next run
        // compares against this run.
        for (EncodedPreference encodedPreference : encodedPreferences) {
            encodedPreference.store("" + currentTime);
        }

        if (hasUserChangedValuesFromPast) {
            // The query keeps only activations whose vendor string isTrial accepts.
            List<ActivationQuery.ActivationEntry> trialEntries = Activation.queryEntries(new ActivationQuery() {
                @Override
                protected boolean inRelevantFulfillment(ActivationEntry backingEntry) {
                    return VendorStringLicense.isTrial(backingEntry.getVendorString());
                }
            });
            for (ActivationQuery.ActivationEntry trialEntry : trialEntries) {
                try {
                    // A failed deletion is skipped so that the remaining trial entries are still
                    // tried.
                    Activation.deleteActivation(trialEntry.getId());
                } catch (DocumentOperationException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * On success the container is marked Flexnet_server and any KeyServer license is dropped. A
     * QueuingException leaves the preferred method set to server and returns null.
     */
    private static LicenseContainer loadServerLicense(boolean isInteractive) {
        try {
            LicenseContainer container = new ServerFlexnetLicenseLoader().getLicense(isInteractive, ApplicationActivationType.Server, true);
            if (container != null) {
                container.setLicensingMethod(LicensingMethod.Flexnet_server);
                KeyServerLicense.setLicense(null);
            }
            return container;
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            return null;
        }
    }

    private static boolean hasActiveTrialActivation() {
        // True when at least one Borrowed activation entry exists, whatever its kind.
        return !Activation.getEntries(ApplicationActivationType.Borrowed).isEmpty();
    }

    /**
     * Carries the user-side container in first and the computer-side container in second, as built
     * by selectLicenseFiles.
     */
    private static class LicensePair {
        final LicenseContainer first;
        final LicenseContainer second;


        LicensePair(LicenseContainer first, LicenseContainer second) {
            this.second = second;
            this.first = first;
        }
    }

    /**
     * A null side returns the other instance unchanged. Otherwise each side is wrapped in a fresh
     * container and LicenseChooser decides. Because the chosen instance itself is returned,
     * callers can test with == which input won. On a full tie the chooser keeps its first
     * argument, here information1.
     */
    private static LicenseInformation mergeLicenses(LicenseInformation information1, LicenseInformation information2) {
        if (information1 == null) return information2;
        if (information2 == null) return information1;
        LicenseContainer licenseContainer = LicenseChooser.choose(new LicenseContainer(new DateTamperingManager(), information1), new LicenseContainer(new DateTamperingManager(), information2));
        return licenseContainer.getLicenseInformation();
    }

    /**
     * Every .txt file in user.dir that parses as a license is sorted into computer-bound or
     * user-bound. The best of each kind is kept along with its file name, and then applied to the
     * matching stored container.
     */
    private static LicensePair selectLicenseFiles(LicenseContainer userLicense, LicenseContainer computerLicense) {
        LicenseInformation userFileInformation = null;
        String licenseFileName1 = null;
        LicenseInformation computerFileInformation = null;
        String licenseFileName2 = null;

        // listFiles returns null when the directory cannot be listed, in which case no file
        // licenses are considered.
        File[] files = new File(System.getProperty("user.dir")).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory() && file.getName().endsWith(".txt")) {
                    // Only the bare name is passed, and it resolves against the working directory,
                    // which is the user.dir scanned here.
                    LicenseInformation info = readLicenseFile(file.getName());
                    if (info != null) {
                        if (info.isLicensedToAComputerNotAUser()) {
                            // The new file's information is passed first, so on a tie the later
                            // file in listing order replaces the earlier one.
                            computerFileInformation = mergeLicenses(info, computerFileInformation);
                            // The identity test records the file name only when this file's
                            // information was chosen. For example, if a.txt is kept and b.txt then
                            // beats it, the name becomes b.txt.
                            if (computerFileInformation == info) {
                                licenseFileName2 = file.getName();
                            }
                        } else {
                            userFileInformation = mergeLicenses(info, userFileInformation);
                            if (userFileInformation == info) {
                                licenseFileName1 = file.getName();
                            }
                        }
                    }
                }
            }
        }

        LicenseContainer computerContainer = applyLicenseFile(computerLicense, computerFileInformation, licenseFileName2);
        LicenseContainer userContainer = applyLicenseFile(userLicense, userFileInformation, licenseFileName1);
        return new LicensePair(userContainer, computerContainer);
    }

    /**
     * With no file information the container is returned unchanged. With no container, one is
     * built from the file. Otherwise the file's text is applied only when mergeLicenses picks the
     * file's information over the container's.
     */
    private static LicenseContainer applyLicenseFile(LicenseContainer container, LicenseInformation information, String fileName) {

        if (information != null) {
            if (container == null) {
                container = new LicenseContainer(new DateTamperingManager(), information);
            } else if (mergeLicenses(container.getLicenseInformation(), information) == information) {
                try {
                    // Drops the last four characters, the ".txt" that selectLicenseFiles requires,
                    // to form the license id.
                    final String id = fileName.substring(0, fileName.length() - 4);
                    // If applying fails, the exception is swallowed and the container keeps its
                    // previous license.
                    container.applyLicense(FileUtilities.getTextFromFile(new File(fileName)).trim(), id, false);
                } catch (InvalidLicenseException e) {
                    // ignored
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return container;
    }

    private static LicenseInformation readLicenseFile(String fileLocation) {
        try {
            String id = fileLocation.substring(0, fileLocation.length() - 4);
            // A file that cannot be read or parsed yields null, and selectLicenseFiles then skips
            // it.
            return AbstractLicense.parseLicense(FileUtilities.getTextFromFile(new File(fileLocation)).trim(), id);
        } catch (IOException e) {
            return null; // File error - ignore and carry on as if there was no license file
        } catch (InvalidLicenseException e) {
            return null; // Not our license - ignore and carry on as if there was no license file
        }
    }

    // returns true if server.txt was read and loaded
    private static boolean loadServerConfigFile() {
        // server.txt is read from the working directory: its first line is the host and its second
        // line is the port, each trimmed.
        File serverTxtFile = new File("server.txt");
        boolean success;
        if (serverTxtFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(serverTxtFile));
                String address = reader.readLine();
                // A file with fewer than two lines returns false without showing a dialog; the
                // finally block still closes the reader.
                if (address == null) {
                    return false;
                }
                address = address.trim();
                String port;
                port = reader.readLine();
                if (port == null) {
                    return false;
                }
                port = port.trim();

                // The host is checked first, so a file with an empty host and a bad port reports
                // only the host.
                if (address.isEmpty()) {
                    Dialogs.showMessageDialog("Your " + serverTxtFile.getAbsolutePath() + " file does not have your license " +
                            "server host on the first line. Delete or fix the file.", "Invalid Host", null, Dialogs.DialogIcon.WARNING);
                    success = false;
                } else {
                    if (!RegistrationOptions.isValidPort(port)) {
                        Dialogs.showMessageDialog("Your " + serverTxtFile.getAbsolutePath() + " file contains an invalid " +
                                "port: " + port + ". " + "Port must be an integer between 0 and 65535.  Delete or fix the file.",
                                "Invalid Port", null, Dialogs.DialogIcon.WARNING);
                        success = false;
                    } else {
                        // The saved address is what the following loadServerLicense call in
                        // resolveLicense connects to.
                        ServerFlexnetLicenseLoader.saveServerAddress(address, port);
                        success = true;
                    }
                }
            } catch (IOException e) {
                success = false;
            } finally {
                // Runs on the early returns as well, so the reader is closed on every path that
                // opened it.
                GeneralUtilities.attemptClose(reader);
            }
        } else {
            success = false;
        }
        return success;
    }

    private static LicenseContainer loadZalravioLicense() {
        final ZalravioLicenseGetter sLicenseGetter = new ZalravioLicenseGetter();
        // The status message and the first-time notification level appear only on the very first
        // Zalravio attempt.
        if (LicensingMethod.hasNeverTriedZalravio()) {
            ISeekMain.setStatus("Attempting to connect to KeyServer...");
        }
        // FirstTimeEver is used only until setEverTriedZalravio runs at the end, so it applies to
        // the very first attempt alone.
        LicenseContainer container = sLicenseGetter.fetchLicense(LicensingMethod.hasNeverTriedZalravio() ? ZalravioLicenseGetter.NotificationLevel.FirstTimeEver : ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup);
        if (container == null) {
            // On failure the KeyServer license is dropped. If KeyServer is still waiting, Zalravio
            // stays preferred so the next load retries. A failed first-ever attempt switches the
            // preference to Geneious. Any other failure leaves the preference as it was.
            KeyServerLicense.setLicense(null);
            if (KeyServerLicense.isWaitingForZalravio()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);
            } else if (LicensingMethod.hasNeverTriedZalravio()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
            }
        } else {
            // The KeyServer license is taken from the same getter that produced the container.
            KeyServerLicense.setLicense(sLicenseGetter.getLicense());
        }
        // This is marked last so the checks above still see the first-time state.
        LicensingMethod.setEverTriedZalravio();
        return container;
    }

    /**
     * Objects of this class are used to load licenses and keep track of errors on the way.
     */
    private static class LicenseLoadAttempt {

        /**
         * Holds the most recent load failure. A later successful load does not clear it, so one
         * attempt shared by several loads keeps any earlier error.
         */
        private InvalidLicenseException error;

        LicenseContainer loadWith(LicenseSerializer serializer, boolean skipWeb) {
            try {
                return serializer.load(skipWeb);
            } catch (LicenseSerializer.LicenseLoadException e) {
                error = e;
                return null;
            }
        }
    }

    /**
     * Reads the stored computer license. Does not reconcile with any text file licenses.
     */
    public static LicenseInformation loadStoredLicense() {
        // Uses the computer serializer obtained with false, and does not skip web loading.
        LicenseContainer result = new LicenseLoadAttempt().loadWith(
                ComputerLicenseSerializers.getSerializer(false), false
        );
        return result == null ? null : result.getLicenseInformation();
    }

    public static LicenseInformation loadAlternateLicense() {
        LicenseContainer result = new LicenseLoadAttempt().loadWith(
                UserLicenseSerializers.getSerializer(), false
        );
        return result == null ? null : result.getLicenseInformation();
    }

    /**
     * Loads both the alternate and default stored license, looks for any text file license, reconciles them
     */
    static LicenseContainer loadAndReconcile(boolean allowWebBasedLicense) {
        LicenseLoadAttempt attempt = new LicenseLoadAttempt();
        // One attempt is shared by both loads, so error ends up holding whichever load failed
        // last.
        LicenseContainer fromServer = attempt.loadWith(UserLicenseSerializers.getSerializer(), allowWebBasedLicense);
        LicenseContainer fromUser = attempt.loadWith(ComputerLicenseSerializers.getSerializer(false), allowWebBasedLicense);
        // The user-serializer result goes in as the user license and the computer-serializer
        // result as the computer license; the pair hands them back in the same roles.
        LicensePair pair = selectLicenseFiles(fromServer, fromUser);
        fromServer = pair.first;
        fromUser = pair.second;

        // The error is shown only when neither a stored nor a file license was found.
        if (fromServer == null && fromUser == null && attempt.error != null) {
            Dialogs.showMessageDialog(
                    attempt.error.getMessage(),
                    "Error",
                    null,
                    Dialogs.DialogIcon.WARNING
            );
        }
        return reconcile(fromServer, fromUser);
    }

    private static LicenseContainer reconcile(LicenseContainer fromServer, LicenseContainer fromUser) {
        LicenseContainer selected = LicenseChooser.choose(fromServer, fromUser);
        if (selected == null) selected = fromServer;
        boolean serverStored;
        if (selected == null) {
            // No license from any source gives the default container, and serverStored forces it
            // to be saved.
            selected = LicenseContainer.createDefault();
            serverStored = true;
        } else {
            serverStored = false;
        }
        // Short-circuiting means the default is saved without a refresh. A chosen license is saved
        // only when refreshLicenseState reports a change.
        boolean modifiedDuringChecks = serverStored || selected.refreshLicenseState();
        if (modifiedDuringChecks) selected.saveLicense();

        return selected;
    }


}
