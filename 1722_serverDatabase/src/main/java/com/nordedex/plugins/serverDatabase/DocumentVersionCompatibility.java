package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;

public class DocumentVersionCompatibility {
    private static final String versionKey = "documentCompatibilityVersion";

    private static final String warningPreferenceKey = "docCompatibilityVersionWarningPrefernceKey";

    public static Geneious.MajorVersion getSavedVersion(ServerLocation sl) throws DatabaseServiceException{
        // Reads the version stored on the server; a missing property becomes whatever forVersion
        // returns for null.
        return Geneious.MajorVersion.forVersion(sl.getMetaDataProperty(versionKey));
    }

    private static long lastWarningTime = 0;
    private static Geneious.MajorVersion lastWarnedVersion = null;
    private static final long warningIntervalMs = 10 * 60 * 1000;

    /**
     * @param versionSaveTo The version to save to
     */
    public static void setSavedVersion(ServerLocation sl, Geneious.MajorVersion versionSaveTo) throws DatabaseServiceException{
        sl.setMetaDataProperty(versionKey, versionSaveTo == null ? null : versionSaveTo.toString());
    }

    /**
     * Get the version to save a document to
     *
     * @param doc The document to be saved
     * @param loadDocument Whether to load the document and check it.  May be expensive!
     * @param suppressWarning Set to <code>true</code> to suppress any warning "Do you want to save this document in Geneious version V"
     * @return The version to save the document to
     */
    static Geneious.MajorVersion getSaveVersion(ServerLocation sl, AnnotatedPluginDocument doc, boolean loadDocument, boolean suppressWarning) throws DatabaseServiceException {
        // Objects not implementing OldVersionCompatible count as needing the running major
        // version, which forces saving at the current version.
        Geneious.MajorVersion highestSupportedPluginVersion = DocumentVersionCompatibility.getVersionSupport2(doc, XMLSerializable.VersionSupportType.OldestVersionSerializableTo);
        Geneious.MajorVersion documentVersionIntroduced = DocumentVersionCompatibility.getVersionSupport2(doc, XMLSerializable.VersionSupportType.FormatLastChanged);
        String docName = doc.getName();

        // Also take the version support of the loaded document itself into account.
        if(loadDocument) {
            PluginDocument document = doc.getDocumentOrNull();
            if(document == null) {
                throw new DatabaseServiceException("Unable to load " + docName, false);
            }
            Geneious.MajorVersion documentVersion = DocumentVersionCompatibility.getVersionSupport2(document, XMLSerializable.VersionSupportType.OldestVersionSerializableTo);
            // Taking the max means the stricter of the annotated wrapper and the loaded document
            // wins.
            highestSupportedPluginVersion = Geneious.MajorVersion.max(highestSupportedPluginVersion, documentVersion);

            documentVersion = DocumentVersionCompatibility.getVersionSupport2(document, XMLSerializable.VersionSupportType.FormatLastChanged);
            documentVersionIntroduced = Geneious.MajorVersion.max(documentVersionIntroduced, documentVersion);
        }

        // Nothing older is possible, so the server setting and warning are skipped.
        if(highestSupportedPluginVersion == Geneious.getMajorVersion()) {
            return highestSupportedPluginVersion;
        }
        Geneious.MajorVersion currentVersion = DocumentVersionCompatibility.getSavedVersion(sl);
        // With no version saved on the server, documents are saved in the current format.
        if(currentVersion == null) {
            return Geneious.getMajorVersion();
        }

        // Never saves older than the document can be serialised to, even if the server asks for an
        // older format.
        final Geneious.MajorVersion versionSaveTo = Geneious.MajorVersion.max(currentVersion, highestSupportedPluginVersion);

        //Don't show the warning again for the same saved version
        //within ten minutes of the last time it was shown
        if(lastWarnedVersion != currentVersion || System.currentTimeMillis() > lastWarningTime + warningIntervalMs) {
            if (!Geneious.isHeadless() && !suppressWarning) {
                //noinspection StringConcatenationMissingWhitespace
                if (versionSaveTo.compareTo(documentVersionIntroduced) < 0) {
                    lastWarnedVersion = currentVersion;
                    lastWarningTime = System.currentTimeMillis();
                    Dialogs.showOkDialogWithDontShowAgain(null, warningPreferenceKey,
                            "The shared database has been set to save documents in an older format." +
                                    "\n\nThe document " + docName + " will be saved in <b>" + versionSaveTo.toString() + "</b> format." +
                                    " But has been changed for <b>" + documentVersionIntroduced.toString()+ "</b>.\n\n" +
                                    "This may result in missing properties, features or bug fixes that have been added to the document format since then.",
                            "Saving for " + currentVersion + " (Format changed in " + documentVersionIntroduced + ")");
                }
            }
        }

        return versionSaveTo;
    }

    private static Geneious.MajorVersion getVersionSupport2(Object o, XMLSerializable.VersionSupportType type) {
        if(o instanceof XMLSerializable.OldVersionCompatible) {
            return ((XMLSerializable.OldVersionCompatible)o).getVersionSupport(type);
        }
        return Geneious.getMajorVersion();
    }
}
