/*
 * Loads the content of a set of annotated documents, together with the documents they reference,
 * off the event thread under one progress frame. ReferenceCollector first walks references
 * depth-first from each requested document, recording each document it enters. loadDocuments then
 * reverses that order so referenced documents load before the documents that point to them, and
 * gives each document a share of the bar weighted by its stored size. Each load fetches the XML,
 * then the document object, forces lazy sequence content and optionally caches on-disk sequence
 * lists in memory. Results gather in loadedDocuments and loadedXml, and any load error is reported
 * and ends the run with false.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.documents.ArchiveDocument;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class DocumentLoader {

    /**
     * Lets a caller stop a load from outside the progress frame. It is polled before each document
     * and, through the wrapped listener, wherever the progress listener is asked whether it is
     * cancelled.
     */
    public static abstract class Cancellation {
        public abstract boolean isCancelled();
    }

    /**
     * loadedDocuments and loadedXml grow together in addLoaded, so the same index refers to a
     * document and the XML it was loaded from.
     */
    private List<PluginDocument> loadedDocuments = new ArrayList<PluginDocument>();
    private List<Element> loadedXml = new ArrayList<Element>();
    // AnnotatedPluginDocuments that have been loaded as part of loading a DocumentLoader document.
    private List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();

    /**
     * Loads the document and it's referenced documents
     *
     * @param annotatedDocuments      a List&lt;AnnotatedPluginDocument&gt; to be loaded
     * @param cacheSequenceLists      whether or not to call cacheSequencesInMemory() on the SequenceListOnDisk of
     *                                each loaded document.
     * @param optionsPanelTask        optional task that is run under a "Loading Properties" progress step before
     *                                the documents are loaded.
     * @param cancellationOption      optional; the load stops once {@link Cancellation#isCancelled()} returns true.
     * @return true if the loading was successful. False otherwise.
     */
    public boolean loadDocuments(
            List<AnnotatedPluginDocument> annotatedDocuments,
            boolean cacheSequenceLists,
            RunnableWithProgress optionsPanelTask,
            final Cancellation cancellationOption) {

        // An empty request succeeds at once, before any progress frame is created.
        if(annotatedDocuments.isEmpty()) {
            return true;
        }

        // Loading blocks, so it must stay off the event thread; this is checked only when
        // assertions are enabled.
        assert !SwingUtilities.isEventDispatchThread();

        ReferenceCollector referenceCollector = new ReferenceCollector();

        String message = annotatedDocuments.size() > 1 ? "Loading documents" : "Loading document";
        final ProgressFrame progressFrame = new ProgressFrame(message, message, GuiUtilities.getMainFrame());
        // Merges the frame's own cancel button with the caller's Cancellation, so any code that
        // polls this listener sees either one.
        ProgressListener progressListener = new ProgressListener.Wrapper(progressFrame) {
            @Override
            public boolean isCanceled() {
                return super.isCanceled() || (cancellationOption != null && cancellationOption.isCancelled());
            }
        };


        final long startPrepareForLoadTime = SystemUtilities.milliTime();

        // If some additional work needs to be done before we can allow the progress bar to show, we let the "Loading Properties" bar show for that duration
        if(optionsPanelTask != null) {
            // Weights 1 and 9 give the options task the first 10% of the bar. progressListener is
            // then swapped for the second subtask, so every later step fills the remaining 90%.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{1, 9});
            compositeProgressListener.setMessage("Loading Properties");
            optionsPanelTask.run(compositeProgressListener);
            compositeProgressListener.beginNextSubtask();
            compositeProgressListener.setMessage("");
            progressListener = compositeProgressListener;
        }

        // Counts distinct URNs referenced directly by the requested documents, not recursively, so
        // two documents that both reference X and Y give 2. The count only decides whether a
        // "Finding" step is shown and what it says.
        int numLeaves = referenceCollector.countReferences(annotatedDocuments);
        if(numLeaves > 0) {
            // Finding references takes 20% of the remaining bar and loading takes 80%; on a 90%
            // remainder that is 18% and 72%.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{0.2, 0.8});
            if(numLeaves > 1) {
                compositeProgressListener.beginSubtask("Finding " + numLeaves + " referenced documents");
            } else {
                compositeProgressListener.beginSubtask("Finding referenced document");
            }
            referenceCollector.collectReferences(annotatedDocuments, compositeProgressListener);
            compositeProgressListener.beginSubtask();
            progressListener = compositeProgressListener;
        } else {
            // Collection still runs when there are no references, so the requested documents
            // themselves end up in the collected list.
            referenceCollector.collectReferences(annotatedDocuments, ProgressListener.EMPTY);
        }

        // For A referencing B, which references C, the collection order is A, B, C and the loading
        // order becomes C, B, A.
        List<AnnotatedPluginDocument> leavesList = new ArrayList<AnnotatedPluginDocument>(referenceCollector.collected);
        // We need to load XML from leaves up to whole documents.
        Collections.reverse(leavesList);

        long prepareForLoadTime = SystemUtilities.milliTime() - startPrepareForLoadTime;
        if(prepareForLoadTime > 1000) {
            ActivityLog.log("took " + prepareForLoadTime + " ms to prepare " + leavesList.size() + " documents for loading");
        }

        final long startTime = SystemUtilities.milliTime();
        // Each document's weight is its stored size, with zero or negative sizes counted as 1000
        // so they still move the bar; sizes 4000 and 0 give weights 4000 and 1000, an 80%/20%
        // split.
        double[] sizes = new double[leavesList.size()];
        for (int i = 0; i < leavesList.size(); i++) {
            long size = leavesList.get(i).getSize();
            if(size <= 0) {
                size = 1000;
            }
            sizes[i] = size;
        }
        CompositeProgressListener allDocsProgressListener = new CompositeProgressListener(progressListener, sizes);
        for (int i = 0; i < leavesList.size(); i++) {
            // The single-document message depends on how many documents were requested, so one
            // request with references shows "Loading document" for every step.
            allDocsProgressListener.beginSubtask(annotatedDocuments.size() == 1 ? "Loading document" : "Loading document " + (i + 1) + " of " + leavesList.size());
            // The caller's Cancellation is checked before each document and the frame's cancel
            // button after each one, so a document already started is not interrupted here.
            if(cancellationOption != null && cancellationOption.isCancelled()) {
                progressFrame.setComplete();
                return false;
            }

            AnnotatedPluginDocument doc = leavesList.get(i);
            try {
                // Two equal subtasks cover the XML and then the document object, plus a third for
                // caching when requested.
                CompositeProgressListener docProgress = new CompositeProgressListener(allDocsProgressListener, (cacheSequenceLists ? 3 : 2));

                Element pluginDocumentXml = doc.getPluginDocumentXml(docProgress);

                docProgress.beginNextSubtask();
                PluginDocument document = doc.getDocumentOrThrow(false, docProgress, DocumentOperationException.class);

                // addLoaded runs before caching and can itself throw DocumentOperationException
                // while forcing lazy sequence content, which lands in the catch below.
                addLoaded(document, pluginDocumentXml);

                if (cacheSequenceLists) {
                    docProgress.beginNextSubtask();
                    cacheSequenceLists(doc, document, docProgress);
                }
            } catch (DocumentOperationException e) {
                // Both failure paths close the frame and return false, leaving the documents
                // loaded so far in the lists. The error is reported only when the run was not
                // cancelled and the document's database exists and is not shutting down.
                progressFrame.setComplete();
                if (!progressListener.isCanceled()) {
                    DatabaseService databaseService = doc.getDatabase();
                    if (databaseService != null && !databaseService.hasShutdownOrStartedShuttingDown()) {
                        DocumentOperationException documentOperationException = new DocumentOperationException("Failed to load document contents of " + doc.getName() + " in " + databaseService.getName() + "\n\nReason: " + e.getMessage(), e);
                        ErrorUtilities.handleException(documentOperationException);
                    }
                }
                return false;
            } catch (IOException e) {
                progressFrame.setComplete();
                if (!progressListener.isCanceled()) {
                    DatabaseService databaseService = doc.getDatabase();
                    if (databaseService != null && !databaseService.hasShutdownOrStartedShuttingDown()) {
                        DocumentOperationException documentOperationException = new DocumentOperationException("Failed to load document contents of " + doc.getName() + " in " + databaseService.getName() + "\n\nReason: " + e.getMessage(), e);
                        ErrorUtilities.handleException(documentOperationException);
                    }
                }
                return false;
            }
            if (progressListener.isCanceled()) {
                progressFrame.setComplete();
                return false;
            }
        }
        // Loads taking over one second are recorded in the activity log; the preparation phase is
        // timed separately above.
        long loadingTime = SystemUtilities.milliTime() - startTime;
        if (loadingTime > 1000) {
            ActivityLog.log("took " + loadingTime + " milliseconds to load " + leavesList.size() + " documents");
        }
        progressFrame.setComplete();
        return true;
    }


    /**
     * Clear the cache of loaded documents
     */
    public void clearLoaded() {
        // referencedDocuments is emptied too, since every call to loadDocuments appends to it
        // through collect.
        loadedDocuments.clear();
        referencedDocuments.clear();
    }

    /**
     * For a sequence list, only the first nucleotide and the first amino acid sequence are
     * touched; a list with no nucleotide and five protein sequences forces just the protein at
     * index 0.
     */
    private void addLoaded(PluginDocument document, Element xml) throws DocumentOperationException {
        loadedDocuments.add(document);
        loadedXml.add(xml);

        if (document instanceof SequenceListDocument) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) document;
            List nn = sequenceListDocument.getNucleotideSequences();
            if (nn.size() > 0) {
                loadSequence((SequenceDocument) nn.get(0));
            }
            nn = sequenceListDocument.getAminoAcidSequences();
            if (nn.size() > 0) {
                loadSequence((SequenceDocument) nn.get(0));
            }
        } else if (document instanceof SequenceDocument) {
            loadSequence((SequenceDocument) document);
        }
    }


    /**
     * Only lists held as SequenceListOnDisk are cached, and when both are, the progress is split
     * in halves. An alignment is cached through its alignment data when that is non-null, and any
     * other document type is left alone.
     */
    private void cacheSequenceLists(AnnotatedPluginDocument annotatedDocument, PluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        if (document instanceof SequenceListDocument) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) document;
            List nucleotides = sequenceListDocument.getNucleotideSequences();
            List aminoAcids = sequenceListDocument.getAminoAcidSequences();

            if(nucleotides instanceof SequenceListOnDisk && aminoAcids instanceof SequenceListOnDisk) {
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
                ensureMemoryFor(annotatedDocument, (SequenceListOnDisk)nucleotides, compositeProgressListener);
                compositeProgressListener.beginNextSubtask();
                ensureMemoryFor(annotatedDocument, (SequenceListOnDisk)aminoAcids, compositeProgressListener);
            } else if(nucleotides instanceof SequenceListOnDisk) {
                ensureMemoryFor(annotatedDocument, (SequenceListOnDisk)nucleotides, progressListener);
            } else if(aminoAcids instanceof SequenceListOnDisk) {
                ensureMemoryFor(annotatedDocument, (SequenceListOnDisk)aminoAcids, progressListener);
            }
        } else if (document instanceof DefaultAlignmentDocument) {
            SequenceListOnDisk.AlignmentData alignmentData = ((DefaultAlignmentDocument)document).getAlignmentDataForSequencesNotInMemory();
            if(alignmentData != null) {
                alignmentData.getSequences().cacheSequencesInMemory(progressListener);
            }
        }

    }

    private class ReferenceCollector {
        /**
         * Insertion-ordered set of URNs already entered; it stops shared references from being
         * collected twice and ends reference cycles.
         */
        private Set<URN> visitedUrns = new LinkedHashSet<URN>();
        // The collected documents, in depth-first order
        private List<AnnotatedPluginDocument> collected;

        public ReferenceCollector() {
            collected = new ArrayList<AnnotatedPluginDocument>();
        }

        /**
         * Documents declaring ReferencedDocumentsNotLoaded add nothing, matching collect, which
         * does not follow their references either.
         */
        public int countReferences(List<AnnotatedPluginDocument> documents) {
            Set<URN> urns = new HashSet<URN>();
            for (AnnotatedPluginDocument document : documents) {
                if (PluginDocument.ReferencedDocumentsNotLoaded.class.isAssignableFrom(document.getDocumentClass())) {
                    continue;
                }
                AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation) document;
                List<VersionedUrn> pointers = doc.getReferencedUrnsWithRevision();
                for (VersionedUrn pointer : pointers) {
                    urns.add(pointer.getUrn());
                }
            }
            return urns.size();
        }

        public void collectReferences(List<AnnotatedPluginDocument> documents, ProgressListener progress) {
            // One equal subtask per requested document, however many references each turns out to
            // have.
            CompositeProgressListener childProgress = new CompositeProgressListener(progress, documents.size());
            for (AnnotatedPluginDocument doc : documents) {
                childProgress.beginSubtask();
                collect(doc, childProgress);
            }
        }

        /**
         * Collects the document and, recursively, the documents it references
         * @param doc the document
         * @param progress the progress
         */
        private void collect(AnnotatedPluginDocument doc, ProgressListener progress) {
            // Every document entered is recorded first, before any check, so a requested document
            // is loaded even when its references are not followed.
            referencedDocuments.add(doc);
            visitedUrns.add(doc.getURN());
            collected.add(doc);

            if (PluginDocument.ReferencedDocumentsNotLoaded.class.isAssignableFrom(doc.getDocumentClass())) {
                return;
            }

            boolean referencedDocumentsAlwaysLoaded = PluginDocument.ReferencedDocumentsAlwaysLoaded.class.isAssignableFrom(doc.getDocumentClass());

            AnnotatedDocumentImplementation docWithinCollapsingService = (AnnotatedDocumentImplementation) doc;
            List<VersionedUrn> pointers = docWithinCollapsingService.getReferencedUrnsWithRevision();
            // Weak references, ignored for operation records, are only added to
            // referencedDocuments. They are never collected or loaded, and ones that cannot be
            // found are skipped.
            if (!OperationRecordDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Set<URN> weaklyReferenced = doc.getWeaklyReferencedDocuments();
                for (URN weaklyReferencedUrn : weaklyReferenced) {
                    AnnotatedPluginDocument weaklyReferencedDocument = DocumentUtilities.getDocumentByURN(weaklyReferencedUrn);
                    if (weaklyReferencedDocument != null)
                        referencedDocuments.add(weaklyReferencedDocument);
                }
            }
            CompositeProgressListener pointerProgress = new CompositeProgressListener(progress, pointers.size());
            for (VersionedUrn pointer : pointers) {
                pointerProgress.beginSubtask();
                // Already entered URNs still take their progress subtask, so the bar advances
                // evenly per pointer.
                if (visitedUrns.contains(pointer.getUrn())) {
                    continue;
                }
                int rev = pointer.getRevisionNumber();
                AnnotatedPluginDocument referenced = DocumentUtilities.getDocumentByURN(pointer.getUrn());
                // A missing reference is skipped for summary documents, for URNs excluded during
                // import, in release builds, for deleted documents and for writable databases
                // whose ID does not start with "LocalDocuments". Only otherwise does collection
                // stop with an IllegalStateException.
                if (referenced == null) {
                    if( SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())){
                        continue;
                    }
                    if(pointer.getUrn().isExcludedDuringImportUrn() || AppBuild.isReleaseBuild()){
                        continue;
                    }
                    // deleted documents and documents in shared databases may legitimately miss references
                    if (doc.isDeletedFromWritableDatabaseService() || (doc.getDatabase() instanceof WritableDatabaseService && !doc.getDatabase().getUniqueID().startsWith("LocalDocuments"))) {
                        continue;
                    }
                    throw new IllegalStateException("Dev-only crash: Can't find document " + pointer.getUrn() + " referenced by " + doc.getName() + " (" + doc.getDocumentClass() + "). This shouldn't happen except possibly if the referencing document was created using a very old version of Geneious");
                }
                // Referenced documents are recorded here even when the check below declines to
                // follow them.
                referencedDocuments.add(referenced);
                // follow only newer revisions, always-loaded references and sequence lists of alignments; never archives
                if (!referencedDocumentsAlwaysLoaded && referenced.getRevisionNumber() <= rev && !isSequenceListFor(doc, referenced) || ArchiveDocument.class.isAssignableFrom(referenced.getDocumentClass())) {
                    continue;
                }
                // Recursion depth follows the length of the reference chain, and the visited set
                // keeps it from repeating.
                collect(referenced, pointerProgress);
            }
        }

        private boolean isSequenceListFor(AnnotatedPluginDocument doc, AnnotatedPluginDocument referenced) {
            // True only for an alignment referencing something DocumentType treats as a sequence
            // list.
            return DefaultAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass()) && DocumentType.isSequenceList(referenced);
        }
    }

    /**
     * The getters are called only for their side effect of pulling lazily stored content. Runtime
     * exceptions caused by XMLSerializationException or IOException become
     * DocumentOperationException so loadDocuments reports them, and any other runtime exception
     * propagates unchanged.
     */
    private void loadSequence(SequenceDocument sequence) throws DocumentOperationException {
        try {
            sequence.getCharSequence();
            sequence.getSequenceAnnotations();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof XMLSerializationException) {
                throw new DocumentOperationException(e.getMessage(), e.getCause());
            }
            else if (e.getCause() instanceof IOException) {
                throw new DocumentOperationException(e.getMessage(), e.getCause());
            }
            throw e;
        }
    }

    private void ensureMemoryFor(AnnotatedPluginDocument annotatedPluginDocument, SequenceListOnDisk sequenceList, ProgressListener progressListener) throws DocumentOperationException {
        // The estimate uses the whole document's size, rounded up to megabytes: 15,000,000 bytes /
        // 1,048,576 ≈ 14.3, so 15 MB, which is logged because it exceeds 10.
        final double MEGABYTE = 1024.0 * 1024;
        long bytes = annotatedPluginDocument.getSize();
        long roughMegabytes = (long)Math.ceil(bytes / MEGABYTE);
        if(roughMegabytes > 10) {
            ActivityLog.log("We require at least " + roughMegabytes + " MB to load document " + annotatedPluginDocument.getName() + " into memory.");
        }
        // Fails before any caching when free memory is below the estimate plus the configured
        // low-memory threshold.
        if(SystemUtilities.isAvailableMemoryLessThan(roughMegabytes + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
            throw new DocumentOperationException("Insufficient free memory to load document. Required memory = " + roughMegabytes + " MB. " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
        }
        sequenceList.cacheSequencesInMemory(progressListener);
    }
}
