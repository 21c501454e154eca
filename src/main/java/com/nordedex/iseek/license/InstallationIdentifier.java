/*
 * Supplies a random hexadecimal identifier for this installation, cached per requested flag in a
 * static map. initialise prefers an identifier already stored in the system preferences. If there
 * is none, it creates one and stores it system-wide only when a system identifier was asked for
 * and the installation is system licensed. Otherwise it reads or creates one in the user
 * preferences.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

/**
 * Provides a random identifier for this installation, stored in the system or user preferences.
 */
public class InstallationIdentifier {

    private String installationId;

    /**
     * Keyed by the requested flag, so a request for the system identifier on an installation
     * without a system license gets its own cache entry, resolved through the user preferences.
     */
    private static Map<Boolean, InstallationIdentifier> instances = new HashMap<Boolean, InstallationIdentifier>();

    public static String getInstallationId(boolean forSystem) {
        InstallationIdentifier id = instances.get(forSystem);
        if(id == null) {
            id = new InstallationIdentifier(forSystem);
            instances.put(forSystem, id);
        }
        return id.installationId;
    }

    InstallationIdentifier(boolean forSystem) {
        initialise(forSystem && ManagedLicense.isSystemLicensed());
    }

    private final Random random = new Random();

    private synchronized void initialise(boolean forSystem) {
        final String INSTALLATION_KEY = "inst";
        Preferences systemPrefs = Preferences.systemRoot();
        String systemPrefsPath = PreferencesUtils.getPreferencesPath(AppBuild.class);
        // An existing system identifier is used even for a user request.
        if(PreferencesUtils.nodeExists(systemPrefs, systemPrefsPath)) {
            installationId = systemPrefs.node(systemPrefsPath).get(INSTALLATION_KEY, "");
        } else {
            installationId = "";
        }

        if(installationId.equals("")) {
            if(forSystem) {
                // Long.toHexString writes the 64 bits as unsigned without leading zeros, giving up
                // to 16 characters; a negative long always gives 16.
                installationId = Long.toHexString(random.nextLong());
                systemPrefs.node(systemPrefsPath).put(INSTALLATION_KEY, installationId);
            } else {
                Preferences prefs = Preferences.userNodeForPackage(AppBuild.class);
                installationId = prefs.get(INSTALLATION_KEY, "");
                if(installationId.equals("")) {
                    installationId = Long.toHexString(random.nextLong());
                    prefs.put(INSTALLATION_KEY, installationId);
                }
            }
        }
    }
}
