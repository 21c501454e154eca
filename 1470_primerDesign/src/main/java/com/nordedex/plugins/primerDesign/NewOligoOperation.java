/*
 * Turns one selected nucleotide sequence into a single oligo document. performOperation validates
 * the input, uses the start of at most one non-empty residue selection as the binding offset,
 * reads two hidden options, and passes them to createOligoDocument. That method either builds a
 * characteristics annotation, which is only attempted for binding sequences of up to 60 bases, or
 * falls back to a plain annotation spanning the binding region. Characterisation failures do not
 * abort the operation: their message comes back through an AtomicReference and is written into an
 * error field on the returned document, which also gets a primerInfo note when that note type is
 * registered.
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
import com.nordedex.plugins.primerDesign.text.PrimerDesignText;

import java.util.ArrayList;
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
        // The 1, 1 bounds restrict the operation to exactly one nucleotide sequence document.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)};
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // Anonymous subclass whose instance initializer adds two boolean options and hides them,
        // together with the inherited type option, so the user cannot change them. By default
        // characteristics are generated and the oligo is a primer. performOperation reads these
        // values by the same keys, so the key strings must stay in sync.
        return new CharacteristicsOptions() {
            {
                List<Options.Option<?, ?>> optionsToHide = new ArrayList<Options.Option<?, ?>>();
                optionsToHide.add(addBooleanOption("disableGenerateCharacteristicsOption", "Don't generate characteristics", false));
                optionsToHide.add(addBooleanOption("primerElseProbeOption", "Primer (else probe)", true));
                optionsToHide.add(getOption("typeComboBoxOption"));

                for(Options.Option<?, ?> option : optionsToHide) {
                    option.setVisible(false);
                }
            }
        };
    }
    
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options, SequenceSelection selection) throws DocumentOperationException {
        // Re-checks the input here because this method can be reached without going through the
        // selection signature.
        if(docs.length != 1 || !NucleotideSequenceDocument.class.isAssignableFrom(docs[0].getDocumentClass())) {
            throw new DocumentOperationException("This operation expects a single Nucleotide Sequence Document only.");
        }
        NucleotideSequenceDocument document = (NucleotideSequenceDocument) docs[0].getDocument();
        // An empty sequence is rejected, so no zero-length oligo or annotation interval is ever
        // built.
        if(document.getCharSequence().length() == 0) {
            throw new DocumentOperationException("Cannot create an oligo of empty length");
        }

        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(true);
        if(intervals.size() > 1) {
            throw new DocumentOperationException("This operation expects at most one selection for binding region, found " + intervals.size());
        }

        Interval bindingRegionInterval = null;
        if(intervals.size() != 0) {
            SequenceSelection.SelectionInterval selectionInterval  = intervals.get(0);
            Interval interval = selectionInterval.getResidueInterval();
            // A zero-length selection counts as no selection, so the binding offset stays 0 and
            // the whole sequence is used.
            if(interval.getLength() > 0) {
                bindingRegionInterval = interval;
            }
        }
        // Only the selection start is used; the oligo's binding part runs from there to the end of
        // the sequence. For example, an offset of 5 on a 30-base sequence gives a 25-base binding
        // sequence annotated as 6..30.
        int bindingOffset = bindingRegionInterval == null ? 0 : bindingRegionInterval.getMin();

        boolean isPrimer = (Boolean) options.getValue("primerElseProbeOption");
        boolean characterise = !(Boolean)options.getValue("disableGenerateCharacteristicsOption");

        AtomicReference<String> errorMessage = new AtomicReference<String>();
        // The cast assumes the options object was produced by getOptions above.
        OligoSequenceDocument oligoDocument = createOligoDocument(document, isPrimer, bindingOffset, characterise, errorMessage, ((CharacteristicsOptions)options).getTmOptions(), progressListener);

        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(oligoDocument);
        addPrimerNote(apd);
        String error;
        // The reference is non-null only when characterisation threw a non-cancel error or the
        // sequence exceeded the length limit.
        if((error = errorMessage.get()) != null) {
            apd.setFieldValue(PrimerDesignText.ERROR_FIELD, error);
        }


        return Collections.singletonList(apd);
    }

    private static void addPrimerNote(AnnotatedPluginDocument apd) {
        DocumentNoteType primerInfoType = DocumentNoteUtilities.getNoteType("primerInfo");
        AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
        if (primerInfoType != null) {
            notes.setNote(primerInfoType.createDocumentNote());
        }
        notes.saveNotes();
    }

    /**
     * Creates an {@link com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument} from the given input.
     *
     * @param namedSequenceDocument The sequence document that the oligo will be created from.  Will be used as a source
     *                              for the name and the sequence of the resulting oligo
     * @param isPrimer Indicates whether the oligo should be a primer or a probe.
     * @param bindingOffset The number of bases into the <code>sequence</code> where the binding region of the oligo
     *                      will begin.
     * @param characterise Indicates whether the oligo should be have characteristics added.
     * @param errorMessage An {@link com.nordedex.geneious.publicapi.plugin.DocumentOperationException} may be thrown hence this variable
     *                     can be inspected for an error.
     * @param primerTmOptions Settings for primer melting point calculations
     * @param progressListener Listens for changes in progress. If cancelled this method will throw
     *                         {@link com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled}
     * @return The newly created oligo
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled
     */
    public static OligoSequenceDocument createOligoDocument(NucleotideSequenceDocument namedSequenceDocument, boolean isPrimer, int bindingOffset,
                                                            boolean characterise, AtomicReference<String> errorMessage, TmOptions primerTmOptions, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // Clears any message left in a reused reference, so a stale error is not reported for this
        // oligo.
        errorMessage.set(null);

        // bindingOffset must lie between 0 and the sequence length; otherwise substring throws
        // StringIndexOutOfBoundsException.
        String sequence = namedSequenceDocument.getSequenceString().substring(bindingOffset);
        SequenceAnnotation annotation = null;
        if(characterise) {
            annotation = createOligoAnnotation(sequence,
                    errorMessage, isPrimer, bindingOffset, primerTmOptions, progressListener);
        }
        // createOligoAnnotation always returns an annotation because it falls back itself, so this
        // branch only runs when characterisation is switched off.
        if(annotation == null) {
            annotation = createFallbackAnnotation(sequence, bindingOffset, isPrimer ? OligoType.Forward : OligoType.Probe);
        }
        // The source document's name replaces whatever name the characteristics or fallback
        // annotation carried.
        annotation.setName(namedSequenceDocument.getName());
        
        // The oligo is built from the whole source document, while its only annotation covers just
        // the binding region; setAnnotations leaves that single annotation as the oligo's
        // annotation list.
        OligoSequenceDocument oligoDocument = new OligoSequenceDocument(namedSequenceDocument);
        oligoDocument.setAnnotations(Collections.singletonList(annotation));
        return oligoDocument;

    }

    /**
     * Never returns null. Any reason characterisation was skipped or failed is left in
     * errorMessage, and a fallback annotation is returned instead.
     */
    public static SequenceAnnotation createOligoAnnotation(String sequence, AtomicReference<String> errorMessage, boolean isPrimer, int bindingOffset,
                                                           TmOptions primerTmOptions, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        errorMessage.set(null);
        SequenceAnnotation annotation;
        // Characteristics are only calculated for oligos of up to 60 bases
        if(sequence.length() <= 60) {
            try {
                annotation = CharacteristicsAnnotationGenerator.createCharacteristicsAnnotation(sequence, isPrimer, bindingOffset, primerTmOptions, progressListener);
            } catch(DocumentOperationException.Canceled canceled) {
                throw canceled;
            } catch(DocumentOperationException e) {
                errorMessage.set(e.getMessage());
                annotation = null;
            }
        } else {
            String oligoKind = isPrimer ? "Primer" : "Probe";
            // Produces "Primer " or "Probe " followed by the shared too-long text.
            errorMessage.set(oligoKind + " " + PrimerDesignText.TOO_LONG_MESSAGE);
            annotation = null;
        }
        if(annotation == null) {
            annotation = createFallbackAnnotation(sequence, bindingOffset, isPrimer ? OligoType.Forward : OligoType.Probe);
        }
        return annotation;
    }

    /**
     * The annotation interval is 1-based and inclusive. For example, offset 0 and a 20-base
     * sequence give 1..20, and offset 5 gives 6..25. It starts with an empty name, which
     * createOligoDocument overwrites.
     */
    public static SequenceAnnotation createFallbackAnnotation(String sequence, int bindingOffset, OligoType type) {
        SequenceAnnotation annotation = new SequenceAnnotation("", type.getSequenceAnnotationType(),
                new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(bindingOffset + 1, bindingOffset + sequence.length())});
        for(Map.Entry<?, ?> entry : OutputConverter.getSequenceQualifiers(sequence).entrySet()) {
            // Keys and values from the qualifier map are cast to String, so the map must hold only
            // strings.
            annotation.setQualifier((String) entry.getKey(), (String) entry.getValue());
        }
        return annotation;
    }
}
