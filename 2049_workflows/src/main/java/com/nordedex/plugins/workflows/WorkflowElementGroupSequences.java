/*
 * Workflow step that gathers the sequences of its input documents into one output document.
 * execute either merges each input group on its own, when any group holds more than one document,
 * or pools every group into one call. Both paths go through groupSequences and return a single
 * group. groupSequences flattens sequence lists, copies single sequences along with their
 * displayable field values, and strips gaps from alignment rows, sorting each result into
 * nucleotide or amino acid lists. It then emits a plain sequence document when exactly one
 * sequence results, and a combined sequence list otherwise; the step keeps no state and has no
 * options.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class WorkflowElementGroupSequences extends WorkflowElement {

    public WorkflowElementGroupSequences() {}

    /**
     * The element is ignored because the step has nothing to restore.
     */
    public WorkflowElementGroupSequences(Element root) {}

    @Override
    public Icons getIcon() {
        return IconIdentityKeys.get("group");
    }

    @Override
    public String getName() {
        return "Group Sequences";
    }

    @Override
    public String getDescription() {
        return "<html>Groups sequences into a sequence list document.</html>";
    }

    @Override
    public boolean isSingleInvocation() {
        return true;
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> allAvailableDocuments, String applicableType, int inputPager) throws DocumentOperationException {
        return null;
    }

    @Override
    public List<DocumentGroup> execute(WorkflowRun run) throws DocumentOperationException {
        // Outputs of every merge collect here, so the result is one group even when groups are
        // processed separately.
        List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Groups of sizes 1, 3 and 1 turn on per-group mode; three groups of one document each
        // stay off and are pooled into one merge.
        boolean performOnGroupsSeparately = false;
        for(DocumentGroup group : run.documentGroups) {
            if(group.getDocuments().size() > 1) {
                performOnGroupsSeparately = true;
            }
        }
        if(performOnGroupsSeparately) {
            // One subtask per group, started before that group's merge and checked for
            // cancellation after it.
            CompositeProgressListener progress = new CompositeProgressListener(run.progressListener, run.documentGroups.size());
            for(DocumentGroup documentGroup : run.documentGroups) {
                progress.beginSubtask();
                allDocuments.addAll(groupSequences(documentGroup.getDocuments(), progress));
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        } else {
            // Pooled mode passes the run's listener straight through, so groupSequences owns all
            // of its progress.
            List<AnnotatedPluginDocument> seqDocs = new ArrayList<AnnotatedPluginDocument>();
            for(DocumentGroup group : run.documentGroups) {
                seqDocs.addAll(group.getDocuments());
            }
            allDocuments.addAll(groupSequences(seqDocs, run.progressListener));
        }
        return Collections.singletonList(new DocumentGroup(allDocuments));
    }

    /**
     * Returns an empty list when no sequence-bearing document is found, the input list itself for
     * a lone sequence list document, and otherwise a one-element list; documents of other types
     * are skipped without error.
     */
    private List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DocumentOperationException {
        //optimisation
        if(documents.size() == 1 && SequenceListDocument.class.isAssignableFrom(documents.get(0).getDocumentClass())) {
            // Returns the caller's list object as is, without wrapping or copying.
            return documents;                
        }

        // One subtask per input document plus two more, for building the result and for wrapping
        // it.
        CompositeProgressListener progressGroupings = new CompositeProgressListener(progressListener, documents.size() + 2);
        List<NucleotideSequenceDocument> nucSeqs = new ArrayList<NucleotideSequenceDocument>();
        List<AminoAcidSequenceDocument> aaSeqs = new ArrayList<AminoAcidSequenceDocument>();

        for (AnnotatedPluginDocument annotatedDocument : documents) {
            progressGroupings.beginSubtask();
            if (progressGroupings.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            PluginDocument doc = annotatedDocument.getDocument();
            if(doc instanceof SequenceListDocument) {
                SequenceListDocument seqList = (SequenceListDocument)doc;
                // Members of a list document are added directly rather than copied.
                nucSeqs.addAll(seqList.getNucleotideSequences());
                aaSeqs.addAll(seqList.getAminoAcidSequences());
                continue;
            }

            if(doc instanceof SequenceDocument) {
                SequenceDocument originalDoc = (SequenceDocument) doc;
                // An editable copy lets field values be written without touching the input
                // document.
                DefaultSequenceDocument sequence = SequenceUtilities.createSequenceCopyEditable(originalDoc);
                for (DocumentField field : annotatedDocument.getDisplayableFields()){
                    Object value = annotatedDocument.getFieldValue(field);
                    // Only non-null values that differ from the copy's current value are written,
                    // carrying the annotated document's displayed fields onto the copy.
                    if(value != null && !value.equals(sequence.getFieldValue(field.getCode()))){
                        sequence.setFieldValue(field, value);
                    }
                }
                
                // The copy is sorted by type; anything that is not nucleotide goes to the amino
                // acid list.
                if(sequence instanceof NucleotideSequenceDocument) {
                    nucSeqs.add((NucleotideSequenceDocument)sequence);
                }
                else {
                    aaSeqs.add((AminoAcidSequenceDocument)sequence);
                }
                continue;
            }

            if(doc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
                for(SequenceDocument seq : alignment.getSequences()) {
                    // Gaps are removed so each alignment row becomes a plain sequence before it is
                    // copied and sorted.
                    seq = SequenceExtractionUtilities.removeGaps(seq, false);
                    seq = SequenceUtilities.createSequenceCopy(seq);
                    if(seq instanceof NucleotideSequenceDocument) {
                        nucSeqs.add((NucleotideSequenceDocument)seq);
                    }
                    else {
                        aaSeqs.add((AminoAcidSequenceDocument)seq);
                    }
                }
            }
        }

        // Nothing sequence-like was found, so no output document is created.
        if(aaSeqs.isEmpty() && nucSeqs.isEmpty()) {
            return Collections.emptyList();
        }
        progressGroupings.beginSubtask();
        if(progressGroupings.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Exactly one sequence in total is returned as that sequence; one nucleotide plus one
        // amino acid, or two of either, becomes a list holding both types.
        PluginDocument result;
        //for single sequences we'd rather output a SequenceDocument than a SequenceListDocument
        if (nucSeqs.size() == 1 && aaSeqs.isEmpty()) {
            result = nucSeqs.get(0);
        } else if (aaSeqs.size() == 1 && nucSeqs.isEmpty()) {
            result = aaSeqs.get(0);
        } else {
            result = DefaultSequenceListDocument.forBothSequenceTypes(nucSeqs, aaSeqs, progressGroupings);
        }
        progressGroupings.beginSubtask();
        if (progressGroupings.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // The chosen document is wrapped as an annotated document using the last progress subtask.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(result, progressGroupings));
    }

    @Override
    public Options getOptions() throws DocumentOperationException {
        return null;
    }

    @Override
    public void setOptions(Options options) {
    }

    @Override
    public WorkflowElement copy() {
        // A fresh instance is a full copy since the step holds no state.
        return new WorkflowElementGroupSequences();
    }

    public Element toXML() {
        // Only an empty root is written, as there are no options to save.
        return new Element("XMLSerialisableRootElement");
    }

    public void fromXML(Element root) throws XMLSerializationException {
    }

    @Override
    public String getSummary() {
        return "";
    }
}
