/*
 * Performs an LR reaction as repeated rounds: run stores the inputs and calls runReaction until a
 * round leaves no pending outputs. Each round wraps the new input documents and the previous
 * round's chain products as LrFragments and resolves at most one fragment carrying four sites
 * against a matching entry. The rest go to a FragmentChainer: pairs become final results, chains
 * become pending outputs for the next round, and singletons carry over as unmatched. The shared
 * LrPairing sorts entry clones and the destination in the first round so the reaction can be
 * described, and it is the ReactionResult for every ProductAssembler.
 */
package com.nordedex.plugins.cloning.gateway.bplr.lrreaction;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSiteInfo;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.clonase.DocumentLabels;
import com.nordedex.plugins.cloning.gateway.clonase.FragmentChainer;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayOperation;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayReaction;
import com.nordedex.plugins.cloning.gateway.clonase.GatewayReactant;
import com.nordedex.plugins.cloning.gateway.clonase.ProductAssembler;
import com.nordedex.plugins.cloning.gateway.clonase.ReactionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Runs the LR reaction, repeating rounds until no intermediate products remain.
 */
public class LrReaction extends GatewayOperation {

    /**
     * Component map for all product assembly; DEFAULT_COMPONENTS maps false to ExpressionClone and
     * true to DonorVector.
     */
    private Map<Boolean, GatewayComponent> componentMap = DEFAULT_COMPONENTS;
    public static final Map<Boolean, GatewayComponent> DEFAULT_COMPONENTS = ListUtilities.mergeMaps(new Map[]{
            ListUtilities.mapOf(false, GatewayComponent.ExpressionClone), ListUtilities.mapOf(true, GatewayComponent.DonorVector)});
    /**
     * The site kinds that every LrFragment in this class is built to look for.
     */
    public static final HashSet<Site> ATT_SITES = new HashSet<Site>(Arrays.asList(Site.AttR, Site.AttL));
    /**
     * Stays false through the first round and is set true at its end; it is passed to each new
     * LrFragment and chooses the singleton error message.
     */
    boolean reacted = false;
    // Fragments not yet paired.
    List<LrFragment> unmatched = Collections.emptyList();
    // Fragments that contain two att site pairs
    List<LrFragment> doubleSiteFragments = Collections.emptyList();
    /**
     * Products of the latest round's chains, fed back as inputs to the next round; run stops once
     * a round leaves this empty.
     */
    List<NucleotideSequenceDocument> pendingOutputs = new ArrayList<NucleotideSequenceDocument>();    // build as we go.
    /**
     * Final products collected over all rounds; run returns this list itself, and nothing here
     * clears it.
     */
    List<NucleotideSequenceDocument> results = new ArrayList<NucleotideSequenceDocument>();

    // Sorts the input fragments into entry clones and the destination vector for describing the reaction
    private static class LrPairing extends ReactionResult {

        /**
         * Set only after prepareInputs succeeds; describe throws before then.
         */
        private boolean ready = false;
        private List<LrFragment> extraEntries = null;
        private List<LrFragment> entries = null;
        private LrFragment destination = null;

        /**
         * Fragments whose document is the very same instance as an optional input count as
         * supplied; the rest go to extraEntries. A supplied fragment with attR at both ends
         * becomes the destination unless one is already chosen, and a later one running attR1 to
         * attR2 takes over and moves the earlier destination to entries. Example: supplied Y
         * (attR3, attR4) then X (attR1, attR2) leaves X as destination and Y in entries.
         */
        protected void prepareInputs(List<LrFragment> fragments, List<NucleotideSequenceDocument> optionalInputs)
                throws DocumentOperationException {
            extraEntries = new ArrayList<LrFragment>();
            entries = new ArrayList<LrFragment>();
            for (LrFragment fragment : fragments) {
                if (!fragment.isValid()) {
                    continue;
                }
                AttSiteInfo leftSite = null, rightSite = null;
                leftSite = fragment.siteFor(true);
                rightSite = fragment.siteFor(false);
                if (leftSite == null || rightSite == null) {
                    continue;  // Nothing to work with.
                }
                boolean notNew = containsIdentical(optionalInputs, fragment.getCurrentDocument());
                if (notNew && leftSite.site == Site.AttR && rightSite.site == Site.AttR) {
                    if (destination != null) {
                        if (leftSite.siteName.number == 1 && rightSite.siteName.number == 2) {
                            entries.add(destination);
                            destination = fragment;
                        } else {
                            entries.add(fragment);
                        }
                    } else {
                        destination = fragment;
                    }
                } else if (notNew) {
                    entries.add(fragment);
                } else {        // not one of the optional inputs
                    extraEntries.add(fragment);
                }
            }
            // Fails first when no fragment qualified as an entry of either kind, then when no
            // destination was found; ready stays false in both cases.
            if (extraEntries.isEmpty() && entries.isEmpty()) {
                throw new DocumentOperationException("No entry clones found, expected at least one");
            }
            if (destination == null) {
                throw new DocumentOperationException("No destination vector found that matches the entry clones. Include missing entry clones or remove redundant Att - annotations from vector.");
            }
            ready = true;
        }

