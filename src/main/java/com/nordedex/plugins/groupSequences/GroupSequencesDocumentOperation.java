/*
 * Adds a menu and popup action that merges selected sequence documents and sequence lists into one
 * new sequence list document. The selection signatures decide which selections turn the action on.
 * getOptions then builds an options panel whose default list name comes from the selection.
 * performOperation gathers nucleotide and amino acid sequences into two lists, builds the combined
 * document and names it from that panel's name field. The name field is the only state passed from
 * the options to the operation, so performOperation expects its Options to be the
 * GroupSequencesOptions built here.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GroupSequencesDocumentOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        // The 0.42 menu position puts this action just before the extract action, which uses 0.43
        // in the same Sequence menu.
        return new GeneiousActionOptions("Group Sequences into a List...", "Groups a set of sequences together into a single sequence list document")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.42)
                .setInPopupMenu(true);
    }

    public String getHelp() {
        return "Select two or more sequence documents or sequence list documents to group them into a single sequence list document";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature.DocumentSelectionSignatureAtom oneOrMoreSequenceListAtom = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceListDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature twoOrMoreSequenceLists = new DocumentSelectionSignature(SequenceListDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom oneOrMoreSequencesAtom = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature twoOrMoreSequences = new DocumentSelectionSignature(SequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature oneOrMoreOfEachButAtLeastTwoTotal = new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                oneOrMoreSequenceListAtom, oneOrMoreSequencesAtom
        });

        // Three alternatives are returned: two or more single sequences, two or more lists, or a
        // mixed selection with at least one list and at least one sequence, so every accepted
        // selection holds at least two documents.
        return new DocumentSelectionSignature[] {
            twoOrMoreSequences, twoOrMoreSequenceLists, oneOrMoreOfEachButAtLeastTwoTotal
        };
    }

    /**
     * Options panel holding one text field for the new list's name; the constructor derives the
     * field's default from the selected documents.
     */
    private static class GroupSequencesOptions extends Options {
        private StringOption nameOption;

        private GroupSequencesOptions(AnnotatedPluginDocument[] sequences) throws DocumentOperationException {
            // totalSequences counts the selected list documents, not sequences. sequenceDocuments
            // counts every sequence: one for each single sequence document, plus each list's
            // nucleotide and protein counts.
            int totalSequences = 0;
            int sequenceDocuments = 0;

            String nameToUse = null;

            // Working out the default name
            for(AnnotatedPluginDocument doc : sequences) {
                if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    sequenceDocuments++;
                } else {
                    totalSequences++;
                    int sequenceCount = 0;
                    // Either count field may be absent on a list; a missing one adds nothing, so a
                    // list with neither field adds 0.
                    Integer nucCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    if(nucCount != null) {
                        sequenceCount += nucCount;
                    }
                    Integer aminoCount = (Integer)doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                    if(aminoCount != null) {
                        sequenceCount += aminoCount;
                    }
                    String countName = getDefaultName(sequenceCount);
                    // A list that still carries only its generated count name gives no custom
                    // name. Otherwise its name is kept with a trailing " (N Sequences)" suffix cut
                    // off, so a list named "Primers (12 Sequences)" that holds 12 sequences yields
                    // "Primers". The check is > 0, so a name that begins with the suffix is kept
                    // whole.
                    if(!countName.equals(doc.getName())) {
                        nameToUse = doc.getName();
                        int countSection = nameToUse.indexOf(" (" + countName + ")");
                        if(countSection > 0) {
                            nameToUse = nameToUse.substring(0, countSection);
                        }
                    }
                    sequenceDocuments += sequenceCount;
                }
            }
            String defaultName = getDefaultName(sequenceDocuments);
            // A custom name is reused only when exactly one list is selected. With the example
            // list plus 3 single sequences the total is 15 and the default becomes "Primers (15
            // Sequences)", while two or more lists give just "15 Sequences".
            if(totalSequences == 1 && nameToUse != null) {
                defaultName = nameToUse + " (" + defaultName + ")";
            }
            addLabel("<html><font color=gray><i>Warning: Notes and modified column values will not be stored in the list</i></font></html>", false, true);
            addLabel(" ");
            nameOption = addStringOption("name", "Sequence List Name:", defaultName);
            // Setting the value explicitly makes the computed name the field's current value as
            // well as its default.
            nameOption.setValue(defaultName);
        }

        private static String getDefaultName(int count) {
            // %,d groups digits by the default locale, so 1234 gives "1,234 Sequences" in an
            // English locale.
            return String.format("%,d Sequences", count);
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GroupSequencesOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on the options having come from getOptions above.
        GroupSequencesOptions groupSequencesOptions = (GroupSequencesOptions)options;
        List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();

        // Progress is split into one equal subtask per selected document, whether that document is
        // a single sequence or a whole list.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, docs.length);
        for(AnnotatedPluginDocument apd : docs) {
            composite.beginSubtask();
            // Cancellation is checked at the start of each document and aborts with Canceled, so
            // no partial list is produced.
            if(composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(SequenceListDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                SequenceListDocument list = (SequenceListDocument) apd.getDocument();
                // Sequences inside a list are added as they are and keep their own names.
                nucleotideSequences.addAll(list.getNucleotideSequences());
                aminoAcidSequences.addAll(list.getAminoAcidSequences());
            } else {
                // Anything that is not a nucleotide document is treated as amino acid; the
                // selection signatures admit only sequence and list documents.
                boolean isNuc = NucleotideSequenceDocument.class.isAssignableFrom(apd.getDocumentClass());
                SequenceDocument document = (SequenceDocument)apd.getDocument();
                Renamable renamable;
                if(document instanceof Renamable) {
                    renamable = (Renamable)document;
                } else {
                    // A document that cannot be renamed is replaced by an editable copy, which is
                    // cast to DefaultSequenceDocument to reach setName.
                    renamable = (DefaultSequenceDocument)SequenceCreation.createEditableSequence(document);
                }
                // Each entry takes the name of its annotated wrapper, so the list shows the same
                // names as the selected documents.
                renamable.setName(apd.getName());
                if(isNuc) {
                    nucleotideSequences.add((NucleotideSequenceDocument) renamable);
                } else {
                    aminoAcidSequences.add((AminoAcidSequenceDocument) renamable);
                }
            }
        }
        // Nucleotide and amino acid sequences stay in separate lists, each in selection order, and
        // the combined document takes both.
        SequenceListDocument result = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideSequences, aminoAcidSequences);
        AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(result);
        // The name typed in the options panel, or its computed default, becomes the new document's
        // name, and exactly one document is returned.
        annotatedResult.setName(groupSequencesOptions.nameOption.getValue());
        return Collections.singletonList(annotatedResult);
    }
}
