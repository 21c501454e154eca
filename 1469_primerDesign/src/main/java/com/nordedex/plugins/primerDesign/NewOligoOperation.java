/*
 * Turns one nucleotide sequence document into an oligo document that carries a single annotation.
 * performOperation validates the input and the selection, and takes the start of any selected
 * binding region as an offset. createOligoDocument annotates the sequence from that offset to its
 * end, calling createOligoAnnotation, which tries to compute characteristics and falls back to
 * createDefaultAnnotation. Failures travel back through an AtomicReference used as an
 * out-parameter, and any message ends up in the result's characteristics error field next to an
 * attached primer note.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.fields.OligoFields;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

public class NewOligoOperation extends DocumentOperation {


    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("New Oligo Operation");
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.primerDesign.NewOligoOperation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence document must be selected, with a minimum and maximum of
        // 1.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The two added booleans and the type combo box are hidden, so the dialog always supplies
        // their defaults: characteristics are generated and the oligo is a primer.
        // performOperation still reads both booleans by name.
        return new CharacteristicsOptions(){{

            Option[] optionsToHide = {
                    addBooleanOption("disableGenerateCharacteristicsOption", "Don't generate characteristics", false),
                    addBooleanOption("primerElseProbeOption", "Primer (else probe)", true),
                    getOption("typeComboBoxOption")
            };
            for (Option option : optionsToHide) {
                option.setVisible(false);
            }
        }};
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        // This repeats the signature's check for callers that reach performOperation directly:
        // anything other than one document, or a non-nucleotide class, is rejected.
        if(annotatedDocuments.length != 1 || !NucleotideSequenceDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            throw new DocumentOperationException("This operation expects a single Nucleotide Sequence Document only.");
        }
        NucleotideSequenceDocument document = (NucleotideSequenceDocument)annotatedDocuments[0].getDocument();
        if(document.getCharSequence().length() == 0) {
            throw new DocumentOperationException("Cannot create an oligo of empty length");
        }

        List<SequenceSelection.SelectionInterval> intervals = sequenceSelection.getIntervals(true);
        if(intervals.size() > 1) {
            throw new DocumentOperationException("This operation expects at most one selection for binding region, found " + intervals.size());
        }
        // With no selection the binding region is null, and the oligo then starts at residue 0.
        Interval bindingRegion = intervals.size() == 0 ? null : intervals.get(0).getResidueInterval();
        if(bindingRegion != null) {
            // A zero-length selection counts as no selection.
            if(bindingRegion.getLength() <= 0) {
                bindingRegion = null;
            }
        }
        // Only the start of the selection is used. A selection starting at index 10 gives offset
        // 10, and the oligo runs from there to the end of the sequence.
        int offset = (bindingRegion == null ? 0 : bindingRegion.getMin());

        // options must be the CharacteristicsOptions built by getOptions: these unboxings and the
        // cast passed to createOligoDocument rely on both booleans and the type being present.
        boolean isPrimer = (Boolean)options.getValue("primerElseProbeOption");
        boolean generateCharacteristics = !(Boolean)options.getValue("disableGenerateCharacteristicsOption");
        // This acts as an out-parameter. It stays null unless characteristic generation reports a
        // problem.
        AtomicReference<String> bad = new AtomicReference<String>(null);
        OligoSequenceDocument document1 = createOligoDocument(document, isPrimer, offset, generateCharacteristics, bad, ((CharacteristicsOptions)options).getTmOptions(), progressListener);

        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document1);
        addPrimerNote(annotatedDocument);
        String errorMessage = bad.get();
        if(errorMessage != null) {
            annotatedDocument.setFieldValue(OligoFields.CHARACTERISTICS_ERROR_FIELD, errorMessage);
        }
        return Collections.singletonList(annotatedDocument);
    }

    private static void addPrimerNote(AnnotatedPluginDocument document) {
        // If the "primerInfo" note type is not registered, the notes are saved without a new note.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("primerInfo");
        AnnotatedPluginDocument.DocumentNotes documentNote = document.getDocumentNotes(true);
        if(noteType != null) {
            documentNote.setNote(noteType.createDocumentNote());
        }
        documentNote.saveNotes();
    }

    public static OligoSequenceDocument createOligoDocument(NucleotideSequenceDocument document, boolean primerElseProbe, int offset, boolean generateCharacteristics, AtomicReference<String> error, TmOptions tmOptions, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // The reference is cleared first so that a message left from an earlier call on a reused
        // reference is not reported again.
        error.set(null);
        // offset must lie between 0 and the sequence length or substring throws. For example,
        // "ACGTAC" with offset 2 gives "GTAC".
        final String oligoSequence = document.getSequenceString().substring(offset);
        // With generation disabled, no error is set and the default annotation below is used.
        SequenceAnnotation annotation = generateCharacteristics ? createOligoAnnotation(oligoSequence, error, primerElseProbe, offset, tmOptions, progressListener) : null;

        // createOligoAnnotation never returns null, so this branch runs only when characteristics
        // were not requested.
        if(annotation == null) {
            annotation = createDefaultAnnotation(oligoSequence, offset, primerElseProbe ? OligoType.Forward : OligoType.Probe);
        }

        // The annotation takes its name from the source document, replacing the empty name given
        // by createDefaultAnnotation.
        annotation.setName(document.getName());
        OligoSequenceDocument document1 = new OligoSequenceDocument(document);
        // The new document's annotations are replaced by this single annotation.
        document1.setAnnotations(Collections.singletonList(annotation));
        return document1;
    }

    public static SequenceAnnotation createOligoAnnotation(String oligoSequence, AtomicReference<String> error, boolean primerElseProbe, int offset, TmOptions tmOptions, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        SequenceAnnotation annotation = null;
        error.set(null);
        // Characteristics are computed only for oligos of 36 residues or fewer. A 40-residue probe
        // skips generation and records "Probe " followed by the too-long message.
        if (oligoSequence.length() <= 36) {
            try {
                annotation = CharacteristicsAnnotationGenerator.generateAnnotation(oligoSequence, primerElseProbe, offset, tmOptions, progressListener);
            } catch (DocumentOperationException.Canceled e) {
                throw e;
            } catch (DocumentOperationException e) {
                error.set(e.getMessage());
            }
        } else {
            String type = primerElseProbe ? "Primer" : "Probe";
            error.set(type + " " + OligoFields.TOO_LONG_MESSAGE);
        }

        // This covers every path that left the annotation null, including the too-long case and a
        // caught failure, so callers always get an annotation.
        if (annotation == null) {
            annotation = createDefaultAnnotation(oligoSequence, offset, primerElseProbe ? OligoType.Forward : OligoType.Probe);
        }
        return annotation;
    }

    /**
     * Create a {@link SequenceAnnotation} with no characteristics other than the direction and sequence
     *
     * @param oligoSequence The sequence to create an annotation for
     * @param offset The offset of this sequence in the sequence it represents an insert of
     * @param oligoType A {@link OligoType} instance describing the direction
     * @return A new {@link SequenceAnnotation}
     */
    public static SequenceAnnotation createDefaultAnnotation(String oligoSequence, int offset, OligoType oligoType) {
        // The interval is 1-based and inclusive. Offset 10 with a 20-residue oligo gives 11..30.
        SequenceAnnotation annotation = new SequenceAnnotation("", oligoType.getSequenceAnnotationType(), new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(offset + 1, offset + oligoSequence.length())
        });
        // Each entry of the plain sequence characteristics becomes a qualifier on the annotation.
        Map<String, String> otherCharacteristics = OutputConverter.getSequenceCharacteristics(oligoSequence);
        for (Map.Entry<String, String> entry : otherCharacteristics.entrySet()) {
            annotation.setQualifier(entry.getKey(), entry.getValue());
        }
        return annotation;
    }
}