        @Override
        public String describe(boolean standalone) {
            if (!ready) {
                throw new IllegalStateException("Don't call this before setInputDocumentsForOneStepReaction or setInputDocumentsForStandalone has been called.");
            }
            String message = "";
            List<LrFragment> fragmentsWithEntrySites = new ArrayList<LrFragment>();
            fragmentsWithEntrySites.addAll(entries);
            if (!standalone) {
                fragmentsWithEntrySites.addAll(extraEntries);
            }
            for (LrFragment fragment : fragmentsWithEntrySites) {
                message += DocumentLabels.describeComponent(GatewayComponent.EntryClone, fragment.getCurrentDocument()) + "\n";
            }
            message += DocumentLabels.describeComponent(GatewayComponent.DestinationVector, destination.getCurrentDocument());
            return message;
        }
    }

    /**
     * True until prepareInputs has run once, so the inputs are sorted only in the first round that
     * has optional inputs.
     */
    private boolean firstRun = true;
    /**
     * The single LrPairing shared by every ProductAssembler of this reaction and returned by
     * createResult.
     */
    private final LrPairing state;

    public LrReaction() {
        state = new LrPairing();
    }

    private boolean standalone;
    private List<NucleotideSequenceDocument> inputDocuments;
    /**
     * Null when run came through processDocuments; in that case prepareInputs is never called.
     */
    private List<NucleotideSequenceDocument> optionalInputs;

