package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.reaction.ComponentLabeler;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayReaction;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayReaction2;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionGrouper;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionOperation;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionProducts;
import com.nordedex.plugins.cloning.gateway.reaction.ReactionResult;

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
 * Implements the LR reaction.
 */
public class LrReaction extends ReactionOperation {

    private Map<Boolean, GatewayComponent> componentMap = DEFAULT_COMPONENTS;

    public static final Map<Boolean, GatewayComponent> DEFAULT_COMPONENTS = A.a(new Map[]{
            A.a(Boolean.FALSE, GatewayComponent.ExpressionClone),
            A.a(Boolean.TRUE, GatewayComponent.DonorVector)
    });

    public static final HashSet<Site> ATT_SITES = new HashSet<Site>(Arrays.asList(Site.AttR, Site.AttL));

    /**
     * Whether our reaction has been run
     */
    boolean reacted = false;

    /**
     * The LrEntryPairings that have been determined to be compatible with the product of the previous iteration
     */
    List<LrEntryPairing> compatibleClones = Collections.emptyList();

    /**
     * The LrEntryPairings carrying two site pairs that have not been paired yet
     */
    List<LrEntryPairing> unpairedClones = Collections.emptyList();

    private static class LrPairingState extends ReactionResult {

        private boolean prepared = false;
        private List<LrEntryPairing> incompatibleEntries = null;
        private List<LrEntryPairing> entryClones = null;
        private LrEntryPairing destinationClone = null;

        /**
         * Sorts valid entries into one destination clone, entry clones and incompatible entries.
         * Membership in entryDocs is tested by identity, not equality. Throws unless there is at
         * least one entry and a destination clone.
         */
        protected void checkEntries(List<LrEntryPairing> entries, List<SequenceDocument> entryDocs) throws DocumentOperationException {
            incompatibleEntries = new ArrayList<LrEntryPairing>();
            entryClones = new ArrayList<LrEntryPairing>();
            for (LrEntryPairing entry : entries) {
                if(!entry.isValid()) {
                    continue;
                }

                b site5Prime = entry.getSite(true);
                b site3Prime = entry.getSite(false);
                if(site5Prime == null || site3Prime == null) {
                    continue;
                }
                boolean isInput = containsIdentity(entryDocs, entry.getCurrentDocument());
                // An input with attR at both ends is a destination candidate. A later candidate
                // replaces the current one only if its sites are numbered 1 and 2; the losing
                // candidate is demoted to the entry clones.
                if (isInput && site5Prime.a == Site.AttR && site3Prime.a == Site.AttR) {
                    if (destinationClone != null) {
                        // Select destination clone with lowest attR site.
                        // Other sites will be considered as entry clones.
                        if(site5Prime.b.a == 1 && site3Prime.b.a == 2) {
                            entryClones.add(destinationClone);
                            destinationClone = entry;
                        } else {
                            entryClones.add(entry);
                        }
                    } else {
                        destinationClone = entry;
                    }
                } else {
                    // Non-input documents, such as intermediate products, are listed as
                    // incompatible, so describe(true) hides them.
                    if(isInput) {
                        entryClones.add(entry);
                    } else {
                        incompatibleEntries.add(entry);
                    }
                }
            }
            if (incompatibleEntries.isEmpty() && entryClones.isEmpty()) {
                throw new DocumentOperationException("No entry clones found, expected at least one");
            }
            if (destinationClone == null) {
                throw new DocumentOperationException("No destination vector found that matches the entry clones. Include missing entry clones or remove redundant Att - annotations from vector.");
            }
            prepared = true;
        }

