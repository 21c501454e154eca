package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.prefs.BackingStoreException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Static facade for services of the program that plugins bundled with it may use but that are not
 * public API. The program installs the {@link Implementation} at startup; the other methods work
 * without it.
 */
public class PrivateApiUtilities {

    /**
     * Completes a sentence telling the user how to get help, e.g. "If the problem persists, " + this.
     */
    public static final String PLEASE_USE_SUPPORT_BUTTON = "please contact support using Help \u2192 Contact Support";

    private static Implementation implementation = null;
    private static volatile boolean runningFromServlet = false;
    private static volatile boolean runningFromGeneiousServerCommandLineInterface = false;

    private PrivateApiUtilities() {
    }

    public static void setImplementation(Implementation implementation) {
        PrivateApiUtilities.implementation = implementation;
    }

    private static Implementation getImplementation() {
        return implementation;
    }

    /**
     * @return true when running from an installed distribution rather than from a development build
     */
    public static boolean isRunningFromADistribution() {
        return Program.isRunningFromADistribution();
    }

    /**
     * @return true when the program runs inside a servlet container
     */
    public static boolean isRunningFromServlet() {
        return runningFromServlet;
    }

    public static void setRunningFromServlet(boolean runningFromServlet) {
        PrivateApiUtilities.runningFromServlet = runningFromServlet;
        Program.setRunningFromServlet(runningFromServlet);
    }

    /**
     * @return true while the program runs a single task given on the server command line
     */
    public static boolean isRunningFromGeneiousServerCli() {
        return runningFromGeneiousServerCommandLineInterface;
    }

    public static void setRunningFromGeneiousServerCommandLineInterface(boolean running) {
        runningFromGeneiousServerCommandLineInterface = running;
    }

    /**
     * @return true if this computer runs a Linux distribution that is supported: CentOS or Red Hat
     * Enterprise Linux 6 or newer, or Ubuntu 14.04 or newer (read from /etc/os-release)
     */
    public static boolean isLinuxDistroSupported() {
        Map<String, String> osRelease = readOsRelease(Paths.get("/etc/os-release"));
        String id = osRelease.get("ID");
        String version = osRelease.get("VERSION_ID");
        if (id == null || version == null) {
            return false;
        }
        switch (id) {
            case "centos":
            case "rhel":
                return compareVersions(version, "6") >= 0;
            case "ubuntu":
                return compareVersions(version, "14.04") >= 0;
            default:
                return false;
        }
    }

