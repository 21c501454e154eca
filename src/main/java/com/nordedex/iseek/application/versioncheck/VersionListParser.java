/*
 * Parses a plain-text version list into the newest installer per major version for this platform,
 * and caches the result as a shared instance. Lines start with a major version and a kind.
 * "landing" lines store a URL, while "beta" and "release" lines carry a version token and an
 * installer file name. A file name becomes a candidate only if it contains the platform key,
 * starts with "Geneious_", matches the JRE setup and encodes a version newer than the running one.
 * The override fields replace platform, architecture and JRE detection when set.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionListParser {
    private Map<String, String> landingUrls = new HashMap<>();

    /**
     * Holds at most one candidate per major version; isOlderThan decides replacements.
     */
    private Map<String, UpgradeVersion> latestVersions = new HashMap<>();
    private final BufferedReader reader;
    private final boolean includeBeta;

    /**
     * Parsing runs outside the lock, so concurrent loads can both parse and the last one wins.
     * Without force, an existing instance is returned, and the reader and includeBeta are ignored.
     */
    public static VersionListParser load(BufferedReader reader, boolean includeBeta, boolean force) throws IOException {
        boolean load = false;
        synchronized (VersionListParser.class) {
            if (instance == null || force) {
                load = true;
            }
        }

        if(load) {
            VersionListParser toLoad = new VersionListParser(reader, includeBeta);
            toLoad.parseLines();
            synchronized (VersionListParser.class) {
                instance = toLoad;
            }
        }

        synchronized (VersionListParser.class) {
            return instance;
        }
    }

    public static VersionListParser getInstance() {
        synchronized (VersionListParser.class) {
            return instance;
        }
    }

    private static VersionListParser instance;

    VersionListParser(BufferedReader reader, boolean includeBeta) {
        this.reader = reader;
        this.includeBeta = includeBeta;
    }

    void parseLines() throws IOException {
        String line;
        while((line = reader.readLine()) != null) {
            if(line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                continue;
            }
            int spaceIndex = line.indexOf(" ");
            String majorVersion = line.substring(0, spaceIndex);
            String rest = line.substring(spaceIndex + 1);
            boolean beta = false;
            if(rest.startsWith("landing ")) {
                landingUrls.put(majorVersion, rest.substring("landing ".length()));
                continue;
            }
            else if(rest.startsWith("beta ")) {
                if(!includeBeta) {
                    continue;
                }
                beta = true;
                rest = rest.substring("beta ".length());
            }
            else if(rest.startsWith("release ")) {
                rest = rest.substring("release ".length());
            } else {
                // Unknown kinds fail the assertion when assertions are enabled and are skipped
                // otherwise.
                assert false;
                continue;
            }

            int firstSpaceIndex = rest.indexOf(" ");
            if(firstSpaceIndex == -1) {
                continue;
            }
            String version = rest.substring(0, firstSpaceIndex);
            String fileName = rest.substring(firstSpaceIndex + 1);

            if(fileName.contains(getPlatformKey()) && fileName.startsWith("Geneious_")) {
                // The product part ends at the first underscore from index 10, past the
                // nine-character prefix. The version ends where "." or "_with_jre" begins, and the
                // text between, such as 2020_2_2, becomes 2020.2.2.
                int endOfProduct = fileName.indexOf("_", 10);
                int startOfSuffix = Utils.firstIndexOf(fileName, new String[] {".", "_with_jre"});
                if(startOfSuffix != -1 && endOfProduct != -1) {
                    // On macOS a "jre" file is wanted exactly when running with the bundled JRE.
                    // Elsewhere it is wanted exactly when a jre directory exists.
                    boolean jreMatches = getPlatform() == Utils.Platform.MacOS
                            ? fileName.contains("jre") != GuiUtils.isRunningWithoutBundledJre()
                            : fileName.contains("jre") == hasJre();
                    if (!jreMatches) {
                        continue;
                    }
                    if (getPlatform() == Utils.Platform.Windows && ProductInfo.isBeta() && UpdateChecker.isPortable()) {
                        fileName = fileName.replace(".exe", ".msi");
                    }
                    String version2 = fileName.substring(endOfProduct + 1, startOfSuffix).replaceAll("_", ".");
                    // Versions equal to or older than the running one are skipped.
                    if(VersionNumberUtilities.compare(ProductInfo.getVersion(), version2) >= 0) {
                        continue;
                    }
                    if(isOlderThan(version2, latestVersions.get(majorVersion))) {
                        latestVersions.put(majorVersion, new UpgradeVersion(majorVersion, version2, fileName, version, beta));
                    }
                }
            }
        }
    }

    /**
     * Linux uses linux64 only for a 64-bit VM with a jre directory. Any other platform throws
     * IllegalStateException, which escapes parseLines.
     */
    static String getPlatformKey() {
        final String linux64 = "linux64";
        final String unix = "unix";
        final String mac64 = "mac64";
        final String windows = "windows";
        final String win64 = "win64";

        Utils.Platform platform = getPlatform();
        final String platformKey;
        if (platform == Utils.Platform.Linux) {
            platformKey = is64Bit() && hasJre() ? linux64 : unix;
        } else if (platform == Utils.Platform.MacOS) {
            platformKey = mac64;
        } else if (platform == Utils.Platform.Windows) {
            platformKey = is64Bit() ? win64 : windows;
        } else {
            throw new IllegalStateException("Unsupported platform");
        }
        return platformKey;
    }

    /**
     * Returns true when nothing is stored, when the stored version is lower, or when both are
     * equal and the stored one is a beta. So release 2020.2.2 replaces beta 2020.2.2, but not the
     * other way round.
     */
    private static boolean isOlderThan(String version1, UpgradeVersion version2) {
        if(version2 == null) {
            return true;
        }
        int comparison = VersionNumberUtilities.compare(version2.getVersion(), version1);
        return comparison < 0 || comparison == 0 && version2.isBeta();
    }

    public static Boolean jreOverride = null;

    /**
     * Checks if the working directory contains a jre directory.
     *
     * @return whether a jre directory was found or not
     */
    private static boolean hasJre() {
        if(jreOverride != null) {
            return jreOverride;
        }
        return new File("jre").exists();
    }

    public static Utils.Platform platformOverride = null;

    /**
     * Gets the effective platform
     *
     * @return The effective platform
     */
    private static Utils.Platform getPlatform() {
        if(platformOverride != null) {
            return platformOverride;
        }
        return Utils.getPlatform();
    }

    public static Boolean is64BitOverride = null;

    /**
     * Gets whether we are on a 64 bit platform
     *
     * @return The whether we are on a 64 bit platform
     */
    public static boolean is64Bit() {
        if(is64BitOverride != null) {
            return is64BitOverride;
        }
        return SystemUtilities.is64BitVM();
    }

    String getLandingUrl(String majorVersion) {
        return landingUrls.get(majorVersion);
    }

    List<UpgradeVersion> getVersions() {
        // Returns a copy, so UpdateChecker can sort it without touching the map.
        return new ArrayList<>(latestVersions.values());
    }

    boolean hasNoVersions() {
        return latestVersions.isEmpty();
    }

    public UpgradeVersion getVersion(String majorVersion) {
        return latestVersions.get(majorVersion);
    }
}
