/*
 * Routes the public accessor's save calls to the core document class.
 * AnnotatedDocumentImplementation instances use its link-aware saveDocumentWithLinks and
 * saveWithDate, and other documents get the plain public saves. The constructor is private, so
 * install is the only way to create and register an instance.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocumentAccessor;

import jebl.util.ProgressListener;

public class DocumentAccessorImpl implements AnnotatedPluginDocumentAccessor.Implementation {

    private DocumentAccessorImpl(){}

    public static void install() {
        AnnotatedPluginDocumentAccessor .setImplementation(new DocumentAccessorImpl());
    }

    @Override
    public boolean saveDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument.ActiveLinkSaveBehaviour activeLinkSaveBehaviour,
                                boolean updateModifiedDate, boolean alwaysOverrideExtendedFormat, ProgressListener progressListener) {
        if(document instanceof AnnotatedDocumentImplementation) {
            return ((AnnotatedDocumentImplementation)document).saveDocumentWithLinks(activeLinkSaveBehaviour,
                    updateModifiedDate, alwaysOverrideExtendedFormat, progressListener);
        } else {
            // This fallback passes on the behaviour, the date flag and the progress, but not
            // alwaysOverrideExtendedFormat.
            return document.saveDocument(activeLinkSaveBehaviour, updateModifiedDate, progressListener);
        }
    }

    @Override
    public void save(AnnotatedPluginDocument document, boolean updateModifiedDate, boolean alwaysOverrideExtendedFormat) {
        if(document instanceof AnnotatedDocumentImplementation) {
            ((AnnotatedDocumentImplementation)document).saveWithDate(updateModifiedDate, alwaysOverrideExtendedFormat);
        } else {
            // This fallback calls save() with no arguments, so neither flag is passed on.
            document.save();
        }
    }
}
