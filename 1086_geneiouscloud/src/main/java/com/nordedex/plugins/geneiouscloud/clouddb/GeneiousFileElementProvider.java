/*
 * Turns a Geneious file supplied by a subclass into the XML element of the document it holds.
 * getElement splits progress into two equal halves. The first half fetches the file through
 * getFile. The second imports it on a separate thread without changing URNs. If a folder was
 * given, the documents strongly referenced by the first imported document are registered with that
 * folder as memory documents. Import and document failures reach callers wrapped in IOException.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class GeneiousFileElementProvider implements ElementProvider {
    /**
     * May be null, in which case referenced documents are not registered anywhere.
     */
    private final GeneiousCloudFolderService folder;

    public GeneiousFileElementProvider(@Nullable GeneiousCloudFolderService folder) {
        this.folder = folder;
    }

    /**
     * Receives the first half of the composite progress and must return a file that the import
     * below can read.
     */
    public abstract File getFile(ProgressListener progressListener) throws IOException;

    @Override
    public Element getElement(ProgressListener progressListener) throws IOException {
        try {
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
            composite.beginSubtask();
            File docFile = getFile(composite);
            composite.beginSubtask();
            List<AnnotatedPluginDocument> annotatedPluginDocuments = new ArrayList<>();
            AtomicReference<DocumentImportException> err = new AtomicReference<>();
            // The lambda cannot throw the checked DocumentImportException, so the exception is
            // passed out through the AtomicReference and the documents through the list. join
            // makes both visible to this thread once the import finishes.
            Thread thread = new Thread(()-> {
                try {
                    annotatedPluginDocuments.addAll(PrivateApiUtilities.importDocumentsFromGeneiousFileWithoutUrnChanges(docFile, composite));
                } catch (DocumentImportException e) {
                    err.set(e);
                }
            });
            thread.start();

            try {
                thread.join();
            } catch (InterruptedException e) {
                //intentionally empty
            }

            // A captured import error is rethrown here and then wrapped in IOException by the
            // catch below.
            if(err.get() != null) {
                throw err.get();
            }
            // An import that succeeds but yields no documents is reported as
            // IllegalStateException. That exception is not caught here, so it is not wrapped in
            // IOException.
            if(annotatedPluginDocuments.isEmpty()) {
                throw new IllegalStateException("Geneious file was imported without failure but there were no documents inside it");
            }
            // Only the first imported document is used; any others in the file are ignored.
            AnnotatedPluginDocument apd = annotatedPluginDocuments.get(0);
            if(folder != null) {
                // Each strongly referenced URN is looked up. A lookup that finds nothing yields
                // null, and the loop below skips those.
                List<AnnotatedPluginDocument> references = apd.getStronglyReferencedDocuments().stream().map(DocumentUtilities::getDocumentByURN).collect(Collectors.toList());
                for (AnnotatedPluginDocument reference : references) {
                    if (reference != null) {
                        folder.registerReferencedMemoryDoc(reference);
                    }
                }
            }

            // getDocument can throw DocumentOperationException, which is wrapped into IOException
            // like the import errors.
            return apd.getDocument().toXML();
        } catch (DocumentImportException | DocumentOperationException e) {
            throw new IOException(e);
        }
    }

}