    /**
     * Reads the KEY=value lines of an os-release file, removing quotes around values.
     */
    private static Map<String, String> readOsRelease(Path file) {
        Map<String, String> values = new HashMap<String, String>();
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return values;
        }
        for (String line : lines) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                String value = line.substring(equals + 1).trim();
                if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'")) && value.endsWith(value.substring(0, 1))) {
                    value = value.substring(1, value.length() - 1);
                }
                values.put(line.substring(0, equals).trim(), value);
            }
        }
        return values;
    }

    /**
     * Compares dotted version numbers part by part, e.g. "14.04" &lt; "16.04" and "7" &gt; "6.10".
     * Parts that are not numbers count as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? parseVersionPart(partsA[i]) : 0;
            int partB = i < partsB.length ? parseVersionPart(partsB[i]) : 0;
            if (partA != partB) {
                return Integer.compare(partA, partB);
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Escapes the characters that are not allowed in file names; {@link #fileNameDecode} reverses it.
     */
    public static String fileNameEncode(String name) {
        return Utils.fileNameEncode(name);
    }

    public static String fileNameDecode(String name) {
        return Utils.fileNameDecode(name);
    }

    /**
     * @param key the name of a program property
     * @return the property's value, or empty if it is not set
     */
    public static Optional<String> getOptionalPropertyAsString(String key) {
        return Optional.ofNullable(getImplementation().getPropertyAsString(key));
    }

    public static String getPropertyAsString(String key) {
        return getImplementation().getPropertyAsString(key);
    }

    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        return getImplementation().getLocalDatabaseServices();
    }

    public static void removeDisplayableFields(Class<? extends PluginDocument> type, List<String> fieldCodesToRemove) {
        getImplementation().removeDisplayableFields(type, fieldCodesToRemove);
    }

    /**
     * @return true if the program shut down
     */
    public static boolean shutdownGeneious() {
        return getImplementation().shutdownGeneious();
    }

    public static boolean canShutdownGeneious() {
        return getImplementation().canShutdownGeneious();
    }

    public static void displayTalkbackDialog(Throwable throwable) {
        getImplementation().displayTalkbackDialog(throwable);
    }

    /**
     * @return the lock that blocks reading the documents currently shown, or null if there is none
     */
    public static Lock getCurrentlyViewedDocumentsReadBlockingLock() {
        return getImplementation().getCurrentlyViewedDocumentsReadBlockingLock();
    }

    public static void registerSaasCertificate(String licenseeName, String licenseCertificate) throws LicenseException {
        getImplementation().registerSaasCertificate(licenseeName, licenseCertificate);
    }

    public static void deleteSaasCertificate() throws BackingStoreException {
        getImplementation().deleteSaasCertificate();
    }

    /**
     * @return the details of the cloud licence in use, or null if none is
     */
    public static SaasCertificateDetails getSaasCertificateDetails() {
        return getImplementation().getSaasCertificateDetails();
    }

    /**
     * @return true if the stored value changed
     */
    public static boolean setUserLoggedInAtLeastOnceToCloud(boolean hasLoggedInAtLeastOnceToCloud) {
        return getImplementation().setUserLoggedInAtLeastOnceToCloud(hasLoggedInAtLeastOnceToCloud);
    }

    public static boolean hasUserLoggedInAtLeastOnceToCloud() {
        return getImplementation().hasUserLoggedInAtLeastOnceToCloud();
    }

    /**
     * Imports the documents of a file in the program's own format, keeping their URNs.
     */
    public static List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File file, ProgressListener progress) throws DocumentImportException {
        return getImplementation().importDocumentsFromGeneiousFileWithoutUrnChanges(file, progress);
    }

    /**
     * Gives a document's XML a new URN.
     *
     * @return the URN the XML had before
     */
    public static URN assignNewDocumentUrnAndGetOriginalUrn(Element documentXml, URN newUrn) {
        return getImplementation().assignNewDocumentUrnAndGetOriginalUrn(documentXml, newUrn);
    }

    /**
     * Downloads and installs the plugin with this id from the plugin list the program offers; returns at once.
     *
     * @param completionListener  told once the plugin has been installed
     * @param owner               the window any dialogs are shown over
     * @param forceDirectDownload true to download the plugin even when it asks to be fetched through a web browser
     */
    public static void installPlugin(String pluginId, SimpleListener completionListener, java.awt.Window owner, boolean forceDirectDownload) {
        getImplementation().installPlugin(pluginId, completionListener, owner, forceDirectDownload);
    }

    /**
     * What the program provides behind this facade.
     */
    public interface Implementation {
        List<WritableDatabaseService> getLocalDatabaseServices();

        void removeDisplayableFields(Class<? extends PluginDocument> type, List<String> fieldCodesToRemove);

        boolean shutdownGeneious();

        boolean canShutdownGeneious();

        void displayTalkbackDialog(Throwable throwable);

        Lock getCurrentlyViewedDocumentsReadBlockingLock();

        void registerSaasCertificate(String licenseeName, String licenseCertificate) throws LicenseException;

        void deleteSaasCertificate() throws BackingStoreException;

        SaasCertificateDetails getSaasCertificateDetails();

        boolean setUserLoggedInAtLeastOnceToCloud(boolean hasLoggedInAtLeastOnceToCloud);

        boolean hasUserLoggedInAtLeastOnceToCloud();

        String getPropertyAsString(String key);

        List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File file, ProgressListener progress) throws DocumentImportException;

        URN assignNewDocumentUrnAndGetOriginalUrn(Element documentXml, URN newUrn);

        void installPlugin(String pluginId, SimpleListener completionListener, java.awt.Window owner, boolean forceDirectDownload);
    }

    /**
     * A licence certificate could not be registered.
     */
    public static class LicenseException extends Exception {
        public LicenseException(String message) {
            super(message);
        }

        /**
         * The certificate is already registered.
         */
        public static class AlreadyRegistered extends LicenseException {
            public AlreadyRegistered() {
                super("The licence is already registered");
            }
        }
    }
}
