/*
 * Document operation that turns selected nucleotide sequences into oligo documents.
 * performOperation first has the characteristic generator build one list of primer annotations per
 * selected sequence. It wraps each sequence as a SelectedSequence, and convertToOligos builds one
 * oligo document per sequence from that sequence, its annotations and its source notes. The new
 * documents go to the operation callback. The originals are deleted from their writable database
 * only when every input is a nucleotide document and the number of new documents equals the number
 * of inputs. Sequences and annotation lists are paired by position, so both must come in the same
 * order.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class ConvertToOligo extends DocumentOperation {
    /**
     * Parent action options; getActionOptions places this operation as an entry in that submenu.
     */
    protected GeneiousActionOptions actionOptions;
    /**
     * One generator serves both getOptions and performOperation, so the options it creates are the
     * ones it later reads when generating annotations.
     */
    private PrimerCharacteristicAnnotationGenerator characteristicGenerator = new PrimerCharacteristicAnnotationGenerator(null);

    public ConvertToOligo(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select one or more short nucleotide sequences (less than 150 bp) to convert them to oligo sequences, adding them to the local primer database.";
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.primerDesign.ConvertToOligo";
    }

    public GeneiousActionOptions getActionOptions() {
        // Nests a pro-only "Convert to Oligo..." item under the supplied parent actions.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Convert to Oligo...", "Convert plain sequences to oligo sequences and add them to the primer database").setProOnly(true));
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences with no practical upper limit.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return characteristicGenerator.createOptions(documents, null, true);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        callback.stopCreatingOperationRecords();
        List<List<SequenceAnnotation>> allAnnotations = characteristicGenerator.generateAnnotations(annotatedDocuments, null, progressListener, options);
        SequenceSelectionWithDocuments selectionWithDocuments = new SequenceSelectionWithDocuments(Arrays.asList(annotatedDocuments));
        List<PrimerSequence> seqs = new ArrayList<PrimerSequence>();
        // Entry i of seqs is meant to match entry i of allAnnotations, which convertToOligos
        // depends on.
        for(int i = 0; i < selectionWithDocuments.getSequences().size(); i++) {
            seqs.add(new SelectedSequence(selectionWithDocuments, i));
        }
        // Remove originals if the original selection is just nucleotide documents
        boolean allNucleotides = true;
        for(AnnotatedPluginDocument doc : annotatedDocuments) {
            allNucleotides = allNucleotides && NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass());
        }
        // Despite its name, this list holds the newly created oligo documents, one per selected
        // sequence.
        List<AnnotatedPluginDocument> docsToRemove = convertToOligos(seqs, allAnnotations);
        // Example: three nucleotide documents give three oligos, so the originals are removed;
        // mixed document types or a differing count keeps them all.
        boolean removeOriginals = allNucleotides && annotatedDocuments.length == docsToRemove.size();
        for (int i = 0; i < docsToRemove.size(); i++) {
            callback.addDocument(docsToRemove.get(i), false, ProgressListener.EMPTY);
            if(removeOriginals) {
                // Removes the input at the same position as the oligo just added, which assumes
                // one sequence per input document.
                removeFromDatabase(annotatedDocuments[i]);
            }
        }

    }

    /**
     * Deletes only from databases that are writable; documents with no database are left alone. A
     * failed removal is swallowed, so the loop in performOperation carries on with the remaining
     * documents.
     */
    private void removeFromDatabase(AnnotatedPluginDocument doc) {
        DatabaseService database = doc.getDatabase();
        if(database != null && database instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService)database).removeDocument(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
               // Do nothing on error.
            }
        }
    }

    /**
     * For each sequence, builds an oligo that carries the newly generated annotations and the
     * source document's notes, and returns the new documents in the same order as the input.
     */
    private List<AnnotatedPluginDocument> convertToOligos(List<PrimerSequence> selectedPrimer, List<List<SequenceAnnotation>> allAnnotations) {
        List<AnnotatedPluginDocument> docsToRemove = new ArrayList<AnnotatedPluginDocument>();
        // The note type may not be registered, in which case no primerInfo note is added below.
        DocumentNoteType primerInfo = DocumentNoteUtilities.getNoteType("primerInfo");
        for (int i = 0; i < selectedPrimer.size(); i++) {
            PrimerSequence srcPrimer = selectedPrimer.get(i);
            List<SequenceAnnotation> annotations = allAnnotations.get(i);
            // Make oligo from annotations
            SequenceDocument plainSequenceDocument = (SequenceDocument) srcPrimer.getDocument();
            // When the only generated annotation is a reverse-binding one, the oligo is built from
            // the reverse complement of the sequence instead of the sequence as given.
            if(annotations.size() == 1 && annotations.get(0).getType().equals("primer_bind_reverse")) {
                plainSequenceDocument = SequenceExtractionUtilities.reverseComplement(plainSequenceDocument, false, false);
            }

            // The cast requires a nucleotide document, which the selection signature asks for.
            OligoSequenceDocument oligo = new OligoSequenceDocument((NucleotideSequenceDocument) plainSequenceDocument);

            List<SequenceAnnotation> filteredAnnotations = new ArrayList<SequenceAnnotation>();
            // Drops existing primer and probe binding annotations, so the ones generated in this
            // run replace them rather than sitting beside them.
            for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(oligo)) {
                if(annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse") || annotation.getType().equals("DNA probe bind")) {
                    continue;
                }
                filteredAnnotations.add(annotation);
            }
            filteredAnnotations.addAll(annotations);
            oligo.setAnnotations(filteredAnnotations);
            // copy over the notes
            AnnotatedPluginDocument.DocumentNotes srcNotes = srcPrimer.getAnnotatedDocument().getDocumentNotes(false);
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(oligo);
            AnnotatedPluginDocument.DocumentNotes notes = newDoc.getDocumentNotes(true);

            // Make sure document has the primerInfo notes
            if(primerInfo != null) {
                // Set before the source notes are copied, so the new document gets a primerInfo
                // note even when the source has none.
                notes.setNote(primerInfo.createDocumentNote());
            }
            List<DocumentNote> srcnotesList = srcNotes.getAllNotes();
            for(DocumentNote note : srcnotesList) {
                notes.setNote(note);
            }
            // Edits to the notes object take effect on the new document only once saved.
            notes.saveNotes();
            docsToRemove.add(newDoc);
        }
        return docsToRemove;
    }
}
