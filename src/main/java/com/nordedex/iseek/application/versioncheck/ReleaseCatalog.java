/*
 * Parses a release listing into, per major version group, the newest installer that suits this
 * platform and is newer than the running build, plus optional landing page URLs. One loaded
 * catalog is kept in a static field guarded by the class lock. load reads a new catalog when none
 * exists or when forced, and getInstance returns whatever was last stored. Platform, 64-bit and
 * bundled-JRE detection can be replaced through public static overrides.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.VersionNumberUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReleaseCatalog {
    private Map<String, String> landingUrls = new HashMap<String, String>();
    /**
     * Holds at most one upgrade per major group, chosen by shouldReplace.
     */
    private Map<String, UpgradeVersion> upgrades = new HashMap<String, UpgradeVersion>();
    private final BufferedReader reader;
    private final boolean includeBeta;
    private static ReleaseCatalog instance;

    /**
     * When a catalog already exists and forceReload is false, reader and includeBeta are ignored.
     * Parsing runs outside the lock, so if two callers load at once, the one that finishes last
     * becomes the instance.
     */
    public static ReleaseCatalog load(BufferedReader reader, boolean includeBeta, boolean forceReload) throws IOException {
        boolean needsLoad;
        synchronized (ReleaseCatalog.class) {
            needsLoad = instance == null || forceReload;
        }
        if(needsLoad) {
            ReleaseCatalog catalog = new ReleaseCatalog(reader, includeBeta);
            catalog.readEntries();
            synchronized (ReleaseCatalog.class) {
                instance = catalog;
            }
        }
        synchronized (ReleaseCatalog.class) {
            return instance;
        }
    }
    public static ReleaseCatalog getInstance() {
        synchronized (ReleaseCatalog.class) {
            return instance;
        }
    }

    ReleaseCatalog(BufferedReader reader, boolean includeBeta) {
        this.reader = reader;
        this.includeBeta = includeBeta;
    }

    /**
     * Reads the release lines and records, per major version, the newest upgrade for this platform that is newer
     * than this build, along with any landing page URLs.
     */
    void readEntries() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // Only lines starting with a digit are entries: major group, a space, then a kind
            // word.
            if (line.isEmpty() || !Character.isDigit(line.charAt(0))) continue;
            int indexOfFirstSpace = line.indexOf(" ");

            String majorVersion = line.substring(0, indexOfFirstSpace);
            boolean isBeta = false;
            line = line.substring(indexOfFirstSpace + 1);
            String updateLine;
            if (line.startsWith("landing ")) {
                // A later landing line for the same group overwrites an earlier one.
                landingUrls.put(majorVersion, line.substring(8));
                continue;
            } else if (line.startsWith("beta ")) {
                if (!includeBeta) continue;
                updateLine = line.substring(5);
                isBeta = true;
            } else if (line.startsWith("release ")) {
                updateLine = line.substring(8);
            } else {
                // Unknown kinds are skipped; with assertions enabled they raise AssertionError
                // instead.
                assert false;
                continue;
            }

            // Release and beta lines then hold a folder and a file name separated by a space;
            // lines without that space are skipped.
            int indexOfSpaceBeforeUrl = updateLine.indexOf(" ");
            if (indexOfSpaceBeforeUrl == -1) continue;
            String folder = updateLine.substring(0, indexOfSpaceBeforeUrl);
            String url = updateLine.substring(indexOfSpaceBeforeUrl + 1);
            if (!url.contains(getPlatformSuffix())) continue;
            if (!url.startsWith("Geneious_")) continue;
            // The version starts after the first underscore found from index 10 on and ends at the
            // first "." or "_with_jre"; underscores inside it become dots.
            int start = url.indexOf("_", 10);

            int end = Utils.firstIndexOf(url,new String[]{".", "_with_jre"});
            if (end == -1 || start == -1) continue;
            // On macOS an installer is kept when it mentions "jre" exactly when the app runs with
            // its bundled JRE; elsewhere the mention must match whether a "jre" directory exists
            // in the working directory.
            if (getPlatform() == Utils.Platform.MacOS) {
                if (url.contains("jre") == GuiUtils.isRunningWithoutBundledJre()) {
                    continue;
                }
            }
            else {
                if (url.contains("jre") != hasJre()) {
                    continue;
                }
            }

            String version = url.substring(start + 1, end).replaceAll("_", ".");
            // Only versions strictly newer than the running build are considered.
            if (VersionNumberUtilities.compare(AppBuild.getFullVersion(), version) < 0) {
                if (shouldReplace(version, upgrades.get(majorVersion))) {
                    upgrades.put(majorVersion, new UpgradeVersion(majorVersion, version, url, folder, isBeta));
                }
            }
        }
    }

    /**
     * Linux maps to "linux64" only for a 64-bit VM with a jre directory and to "unix" otherwise;
     * Windows maps to "win64" or "windows" by VM width; any other platform throws
     * IllegalStateException.
     */
    static String getPlatformSuffix() {
        String platformSuffix;
        Utils.Platform platform = getPlatform();
        if (platform == Utils.Platform.Linux) {
            platformSuffix = is64Bit() && hasJre() ? "linux64" : "unix";
        } else if (platform == Utils.Platform.MacOS) {
            platformSuffix = "mac64";
        } else if (platform == Utils.Platform.Windows) {
            platformSuffix = is64Bit() ? "win64" : "windows";
        } else {
            throw new IllegalStateException("Unsupported platform");
        }
        return platformSuffix;
    }

    /**
     * Keeps the higher version. At equal versions a new entry replaces only a beta, so a release
     * beats a beta of the same number in either listing order.
     */
    private static boolean shouldReplace(String newVersion, UpgradeVersion current) {
        if (current == null) return true;
        int comparison = VersionNumberUtilities.compare(current.getVersion(), newVersion);
        return comparison < 0 || comparison == 0 && current.isBeta();
    }

    /**
     * When non-null, replaces the jre-directory test.
     */
    public static Boolean jreOverride = null;
    private static boolean hasJre() {
        if(jreOverride != null) {
            return jreOverride;
        }
        return new File("jre").exists();
    }

    public static Utils.Platform platformOverride = null;
    private static Utils.Platform getPlatform() {
        if(platformOverride != null) {
            return platformOverride;
        }
        return Utils.getPlatform();
    }

    public static Boolean bit64Override = null;
    public static boolean is64Bit() {
        if (bit64Override != null) {
            return bit64Override;
        }
        return SystemUtilities.is64BitVM();
    }

    String getLandingUrl(String mostMajorOfVersions) {
        return landingUrls.get(mostMajorOfVersions);
    }

    /**
     * Returns a fresh list in no fixed order; changing it does not affect the catalog.
     */
    List<UpgradeVersion> getUpgrades() {
        return new ArrayList<UpgradeVersion>(upgrades.values());
    }

    boolean isEmpty() {
        return upgrades.isEmpty();
    }

    public UpgradeVersion getUpgrade(String majorVersion) {
        return upgrades.get(majorVersion);
    }

}