        /**
         * @param filterIncompatible When true, only the entry clones that were determined to be compatible are described
         */
        @Override
        public String describe(boolean filterIncompatible) {
            // Reached only after checkEntries has succeeded, so destinationClone is known to be
            // non-null below.
            if(!prepared) {
                throw new IllegalStateException("Don't call this before setInputDocumentsForOneStepReaction or setInputDocumentsForStandalone has been called.");
            }
            String accumulator = "";

            List<LrEntryPairing> listToShow = new ArrayList<LrEntryPairing>();
            listToShow.addAll(entryClones);
            if(!filterIncompatible) {
                listToShow.addAll(incompatibleEntries);
            }
            for (LrEntryPairing entry : listToShow) {
                accumulator += ComponentLabeler.describeComponent(GatewayComponent.EntryClone, entry.getCurrentDocument()) + "\n";
            }
            accumulator += ComponentLabeler.describeComponent(GatewayComponent.DestinationVector, destinationClone.getCurrentDocument());
            return accumulator;
        }
    }

    private boolean firstPass = true;

    /**
     * At the end, the created state will be in here
     */
    private final LrPairingState stateTracker;

    private boolean allMustReact;

    /**
     * We may scan over the input multiple times, this is the primary end of it
     */
    private List<SequenceDocument> inputDocuments;

    /**
     * We may scan over the input optional multiple times, this is the optional end of it
     */
    private List<SequenceDocument> optionalDocuments;

    /**
     * The fragments that will be recombined next time
     */
    List<SequenceDocument> pendingDocuments = new ArrayList<SequenceDocument>();

    /**
     * The documents we have produced (but not necessarily the ones that are pending)
     */
    List<SequenceDocument> resultDocuments = new ArrayList<SequenceDocument>();

    public LrReaction() {
        stateTracker = new LrPairingState();
    }

