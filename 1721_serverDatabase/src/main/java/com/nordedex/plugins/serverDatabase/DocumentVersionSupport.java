package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;

/** Determines the document format version to use when saving documents to the shared database.
 */
public class DocumentVersionSupport {

    private static final String VERSION_KEY = "documentCompatibilityVersion";

    /** The preferences key for the "don't show again" option of the warning dialog */
    private static final String WARNING_PREF_KEY = "docCompatibilityVersionWarningPrefernceKey";
    /**
     * Ten minutes between repeat warnings for the same shared version.
     */
    private static final long WARNING_INTERVAL_MS = 10 * 60 * 1000;

    /**
     * Returns whatever MajorVersion.forVersion gives for the stored setting; resolveSaveVersion
     * treats null as no shared version set.
     */
    public static Geneious.MajorVersion getSharedVersion(ServerConnection connection) throws DatabaseServiceException {
        String version = connection.getSetting(VERSION_KEY);
        return Geneious.MajorVersion.forVersion(version);
    }

    private static long lastWarningTime = 0;

    /** The last version the warning dialog was displayed for.  If this
     * changes the dialog will be displayed again regardless of
     * {@link #lastWarningTime}
     */
    private static Geneious.MajorVersion lastWarnedVersion = null;

    /**
     * Passing null clears the setting, so saves then use the current version.
     */
    public static void setSharedVersion(ServerConnection connection, Geneious.MajorVersion version) throws DatabaseServiceException {
        connection.setSetting(VERSION_KEY, version == null ? null : version.toString());
    }

    /** Identifies the appropriate version to save a document back to the database in.  This may be earlier than the
     * version of the current Geneious installation when the shared database is set to an older version.
     *
     * @param connection to shared database the document is being saved to.
     * @param document to determine the version of.
     * @param loadDocument if true the document will be loaded and the version adjusted for the version requirements of the loaded object.
     * @param suppressWarning if true no warning dialog will be shown even if the saving version is older than the version the format last changed in.
     * @return the version to save in.
     * @throws DatabaseServiceException if the document could not be loaded or the shared version could not be determined.
     */
    static Geneious.MajorVersion resolveSaveVersion(final ServerConnection connection, AnnotatedPluginDocument document, boolean loadDocument, boolean suppressWarning) throws DatabaseServiceException {
        Geneious.MajorVersion docVersion = getVersionSupport2(document, XMLSerializable.VersionSupportType.OldestVersionSerializableTo);
        Geneious.MajorVersion changed = getVersionSupport2(document, XMLSerializable.VersionSupportType.FormatLastChanged);

        String docName = document.getName();
        if (loadDocument) {
            PluginDocument loadedDoc = document.getDocumentOrNull();
            if (loadedDoc == null) {
                throw new DatabaseServiceException("Unable to load " + docName, false);
            }
            // Takes the later of the lightweight and loaded versions, since either may demand a
            // newer format.
            docVersion = Geneious.MajorVersion.max(docVersion, getVersionSupport2(loadedDoc, XMLSerializable.VersionSupportType.OldestVersionSerializableTo));
            changed = Geneious.MajorVersion.max(changed, getVersionSupport2(loadedDoc, XMLSerializable.VersionSupportType.FormatLastChanged));
        }

        // don't bother querying the database if the document can not be saved back in any earlier version.
        if (docVersion == Geneious.getMajorVersion()) return docVersion;

        Geneious.MajorVersion sharedVersion = getSharedVersion(connection);
        // With no shared version set, documents are always saved in the current format.
        if (sharedVersion == null) return Geneious.getMajorVersion();
        // Never older than the oldest version the document can be written in, e.g. shared 6 and
        // document 7 saves as 7.
        final Geneious.MajorVersion result = Geneious.MajorVersion.max(sharedVersion, docVersion);
        // Warns again immediately when the shared version changes, otherwise at most once per
        // interval; these statics are shared by every connection.
        boolean warn = (lastWarnedVersion != sharedVersion || System.currentTimeMillis() > lastWarningTime + WARNING_INTERVAL_MS);

        if (!Geneious.isHeadless() && !suppressWarning) {
            // Warns only when the save format predates the last format change, meaning newer data
            // may be lost.
            if (result.compareTo(changed) < 0 && warn) {
                lastWarnedVersion = sharedVersion;
                lastWarningTime = System.currentTimeMillis();
                Dialogs.showOkDialogWithDontShowAgain(null, WARNING_PREF_KEY, "The shared database has been set to save documents in an older format.\n\n" +
                    "The document " + docName + " will be saved in <b>" + result.toString() + "</b> format. But has been changed for <b>" +
                    changed.toString() + "</b>.\n\n" +
                    "This may result in missing properties, features or bug fixes that have been added to the document format since then.", "Saving for " + sharedVersion + " (Format changed in " + changed + ")"
                );
            }
        }
        return result;
    }
    /**
     * Documents without version support are treated as requiring the current version for both
     * support types.
     */
    private static Geneious.MajorVersion getVersionSupport2(Object document, XMLSerializable.VersionSupportType type) {
        if (document instanceof XMLSerializable.OldVersionCompatible) {
            return ((XMLSerializable.OldVersionCompatible) document).getVersionSupport(type);
        } else {
            return Geneious.getMajorVersion();
        }
    }
}
