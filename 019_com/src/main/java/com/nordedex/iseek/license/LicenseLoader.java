/*
 * Decides which license the application runs under and keeps it in the static current field.
 * loadLicense tries the Zalravio key server when that is the preferred method. Otherwise, or when
 * the server gives nothing, it builds a license from stored preferences plus any .txt license
 * files in the working directory, picking the best per-user and per-computer candidates with
 * BestLicenseChooser. refreshLicense and switchToGeneious later move current between methods under
 * a lock on its state holder, so loadLicense must run before either. Each path also sets or clears
 * the cached Zalravio data to match the method in use.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.ISeekMain;

import java.io.File;
import java.io.IOException;

import org.virion.jam.util.SimpleListener;

final class LicenseLoader {
    /**
     * Set only by loadLicense. refreshLicense and switchToGeneious dereference it, so it must be
     * non-null by the time they run.
     */
    private static GeneiousLicense current;

    static GeneiousLicense loadLicense() {
        GeneiousLicense license = loadPreferredLicense();
        current = license;
        return license;
    }

    private static GeneiousLicense loadPreferredLicense() {
        if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
            return loadFromZalravio();
        } else {
            GeneiousLicense license = loadFromPreferences();
            license.setLicensingMethod(LicensingMethod.Geneious);
            // A license loaded by the Geneious method clears any cached Zalravio data.
            ZalravioLicense.setCached(null);
            return license;
        }
    }

    private static class PerUserAndPerComputerLicenses {
        final GeneiousLicense perUser;
        final GeneiousLicense perComputer;
        PerUserAndPerComputerLicenses(GeneiousLicense perUser, GeneiousLicense perComputer) {
            this.perComputer = perComputer;
            this.perUser = perUser;
        }
    }
    
    /**
     * Wraps both candidates in throwaway GeneiousLicense objects only so BestLicenseChooser can
     * compare them. A null on either side returns the other, so two nulls give null.
     */
    private static LicenseInformation chooseBestInformation(LicenseInformation first, LicenseInformation second) {
        if(first == null){
            return second;
        }
        if(second == null){
            return first;
        }
        return BestLicenseChooser.choose(new GeneiousLicense(true, new DateTamperingManager(), false, first, GeneiousLicense.getDefaultStatus()), new GeneiousLicense(true, new DateTamperingManager(), false, second, GeneiousLicense.getDefaultStatus())).getInformation();
    }

    private static PerUserAndPerComputerLicenses loadLicenseFiles(GeneiousLicense perUser, GeneiousLicense perComputer) {

        LicenseInformation perUserChoice = null;
        String perUserFileName = null;
        LicenseInformation perComputerChoice = null;
        String perComputerFileName = null;

        // Scan for license text files and take the best versions, if there is more than one
        for (File file : (new File(System.getProperty("user.dir"))).listFiles()) {
            // Only non-directory files ending in ".txt" are read. A file that cannot be read or
            // parsed yields null from readLicenseFile and is ignored; each valid file is sorted by
            // isPerComputer and folded into the running best of its kind.
            if (file.isDirectory() || !file.getName().endsWith(".txt")) {
                continue;
            }

            LicenseInformation fileInfo = readLicenseFile(file.getName());
            if (fileInfo != null) {
                if(fileInfo.isPerComputer()) {
                    perComputerChoice = chooseBestInformation(fileInfo, perComputerChoice);
                    perComputerFileName = file.getName();
                } else {
                    perUserChoice = chooseBestInformation(fileInfo, perUserChoice);
                    perUserFileName = file.getName();
                }
            }
        }

        // Add the file-based license if no existing license, or if it's better than the existing license
        perComputer = mergeLicenseFile(perComputer, perComputerChoice, perComputerFileName);
        perUser = mergeLicenseFile(perUser, perUserChoice, perUserFileName);

        return new PerUserAndPerComputerLicenses(perUser, perComputer);
    }

    /**
     * When nothing was loaded before, returns a new license built from the file data. Otherwise it
     * keeps the existing license object and reloads its key from the file only when the file data
     * wins the comparison; read or parse failures leave it as it was.
     */
    private static GeneiousLicense mergeLicenseFile(GeneiousLicense existingLicense, LicenseInformation possibleAddition, String fileName) {
        if(possibleAddition != null) {
            if (existingLicense == null) {
                existingLicense = new GeneiousLicense(true, new DateTamperingManager(), false, possibleAddition, GeneiousLicense.getDefaultStatus());
            } else {
                LicenseInformation oldInfo = existingLicense.getInformation();
                LicenseInformation best = chooseBestInformation(oldInfo, possibleAddition);
                if (best == possibleAddition) {
                    // Try to load the text file and overwrite the info loaded from the preferences
                    try {
                        // Drops the four characters ".txt"; for example, "lab.txt" gives the
                        // licensee name "lab".
                        String licenseName = fileName.substring(0, fileName.length() - 4);
                        existingLicense.loadKey(FileUtilities.getTextFromFile(new File(fileName)), licenseName);
                    } catch (InvalidLicenseException e) {

                    } catch (IOException e) {

                    }
                }
            }
        }
        return existingLicense;
    }

    private static LicenseInformation readLicenseFile(String fileName) {
        try {
            String license = FileUtilities.getTextFromFile(new File(fileName));
            // Trim off the ".txt" for the license name
            String licenseName = fileName.substring(0, fileName.length() - 4);
            // The file's whole text is the key, and its base name is the licensee.
            return LicenseInformationFromKey.parse(license, licenseName);
        } catch (IOException e) {
        } catch (InvalidLicenseException e) {
        }

        return null;
    }

    private static GeneiousLicense loadFromZalravio() {
        ZalravioLicenseGetter getter = new ZalravioLicenseGetter();
        // isFirstTime is read several times below. It stays true until setNotFirstTime, which runs
        // on every path out of this method.
        if(LicensingMethod.isFirstTime()) {
            ISeekMain.fireStatusChange("Attempting to connect to KeyServer");
        }

        GeneiousLicense license = getter.fetch(LicensingMethod.isFirstTime());
        GeneiousLicense toReturn;
        // When the server gives nothing, preferences are used instead. On the very first attempt
        // the preferred method is switched to Geneious for good; later failures keep the method
        // the getter reports.
        if (license == null) {
            toReturn = loadFromPreferences();
            ZalravioLicense.setCached(null);

            if (LicensingMethod.isFirstTime()) {
                toReturn.setLicensingMethod(LicensingMethod.Geneious);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                LicensingMethod.setNotFirstTime();
                return toReturn;
            }
        } else {
            ZalravioLicense.setCached(getter.getZalravioData());
            toReturn = license;
        }

        LicensingMethod.setNotFirstTime();

        toReturn.setLicensingMethod(getter.getLicensingMethod());

        return toReturn;
    }

    /**
     * Same as refreshLicense, with a listener that does nothing.
     */
    static boolean connectAndCheck(boolean guiAllowed) {
        return refreshLicense(guiAllowed, new SimpleListener(){
            @Override public void objectChanged() {
            }
        });
    }

    /**
     * Returns true only when the fetch gives a license and current is switched to Zalravio. A
     * failed fetch sets current to the getter's fallback method and returns false.
     */
    static boolean refreshLicense(boolean guiAllowed, SimpleListener closeModelInputListener) {
        ZalravioLicenseGetter getter = new ZalravioLicenseGetter();
        GeneiousLicense license = getter.fetch(guiAllowed, closeModelInputListener);

        if (license != null) {
            synchronized(current.getStateHolder()) {
                // If Zalravio is already active, nothing changes and false is returned even
                // though the fetch succeeded.
                if (current.getLicensingMethod() == LicensingMethod.Zalravio) {
                    return false;
                }
                ZalravioLicense.setCached(getter.getZalravioData());
                current.setLicensingMethod(LicensingMethod.Zalravio);

                current.getStateHolder().update(license, true);
            }

        } else {
            synchronized(current.getStateHolder()) {
                LicensingMethod fallBack = getter.getLicensingMethod();
                current.setLicensingMethod(fallBack);
            }
        }

        return license != null;
    }

    static void switchToGeneious() {
        // Preferences are read before the lock is taken. The result is discarded if current is not
        // on Zalravio.
        GeneiousLicense license = loadFromPreferences();

        synchronized(current.getStateHolder()) {
            if (current.getLicensingMethod() != LicensingMethod.Zalravio) {
                return;
            }

            LicensingMethod preferred = LicensingMethod.getPreferredLicensingMethod();
            // Unless Geneious is the preferred method, the state becomes waiting for Zalravio.
            LicensingMethod newMethod = preferred == LicensingMethod.Geneious ?
                    LicensingMethod.Geneious : LicensingMethod.Geneious_waiting_for_zalravio;
            current.setLicensingMethod(newMethod);
            current.getStateHolder().update(license, false);
            ZalravioLicense.setCached(null);
        }
    }

    private static class PreferencesLoader {
        /**
         * One loader serves both serializers, so this holds only the last failure. The error
         * dialog appears only when both licenses come back null.
         */
        private InvalidLicenseException loadError;

        GeneiousLicense load(LicenseSerializer serializer) {
            try {
                return serializer.readLicense();
            } catch (LicenseSerializer.LicenseLoadException ee) {
                loadError = ee;
                return null;
            }
        }
    }
    

    private static GeneiousLicense loadFromPreferences() {
        PreferencesLoader loader = new PreferencesLoader();

        // Per-user preferences are read before per-computer ones, and file-based licenses are then
        // merged into each.
        PerUserAndPerComputerLicenses perUserAndComputers = loadLicenseFiles(loader.load(PerUserLicenseSerializer.getInstance()), loader.load(PerComputerLicenseSerializer.getInstance()));
        GeneiousLicense perUser = perUserAndComputers.perUser;
        GeneiousLicense perComputer = perUserAndComputers.perComputer;

        if(perUser == null && perComputer == null && loader.loadError != null) {
            Dialogs.showMessageDialog(loader.loadError.getMessage(), "Error",
                    null, Dialogs.DialogIcon.WARNING);
        }

        return resolveLicense(perUser, perComputer);
    }

    /**
     * When the chooser gives null, the per-user license is used. If that is null too, a new free
     * license is created and refreshed; a loaded license is refreshed only when isStale reports
     * true.
     */
    private static GeneiousLicense resolveLicense(GeneiousLicense licenseLoadedFromUserPreferences, GeneiousLicense computerLicense) {
        GeneiousLicense chosenLicense = BestLicenseChooser.choose(licenseLoadedFromUserPreferences, computerLicense);

        if(chosenLicense == null) {
            chosenLicense = licenseLoadedFromUserPreferences;
        }
        boolean makeFreeLicense = false;

        if (chosenLicense == null) {
            chosenLicense = GeneiousLicense.createFreeLicense();
            makeFreeLicense = true;
        }

        if(makeFreeLicense || chosenLicense.isStale()) {
            chosenLicense.refresh();
        }

        return chosenLicense;
    }
}