    /**
     * One recombination round. It pairs the current inputs plus the products pending from the last
     * round with the clones carried over, builds the finished products, and queues partial
     * products for the next round. reactDocuments repeats this until nothing is pending.
     */
    void pairAndReact() throws DocumentOperationException {
        boolean reverseAssume = false;

        ReactionGrouper<LrEntryPairing> pairer = new ReactionGrouper<LrEntryPairing>(reverseAssume);

        // These are a defensive copy, we will restore this condition at the end of the method
        List<LrEntryPairing> compatibleWithNext = new ArrayList<LrEntryPairing>(compatibleClones);
        List<LrEntryPairing> retainedUnpairedClones = new ArrayList<LrEntryPairing>(unpairedClones);
        List<LrEntryPairing> allComponentsFound = new ArrayList<LrEntryPairing>();
        allComponentsFound.addAll(compatibleClones);
        allComponentsFound.addAll(unpairedClones);

        // Inputs are read here only on the first round; at the end of the method inputDocuments is
        // emptied, so later rounds see only pending products.
        for (SequenceDocument doc : (List<SequenceDocument>) (List) A.a(new Collection[]{inputDocuments, pendingDocuments})) {
            LrEntryPairing pair = new LrEntryPairing(doc, ATT_SITES, reacted);
            allComponentsFound.add(pair);
            if(pair.isValid()) {
                compatibleWithNext.add(pair);
            } else {
                // We can't pair a fragment with two sites
                if(pair.hasFourSiteAnnotations()) {
                    // A document that is not a simple pair but has four site annotations is held
                    // back to be matched against one of the pairs; anything else stops the
                    // reaction.
                    retainedUnpairedClones.add(pair);
                } else {
                    throw new DocumentOperationException("Sites did not form compatible set");
                }
            }
        }
        // Special case - if we have one with two site pairs, we are forced to use it
        if(retainedUnpairedClones.size() > 1) {
            throw new DocumentOperationException("Two or more fragments contain two site pairs.  Geneious does not know how to proceed.");
        } else if(retainedUnpairedClones.size() == 1) {
            LrEntryPairing selfPair = retainedUnpairedClones.get(0);
            outer:
            for (LrEntryPairing pair : new ArrayList<LrEntryPairing>(compatibleWithNext)) {
                if(selfPair.findSiteAnnotations(pair)) {
                    boolean continueBecauseAlreadyTried = pairClones(allMustReact, compatibleWithNext, pair, selfPair);
                    if (continueBecauseAlreadyTried) {
                        if (compatibleWithNext.size() > 1) {
                            // Returns early and skips the tail of the round: reacted and
                            // pendingDocuments stay as pairClones left them, and the loop in
                            // reactDocuments decides whether to run again.
                            return; // We are done, several options to go back
                        }
                        compatibleWithNext.add(selfPair);
                    }
                    retainedUnpairedClones.clear();
                    break outer;
                }
            }
        }
        // Two pairs with the same site set would make the replacement ambiguous and the rounds
        // could loop forever, so this is rejected up front.
        checkUniqueSites(compatibleWithNext);

        this.unpairedClones = new ArrayList<LrEntryPairing>(retainedUnpairedClones);
        pairer.addComponents(this.compatibleClones);
        pairer.addComponents(compatibleWithNext);
        // Taken before the error check so the message can name the leftovers; on success it
        // becomes compatibleClones for the next round.
        List<LrEntryPairing> nonPrematureMatchPairs = pairer.getRemaining();
        if(pairer.hasNoMatches()) {
            String errorMessage;
            if(reacted) {
                if(!this.compatibleClones.isEmpty()) {
                    errorMessage = StringUtilities.humanJoin(this.compatibleClones) + " " + (this.compatibleClones.size() == 1 ? "was" : "were") + " not compatible with the product" + (this.inputDocuments.size() == 1 ? "" : "s") + " of the other components.";
                } else {
                    errorMessage = "Sequences could not be resolved to a compatible set.";
                }
            } else {
                errorMessage = "Could not find any compatible sequences in " + StringUtilities.humanJoin(nonPrematureMatchPairs) + ".";
            }
            throw new DocumentOperationException(errorMessage +
                    (pairer.hasDirectionProblem() ?
                            getDirectionHint() :
                            ""
                    )
            );
        }
        for (List<LrEntryPairing> group : pairer.getCompleteGroups()) {
            for (GatewayReaction reaction : group) {
                // Only components whose 5' site type is found in vectors must be circular.
                if(reaction.getSite(true).a.foundInVector) {
                    if(!reaction.isCircular()) {
                        throw new DocumentOperationException("Destination vector must be circular");
                    }
                }
            }
            resultDocuments.addAll(new ReactionProducts(componentMap, group, true, stateTracker).buildProducts(allMustReact));
        }
        // Entry classification runs once, on the first round, and only when the caller supplied
        // the full document list.
        if(firstPass && optionalDocuments != null) {
            stateTracker.checkEntries(allComponentsFound, optionalDocuments);
            firstPass = false;
        }
        pendingDocuments.clear();
        for (List<LrEntryPairing> group : pairer.getPartialGroups()) {
            pendingDocuments.addAll(new ReactionProducts(componentMap, group, false, stateTracker).buildProducts(allMustReact));
        }
        // A single partial product from a single compatible pair can react with nothing else, so
        // it is treated as final, which ends the loop.
        if(pairer.getPartialGroups().size() == 1 && pendingDocuments.size() == 1 && compatibleWithNext.size() == 1) {
            resultDocuments.addAll(pendingDocuments);
            pendingDocuments.clear();
        }
        this.reacted = true;
        this.inputDocuments = Collections.emptyList();
        this.compatibleClones = nonPrematureMatchPairs;
    }

    /**
     * Site sets ignore which site is 5' and which is 3', so reversed duplicates also conflict.
     */
    private void checkUniqueSites(List<LrEntryPairing> pairList) throws DocumentOperationException {
        // You can't have two pairs of sites that are the same.
        // It is ambiguous as to which one should be replaced and the whole thing would just infinitely loop forever
        Map<Set<b>, LrEntryPairing> siteSets = new HashMap<Set<b>, LrEntryPairing>();
        for (LrEntryPairing pair : pairList) {
            Set<b> set = new HashSet<b>();
            b first = pair.getSite(true);
            set.add(first);
            b second = pair.getSite(false);
            set.add(second);
            LrEntryPairing exists = siteSets.get(set);
            if(exists != null) {
                throw new DocumentOperationException(sitesConflictMessage(first, second));
            }
            siteSets.put(set, pair);
        }
    }

