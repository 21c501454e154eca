/*
 * Wraps a document operation so that, for a single alignment, its options gain an Exclude masked
 * sites checkbox and a choice of annotation track whose Masked regions are removed before the tree
 * is built. The wrapped operation's own options are nested as a child under
 * TREE_BUILDING_OPTIONS_KEY, and the perform methods unwrap that child before delegating. When
 * exclusion is on, performOperation strips the masked columns from the input alignment and runs
 * the wrapped operation on the stripped copy. Each result document is intercepted so that the
 * unstripped sequences, consensus annotations and tracks from the original alignment are written
 * back into the tree before it is passed on.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperOperation;
import com.nordedex.plugins.stripalignmentcolumns.MaskedColumnStripper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A DocumentOperation wrapper that enables options for excluding alignment masks from tree-building operations.
 *
 */
public class TreeDocumentOperationWrapper extends DocumentOperation.Wrapper {

    /**
     * Receives every delegated call; its unique id also forms this wrapper's id.
     */
    private DocumentOperation wrappedOperation;

    //Text for help button dialog
    private static final String maskingHelpText = "<html><h3>Alignment Masking</h3>Selecting this option will exclude " +
            "specified regions of your alignment from your phylogenetic inference.  Typically you might exclude sites " +
            "that can\u2019t be unambiguously aligned, such that the homology of the character states at that site is " +
            "in question.<br><br>Add Masked annotations to the consensus sequence to mark the regions of an alignment " +
            "that you want tree builders to ignore when you infer trees.  You can add multiple alternative masks to an " +
            "alignment by adding Masked annotations to separate tracks.  When building a tree, only the regions " +
            "annotated in the specified track will be excluded.<br><br>To add Masked annotations to your alignment, " +
            "you can manually select regions of the consensus sequence and click &ldquo;Add Annotation&rdquo; on the " +
            "toolbar, or automatically generate Masked annotations with the <i>Mask Alignment</i> tool. You can also " +
            "import masks defined in NEXUS files as EXSETs.<br><br>See the <a href=\""+ AppBuild.instance.getManualUrl() + "\">" +
            Geneious.getName() + " Manual</a> for more information.</html>";


    /**
     * These option fields hold the controls from the most recent buildMaskingOptions call. The
     * change listener added there reads stripMaskedOption and exclusionLabelOption through these
     * fields when it fires.
     */
    private Options.BooleanOption stripMaskedOption=null;
    private Options.Option maskedTrackOption;

    /**
     * These keys match the names given to the checkbox and the combo box in buildMaskingOptions,
     * so option values are read back by these strings.
     */
    public static final String STRIP_MASKED_KEY = "stripMasked";
    public static final String MASKED_TRACK_KEY = "maskedTrack";
    public static final String TREE_BUILDING_OPTIONS_KEY = "treeBuildingOptions";

    public static final String UNIQUE_ID_PREFIX = "TreeDocumentOperationWrapper_";
    /**
     * Sentinel mask name used by getGeneralOptions, where there is no document to read tracks
     * from; it produces the checkbox without a track combo.
     */
    private static final String NOT_A_TRACK_KEY = "NotATrack_GeneralOptions";

    /**
     *  IDs of operations for which excluding masked sites affects site numbering of custom blocks. Only non-wrapped IDs should be put here.
     */
    private static final List<String> KNOWN_TREE_OPERATIONS = Arrays.asList(
            "mrbayes.plugin.MrBayesDocumentOperation",
            "com.nordedex.plugins.paup.PaupDocumentOperation",
            "RAxML_Nordedex_Ltd"
    );

    private Options.LabelOption exclusionLabelOption=null;