    void runReaction() throws DocumentOperationException {
        FragmentChainer<LrFragment> chainer = new FragmentChainer<LrFragment>(false);
        // leftOver and doubleFragments start from what earlier rounds carried over, while
        // fragments gathers everything this round sees, for prepareInputs.
        List<LrFragment> leftOver = new ArrayList<LrFragment>(unmatched);  // Fragments not reacted in this round
        List<LrFragment> doubleFragments = new ArrayList<LrFragment>(doubleSiteFragments);   // Fragments with two site pairs
        List<LrFragment> fragments = new ArrayList<LrFragment>();
        fragments.addAll(unmatched); fragments.addAll(doubleSiteFragments);

        // New inputs are read only in the first round, since inputDocuments is emptied at its end;
        // later rounds only wrap the previous round's chain products.
        for (NucleotideSequenceDocument doc : (List<NucleotideSequenceDocument>) (List) ListUtilities.concat(new Collection[]{inputDocuments, pendingOutputs})) {
            LrFragment fragment = new LrFragment(doc, ATT_SITES, reacted);
            fragments.add(fragment);
            // An invalid fragment is tolerated only if it has four sites; any other invalid site
            // set aborts the reaction.
            if (!fragment.isValid()) {
                if (fragment.hasFourSites()) {
                    doubleFragments.add(fragment);
                } else {
                    throw new DocumentOperationException("Sites did not form compatible set");

                }
            } else {
                leftOver.add(fragment);
            }
        }
        // Only one four-site fragment can be resolved per round.
        if (doubleFragments.size() > 1) {
            throw new DocumentOperationException("Two or more fragments contain two site pairs.  Geneious does not know how to proceed.");

        }
        if (doubleFragments.size() == 1) {
            LrFragment leadOutput = doubleFragments.get(0);
            boolean matched = false;
            boolean complete = false;
            // Iterates a copy because pairEntries replaces the matched entry in leftOver; only the
            // first matching entry is used.
            for (LrFragment entry : new ArrayList<LrFragment>(leftOver)) {
                if (!leadOutput.matchesSitePairs(entry)) {
                    continue;
                }
                matched = true;
                complete = pairEntries(standalone, leftOver, entry, leadOutput);
                break;
            }
            // Without a matching entry the double site fragment is kept for the next round
            if (matched) {
                // When the pairing finished the reaction, the four-site fragment joins leftOver so
                // the chainer sees it too. The early return ends the round without updating
                // reacted, inputDocuments or unmatched.
                if (complete) {
                    if (leftOver.size() > 1) {
                        return;
                    }
                    leftOver.add(leadOutput);
                }
                // Once matched, the four-site fragment is not kept for the next round.
                doubleFragments.clear();
            }
        }

        // Rejects two leftover fragments with the same pair of end sites before chaining.
        checkDuplicateSites(leftOver);

        // Any four-site fragment still unmatched is carried into the next round here.
        doubleSiteFragments = new ArrayList<LrFragment>(doubleFragments);
        chainer.addAll(unmatched);
        chainer.addAll(leftOver);
        // Singletons removed here become unmatched for the next round.
        List<LrFragment> singletons = chainer.drainSingletons();
        // A linear chainer result ends the reaction with an error. The first round names the
        // singletons; later rounds name the carried-over unmatched fragments or give a general
        // message. The ambiguity hint is added when the chainer saw a conflict.
        if (chainer.isLinear()) {

            String singletonDisplay;
            if (reacted) {
                if (!unmatched.isEmpty()) {
                    String conjugate = unmatched.size() == 1 ? "was" : "were";
                    String plural = inputDocuments.size() == 1 ? "" : "s";
                    singletonDisplay = ""+StringUtilities.humanJoin(unmatched)+" "+conjugate+" not compatible with the product"+plural+" of the other components.";
                } else {
                    singletonDisplay = "Sequences could not be resolved to a compatible set.";
                }
            } else {
                singletonDisplay = "Could not find any compatible sequences in " + StringUtilities.humanJoin(singletons) + ".";
            }

            throw new DocumentOperationException(singletonDisplay + (chainer.hasConflict() ? ambiguityHint() : ""));
        }
        // Pairs are complete reactions, so their products go straight to results. First, any
        // fragment whose left site kind is foundInVector must come from a circular source.
        for (List<LrFragment> pair : (List<List<LrFragment>>) (List<?>) chainer.getPairs()) {
            for (GatewayReactant fragment : pair) {
                if (fragment.siteFor(true).site.foundInVector && !fragment.isCircularSource()) {
                    throw new DocumentOperationException("Destination vector must be circular");
                }
            }
            results.addAll(new ProductAssembler(componentMap, pair, true, state).buildProducts(standalone));
        }
        // Sorting runs after this round's pair products are built, over every fragment seen in the
        // round, and only once.
        if (firstRun && optionalInputs != null) {
            state.prepareInputs(fragments, optionalInputs);
            firstRun = false;
        }
        // Chain products replace the previous pending outputs and are reacted again next round,
        // which keeps run looping.
        pendingOutputs.clear();     // To be replaced
        for (List<GatewayReactant> pair : (List<List<GatewayReactant>>) (List<?>) chainer.getChains()) {
            pendingOutputs.addAll(new ProductAssembler(componentMap, pair, false, state).buildProducts(standalone));
        }
        // A single chain with a single product from a single fragment is final.
        if (chainer.getChains().size() == 1 && pendingOutputs.size() == 1 && leftOver.size() == 1) {
            // Moving the product to results empties pendingOutputs, so isDone becomes true and run
            // stops.
            results.addAll(pendingOutputs);
            pendingOutputs.clear();
        }

        // Later rounds see only pending outputs as new documents and retry the current singletons.
        reacted = true;
        inputDocuments = Collections.emptyList();
        unmatched = singletons;
    }

    /**
     * Keys each fragment by the set of its left and right AttSiteInfo. Under AttSiteInfo equality,
     * two fragments with the same ends in either order conflict, and the second one raises the
     * error.
     */
    private void checkDuplicateSites(List<LrFragment> leftOver) throws DocumentOperationException {
        Map<Set<AttSiteInfo>, LrFragment> sets = new HashMap<Set<AttSiteInfo>, LrFragment>();
        for (LrFragment fragment : leftOver) {
            Set<AttSiteInfo> location = new HashSet<AttSiteInfo>();
            AttSiteInfo left = fragment.siteFor(true);
            location.add(left);
            AttSiteInfo right = fragment.siteFor(false);
            location.add(right);
            if (sets.get(location) != null) {
                throw new DocumentOperationException(conflictMessage(left, right));
            }
            sets.put(location, fragment);
        }

    }

