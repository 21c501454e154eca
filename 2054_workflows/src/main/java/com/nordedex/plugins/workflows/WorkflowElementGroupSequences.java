/*
 * Gathers sequences from incoming documents into sequence list documents, so the next step
 * receives them together. run decides whether to group each incoming entry on its own or all of
 * them at once, and groupSequences does the collecting: it takes sequences from list,
 * single-sequence and alignment documents and builds one document from them. Every document
 * produced ends up in a single output entry. The class keeps no state or options, so copy, toXML
 * and fromXML carry nothing.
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

    public WorkflowElementGroupSequences() {
    }

    public WorkflowElementGroupSequences(Element element) {
    }

    @Override
    public Icons getIcons() {
        return x.a("group");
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
    public boolean isSingleOutputStep() {
        return true;
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> docsToAddTo, String description) throws DocumentOperationException {
        return null;
    }

    @Override
    public List<f> run(L input) throws DocumentOperationException {
        List<AnnotatedPluginDocument> allDocs = new ArrayList<AnnotatedPluginDocument>();
        List<f> result = new ArrayList<f>();
        // Set when any entry holds more than one document; then each entry is grouped on its own,
        // otherwise everything is pooled. For example, entries [A, B] and [C] give two grouped
        // documents, while [A] and [B] give one built from both.
        boolean shouldGroupByIncomingDocumentSet = false;
        for (f documentSet : input.a) {
            if(documentSet.a().size() > 1) {
                shouldGroupByIncomingDocumentSet = true;
            }
        }
        if(shouldGroupByIncomingDocumentSet) {
            // One progress subtask per incoming entry; cancellation is checked after each entry
            // has been grouped.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(input.a_3, input.a.size());
            for (f documentSet : input.a) {
                compositeProgressListener.beginSubtask();
                result.addAll(groupSequences(documentSet.a(), compositeProgressListener));
                if(compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        } else {
            for (f documentSet : input.a) {
                allDocs.addAll(documentSet.a());
            }
            result.addAll(groupSequences(allDocs, input.a_3));
        }
        // Whichever branch ran, all grouped documents go into one output entry.
        return Collections.singletonList(new f(result));
    }

    /**
     * Returns at most one document: the unchanged input when it is a lone sequence list, nothing
     * when no sequences are found, the sequence itself when exactly one is found, and otherwise a
     * new list holding both nucleotide and amino acid sequences. Documents of other types are
     * skipped.
     */
    private List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> allDocs, ProgressListener progressListener) throws DocumentOperationException {
        if (allDocs.size() == 1 && SequenceListDocument.class.isAssignableFrom(allDocs.get(0).getDocumentClass())) {
            // Don't duplicate a SequenceListDocument if it's the only input
            return allDocs;
        }
        // One subtask per document plus two more, one for building the list and one for wrapping
        // it; five documents therefore give seven subtasks.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, allDocs.size() + 2);
        List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
        for (AnnotatedPluginDocument doc : allDocs) {
            progress.beginSubtask();
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            PluginDocument document = doc.getDocument();
            if(document instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument)document;
                // Sequences from an existing list are taken as they are, without copies.
                nucleotideSequences.addAll(list.getNucleotideSequences());
                aminoAcidSequences.addAll(list.getAminoAcidSequences());
            }
            else if (document instanceof SequenceDocument) {
                SequenceDocument sequence = (SequenceDocument)document;
                //Work on an editable copy and carry over the displayable field values of the original.
                DefaultSequenceDocument sequenceCopy = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyEditable(sequence);
                for(DocumentField field : doc.getDisplayableFields()) {
                    Object value = doc.getFieldValue(field);
                    // Only non-null values that differ from what the copy already holds are
                    // written, so fields that match on both sides are left alone.
                    if (value != null && !value.equals(sequenceCopy.getFieldValue(field.getCode()))) {
                        sequenceCopy.setFieldValue(field, value);
                    }
                }
                if(sequenceCopy instanceof NucleotideSequenceDocument) {
                    nucleotideSequences.add((NucleotideSequenceDocument)sequenceCopy);
                }
                else {
                    aminoAcidSequences.add((AminoAcidSequenceDocument)sequenceCopy);
                }
            }
            else if(document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                // Alignment members are added directly, not copied, and none of their field values
                // are carried over.
                for (SequenceDocument sequence : alignment.getSequences()) {
                    if(sequence instanceof NucleotideSequenceDocument) {
                        nucleotideSequences.add((NucleotideSequenceDocument)sequence);
                    }
                    else {
                        aminoAcidSequences.add((AminoAcidSequenceDocument)sequence);
                    }
                }
            }
        }
        // Input with no recognised sequences yields no document at all, rather than an empty list
        // document.
        if(aminoAcidSequences.isEmpty() && nucleotideSequences.isEmpty()) {
            return Collections.emptyList();
        }
        progress.beginSubtask();
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        PluginDocument listDoc;
        // A lone sequence is passed on as itself instead of being wrapped in a one-item list.
        if(nucleotideSequences.size() == 1 && aminoAcidSequences.isEmpty()) {
            listDoc = nucleotideSequences.get(0);
        }
        else if(aminoAcidSequences.size() == 1 && nucleotideSequences.isEmpty()) {
            listDoc = aminoAcidSequences.get(0);
        }
        else {
            // Several sequences, or a mix of both kinds, go into one list document that holds
            // nucleotide and amino acid sequences.
            listDoc = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideSequences, aminoAcidSequences, progress);
        }
        progress.beginSubtask();
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // The chosen document is wrapped in a new annotated document and returned as a one-element
        // list.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(listDoc, progress));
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
        return new WorkflowElementGroupSequences();
    }

    public Element toXML() {
        return new Element("XMLSerialisableRootElement");
    }

    public void fromXML(Element e) throws XMLSerializationException {

    }

    @Override
    public String getSummary() {
        return "";
    }
}
