/*
 * Splits the one incoming entry of input.a into many, so the next workflow step runs once per
 * document or, when forEachSequence is set, once per sequence. run walks that entry's documents
 * under a CompositeProgressListener. In sequence mode, addSequences pulls out nucleotide and then
 * protein sequences and hands each to toSingleDocumentSet, which wraps it alone in a new annotated
 * document. The mode flag is the only state; it is set by the constructor or by fromXML, and copy
 * and toXML carry it forward.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.privateapi.a;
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
    public static final String FOR_EACH_SEQUENCE = "For Each Sequence";
    public static final String FOR_EACH_DOCUMENT = "For Each Document";
    
    /**
     * Chooses between per-document and per-sequence splitting, and drives getName, getDescription,
     * run and the XML attribute.
     */
    private boolean forEachSequence;

    public WorkflowElementForEach(boolean forEachSequence) {
        this.forEachSequence = forEachSequence;
    }

    public WorkflowElementForEach(Element element) {
        // The mode comes only from the XML, following the rule in fromXML.
        fromXML(element);
    }

    @Override
    public Icons getIcons() {
        return x.a("foreach");
    }

    @Override
    public String getName() {
        return forEachSequence ? FOR_EACH_SEQUENCE : FOR_EACH_DOCUMENT;
    }

    @Override
    public String getDescription() {
        return "Runs the next step in the workflow independently on each " + (forEachSequence ? "sequence" : "document") + ".";
    }

    @Override
    public boolean isSingleOutputStep() {
        return false;
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> docsToAddTo, String description) throws DocumentOperationException {
        return null;
    }

    @Override
    public List<f> run(L input) throws DocumentOperationException {
        // Exactly one incoming entry is accepted; zero or several end in IllegalStateException
        // before any work is done.
        if(input.a.size() != 1) {
            throw new IllegalStateException();
        }
        f documentSet = input.a.get(0);
        List<f> output = new ArrayList<f>();

        // One progress subtask per document, so with four documents each one gets a quarter of the
        // range of input.a_3.
        CompositeProgressListener progressListener = new CompositeProgressListener(input.a_3, documentSet.a().size());
        for(AnnotatedPluginDocument doc : documentSet.a()) {
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(forEachSequence) {
                CompositeProgressListener splitSequencesProgress = new CompositeProgressListener(progressListener, 2);
                // Nucleotide sequences are added before protein ones, each in its own output
                // entry; for example, a document holding three nucleotide sequences and one
                // protein sequence yields four entries, in that order.
                addSequences(output, doc, splitSequencesProgress, SequenceDocument.Alphabet.NUCLEOTIDE);
                splitSequencesProgress.beginNextSubtask();
                addSequences(output, doc, splitSequencesProgress, SequenceDocument.Alphabet.PROTEIN);
            }
            else {
                // Document mode keeps the original document object and only wraps it in a
                // one-element list.
                output.add(new f(Collections.singletonList(doc)));
            }
        }


        return output;
    }

    private static void addSequences(List<f> output, AnnotatedPluginDocument doc, ProgressListener progress, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        // Half of this progress covers extracting the sequences and the other half the loop that
        // wraps them.
        CompositeProgressListener splittingProgress = new CompositeProgressListener(progress, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[] {doc}, alphabet, splittingProgress);
        //extra confirmation about performance of splitting sequences into individual documents
        final int warningThreshold = 100000;
        // At 100000 sequences or more the user must confirm; choosing Cancel aborts the whole run
        // with Canceled, and the dialog key lets the warning be suppressed later.
        if(sequences.size() >= warningThreshold) {
            String numStr = StringUtilities.commaFormat(sequences.size());
            String msg = "<html>There are " + numStr + " sequences which are about to be " +
                      "split into separate documents. " +
                      "Geneious isn't designed for working with this many stand-alone documents so " +
                      "performance is likely to be poor and Geneious will probably use over 1GB of memory per 100,000 sequences.<br><br>" +
                      "If possible, you should use an operation that can be called once with a Sequence-List document as input instead of calling " +
                      "the operation " + numStr + " times.<br><br>Are you sure you want to continue?</html>";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Lots of sequences");
            int result = Dialogs.showDialogWithDontShowAgain(dialogOptions, msg, "tooManySequencesForWorklow", "Don't show again");
            if(result == Dialogs.CANCEL) {
                throw new DocumentOperationException.Canceled();
            }
        }
        splittingProgress.beginNextSubtask();
        for(int i = 0; i < sequences.size(); i++) {
            // setProgress returning true means the run was cancelled; it is checked before each
            // sequence is wrapped.
            if(splittingProgress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }            
            output.add(toSingleDocumentSet(sequences.get(i)));
        }
    }

    /**
     * A sequence for which a.a returns false is first replaced by an editable copy; the result
     * then goes through removeGaps and is wrapped in a new annotated document, alone in a
     * one-element list.
     */
    private static f toSingleDocumentSet(SequenceDocument sequence) {
        if(!a.a(sequence)) {
            sequence = SequenceUtilities.createSequenceCopyEditable(sequence);
        }
        sequence = SequenceExtractionUtilities.removeGaps(sequence);
        return new f(Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(sequence)));
    }

    @Override
    public Options getOptions() throws DocumentOperationException {
        return null;
    }

    /**
     * There are no options, so the argument is ignored.
     */
    @Override
    public void setOptions(Options options) {

    }

    @Override
    public WorkflowElement copy() {
        return new WorkflowElementForEach(forEachSequence);
    }

    /**
     * The attribute is written only in sequence mode; document mode is stored as its absence.
     */
    public Element toXML() {
        Element e = new Element("XMLSerialisableRootElement");
        if(forEachSequence) {
            e.setAttribute("forEachSequenceInsteadOfDocument", "true");
        }
        return e;
    }

    public void fromXML(Element e) {
        // Only the presence of the attribute matters, not its value, which matches toXML writing
        // it only for sequence mode.
        forEachSequence = e.getAttribute("forEachSequenceInsteadOfDocument") != null;
    }

    @Override
    public String getSummary() {
        return "";
    }
}
