/*
 * Runs a BP reaction and, when needed, an LR reaction on one selection as a single operation.
 * performOperation runs BP on all inputs; inputs that reappear in the BP output become LR
 * partners, and if any exist, LR runs on the BP output with them. Unless running under tests or
 * with progress suppressed, the user confirms a summary before any document is saved. Each saved
 * product passes through addReactionResult, which removes hidden fragment annotations and records
 * interval links from each fragment's saved source to the product and, where annotations allow,
 * back. GatewayLigationOperation reuses addReactionResult and the options class for its single
 * reactions.
 */
package com.nordedex.plugins.cloning.gateway.clonase;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.operations.OperationChecks;
import com.nordedex.geneious.common.privateapi.ProgressSuppressor;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayLigationOperation.GatewayLigationOptions;
import com.nordedex.plugins.cloning.gateway.bplr.bpreaction.BpReaction;
import com.nordedex.plugins.cloning.gateway.bplr.lrreaction.LrReaction;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class OneStepGatewayOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions gatewayOptions = new GeneiousActionOptions("Gateway Cloning", "Perform a BP reaction and/or an LR reaction on the selected components", CloningMenu.CLONING_ICON).setProOnly(true).setInPopupMenu(false, 0.52);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, gatewayOptions);
    }

    @Override
    public String getHelp() {
        return "Select two or more gateway components to perform BP and/or LR reactions on.  If there is a mixture of AttB/AttP and AttL/AttR sites on the input documents, this operation will first BP react the " +
                "documents with AttB/AttP sites and then proceed with an LR reaction using the results of the BP reaction and the documents with AttL/AttR sites.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE)};
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        OperationChecks.checkCanRun();

        // All inputs go in as both the primary and the secondary set.
        BpReaction bpReaction = new BpReaction(false);
        ReactionResult completeBpReactionResult = bpReaction.runWithSecondary(isKeepBoth(options), docs, docs);
        // Linked sets keep input and output order and drop duplicates; the equality test and the
        // name order in messages below depend on them.
        Set<AnnotatedPluginDocument> bpReactionInputDocs = new LinkedHashSet<AnnotatedPluginDocument>(Arrays.asList(docs));
        Set<AnnotatedPluginDocument> bpReactionOutputDocs = new LinkedHashSet<AnnotatedPluginDocument>(completeBpReactionResult.getDocuments());
        // Inputs that reappear among the BP outputs feed LR; Guava's intersection is a live view
        // in input order, so inputs {P,Q,R} with outputs {X,R} leave {R}.
        Set<AnnotatedPluginDocument> lrReactionInputDocs = Sets.intersection(bpReactionInputDocs, bpReactionOutputDocs);

        Element optionsXml = new Element("x");
        if(options != null) {
            // The major version is passed when serialising; null options leave an empty x element,
            // which getOptions(Element) turns back into null.
            optionsXml = options.valuesToXML(Geneious.getMajorVersion(), "x");
        }
        callback.setOptionsForActivelyLinkedDescendants(optionsXml, Arrays.asList(docs), Collections.<AnnotatedPluginDocument>emptyList());
        ReactionResult lrReactionResult;
        // When no input reappeared, LR has no partner and only the BP products are saved;
        // confirmation comes before any add, so Cancel saves nothing.
        if(lrReactionInputDocs.isEmpty()) {
            //no need to do LR reaction
            confirmReaction(completeBpReactionResult.describe(false), "BP Reaction");
            for (AnnotatedPluginDocument resultDocument : bpReactionOutputDocs) {
                addReactionResult(callback, resultDocument, completeBpReactionResult);
            }
        }
        else {
            //LR reaction to be performed
            try {
                // All BP outputs, which include the reappearing inputs, form the primary set, and
                // the reappearing inputs form the secondary set.
                lrReactionResult = new LrReaction().runWithSecondary(isKeepBoth(options),
                        bpReactionOutputDocs.toArray(new AnnotatedPluginDocument[bpReactionOutputDocs.size()]),
                        lrReactionInputDocs.toArray(new AnnotatedPluginDocument[lrReactionInputDocs.size()]));

                // Equal sets mean BP produced nothing new, so only the LR summary is shown.
                if(bpReactionInputDocs.equals(bpReactionOutputDocs)) {
                    //no need to give the BP reaction output
                    confirmReaction(lrReactionResult.describe(false), "LR Reaction");
                }
                else {
                    //give output for both reactions
                    confirmReaction(completeBpReactionResult.describe(true) + "\n" + lrReactionResult.describe(true), "One Step Gateway Reaction");
                }

                // Products are linked through both results so fragments can be traced through BP
                // intermediates to saved inputs.
                for (AnnotatedPluginDocument resultDocument : lrReactionResult.getDocuments()) {
                    addReactionResult(callback, resultDocument, completeBpReactionResult, lrReactionResult);
                }
            } catch (DocumentOperationException e) {
                // Cancellation, including Cancel in the confirm dialog, is rethrown as is rather
                // than wrapped in the message below.
                if(e instanceof DocumentOperationException.Canceled) {
                    throw e;
                }
                // These are inputs absent from the BP output, named as the source of BP products
                // fed to LR; with inputs {P,Q,R} and LR inputs {R}, the message names P and Q,
                // then R.
                Set<AnnotatedPluginDocument> bpReactionInputDocsThatWereNotLrReacted = Sets.difference(bpReactionInputDocs, lrReactionInputDocs);
                throw new DocumentOperationException("<html><b>Cannot Perform LR Reaction</b><br><br>Geneious attempted to perform the LR reaction on:<ul>" +
                        (bpReactionInputDocsThatWereNotLrReacted.size() > 0 ? "<li>The results of the BP reaction on " + joinDocumentNames(bpReactionInputDocsThatWereNotLrReacted) + " <b>AND</b></li>" : "") +
                        "<li>" + joinDocumentNames(lrReactionInputDocs) + "</li></ul>" +
                        "The LR reaction failed with the message:<br><br>" + stripHtml(e.getMessage()) + "</html>", e);
            }
        }
    }

    protected static void addReactionResult(OperationCallback callback, AnnotatedPluginDocument resultDocument, ReactionResult... reactionResults) throws DocumentOperationException {
        // The cast requires each product to be a DefaultSequenceDocument.
        DefaultSequenceDocument result = (DefaultSequenceDocument)resultDocument.getDocumentOrNull();

        // Fragment annotations are stripped before addDocument, so the saved copy lacks them,
        // while the list kept here drives the linking.
        List<SequenceAnnotation> gatewayFragments = extractFragmentAnnotations(result);

        AnnotatedPluginDocument addedDocument = callback.addDocument(result, false, ProgressListener.EMPTY);

        //Create invisible links
        linkFragments(resultDocument, addedDocument, gatewayFragments, callback, reactionResults);
    }

    /**
     * Mutates result: annotations of the hidden fragment type are removed and returned, so 5
     * annotations with 2 of that type leave 3 on the document and return 2.
     */
    private static List<SequenceAnnotation> extractFragmentAnnotations(DefaultSequenceDocument result) {
        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(result.getSequenceAnnotations());
        String fragmentAnnotationType = "invisible_gateway_fragment";
        List<SequenceAnnotation> fragmentAnnotations = SequenceUtilities.getAnnotationsOfType(result, fragmentAnnotationType, false);
        allAnnotations.removeAll(fragmentAnnotations);
        result.setAnnotations(allAnnotations);
        return fragmentAnnotations;
    }

    private static void linkFragments(AnnotatedPluginDocument orderedDocument,
                                      AnnotatedPluginDocument resultDocument,
                                      List<SequenceAnnotation> fragmentAnnotations,
                                      OperationCallback callback,
                                      ReactionResult ... reactionResults)
    {
        // Merges the given results so parts and replacements from BP and LR are looked up
        // together; describe returns null on this combined result.
        ReactionResult reactionResult = new ReactionResult(reactionResults) {
            @Override
            public String describe(boolean isSecondResultAfterFirst) { return null; }
        };
        // Each part of the ordered document gives a fragment whose interval among the fragment
        // annotations becomes the forward link's selection.
        for (GatewayReactant fragment : reactionResult.getPartsOf(orderedDocument)) {
            List<SequenceAnnotationInterval> fragmentIntervals = Collections.singletonList(fragment.getIntervalFor(fragmentAnnotations));
            List<SequenceSelection.SelectionInterval> selectionIntervals = toSelectionIntervals(fragmentIntervals);

            // Starts from the fragment's current document, which may not belong to any annotated
            // document.
            PluginDocument currentFragmentInputDocument = fragment.getCurrentDocument();
            AnnotatedPluginDocument parentDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(currentFragmentInputDocument);
            List<PluginDocument> processedDocs = new ArrayList<PluginDocument>();

            // Follow the replacements until reaching a document that belongs to an AnnotatedPluginDocument
            while(currentFragmentInputDocument != null && parentDocument == null) {
                // Moves to the recorded replacement of the current document and checks whether
                // that one is held by an annotated document.
                currentFragmentInputDocument = reactionResult.getReplacement(currentFragmentInputDocument);
                parentDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(currentFragmentInputDocument);
                //if we've already processed this doc stop, otherwise we get stuck in an infinite loop
                if (processedDocs.contains(currentFragmentInputDocument)) {
                    Logger2.error("Looping through associative chain, force exit!");
                    break;
                }
                // Recording visited documents lets a replacement cycle end instead of repeating.
                processedDocs.add(currentFragmentInputDocument);
            }
            // A fragment whose replacement chain never reaches a held document gets no links.
            if(parentDocument != null) {
                //link parent fragment with result (forward)
                callback.addInvolvedIntervals(parentDocument.getURN(), resultDocument.getURN(), selectionIntervals);
                // Backward intervals come from every annotation named after the fragment id,
                // gathered together.
                List<SequenceAnnotation> annotationForFragment = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation fragmentAnnotation : fragmentAnnotations) {
                    if (fragmentAnnotation.getName().equals(fragment.fragmentId.toString())) {
                        annotationForFragment.add(fragmentAnnotation);
                    }
                }
                // With no matching annotation, only the forward link is made.
                if (!annotationForFragment.isEmpty()) {
                    List<SequenceAnnotationInterval> resultIntervals = new ArrayList<SequenceAnnotationInterval>();
                    for (SequenceAnnotation annotationForFragmentId : annotationForFragment) {
                        resultIntervals.addAll(annotationForFragmentId.getIntervals());
                    }
                    List<SequenceSelection.SelectionInterval> resultSelectionIntervals = toSelectionIntervals(resultIntervals);
                    //link fragment result with parent (backward)
                    callback.addInvolvedIntervals(resultDocument.getURN(), parentDocument.getURN(), resultSelectionIntervals);
                }
            }
        }
    }

    private static List<SequenceSelection.SelectionInterval> toSelectionIntervals(List<SequenceAnnotationInterval> intervals) {
        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (SequenceAnnotationInterval sequenceAnnotationInterval : intervals) {
            // Every interval is placed on sequence index 0 as nucleotide sequence data, so the
            // links assume a single-sequence document.
            selectionIntervals.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), sequenceAnnotationInterval.asInterval()));
        }
        return selectionIntervals;
    }

    protected void confirmReaction(String description, final String name) throws DocumentOperationException.Canceled {
        // Skipped under tests and when progress is suppressed, so those runs proceed without a
        // dialog.
        if(!TestGeneious.isRunningTest() && !ProgressSuppressor.isActive()) {
            if(!Dialogs.showOkCancelDialog("The following components will be reacted:\n\n" +
                    description, name, null, Dialogs.DialogIcon.INFORMATION)) {
                // Thrown before any result is added, this aborts the whole operation.
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        // Only exactly two selected documents can get options, even though the signature allows
        // more.
        if(selectedDocuments.length != 2) {
            return null;
        }

        List<NucleotideSequenceDocument> nucDocs = new ArrayList<NucleotideSequenceDocument>();
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            NucleotideSequenceDocument nucDoc = (NucleotideSequenceDocument)doc.getDocument();
            nucDocs.add(nucDoc);

            if(!nucDoc.isCircular()) {
                return null;
            }
        }
        // Options are offered only when both the BP and the LR reaction pairs accept the two
        // circular sequences; otherwise null.
        BpReaction bpReaction = new BpReaction(true);
        ReactionPair createdReactionPair = bpReaction.createReaction();
        if(!createdReactionPair.cannotReact(nucDocs)) {
            LrReaction lrReaction = new LrReaction();
            ReactionPair lrReactionPair = lrReaction.createReaction();
            if(!lrReactionPair.cannotReact(nucDocs)) {
                return new GatewayLigationOptions();
            }
        }

        return null;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options always offer the keep-both choice.
        return new GatewayLigationOptions();
    }

    @Override
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> alternateDocuments) {
        // An element without children, as written when performOperation had null options, yields
        // null.
        if(optionsXML.getChildren().isEmpty()) {
            return null;
        }
        Options options = new GatewayLigationOptions();
        options.valuesFromXML(optionsXML);
        return options;
    }

    protected boolean isKeepBoth(Options options) {
        // Null means keep-both is off; other Options types fail the cast.
        return options != null && ((GatewayLigationOptions)options).isKeepBoth();
    }

    private static String stripHtml(String s) {
        // Removes the first six and the last seven characters, so a message starting with the
        // opening html tag must also end with the closing one.
        if(s.startsWith("<html>")) {
            return s.substring("<html>".length(), s.length() - "</html>".length());
        }
        return s;
    }

    private String joinDocumentNames(Set<AnnotatedPluginDocument> documents) {
        // Names appear in the set's iteration order, joined by humanJoin.
        return StringUtilities.humanJoin(Lists.transform(new ArrayList<AnnotatedPluginDocument>(documents), new Function<AnnotatedPluginDocument, String>() {
            @Override
            public String apply(AnnotatedPluginDocument annotatedPluginDocument) {
                return annotatedPluginDocument.getName();
            }
        }));
    }
}