    /**
     * The wrapped operation goes both to the superclass and to the local field.
     */
    protected TreeDocumentOperationWrapper(DocumentOperation wrappedOperation) {
        super(wrappedOperation);
        this.wrappedOperation = wrappedOperation;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = wrappedOperation.getOptions(documents);

        // Masking options are added only for exactly one alignment, and only when the wrapped
        // operation's selection is not more general than one same-taxa trees document. Otherwise
        // the wrapped options are returned as they are, with no child nesting.
        if (documents.length == 1 && DocumentType.isAlignment(documents[0]) && !isGeneralSelection(wrappedOperation)) {
            return buildMaskingOptionsForDocuments(documents, options);
        }
        return options;
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        // Applies the same rule as the varargs overload, with the documents taken from the
        // operation input.
        Options options = wrappedOperation.getOptions(operationInput);

        AnnotatedPluginDocument[] documents = operationInput.getInputDocumentsArray();
        if (documents.length == 1 && DocumentType.isAlignment(documents[0]) && !isGeneralSelection(wrappedOperation)) {
            return buildMaskingOptionsForDocuments(documents, options);
        }
        return options;
    }

    private Options buildMaskingOptionsForDocuments(AnnotatedPluginDocument[] documents, Options options) throws DocumentOperationException {
        // The track names come from the alignment's masked tracks; buildMaskingOptions may add to
        // this list when it is empty.
        return buildMaskingOptions(MaskedColumnStripper.getMaskedTrackNames((SequenceAlignmentDocument) documents[0].getDocument()), options);
    }

    /**
     * Builds a new outer Options containing one row with the checkbox, an optional track combo and
     * a help button, an optional warning row, and the wrapped options attached as a child. A null
     * wrapped options is replaced by an empty Options, so the child always exists. There are three
     * cases: no masks disables the checkbox, the sentinel alone gives a checkbox with no combo,
     * and otherwise a combo lists each mask with the first one selected.
     */
    private Options buildMaskingOptions(List<String> masks, Options options) throws DocumentOperationException {
        if (options == null) {
            options = new Options(getClass());
        }
        Options maskedSitesOptions = new Options(getClass());
        maskedSitesOptions.beginAlignHorizontally(null, false);
        // Empty labels that fill the space at both ends of the row centre the controls between
        // them.
        maskedSitesOptions.addLabel("").setFillHorizontalSpace(true);
        stripMaskedOption = maskedSitesOptions.addBooleanOption("stripMasked", "Exclude masked sites:", false);
        // A disabled checkbox reports false, so stripping cannot be switched on when there are no
        // masks.
        stripMaskedOption.setDisabledValue(false);
        stripMaskedOption.setDescription("Excludes sites with Masked annotations on the consensus sequence when building the tree.");
        if(masks.isEmpty()) {
            // With no masked tracks, the placeholder No Track is added and the checkbox is
            // disabled; no combo is built in this branch.
            masks.add("No Track");
            stripMaskedOption.setEnabled(false);
        } else if(masks.size() == 1 && masks.get(0).equals(NOT_A_TRACK_KEY)) {
            // General options have no document, so no combo is offered, and maskedTrackOption is
            // cleared so that a combo from an earlier build is not kept.
            this.maskedTrackOption = null;
        } else {
            List<Options.OptionValue> optionValueList = new ArrayList<Options.OptionValue>();
            for (String maskName : masks) {
                optionValueList.add(new Options.OptionValue(maskName, maskName));
            }

            // Each entry uses the track name as both its value and its label, so the stored value
            // is the name that restoreStrippedColumns compares track names against.
            maskedTrackOption = maskedSitesOptions.addComboBoxOption("maskedTrack", "", optionValueList, optionValueList.get(0));

            // A single track leaves nothing to choose, so the combo is shown disabled with that
            // track selected.
            if (optionValueList.size() == 1) {
                maskedTrackOption.setEnabled(false);
            }
            maskedTrackOption.setPreferredWidth(150);
            // The combo is enabled only while the checkbox is ticked.
            stripMaskedOption.addDependent(maskedTrackOption, true);
        }
        maskedSitesOptions.addHelpButtonOption("Exclude Masked Sites", maskingHelpText);
        maskedSitesOptions.addLabel("").setFillHorizontalSpace(true);
        maskedSitesOptions.endAlignHorizontally();

        //add warning label
        if(isKnownTreeOperation(wrappedOperation)) {
            maskedSitesOptions.beginAlignHorizontally();
            maskedSitesOptions.addLabel("").setFillHorizontalSpace(true);
            exclusionLabelOption = maskedSitesOptions.addLabelWithIcon("<html><i>Excluding masked sites will affect " +
                    "site numbering for custom blocks</i></html>", StandardIcons.warning.getIcons());
            // The warning about custom block numbering is shown only for ids in
            // KNOWN_TREE_OPERATIONS and starts hidden. The listener below shows it while the
            // checkbox is ticked and hides it again when the checkbox is cleared.
            exclusionLabelOption.setVisible(false);
            maskedSitesOptions.addLabel("").setFillHorizontalSpace(true);
            maskedSitesOptions.endAlignHorizontally();
            stripMaskedOption.addChangeListener(() -> exclusionLabelOption.setVisible((Boolean)stripMaskedOption.getValue()));
        }

        // The wrapped operation's options live under TREE_BUILDING_OPTIONS_KEY; performOperation
        // and getTreeBuildingOptions read them back from there.
        maskedSitesOptions.addChildOptions(TREE_BUILDING_OPTIONS_KEY, "", "", options);
        return maskedSitesOptions;
    }