    /**
     * Reacts an entry with the four-site fragment. If the entry is the only leftover fragment,
     * every product is final, pending outputs are dropped and true is returned. Otherwise the
     * first product replaces the entry in leftOver for chaining, and in standalone mode the second
     * product is also kept as a result, which needs at least two products.
     */
    private boolean pairEntries(boolean standalone, List<LrFragment> leftOver, LrFragment entry, LrFragment fragment2)
            throws DocumentOperationException {
        try {
            List<NucleotideSequenceDocument> fixup = new ProductAssembler(componentMap, Arrays.asList(entry, fragment2), true, state)
                    .buildProducts(standalone);
            if (leftOver.size() == 1) {
                results.addAll(fixup);
                pendingOutputs.clear();
                return true;
            }
            if (standalone) {
                results.add(fixup.get(1));
            }
            // Replace the entry with the first product of the pairing.
            leftOver.remove(entry);
            leftOver.add(new LrFragment(fixup.get(0), ATT_SITES, reacted));

        } catch (DocumentOperationException e) {
            // Any assembly failure is rethrown naming the four-site fragment, with the original
            // message appended.
            throw new DocumentOperationException(fragment2.getName() + "Contains two site pairs. Geneious does not know how to proceed." + "Original exception: " + e.getMessage());
        }
        return false;
    }


////////////////////////////////////////////////////
// Boilerplate
///////////////////////////////////////////////////

    boolean isDone() {
        // Finished when the last round left no chain products to react again.
        return pendingOutputs.isEmpty();
    }

    @Override
    protected List<NucleotideSequenceDocument> processDocuments(boolean standalone, List<NucleotideSequenceDocument> documents) throws DocumentOperationException {
        // No secondary documents are passed, so the input sorting used by describe is skipped.
        return run(standalone, documents, null);
    }

    @Override
    protected List<NucleotideSequenceDocument> processDocumentPairs(boolean standalone, List<NucleotideSequenceDocument> documents, List<NucleotideSequenceDocument> secondaryDocuments) throws DocumentOperationException {
        return run(standalone, documents, secondaryDocuments);
    }

    /**
     * Stores the inputs for runReaction, then loops rounds; the do-while runs at least one round
     * even with no pending outputs. The returned list is the results field, which keeps earlier
     * results across calls on the same instance.
     */
    public List<NucleotideSequenceDocument> run(boolean standalone, List<NucleotideSequenceDocument> documents, @Nullable List<NucleotideSequenceDocument> secondaryDocuments)
            throws DocumentOperationException {
        this.standalone = standalone;
        this.inputDocuments = documents;
        this.optionalInputs = secondaryDocuments;

        do {
            runReaction();
        } while (!isDone());
        return results;
    }

    @Override
    public GatewayReaction createReaction() {
        // Each created reaction gets a fresh LrReaction, so round state is not shared between
        // reactions.
        return new GatewayReaction(ATT_SITES) {
            @Override
            protected GatewayOperation createOperation() {
                return new LrReaction();
            }
        };
    }

    @Override
    protected ReactionResult createResult() {
        // Returns the shared pairing, whose describe works only after the first round sorted
        // optional inputs.
        return state;
    }

    private String ambiguityHint() {
        // Appended to the linear-chain error when the chainer reports a conflict.
        return "\n\nMaybe one or more sites were annotated in the wrong direction, or the 5' and 3' sites have the origin between them. Try running the \"Annotate att Sites\" operation on the sequences, or using \"Change Residue Numbering\" to move the origin.";
    }

    /**
     * Checks by identity, not equality, whether the collection holds the given object.
     *
     * @param inputDocuments The collection to search.
     * @param document The object in question
     * @return Whether this exact instance is in the collection.
     */
    private static boolean containsIdentical(Collection inputDocuments, Object document) {
        for (Object o : inputDocuments) {
            if (o == document) {
                return true;
            }
        }
        return false;
    }

}
