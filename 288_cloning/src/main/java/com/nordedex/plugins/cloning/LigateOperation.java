/*
 * Joins nucleotide fragments end to end into one sequence, or closes a single fragment into a
 * circle, using the shared sequence concatenation options. getOptions returns concatenation
 * options when several fragments are selected and null for a single sequence. performOperation
 * reads null options as the circularize case and builds its own options with circularization on.
 * After adding the product through the callback, it records involved intervals both ways. Each
 * whole input fragment maps to the product. Each "Concatenated sequence" annotation on the product
 * maps back to the document named in its Source qualifier.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.operations.OperationSetup;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptionsFactory;
import com.nordedex.geneious.common.sequenceconcatenation.InputDocumentChecker;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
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

/**
 * Ligate fragments of DNA.
 */
public class LigateOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                CloningMenu.cloningActionOptions,
                new GeneiousActionOptions("Ligate Sequences...", "Ligate two or more fragments",
                                          IconUtilities.getIcons("ligate16.png", "ligate32.png")).setProOnly(true)
                        .setInPopupMenu(true, 0.3));
    }

    @Override
    public String getHelp() {
        return "Select two or more nucleotide fragments to ligate, or a single linear fragment to ligate into a circle";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences with no practical upper bound.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // getOptions reads the sequences to count them, so the documents must be loaded first.
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... fragmentDocuments) throws DocumentOperationException {
        // The fragment count alone decides whether options are returned.
        List<SequenceDocument> fragments = SequenceUtilities.getSequences(
                fragmentDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        ConcatenationOptions options = ConcatenationOptionsFactory.create(Arrays.asList(fragmentDocuments), false);
        if(fragments.size() == 1) { //Single sequence selected; it is circularised without options.
            // Null means no options; performOperation relies on null to choose circularizing over
            // joining.
            return null;
        }
        else {
            return options;
        }
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Built from an empty document list, with the same false flag as the per-selection
        // options.
        return ConcatenationOptionsFactory.create(Collections.<AnnotatedPluginDocument>emptyList(), false);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] fragments, ProgressListener progressListener, Options opt, SequenceSelection selection,
                                 OperationCallback callback) throws DocumentOperationException {
        OperationSetup.initialize();
        // Checks that the inputs are nucleotide sequences before any concatenation begins.
        InputDocumentChecker.check(Arrays.asList(fragments), SequenceDocument.Alphabet.NUCLEOTIDE,
                DocumentType.SEQUENCE_TYPE, false);

        // Non-null only in the circularize case, where the product keeps the input's name.
        String circularisedDocumentName = null;
        ConcatenationOptions ligationOptions = (ConcatenationOptions) opt;
        // Null options mean a single fragment was selected (see getOptions), so options are built
        // here from the fragments with circularization switched on.
        if (opt == null) { 
            circularisedDocumentName = fragments[0].getName();
            ligationOptions = ConcatenationOptionsFactory.create(Arrays.asList(fragments), false);
            ((SequenceConcatenationOptions) ligationOptions).setCircularize(true);
            ligationOptions.concatenate(ProgressListener.EMPTY);
        }
        // The cast requires a DefaultSequenceDocument, since setName and setDescription below are
        // called on it.
        DefaultSequenceDocument concatenatedFragments = (DefaultSequenceDocument)ligationOptions.concatenate(progressListener);
        if(circularisedDocumentName != null) {
            concatenatedFragments.setName(circularisedDocumentName);
        }

        // A circularized product's description is the input's description plus " (Circularized)".
        // For a ligation, a leading "Concatenation" is replaced, e.g. "Concatenation of A and B"
        // becomes "Ligation of A and B"; any other description is left unchanged.
        if (opt == null) {
            concatenatedFragments.setDescription(fragments[0].getDocument().getDescription() + " (Circularized)");
        } else if (concatenatedFragments.getDescription().startsWith("Concatenation")) {
            concatenatedFragments.setDescription("Ligation"+concatenatedFragments.getDescription().substring("Concatenation".length()));
        }
        // Stores the option values as XML under the element name "x", for actively linked
        // descendants of the fragments.
        callback.setOptionsForActivelyLinkedDescendants(ligationOptions.valuesToXML("x"), Arrays.asList(fragments), Collections.<String>emptyList());
        // The product's URN from this wrapper is the target of the interval links below.
        AnnotatedPluginDocument ligatedFragments = callback.addDocument(concatenatedFragments, false, ProgressListener.EMPTY);

        //mark the entirety of each fragment as having been used in the creation of the ligation product
        for(AnnotatedPluginDocument fragment : fragments) {
            PluginDocument doc = fragment.getDocument();
            if(doc instanceof SequenceDocument) {
                // Each fragment is linked as a whole, from 0 to its length; a 500-base fragment
                // gives bounds 0 and 500.
                int length = ((SequenceDocument)doc).getSequenceLength();

                callback.addInvolvedIntervals(
                        fragment.getURN(),
                        ligatedFragments.getURN(),
                        Collections.singletonList(CloningUtilities.createSelectionInterval(0, 0, length)));
            }
        }

        //mark the fragments that were used in the resulting document
        if(ligatedFragments.getDocument() instanceof DefaultSequenceDocument) {
            DefaultSequenceDocument doc = (DefaultSequenceDocument)ligatedFragments.getDocument();
            List<SequenceAnnotation> sourceAnnotations = SequenceUtilities.getAnnotationsOfType(doc, "Concatenated sequence", true);

            for(SequenceAnnotation annotation : sourceAnnotations) {
                URN fragmentUrn = getSourceUrn(annotation);
                // Annotations with no usable Source qualifier are skipped.
                if(fragmentUrn != null) {
                    callback.addInvolvedIntervals(ligatedFragments.getURN(), fragmentUrn, toSelectionIntervals(annotation.getIntervals()));
                }
            }
        }
    }

    private URN getSourceUrn(SequenceAnnotation annotation) {
        String qualifier = annotation.getQualifierValue("Source");
        // A missing or empty qualifier yields null, and the caller then skips the annotation.
        if(qualifier == null || qualifier.isEmpty()) {
            return null;
        }

        try {
            // Removes either reference prefix and trims, leaving only the URN text to parse.
            return new URN(qualifier.replace("strongReferenceToDocument: ", "").replace("referenceToDocument: ", "").trim());
        } catch (MalformedURNException e) {
            // A malformed value prints a stack trace and returns null, so that annotation is
            // skipped rather than failing the operation.
            e.printStackTrace();
            return null;
        }
    }

    private List<SequenceSelection.SelectionInterval> toSelectionIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceSelection.SelectionInterval> selections = new ArrayList<SequenceSelection.SelectionInterval>();

        for(SequenceAnnotationInterval interval : intervals) {
            // Subtracts 1 from the start and keeps the end, matching the 0-to-length form used for
            // whole fragments; an annotation from 1 to 100 gives bounds 0 and 100.
            selections.add(CloningUtilities.createSelectionInterval(0, interval.getFrom() - 1, interval.getTo()));
        }

        return selections;
    }

    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> selectedDocuments, List<AnnotatedPluginDocument> alldocuments) throws DocumentOperationException {
        // Options are rebuilt from the current selection; a single selection gives null, so saved
        // values are ignored and circularization follows.
        Options options = getOptions(selectedDocuments);
        if(options == null) {
            return null;
        }
        // Saved values are applied over the freshly built defaults.
        options.valuesFromXML(optionsElement);
        return options;
    }
}
