/*
 * Joins selected nucleotide sequences into one ligated sequence, or circularizes a single linear
 * sequence, by reusing the host's sequence concatenation options. getOptions signals the
 * single-sequence case by returning null. performOperation then builds its own circular
 * concatenation instead of using user options. After the output is added, the callback records the
 * options for linked descendants and the intervals that connect input, output and source
 * sequences.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptionsFactory;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithSequenceRegions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class LigateOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
            return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                    new GeneiousActionOptions("Ligate Sequences...",
                            "Ligate two or more fragments",
                            IconUtilities.getIcons("ligate16.png",
                                    "ligate32.png")).setProOnly(true).setInPopupMenu(true, 0.3));
    }

    public String getHelp() {
        return "Select two or more nucleotide fragments to ligate, or a single linear fragment to ligate into a circle";
    }

    /**
     * Accepts one or more nucleotide sequences; the upper bound is effectively unlimited.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Documents must be loaded first because getOptions reads the sequences themselves to count
     * them.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    /**
     * Returns null when only one nucleotide sequence is selected, which performOperation treats as
     * the circularize case; with two or more, the returned concatenation options let the user
     * arrange the join. The options object is built in both cases but is only returned when there
     * are several sequences.
     */
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        final List<SequenceDocument> sequenceDocuments = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        final ConcatenationOptions options = ConcatenationOptionsFactory.createOptions(Arrays.asList(documents), false);
        if(sequenceDocuments.size() == 1) {
            return null;
        }else {
            return options;
        }
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Built over an empty document list so that general options can exist without any
        // selection.
        ConcatenationOptions result = ConcatenationOptionsFactory.createOptions(Collections.<AnnotatedPluginDocument>emptyList(), false);
        return result;
    }

    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options,
                                 SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        OperationPreconditions.check();
        // Rejects input that is not nucleotide sequence data before any concatenation is
        // attempted.
        SequenceConcatenationUtilities.validateInput(Arrays.asList(annotatedDocuments), SequenceDocument.Alphabet.NUCLEOTIDE, DocumentType.SEQUENCE_TYPE, false);
        final ConcatenationOptions options = (ConcatenationOptions)_options;

        String documentName = null;
        ConcatenationOptions concatenationOptions = options;
        // Null options means getOptions saw a single sequence; the output keeps that input's name,
        // and fresh options are forced circular so the fragment closes on itself.
        if(_options == null) { // single fragment case
            documentName = annotatedDocuments[0].getName();
            concatenationOptions = ConcatenationOptionsFactory.createOptions(Arrays.asList(annotatedDocuments), false);
            ((SequenceConcatenationOptions)(Object)concatenationOptions).setCircular(true);
            // This first concatenation runs without progress reporting or an operation record, and
            // its result is discarded; the output comes from the call below.
            concatenationOptions.concatenate(ProgressListener.EMPTY, null);
        }

        // The cast assumes concatenation produces a DefaultSequenceDocument, which is needed for
        // the name and description setters used next.
        final DefaultSequenceDocument outputSequence = (DefaultSequenceDocument)concatenationOptions.concatenate(progressListener, callback.getOperationRecordUrn());

        if(documentName != null) {
            outputSequence.setName(documentName);
        }

        String description = null;
        if(_options == null) { // single fragment case
            description = annotatedDocuments[0].getDocument().getDescription() + " (Circularized)";
            outputSequence.setDescription(description);
        }else if(outputSequence.getDescription().startsWith("Concatenation")) { //reword concatenation to ligation.
            description = "Ligation" + outputSequence.getDescription().substring("Concatenation".length());
            outputSequence.setDescription(description);
        }

        // Saves the options used, including the forced circular setting in the single case, under
        // the element name "x" for descendants linked to the inputs, with no hidden documents.
        callback.setOptionsForActivelyLinkedDescendants(concatenationOptions.valuesToXML("x"), Arrays.asList(annotatedDocuments), Collections.<AnnotatedPluginDocument>emptyList());

        AnnotatedPluginDocument outputDocument = callback.addDocument(outputSequence, false, ProgressListener.EMPTY);

        // Links each input sequence to the output through an interval built from the input's full
        // length, for example 0 to 2500 for a 2500-base fragment; non-sequence inputs are skipped.
        for(AnnotatedPluginDocument input : annotatedDocuments) {
            final PluginDocument inputDocument = input.getDocument();
            if(inputDocument instanceof SequenceDocument) {
                int length = ((SequenceDocument)inputDocument).getSequenceLength();
                callback.addInvolvedIntervals(input.getURN(), outputDocument.getURN(), Collections.singletonList(CloningUtilities.createSelectionInterval(0, 0, length)));
            }
        }

        if(outputDocument.getDocument() instanceof DefaultSequenceDocument) {
            // Each Fragment annotation that carries a source sequence reference maps its intervals
            // on the output back to that source, so the output can be traced to each original
            // piece.
            final List<SequenceAnnotation> fragmentAnnotations = SequenceUtilities.getAnnotationsOfType((DefaultSequenceDocument)outputDocument.getDocument(), "Fragment", true);
            for(SequenceAnnotation fragment : fragmentAnnotations) {
                URN sourceSequenceUrn = getSourceUrn(fragment);
                if(sourceSequenceUrn != null) {
                    callback.addInvolvedIntervals(outputDocument.getURN(), sourceSequenceUrn,
                            toSelectionIntervals(fragment.getIntervals()));
                }
            }
        }
    }

    /**
     * Yields null when the annotation has no "Source Sequence" qualifier, and the caller then
     * skips that fragment.
     */
    private URN getSourceUrn(SequenceAnnotation fragment) {
        UrnWithSequenceRegions sourceUrnInfo = fragment.getUrnQualifierValue("Source Sequence");
        return sourceUrnInfo != null ? sourceUrnInfo.getUrn() : null;
    }

    /**
     * Produces one selection interval per annotation interval, in the same order, with 0 as the
     * first argument; an empty interval list gives an empty selection.
     */
    private List<SequenceSelection.SelectionInterval> toSelectionIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceSelection.SelectionInterval> selection = new ArrayList<SequenceSelection.SelectionInterval>();
        for(SequenceAnnotationInterval annotationInterval : intervals) {
            selection.add(CloningUtilities.createSelectionInterval(0, annotationInterval.asInterval()));
        }
        return selection;
    }

    /**
     * Rebuilds options for the given documents and then restores the saved values from XML; in the
     * single-sequence case it returns null, so no saved values are applied.
     */
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> hiddenDocuments) throws DocumentOperationException {
        final Options options = getOptions(documents);
        if(options == null) {
            return null;
        }
        options.valuesFromXML(optionsXML);
        return options;
    }
}
