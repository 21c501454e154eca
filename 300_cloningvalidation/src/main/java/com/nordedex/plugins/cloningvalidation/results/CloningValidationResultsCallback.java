/*
 * Wraps another operation callback to gather cloning validation results. The caller must call
 * setCurrentDocument and putDocumentSelection before addDocument, which reads both values. For
 * each alignment document it adds, addDocument runs a mutation finder operation and stores the
 * first output as the selected document of the current selection. Non-alignment documents go into
 * the invalid list, and every added document's subfolder is recorded. Afterwards checkContigs
 * drops selections that never got a result and rejects any alignment whose non-reference sequences
 * lack a referenced sequence. The resume, linking and record methods are forwarded unchanged to
 * the wrapped callback.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloningvalidation.SequencingMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CloningValidationResultsCallback extends DocumentOperation.OperationCallback {

    /**
     * Receives the forwarded calls; addDocument and setSubFolder are handled here and not passed
     * on.
     */
    private final DocumentOperation.OperationCallback delegate;

    /**
     * Maps each input document to its named selections; LinkedHashMap keeps insertion order for
     * both levels.
     */
    private final Map<AnnotatedPluginDocument, Map<String, DocumentSelection>> documentSelections;
    /**
     * Filled only by addDocument, for both valid and invalid documents.
     */
    private final Map<AnnotatedPluginDocument, String> documentFolders;
    /**
     * Filled only by addDocument; checkContigs collects its removals in a separate local list.
     */
    private final List<AnnotatedPluginDocument> invalidDocuments;
    /**
     * Looked up by its operation ID string when each callback instance is created.
     */
    private final DocumentOperation mutationFinder = PluginUtilities.getDocumentOperation("Operation_com.nordedex.plugins.mutationFinder.MutationFinderAnnotationGenerator");
    /**
     * currentDocument and currentName are set by setCurrentDocument and putDocumentSelection, and
     * addDocument uses them to decide which selection gets its result.
     */
    private AnnotatedPluginDocument currentDocument;
    private String currentName;
    private String subFolder;
    private final SequencingMethod sequencingMethod;

    public CloningValidationResultsCallback(DocumentOperation.OperationCallback callback, SequencingMethod selectedOption) {
        this.delegate = callback;
        this.documentSelections = new LinkedHashMap<>();
        this.invalidDocuments = new ArrayList<>();
        this.documentFolders = new LinkedHashMap<>();
        this.sequencingMethod = selectedOption;
    }

    public Map<AnnotatedPluginDocument, Map<String, DocumentSelection>> getDocumentSelections() {
        return documentSelections;
    }

    public List<AnnotatedPluginDocument> getInvalidDocuments() {
        return invalidDocuments;
    }

    public Map<AnnotatedPluginDocument, String> getDocumentFolders() {
        return documentFolders;
    }

    /**
     * computeIfAbsent keeps any selections already stored when the same document is set again.
     */
    public void setCurrentDocument(AnnotatedPluginDocument document) {
        this.currentDocument = document;
        documentSelections.computeIfAbsent(currentDocument, d -> new LinkedHashMap<>());
    }

    /**
     * Requires setCurrentDocument first. The assert only runs with -ea; otherwise a missing
     * document fails with a NullPointerException on get. Reusing a name replaces the earlier
     * selection.
     */
    public void putDocumentSelection(String name, List<AnnotatedPluginDocument> variants2) {
        assert currentDocument != null;
        this.currentName = name;
        documentSelections.get(currentDocument).put(currentName, new DocumentSelection(variants2));
    }

    @Override
    public void setSubFolder(String s) {
        // The stored value is recorded against every document added after this call.
        this.subFolder = s;
    }

    /**
     * Returns true when at least one valid selection remains; on failure it shows a dialog and
     * returns false, or throws when headless.
     */
    public boolean checkContigs() throws DocumentOperationException{
        List<AnnotatedPluginDocument> invalidDocuments = new ArrayList<>();
        for (AnnotatedPluginDocument document : documentSelections.keySet()) {
            List<String> invalidNames = new ArrayList<>();
            for (String name : documentSelections.get(document).keySet()) {
                DocumentSelection selection = documentSelections.get(document).get(name);
                // A selection has no result if addDocument never ran for it, or ran only on a
                // non-alignment document.
                if (selection == null || selection.getSelectedDocument() == null) {
                    invalidNames.add(name);
                } else {
                    DefaultAlignmentDocument doc = (DefaultAlignmentDocument) selection.getSelectedDocument().getDocumentOrThrow(IllegalStateException.class);
                    // Index 0 is the reference, so a document with 4 sequences checks indexes 1 to
                    // 3; a null referenced sequence marks a read generated by map to reference.
                    for (int i = 1; i < doc.getNumberOfSequences(); i += 1) { //skip the reference sequence
                        if (doc.getReferencedSequence(i) == null) {
                            String cacheSafetyMessage = "<html><strong>Cloning validation does not accept newly generated reads in map to reference</strong><br/><br/>" +
                                    "The output document " + selection.getSelectedDocument().getName() + " generated extra reads. " +
                                    "Check your settings for map to reference under the advanced settings in the configuration stage of Cloning Validation</html>";
                            // The first offending alignment stops the whole check, whether in GUI
                            // or headless mode.
                            if (!Geneious.isHeadless()) {
                                Dialogs.showMessageDialog(cacheSafetyMessage, "Invalid Contig", null, Dialogs.DialogIcon.INFORMATION);
                                return false;
                            } else {
                                throw new DocumentOperationException(cacheSafetyMessage);
                            }
                        }
                    }
                }
            }

            // A document is dropped only when all of its named selections are invalid; with 2 of 3
            // invalid it stays with one selection.
            if (invalidNames.size() == documentSelections.get(document).size()) {
                invalidDocuments.add(document);
            }
            // Keys are removed after the loop over keySet, because removing during that loop would
            // throw ConcurrentModificationException.
            invalidNames.forEach(key -> documentSelections.get(document).remove(key));
        }
        invalidDocuments.forEach(doc -> documentSelections.remove(doc));

        // Also reached when no selections were ever added.
        if (documentSelections.isEmpty()) {
            String message = "<html><strong>No valid contigs were produced by Cloning Validation</strong><br/><br/></html>";
            if (!Geneious.isHeadless()) {
                Dialogs.showMessageDialog(message, "No Contigs Found", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            } else {
                throw new DocumentOperationException(message);
            }
        }
        return true;
    }

    /**
     * The non-short-circuit & makes all three setValue calls run even if one fails; the assert
     * only checks success when assertions are enabled.
     */
    private void disableFilters(Options options) {
        Options mutation = (Options) options.getChildOptions().get("findPolymorphisms");
        boolean success = mutation.setValue("applyMinimumCoverage", false)
                & mutation.setValue("maximumPValueApply", false)
                & options.setValue("calculatePValues", false);
        assert success;
    }

    @Override
    public AnnotatedPluginDocument addDocument(
            AnnotatedPluginDocument doc, boolean b, ProgressListener progressListener
    ) throws DocumentOperationException {
        // Only alignment results go through the mutation finder; any other document is recorded as
        // invalid.
        if (doc.getDocumentOrNull() instanceof SequenceAlignmentDocument) {
            Options mutationFinderOptions = mutationFinder.getOptions(doc);
            // Only Sanger turns off the coverage and p-value filters; every other method keeps the
            // mutation finder defaults.
            switch (this.sequencingMethod) {
                case Sanger:
                    disableFilters(mutationFinderOptions);
                    break;
                default:
                    break;
            }
            ((Options) mutationFinderOptions.getChildOptions().get("advanced")).setValue("recordSequenceNames", true);
            // Runs synchronously with no progress reporting, and the first output document becomes
            // the selection's result. If currentDocument or currentName was never set, the lookup
            // fails.
            List<AnnotatedPluginDocument> result = mutationFinder.performOperation(new AnnotatedPluginDocument[]{doc}, ProgressListener.EMPTY, mutationFinderOptions);
            documentSelections.get(currentDocument).get(currentName).setSelectedDocument(result.get(0));
        } else {
            this.invalidDocuments.add(doc);
        }
        // The input document is returned as-is, not the mutation finder output.
        this.documentFolders.put(doc, subFolder);
        return doc;
    }

    @Override
    public void setResumableState(Element resumableState) {
        // This and the overrides below only forward to the wrapped callback.
        delegate.setResumableState(resumableState);
    }

    @Override
    public Element getResumableState() {
        return delegate.getResumableState();
    }

    @Override
    public boolean canResume() {
        return delegate.canResume();
    }

    @Override
    public void setMarkUnselectedDocumentsUnread(boolean b) {
        delegate.setMarkUnselectedDocumentsUnread(b);
    }

    @Override
    public void setRemoteJobId(GeneiousService geneiousService, String s) {
        delegate.setRemoteJobId(geneiousService, s);
    }

    @Override
    public void setOptionsForActivelyLinkedDescendants(
            Element element, List<AnnotatedPluginDocument> annotatedPluginDocuments,
            List<AnnotatedPluginDocument> annotatedPluginDocuments1, String s
    ) throws DocumentOperationException {
        delegate.setOptionsForActivelyLinkedDescendants(element, annotatedPluginDocuments, annotatedPluginDocuments1, s);
    }

    @Override
    public void addInvolvedIntervals(URN urn, URN urn1, List<SequenceSelection.SelectionInterval> list) {
        delegate.addInvolvedIntervals(urn, urn1, list);
    }

    @Override
    public void setAdditionalInformation(String s) {
        delegate.setAdditionalInformation(s);
    }

    @Override
    public void setOptionsForActivelyLinkedDescendants(
            Element element, List<AnnotatedPluginDocument> annotatedPluginDocuments,
            List<AnnotatedPluginDocument> annotatedPluginDocuments1
    ) throws DocumentOperationException {
        delegate.setOptionsForActivelyLinkedDescendants(element, annotatedPluginDocuments, annotatedPluginDocuments1);
    }

    @Override
    public boolean isInterestedInParentDescendants() {
        return delegate.isInterestedInParentDescendants();
    }

    @Override
    public void stopCreatingOperationRecords() throws DocumentOperationException {
        delegate.stopCreatingOperationRecords();
    }

}
