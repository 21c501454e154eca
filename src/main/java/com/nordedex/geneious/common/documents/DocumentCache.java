/*
 * Loads the full documents behind a list of annotated documents and can also pull in every
 * document they reference. The annotated and loaded documents are kept in two lists, and nothing
 * shown clears those lists between calls. loadInternalDocuments collects the input URNs and walks
 * references depth-first through collectReferencedDocuments. It then reverses the combined list so
 * referenced documents load before the documents that refer to them. Each document is loaded under
 * a progress frame, with the bar weighted by document size.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentCache {

    /**
     * Returns false only when a document fails to load, and true when the loop finishes, is
     * aborted or is cancelled. An empty input returns true without showing a frame. Documents
     * loaded before a failure stay in the cache.
     */
    public boolean loadInternalDocuments(List<AnnotatedPluginDocument> documents, boolean retrieveReferencedDocs, AbortChecker abortChecker) {
        if(documents.isEmpty()) {
            return true;
        }

        // Loading blocks while a progress frame is shown, so the caller must not be the event
        // dispatch thread.
        assert !SwingUtilities.isEventDispatchThread();
        Set<URN> originalURNs = new HashSet<URN>();
        for(AnnotatedPluginDocument apd : documents) {
            originalURNs.add(apd.getURN());
        }
        // Only first-level references that are not already in the input are seeded here; the
        // recursive walk finds the deeper ones.
        Set<URN> directlyReferencedDocuments = new HashSet<URN>();
        for(AnnotatedPluginDocument apd : documents) {
            if(retrieveReferencedDocs) {
                for(URN u : apd.getReferencedDocuments()) {
                    if(!originalURNs.contains(u)) {
                        directlyReferencedDocuments.add(u);
                    }
                }
            }
        }

        String message = "Loading document" + (documents.size()>1?"s":"");
        ProgressFrame progressFrame = new ProgressFrame(message, message, 1000, true, GuiUtilities.getMainFrame());

        //This list lets us load all the referenced documents first
        final List<AnnotatedPluginDocument> allDocumentsToLoad = new ArrayList<AnnotatedPluginDocument>();
        allDocumentsToLoad.addAll(documents);
        ProgressListener progressToUse = progressFrame;
        if(!directlyReferencedDocuments.isEmpty()) {
            // Splits the frame so that finding references fills the first 0.2 of the bar and
            // loading fills the remaining 0.8.
            CompositeProgressListener subTaskListener = new CompositeProgressListener(progressFrame, 0.2, 0.8);
            if(directlyReferencedDocuments.size() > 1) {
                subTaskListener.beginSubtask("Finding " + directlyReferencedDocuments.size() + " referenced documents");
            }
            else {
                subTaskListener.beginSubtask("Finding referenced document");
            }
            // Passes a copy of the input URNs so the walk skips the inputs and can mark URNs as
            // found without changing originalURNs.
            List<AnnotatedPluginDocument> referencedDocuments = collectReferencedDocuments(new HashSet<URN>(originalURNs), directlyReferencedDocuments, subTaskListener, this);
            for(AnnotatedPluginDocument apd : referencedDocuments) {
                addAnnotatedDocument(apd);
                allDocumentsToLoad.add(apd);
            }
            // Moves to the second share of the bar, which the per-document listener below reports
            // into.
            subTaskListener.beginSubtask();
            progressToUse = subTaskListener;
        }

        //topologically sort our list of documents
        //actually just reverse it, since we already gather the dependencies in a depth-first search. This is much easier
        Collections.reverse(allDocumentsToLoad);

        long t = System.currentTimeMillis();
        double[] sizes = new double[allDocumentsToLoad.size()];
        for(int i=0; i<allDocumentsToLoad.size(); i++) {
            AnnotatedPluginDocument apd = allDocumentsToLoad.get(i);
            long size = apd.getSize();
            // Unknown or zero sizes get a weight of 1000 so every document still advances the bar.
            // For sizes 5000 and 0, the first document takes 5000/6000 of the loading share.
            if(size <= 0) {
                size = 1000;
            }
            sizes[i] = size;
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressToUse, sizes);
        for(int i=0; i<allDocumentsToLoad.size(); i++) {
            progress.beginSubtask("Loading document " + (i+1) + " of " + allDocumentsToLoad.size());
            // The abort check runs after the subtask starts and before the load. An abort
            // therefore leaves later documents unloaded while the method still returns true.
            if(abortChecker != null && abortChecker.shouldAbort()) {
                break;
            }
            try {
                addPluginDocument(allDocumentsToLoad.get(i).getDocumentOrThrow(true, progress, DocumentOperationException.class));
            } catch (DocumentOperationException ex) {
                // Closes the frame before returning so it is not left open after a failed load.
                progressFrame.setComplete();
                return false;
            }
            if(progressFrame.isCanceled()){
                break;
            }
        }
        long elapsed = System.currentTimeMillis() - t;
        // Only loads that take longer than one second are logged.
        if(elapsed > 1000) {
            Logs.temp("took "+elapsed+" milliseconds to load "+allDocumentsToLoad.size()+" documents");
        }
        progressFrame.setComplete();
        return true;
    }

    private List<PluginDocument> pluginDocuments = new ArrayList<PluginDocument>();
    private List<AnnotatedPluginDocument> annotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
    public static abstract class AbortChecker {
        public abstract boolean shouldAbort();
    }

    private void addPluginDocument(PluginDocument document) {
        pluginDocuments.add(document);
    }

    private void addAnnotatedDocument(AnnotatedPluginDocument annotatedDocument) {
        this.annotatedDocuments.add(annotatedDocument);
    }


    /**
     * Depth-first walk that returns each newly found document followed by everything reachable
     * from it. alreadyFound is shared across the recursion, so each URN is looked up at most once
     * and reference cycles end. A URN that resolves to null is skipped along with its references.
     */
    private static List<AnnotatedPluginDocument> collectReferencedDocuments(Set<URN> alreadyFound, Set<URN> referencedDocuments, ProgressListener progressListener, DocumentCache cache) {
        List<AnnotatedPluginDocument> allReferencedDocuments = new ArrayList<AnnotatedPluginDocument>();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, referencedDocuments.size());
        for(URN refU : referencedDocuments) {
            compositeProgressListener.beginSubtask();
            if(!alreadyFound.contains(refU)) {
                alreadyFound.add(refU);
                AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(refU);
                if(referencedDocument != null) {
                    allReferencedDocuments.add(referencedDocument);
                    cache.addAnnotatedDocument(referencedDocument);
                    Set<URN> nextLevelReferencedDocuments = referencedDocument.getReferencedDocuments();
                    if(!nextLevelReferencedDocuments.isEmpty()) {
                        allReferencedDocuments.addAll(collectReferencedDocuments(alreadyFound, nextLevelReferencedDocuments, compositeProgressListener, cache));
                    }
                }
            }
        }
        return allReferencedDocuments;
    }
}
