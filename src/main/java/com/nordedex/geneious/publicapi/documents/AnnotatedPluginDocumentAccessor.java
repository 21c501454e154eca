package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

/**
 * Gives the program's own code access to save options of {@link AnnotatedPluginDocument} that are not
 * part of its public methods. The implementation is installed once at start-up.
 */
public class AnnotatedPluginDocumentAccessor {

    private static Implementation implementation;

    private AnnotatedPluginDocumentAccessor() {
    }

    /**
     * What the installed implementation provides; see the static methods of the same names.
     */
    public interface Implementation {
        boolean saveDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument.ActiveLinkSaveBehaviour activeLinkSaveBehaviour,
                             boolean updateModifiedDate, boolean alwaysOverrideExtendedFormat, ProgressListener progressListener);

        void save(AnnotatedPluginDocument document, boolean updateModifiedDate, boolean alwaysOverrideExtendedFormat);
    }

    public static void setImplementation(Implementation implementation) {
        AnnotatedPluginDocumentAccessor.implementation = implementation;
    }

    /**
     * Saves the document and its plugin document.
     *
     * @param alwaysOverrideExtendedFormat true to save even if the document was last saved by a newer
     *                                     version in an extended format
     * @return true if the document was saved
     */
    public static boolean saveDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument.ActiveLinkSaveBehaviour activeLinkSaveBehaviour,
                                       boolean updateModifiedDate, boolean alwaysOverrideExtendedFormat, ProgressListener progressListener) {
        return implementation.saveDocument(document, activeLinkSaveBehaviour, updateModifiedDate, alwaysOverrideExtendedFormat, progressListener);
    }

    /**
     * Saves the document's fields.
     */
    public static void save(AnnotatedPluginDocument document, boolean updateModifiedDate, boolean alwaysOverrideExtendedFormat) {
        implementation.save(document, updateModifiedDate, alwaysOverrideExtendedFormat);
    }
}
