/*
 * Stores the computer license and a per-user record of flags and features in Preferences nodes,
 * writing the same value to each node in a list. System-side nodes hold the encoded computer
 * license prefixed with "B:". User-side nodes hold the encoded flags, then "C:", then the encoded
 * features. readLicense decodes the computer license first and looks for the user record only when
 * one is found, substituting default flags with a single "-" feature if none exists. The one
 * shared instance is reached through getInstance.
 */
package com.nordedex.iseek.license;

import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

final class PreferencesLicenseSource extends LicenseSource {
    /**
     * Combines the system roots of FilePreferencesFactory's original factory and of the standard
     * Preferences API.
     */
    private PreferenceNode[] getSystemPrefNodes() {
        List<PreferenceNode> prefs = new ArrayList<PreferenceNode>();
        addPreferenceNodes(prefs, FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.systemRoot());
        addPreferenceNodes(prefs, Preferences.systemRoot());
        return prefs.toArray(new PreferenceNode[prefs.size()]);
    }

    /**
     * Only nodes that already exist are added. On a machine with neither node under either root
     * the list is empty, so writeLicense stores nothing and readLicense finds no computer license.
     */
    private static void addPreferenceNodes(List<PreferenceNode> prefs, Preferences prefNode) {
        if(PreferencesUtils.nodeExists(prefNode, "system")) {
            prefs.add(new PreferenceNode(prefNode.node("system"), "classid", 23));
        }
        if(PreferencesUtils.nodeExists(prefNode, "games/strategy/framework")) {
            prefs.add(new PreferenceNode(prefNode.node("games/strategy/framework"), "preferences", 31337));
        }
    }

    /**
     * All six nodes are always returned, three under each user root; Preferences.node creates any
     * that are missing.
     */
    protected final PreferenceNode[] getUserPrefNodes() {
        return new PreferenceNode[]{
                new PreferenceNode(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("system"), "systemid", 23),
                new PreferenceNode(FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(DocumentTable.class), "config", 42),
                new PreferenceNode(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("games/strategy/framework"), "profile", 31337),
                new PreferenceNode(Preferences.userRoot().node("system"), "systemid", 23),
                new PreferenceNode(Preferences.userNodeForPackage(DocumentTable.class), "config", 42),
                new PreferenceNode(Preferences.userRoot().node("games/strategy/framework"), "profile", 31337)
        };
    }

    private PreferencesLicenseSource() {
    }

    private static final PreferencesLicenseSource INSTANCE = new PreferencesLicenseSource();

    static LicenseSource getInstance() {
        return INSTANCE;
    }

    @Override
    void storeLicense(LicenseState license) {
        // Only the license information is written here; flags and features are written through
        // writeLicenseRecord.
        writeLicense(license.getLicense());
    }

    private void writeLicense(LicenseInformation computerLicense) {

        PreferenceNode[] prefs = getSystemPrefNodes();
        for (PreferenceNode pref : prefs) {
            pref.write("B:" + encodeLicense(computerLicense));
        }
        // Set after the writes, even when the node list was empty.
        LicenseMarker.setLicensedToComputer(computerLicense.isLicensedToAComputerNotAUser());
    }

    @Override
    void writeLicenseRecord(LicenseState license) {
        String export;
        // The string is encoded under the instance lock; the node writes happen after the lock is
        // released.
        synchronized (this) {
            StringBuffer now = new StringBuffer(encodeFlags(license));
            now.append("C").append(":");
            now.append(encodeFeatures(license.getFeatures()));
            export = now.toString();
        }
        PreferenceNode[] prefs = getUserPrefNodes();
        for (PreferenceNode pref : prefs) {
            pref.write(export);
        }
    }

    @Override
    LicenseState readLicense() throws LicenseLoadException {
        boolean invalidLicense = false;
        try {
            // Throws LicenseLoadException if either parse raises InvalidLicenseException, and
            // returns null when no computer license is stored.
            LicenseInformation computerLicense = new LicenseParser<LicenseInformation>() {
                @Override
                protected LicenseInformation parse(String licenseString) throws InvalidLicenseException {
                    return decodeLicense(licenseString);
                }
            }.readFrom(getSystemPrefNodes());
            if (computerLicense != null) {
                assert computerLicense.isLicensedToAComputerNotAUser();
                ParsedLicenseEntry flags = new LicenseParser<ParsedLicenseEntry>() {
                    @Override
                    protected ParsedLicenseEntry parse(String prefString) throws InvalidLicenseException {
                        // The flags run from the start of the string to the flags end, and the
                        // features follow the separator.
                        int firstFlagDigit = findFlagsEnd(prefString);
                        int breakpoint = findFeaturesSeparator(prefString);
                        LicenseFlags flagsToParse = decodeFlags(prefString.substring(0, firstFlagDigit));
                        List<String> features = decodeFeatures(prefString.substring(breakpoint + 1));
                        return new ParsedLicenseEntry(flagsToParse, features);
                    }
                }.readFrom(getUserPrefNodes());
                // A missing user record becomes valid flags with empty license features and the
                // single feature "-".
                if (flags == null) {
                    flags = new ParsedLicenseEntry(new LicenseFlags(true, new LicenseFeatures(), false), Collections.singletonList("-"));
                }
                LicenseFlags computerFlags = flags.license;

                return new LicenseState(computerFlags.valid, computerFlags.licenseFeatures, computerLicense, flags.features);
            }
        } catch (InvalidLicenseException e) {
            invalidLicense = true;
        }
        // Only an invalid stored value is an error; an absent one gives null.
        if (invalidLicense) {
            throw new LicenseSource.LicenseLoadException();
        }
        return null;
    }

    /**
     * Pairs the decoded flags with the feature list from one user-node record.
     */
    private static class ParsedLicenseEntry {
        private final LicenseFlags license;
        private final List<String> features;

        ParsedLicenseEntry(LicenseFlags flags, List<String> features) {
            this.license = flags;
            this.features = features;
        }
    }
}
