/*
 * Turns one selected nucleotide sequence into an oligo document that carries a single primer or
 * probe annotation. performOperation checks the input and treats the bases before the selected
 * binding region as a 5' extension. It then calls createOligoDocument, which either runs the
 * primer designer through predictOligoAnnotation or builds a plain annotation with
 * createFallbackAnnotation. Errors from characteristic calculation are not thrown. They come back
 * through an AtomicReference holder and are stored in a characteristics-error field on the
 * returned document.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
        // Accepts exactly one nucleotide sequence document; performOperation repeats this check
        // and throws on any other input.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)};
    }

    @Override
    public String getHelp() {
        return "";
    }

    /**
     * Reuses the characteristics options, including the Tm settings that performOperation reads.
     * The two added switches and the type combo box are hidden, so they keep the defaults given
     * here (characteristics on, primer rather than probe) unless they are set elsewhere.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... doc) {
        return new CharacteristicsOptions(NewOligoOperation.class) {
            {
                for (final Option option : Arrays.asList(
                        addBooleanOption("disableGenerateCharacteristicsOption", "Don't generate characteristics", false),
                        addBooleanOption("primerElseProbeOption", "Primer (else probe)", true),
                        getOption("typeComboBoxOption")
                )) {
                    option.setVisible(false);
                }
            }
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener,
                                                          Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        // Rejects anything other than one nucleotide document, so the cast below cannot fail.
        if (docs.length != 1 || !NucleotideSequenceDocument.class.isAssignableFrom(docs[0].getDocumentClass())) {
            throw new DocumentOperationException("This operation expects a single Nucleotide Sequence Document only.");
        }
        NucleotideSequenceDocument nucleotideSequenceDocument = (NucleotideSequenceDocument) docs[0].getDocument();
        // An empty sequence would give an oligo with no bases to annotate.
        if (nucleotideSequenceDocument.getCharSequence().length() == 0) {
            throw new DocumentOperationException("Cannot create an oligo of empty length");
        }

        List<SequenceSelection.SelectionInterval> selectionIntervals = sequenceSelection.getIntervals(true);
        // A second selected interval leaves the binding-region start unclear, so it is reported as
        // an error rather than choosing one.
        if(selectionIntervals.size() > 1) {
            throw new DocumentOperationException("This operation expects at most one selection for binding region, found " + selectionIntervals.size());
        }
        Interval selectionInterval;
        // No selection, or a zero-length one, means there is no binding region. The assignment
        // inside the condition only runs when exactly one interval exists.
        if (selectionIntervals.size() == 0 || (selectionInterval = selectionIntervals.get(0).getResidueInterval()).getLength() <= 0) {
            selectionInterval = null;
        }

        // Only the selection start is used; the oligo always runs to the end of the sequence. For
        // example, start 5 on a 30-base sequence gives a 5-base extension and a 25-base oligo.
        int extensionLength = selectionInterval == null ? 0 : selectionInterval.getMin();
        final DefaultNucleotideSequence extension = new DefaultNucleotideSequence("extension",
                nucleotideSequenceDocument.getSequenceString().substring(0, extensionLength));

        // Both values come from the hidden booleans added in getOptions.
        boolean primerElseProbe = ((Boolean) options.getValue("primerElseProbeOption"));
        final boolean shouldGenerateCharacteristics = !((Boolean) options.getValue("disableGenerateCharacteristicsOption"));

        // Used as an out-parameter: the helpers below set or append error text in it instead of
        // throwing.
        AtomicReference<String> errorMessageRef = new AtomicReference<>(null);
        // The cast requires the options object to be a CharacteristicsOptions, such as the one
        // getOptions builds.
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(
                createOligoDocument(nucleotideSequenceDocument, primerElseProbe, extension, shouldGenerateCharacteristics, errorMessageRef,
                        ((CharacteristicsOptions)options).getTmOptions(), progressListener));
        // Attaches a primer-info note, if that note type is registered, before any error field is
        // written.
        addPrimerInfoNote(annotatedPluginDocument);
        String errorMessage;
        // A non-null message means prediction or characteristic calculation failed. The oligo is
        // still returned, with the reason stored in a field.
        if ((errorMessage = errorMessageRef.get()) != null) {
            annotatedPluginDocument.setFieldValue(PrimerDocumentFields.CHARACTERISTICS_ERROR, errorMessage);
        }
        return Collections.singletonList(annotatedPluginDocument);
    }

    /**
     * Leaves the note set unchanged when the primerInfo type is not registered, but still saves
     * the notes fetched with creation allowed.
     */
    private static void addPrimerInfoNote(AnnotatedPluginDocument annotatedPluginDocument) {
        DocumentNoteType primerInfo = DocumentNoteUtilities.getNoteType("primerInfo");
        AnnotatedPluginDocument.DocumentNotes notes = annotatedPluginDocument.getDocumentNotes(true);
        if (primerInfo != null) {
            notes.setNote(primerInfo.createDocumentNote());
        }
        notes.saveNotes();
    }

    /**
     * Builds the oligo document from the whole template sequence; the extension only decides where
     * the annotated binding region starts.
     */
    private static OligoSequenceDocument createOligoDocument(NucleotideSequenceDocument template, boolean forwardElseProbe,
                                                             SequenceDocument extension, boolean generateCharacteristics,
                                                             AtomicReference<String> characteristicErrorRef,
                                                             TmOptions tmOptions, ProgressListener progressListener) {
        // A null extension counts as length zero, so the oligo is then the whole template.
        int extensionLength = Objects.nonNull(extension) ? extension.getSequenceLength() : 0;
        // Cleared so that only errors from this call remain.
        characteristicErrorRef.set(null);
        String templateSequenceString = template.getSequenceString();
        String oligoSequence = templateSequenceString.substring(extensionLength);
        // Template coordinates covering everything after the extension.
        Interval oligoInterval = new Interval(extensionLength, templateSequenceString.length());
        SequenceAnnotation newAnnotation = null;
        // The designer path runs when characteristics are wanted or when there is an extension to
        // account for; otherwise the fallback annotation is built directly.
        if (generateCharacteristics || extensionLength > 0) {
            newAnnotation = predictOligoAnnotation(oligoSequence, oligoInterval, characteristicErrorRef, forwardElseProbe, extension, tmOptions,
                    progressListener);
        }
        // predictOligoAnnotation never returns null, so this branch is reached only when the
        // designer path was skipped.
        if (newAnnotation == null) {
            newAnnotation = createFallbackAnnotation(oligoSequence, extension, forwardElseProbe ? OligoType.Forward : OligoType.Probe,
                    characteristicErrorRef);
        }
        // Whichever path produced it, the annotation takes the template's name. setAnnotations
        // below makes it the document's only annotation.
        newAnnotation.setName(template.getName());
        OligoSequenceDocument oligoSequenceDocument = new OligoSequenceDocument(template);
        oligoSequenceDocument.setAnnotations(Collections.singletonList(newAnnotation));
        return oligoSequenceDocument;
    }

    /**
     * Runs the primer designer for one oligo and always returns an annotation. It falls back to
     * createFallbackAnnotation if the designer throws DocumentOperationException or returns null
     * for the chosen slot.
     */
    public static SequenceAnnotation predictOligoAnnotation(String oligoSequence, Interval oligoInterval, AtomicReference<String> characteristicErrorRef,
                                                            boolean forwardElseProbe, SequenceDocument extension, TmOptions tmOptions,
                                                            ProgressListener progressListener) {
        characteristicErrorRef.set(null);
        SequenceAnnotation newAnnotation = null;
        // Three slots indexed by OligoType ordinal (forward 0, reverse 1, probe 2). Only the slot
        // for this oligo is filled; the others stay null.
        List<String> primers = Arrays.asList(null, null, null);
        List<Interval> sequenceIntervals = Arrays.asList(null, null, null);
        if (forwardElseProbe) {
            primers.set(OligoType.Forward.getOrdinal(), oligoSequence);
            sequenceIntervals.set(OligoType.Forward.getOrdinal(), oligoInterval);
        } else {
            primers.set(OligoType.Probe.getOrdinal(), oligoSequence);
            sequenceIntervals.set(OligoType.Probe.getOrdinal(), oligoInterval);
        }
        try {
            // The designer gets only the oligo bases, and the extension is passed separately. The
            // cast requires the extension to be a DefaultNucleotideSequence, such as the one
            // performOperation builds.
            List<SequenceAnnotation> calculateAnnotations = new PrimerDesigner(
                    new DefaultNucleotideSequence("New Oligo Operation", oligoSequence),
                    tmOptions)
                    .calculateAnnotations(primers, sequenceIntervals, new PrimerExtensions((DefaultNucleotideSequence) extension, null), null,
                            progressListener);
            // Reads the result back from the same slot that was filled.
            newAnnotation = forwardElseProbe ? calculateAnnotations.get(OligoType.Forward.getOrdinal()) :
                    calculateAnnotations.get(OligoType.Probe.getOrdinal());
        } catch (DocumentOperationException ex) {
            // The message is kept, and the fallback below may append its own error after it.
            characteristicErrorRef.set(ex.getMessage());
        }
        if (newAnnotation == null)
            newAnnotation = createFallbackAnnotation(oligoSequence, extension, forwardElseProbe ? OligoType.Forward : OligoType.Probe,
                    characteristicErrorRef);
        return newAnnotation;
    }

    /**
     * Builds an annotation without the designer, placed just after the extension in one-based
     * inclusive coordinates, and copies any computed characteristics onto it as qualifiers.
     */
    private static SequenceAnnotation createFallbackAnnotation(String oligoSequence, SequenceDocument extension,
                                                               OligoType oligoType, AtomicReference<String> characteristicErrorRef) {
        int extensionLength = Objects.nonNull(extension) ? extension.getSequenceLength() : 0;
        // With a 5-base extension and a 25-base oligo, the interval is 6 to 30, ending at the last
        // template base. The name is empty here; createOligoDocument sets it afterwards.
        SequenceAnnotation newAnnotation = new SequenceAnnotation("", oligoType.getSequenceAnnotationType(),
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(extensionLength + 1, extensionLength + oligoSequence.length())});
        try {
            // Each characteristic name and value becomes one qualifier. If the calculation throws,
            // the annotation is returned with no qualifiers.
            Map<String, String> characteristics = PrimerAnnotator.calculateCharacteristics(oligoSequence);
            for (Map.Entry<String, String> characteristicEntry : characteristics.entrySet()) {
                newAnnotation.setQualifier(characteristicEntry.getKey(), characteristicEntry.getValue());
            }
        } catch (RuntimeDocumentOperationException e) {
            // Appends after any earlier designer error on a new line, so both messages reach the
            // document field.
            String message = "";
            if (characteristicErrorRef.get() != null) {
                message = characteristicErrorRef.get() + "\n";
            }
            characteristicErrorRef.set(message + e.getMessage());
        }
        return newAnnotation;
    }
}