    /**
     * Returns true when the pair was the only compatible one; then its products are final and
     * pending work is dropped. Otherwise the partner is replaced by the first product so it can
     * react again, and the second product is kept only when allMustReact is set. This relies on
     * buildProducts returning at least two documents in that case.
     */
    private boolean pairClones(boolean allMustReact, List<LrEntryPairing> compatibleWithNext, LrEntryPairing pairedPair, LrEntryPairing unpairedpair) throws DocumentOperationException {
        try{
            List<SequenceDocument> r = new ReactionProducts(componentMap, Arrays.asList(pairedPair, unpairedpair), true, stateTracker).buildProducts(allMustReact);
            if(compatibleWithNext.size() == 1) {
                // Forget all other possible pairings
                resultDocuments.addAll(r);
                pendingDocuments.clear();
                return true;
            } else {
                if(allMustReact) {
                    resultDocuments.add(r.get(1));
                }
                compatibleWithNext.remove(pairedPair);
                compatibleWithNext.add(new LrEntryPairing(r.get(0), ATT_SITES, reacted));
                return false;
            }
        } catch (DocumentOperationException e) {
            throw new DocumentOperationException(unpairedpair.getName() + "" +
                    "Contains two site pairs. Geneious does not know how to proceed." +
                    "Original exception: " +
                    e.getMessage()
            );
        }
    }

    boolean isFinished() {
        return this.pendingDocuments.isEmpty();
    }

    @Override
    protected List<SequenceDocument> runReaction(boolean allMustReact, List<SequenceDocument> inputInRuleProductOut) throws DocumentOperationException {
        return reactDocuments(allMustReact, inputInRuleProductOut, null);
    }

    @Override
    protected List<SequenceDocument> runReaction(boolean allMustReact, List<SequenceDocument> inputInRuleProductOut, List<SequenceDocument> allDocuments) throws DocumentOperationException {
        return reactDocuments(allMustReact, inputInRuleProductOut, allDocuments);
    }

    /**
     * Loops until a round leaves nothing pending. The state is per instance and resultDocuments
     * accumulates across calls, so each reaction needs its own instance.
     */
    public List<SequenceDocument> reactDocuments(boolean allMustReact, List<SequenceDocument> inputInRuleProductOut, @Nullable List<SequenceDocument> allDocuments) throws DocumentOperationException {
        this.allMustReact = allMustReact;
        this.inputDocuments = inputInRuleProductOut;
        this.optionalDocuments = allDocuments;
        do {
            pairAndReact();
        } while(!isFinished());
        return this.resultDocuments;
    }

    @Override
    public GatewayReaction2 createGatewayReaction() {
        return new GatewayReaction2(ATT_SITES) {
            @Override
            protected ReactionOperation getOperation() {
                // Each operation gets a fresh LrReaction because the reaction state is not reset
                // between runs.
                return new LrReaction();
            }
        };
    }

    @Override
    protected ReactionResult createResult() {
        return stateTracker;
    }

    private String getDirectionHint() {
        return "\n\nMaybe one or more sites were annotated in the wrong direction, or the 5' and 3' sites have the origin between them. "+
                "Try running the \"Annotate att Sites\" operation on the sequences, "+
                "or using \"Change Residue Numbering\" to move the origin.";
    }

    /**
     * Matches by reference so that copies equal in content to an input are not counted as inputs.
     */
    private static boolean containsIdentity(Collection collection, Object object) {
        for (Object o : collection) {
            if (o == object) {
                return true;
            }
        }
        return false;
    }
}
