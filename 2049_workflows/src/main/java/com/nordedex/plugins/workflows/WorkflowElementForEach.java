/*
 * Splits one input batch into many so that the following workflow step runs once per item. With
 * the sequence mode off, each document becomes its own single-document batch. With it on, every
 * nucleotide and then every protein sequence is extracted from each document, stripped of gaps and
 * wrapped as a new document in its own batch. Progress is divided per document, then per alphabet,
 * then between extraction and wrapping, and cancellation is checked at each level. The only state
 * is the mode flag, which XML stores as the presence of an attribute.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class WorkflowElementForEach extends WorkflowElement {
    public static final String FOR_EACH_SEQUENCE_LABEL = "For Each Sequence / Extract Sequences From List";
    public static final String FOR_EACH_DOCUMENT_LABEL = "For Each Document";
    private boolean forEachSequence;

    public WorkflowElementForEach(boolean forEachSequenceInsteadOfDocument) {
        forEachSequence = forEachSequenceInsteadOfDocument;
    }

    public WorkflowElementForEach(Element element) {
        fromXML(element);
    }

    @Override
    public Icons getIcons() {
        return WorkflowIcons.loadIcons("foreach");
    }

    @Override
    public String getName() {
        return forEachSequence ? FOR_EACH_SEQUENCE_LABEL : FOR_EACH_DOCUMENT_LABEL;
    }

    @Override
    public String getDescription() {
        return "Runs the next step in the workflow independently on each " + (forEachSequence ? "sequence, extracting sequences from a list if necessary" : "document") + ".";
    }

    @Override
    public boolean isGrouping() {
        return false;
    }

    @Override
    public Options getOptions(List<AnnotatedPluginDocument> documents, Workflow workflow, int indexInWorkflow) throws DocumentOperationException {
        return null;
    }

    /**
     * Requires exactly one input batch and throws IllegalStateException otherwise. Output batches
     * keep input document order, and within a document nucleotide sequences come before protein
     * ones.
     */
    @Override
    public List<DocumentBatch> execute(WorkflowRunContext runContext) throws DocumentOperationException {
        List<DocumentBatch> inputBatches = runContext.inputBatches;
        if(inputBatches.size() != 1) {
            throw new IllegalStateException();
        }
        DocumentBatch batch = inputBatches.get(0);
        List<DocumentBatch> results = new ArrayList<DocumentBatch>();
        // Gives each input document one equal share of the caller's progress. Cancellation is
        // checked as each document's share begins.
        CompositeProgressListener progressListener = new CompositeProgressListener(runContext.progressListener, batch.getDocuments().size());
        for (AnnotatedPluginDocument apd : batch.getDocuments()) {
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(forEachSequence) {
                // Splits a document's share in two: the first half for nucleotide sequences, the
                // second for protein.
                CompositeProgressListener subTaskProgress = new CompositeProgressListener(progressListener, 2);
                addSequences(results, apd, subTaskProgress, SequenceDocument.Alphabet.NUCLEOTIDE);
                subTaskProgress.beginNextSubtask();
                addSequences(results, apd, subTaskProgress, SequenceDocument.Alphabet.PROTEIN);
            }
            else {
                results.add(new DocumentBatch((Collections.singletonList(apd))));
            }
        }
        return results;
    }

    /**
     * Spends the first half of its progress on extracting sequences of one alphabet and the second
     * half on wrapping each one as a separate batch.
     */
    private static void addSequences(List<DocumentBatch> results, AnnotatedPluginDocument apd, ProgressListener progressListener, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        CompositeProgressListener getSequencesProgress = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[] {apd}, alphabet, getSequencesProgress);
        // From 100,000 sequences upward, asks the user to confirm, with a "don't show again"
        // option under a fixed key. Choosing Cancel aborts the run as a cancellation.
        if(sequences.size() >= 100000) {
            String countStr = StringUtilities.commaFormat(sequences.size());
            String message = "<html>There are " + countStr + " sequences which are about to be split into separate documents. " +
                    "Geneious isn't designed for working with this many stand-alone documents so performance is likely to " +
                    "be poor and Geneious will probably use over 1GB of memory per 100,000 sequences." +
                    "<br><br>If possible, you should use an operation that can be called once with a Sequence-List document as input instead of calling the operation " + countStr + " times." +
                    "<br><br>Are you sure you want to continue?</html>";
            if(Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Lots of sequences"), message, "tooManySequencesForWorklow", "Don't show again") == Dialogs.CANCEL) {
                throw new DocumentOperationException.Canceled();
            }
        }
        getSequencesProgress.beginNextSubtask();
        for(int i = 0; i < sequences.size(); i++) {
            // A true return from setProgress is treated as cancellation and stops the split part
            // way through. Batches already added remain in the list.
            if(getSequencesProgress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            results.add(toDocumentGroup(sequences.get(i)));
        }
    }

    /**
     * If the check on the sequence fails, an editable copy is made first. Gaps are then removed
     * and the result is wrapped as a new document in a one-document batch.
     */
    private static DocumentBatch toDocumentGroup(SequenceDocument sequence) throws DocumentOperationException {
        if(!p.a(sequence)) {
            sequence = SequenceUtilities.createSequenceCopyEditable(sequence);
        }
        SequenceDocument noGaps = SequenceExtractionUtilities.removeGaps(sequence);
        return new DocumentBatch((Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(noGaps))));
    }

    @Override
    public Options createOptions() throws DocumentOperationException {
        return null;
    }

    @Override
    public void applyOptions(Options options) {

    }

    /**
     * Rebuilds from the mode flag alone, which is the element's only state.
     */
    @Override
    public WorkflowElement copy() {
        return new WorkflowElementForEach(forEachSequence);
    }

    /**
     * Writes the attribute only in sequence mode. Document mode is represented by its absence.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        if(forEachSequence) {
            root.setAttribute("forEachSequenceInsteadOfDocument", "true");
        }
        return root;
    }

    /**
     * Checks only whether the attribute is present. Any value, even "false", selects sequence
     * mode.
     */
    public void fromXML(Element element) {
        this.forEachSequence = element.getAttribute("forEachSequenceInsteadOfDocument") != null;
    }

    @Override
    public String getHelpText() {
        return "";
    }
}