    /**
     * Returns an empty string when exclusion is off; otherwise returns the selected track name
     * stored under MASKED_TRACK_KEY.
     */
    private String getMaskedTrackName(Options options) {
        if(!isStripMaskedEnabled(options)) {
            return "";
        }

        return options.getValueAsString(MASKED_TRACK_KEY);

    }

    private boolean isStripMaskedEnabled(Options options) {
        // The value is null when the checkbox is absent, as when masking options were never built,
        // and that counts as off. Only Boolean true counts as on.
        Object isStripMasked = options.getValue(STRIP_MASKED_KEY);
        return isStripMasked != null && isStripMasked.equals(true);
    }

    private boolean isGeneralSelection(DocumentOperation operation) {
        // Compares the wrapped operation's selection signatures with a signature that accepts
        // exactly one SameTaxaTreesDocument.
        return DocumentSelectionSignature.isMoreGeneral(operation.getSelectionSignatures(), new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
        });
    }

    private boolean isKnownTreeOperation(DocumentOperation operation) {
        // Matches the wrapped operation's unique id exactly against the list.
        return KNOWN_TREE_OPERATIONS.contains(operation.getUniqueId());
    }
    /**
     * There are two paths. With exclusion on, the first input is replaced by its stripped copy and
     * results pass through restoringCallback. With exclusion off, the wrapped operation runs on
     * the inputs and callback as given, with only the options unwrapped.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] inputDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {

        if (isStripMaskedEnabled(options)) {
            final String mask = getMaskedTrackName(options);
            final AnnotatedPluginDocument originalDocument = inputDocuments[0];
            // Progress is split so that 10% goes to stripping and 90% goes to the wrapped
            // operation.
            CompositeProgressListener strippingProgress = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});
            // The stripped copy replaces entry 0 in the caller's array, while originalDocument
            // keeps the unstripped alignment for restoring later; only the first input is
            // stripped.
            inputDocuments[0] = MaskedColumnStripper.stripMaskedColumns(Collections.singletonList(inputDocuments[0]), mask, true, strippingProgress).get(0);
            // Moves progress on to the second subtask, the 90% share given to the wrapped
            // operation.
            strippingProgress.beginNextSubtask();


            // Each result the wrapped operation adds is restored against the original alignment
            // before it is forwarded, so the forwarded document already holds the full columns.
            // Restoring is skipped once the progress listener is cancelled.
            OperationCallback restoringCallback = new OperationCallback.Wrapper(callback) {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete, ProgressListener progressListener) throws DocumentOperationException {
                    if (!progressListener.isCanceled()) {
                        restoreStrippedColumns(originalDocument, mask, document);
                    }
                    return super.addDocument(document, dontSelectDocumentWhenComplete, progressListener);
                }
            };
            // Exclusion being on means masking options were built, so the wrapped options are
            // taken directly from the child under TREE_BUILDING_OPTIONS_KEY.
            wrappedOperation.performOperation(inputDocuments, strippingProgress,
                    (Options)options.getChildOptions().get(TREE_BUILDING_OPTIONS_KEY),
                    sequenceSelection,
                    restoringCallback
            );

        } else {
            // Falls back to the options themselves when no child exists, which is the case when
            // masking options were never added.
            Options treeBuildingOptions = getTreeBuildingOptions(options);
            wrappedOperation.performOperation(inputDocuments, progressListener, treeBuildingOptions, sequenceSelection, callback);
        }
    }


    /**
     * Returns the inner unique id when the wrapped operation is a WrapperOperation, and the inner
     * class name for any other operation.
     */
    public String getWrappedOperationId() {
        if (wrappedOperation instanceof WrapperOperation) {
            return ((WrapperOperation) wrappedOperation).getUniqueId();
        }
        return wrappedOperation.getClass().getName();
    }

    private static Options getTreeBuildingOptions(Options options) {
        Map<String, Options> childOptions = options.getChildOptions();
        // Uses the child only when it is present; otherwise the given options are returned
        // unchanged.
        if (childOptions != null && !childOptions.isEmpty() && childOptions.containsKey(TREE_BUILDING_OPTIONS_KEY)) {
            return childOptions.get(TREE_BUILDING_OPTIONS_KEY);
        }
        return options;
    }

    /**
     * This overload never strips columns: it only unwraps the options and delegates.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        return wrappedOperation.performOperation(documents, progressListener, getTreeBuildingOptions(options));
    }


    /**
     * Acts only on a result that is an editable PhylogenyDocument; other documents are left as
     * they are. Each tree sequence is matched by name to the original alignment and gets back its
     * unstripped residues, annotations and graph, plus either the original referenced document or
     * the original's tracks. Consensus annotations and tracks are then copied with Masked
     * annotations handled according to the chosen track, the description is extended, and the
     * document is saved.
     */
    private void restoreStrippedColumns(AnnotatedPluginDocument originalAlignment, String maskedTrack, AnnotatedPluginDocument sourceTree) throws DocumentOperationException {
        if(sourceTree.getDocument() instanceof PhylogenyDocument) {
            PhylogenyDocument resultTree = (PhylogenyDocument)sourceTree.getDocument();
            SequenceAlignmentDocument beforeAlignmentDoc = (SequenceAlignmentDocument) originalAlignment.getDocument();

            // Sequence names are the key that joins tree and alignment; when names are duplicated,
            // the last index wins.
            Map<String, Integer> nameToIndex = new HashMap<String, Integer>();
            for(int i = 0; i < beforeAlignmentDoc.getNumberOfSequences(); i++) {
                nameToIndex.put(beforeAlignmentDoc.getSequence(i).getName(), i);
            }

            if(resultTree.isEditable()) {
                List<SequenceDocument> treeSequences = resultTree.getSequences();
                for(int i = 0; i < treeSequences.size(); i++) {
                    SequenceDocument treeSequence = treeSequences.get(i);
                    int alignIdx = nameToIndex.get(treeSequence.getName());
                    SequenceDocument beforeSequence = beforeAlignmentDoc.getSequence(alignIdx);
                    // The unstripped residues replace the stripped ones, and a graph is passed
                    // only when the original sequence is a NucleotideGraph.
                    resultTree.updateSequence(i, beforeSequence.getCharSequence(), beforeSequence.getSequenceAnnotations(), beforeSequence instanceof NucleotideGraph ? (NucleotideGraph) beforeSequence : null, false);
                    AnnotatedPluginDocument referencedDocument = beforeAlignmentDoc.getReferencedDocument(alignIdx);
                    if(referencedDocument != null) {
                        resultTree.setReferencedDocument(i, referencedDocument);
                    }else {
                        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(beforeSequence);
                        // The tree sequence's track manager is used only when the sequence
                        // provides one.
                        SequenceTrack.Manager seqTrackManager = treeSequence instanceof SequenceTrack.Manager.Provider ? ((SequenceTrack.Manager.Provider) treeSequence).getTrackManager(false) : null;

                        if(trackManager != null && seqTrackManager != null) {
                            // The track list is copied before removal, so tracks are not removed
                            // from the same list being iterated.
                            List<SequenceTrack> randomTracks = new ArrayList<SequenceTrack>(seqTrackManager.getTracks());
                            for(SequenceTrack track : randomTracks) {
                                seqTrackManager.removeTrack(track);
                            }

                            List<SequenceTrack> alignTracks = trackManager.getTracks();
                            for(SequenceTrack track : alignTracks) {
                                seqTrackManager.addTrack(track);
                            }
                        }
                    }
                }

                // For No Track, all consensus annotations, Masked ones included, are copied when
                // the tree allows it. For a named track, Masked annotations are dropped from the
                // consensus, and only that track's masks come back through the track copies below.
                if(maskedTrack.equals("No Track")) {
                    if(resultTree.canSetAnnotationsOnConsensus()) {
                        resultTree.setAnnotationsOnConsensus(beforeAlignmentDoc.getAnnotationsOnConsensus());
                    }
                } else {
                    List<SequenceAnnotation> filteredList = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> consensusAnnotations = beforeAlignmentDoc.getAnnotationsOnConsensus();
                    for(SequenceAnnotation annot : consensusAnnotations) {
                        if(!annot.getType().equalsIgnoreCase("Masked")) {
                            filteredList.add(annot);
                        }
                    }
                    resultTree.setAnnotationsOnConsensus(filteredList);
                }

                //set tracks
                SequenceTrack.Manager maskManager = ((SequenceTrack.Manager.Provider)beforeAlignmentDoc).getTrackManager(true);
                if(maskManager != null) {
                    for(SequenceTrack track : maskManager.getTracks()) {
                        // Each original track is copied without annotations and then refilled: the
                        // chosen mask track keeps all of its annotations, while every other track
                        // keeps everything except Masked annotations.
                        SequenceTrack newTrack = track.createCopyWithoutAnnotations();
                        List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                        if(track.getName().equals(maskedTrack)) {
                            //copy only the mask
                            if(annotations != null) {
                                newTrack.setAnnotations(annotations);
                            }
                        } else {

                            //filter out masks
                            List<SequenceAnnotation> filteredAnnotations = new ArrayList<SequenceAnnotation>();
                            for(SequenceAnnotation a : annotations) {
                                if(!a.getType().equalsIgnoreCase("Masked")) {
                                    filteredAnnotations.add(a);
                                }
                            }
                            newTrack.setAnnotations(filteredAnnotations);
                        }
                        //if there is a track with only a mask and we selected noTrack then newTrack will have no annotations, thus we don't wanna add it
                        if(newTrack.getSequenceAnnotationCount() > 0) {
                            ((PhylogenyDocument) resultTree).getTrackManager(false).addTrack(newTrack);
                        }
                    }
                }

                String msgPart;
                // For example, a track named Mask1 appends ", Masked sites in track Mask1
                // excluded" to the existing description.
                if(!maskedTrack.equals("No Track")) {
                    msgPart = ", Masked sites in track " + maskedTrack + " excluded";
                } else {
                    msgPart = ", Masked sites excluded";
                }

                sourceTree.setFieldValue(DocumentField.DESCRIPTION_FIELD, sourceTree.getFieldValue(DocumentField.DESCRIPTION_FIELD) + msgPart);
                // Saved here, before the wrapped callback receives the document through
                // addDocument.
                sourceTree.saveDocument();
                ActivityLog.log("restore stripped columns in " + sourceTree.getName() + " hc=" + resultTree.hashCode());
            }
        }
    }


    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Without documents there are no tracks to list, so the sentinel name is passed and only
        // the checkbox, the help button and the optional warning are added.
        Options options = wrappedOperation.getGeneralOptions();
        if (!isGeneralSelection(wrappedOperation)) {
            return buildMaskingOptions(Collections.singletonList(NOT_A_TRACK_KEY), options);
        }
        return options;
    }

    @Override
    public String getUniqueId() {
        // For example, a wrapped id of abc gives TreeDocumentOperationWrapper_abc.
        return UNIQUE_ID_PREFIX + wrappedOperation.getUniqueId();
}
}
