/*
 * Simulates an LR reaction over documents carrying attL and attR sites, running steps until no
 * intermediate products remain. Each runStep wraps the pending documents as LrEntryComponent
 * objects, resolves at most one component holding two site pairs, and chains the compatible
 * components. It adds finished pair products to results and feeds chain products back as
 * productDocuments for the next step. Step state lives in instance fields, and results is never
 * cleared, so a second react on the same instance also returns earlier products; createShortcut
 * therefore hands out fresh instances. On the first step that has optional documents, the
 * components are also sorted into entry clones and a destination vector for the description text.
 */
package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.SiteComponentMaps;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteEnd;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.reaction.AttSequence;
import com.nordedex.plugins.cloning.gateway.reaction.ComponentChains;
import com.nordedex.plugins.cloning.gateway.reaction.ComponentLabels;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.reaction.GatewayReactionPlanner;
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

public class LrReaction extends ReactionOperation {
    /**
     * Passed to every ReactionProducts this class creates.
     */
    private Map<Boolean, GatewayComponent> componentTypes;
    /**
     * Maps false to expression clone and true to donor vector, the same content
     * LrReactionOperation.defaultComponentTypes builds.
     */
    public static final Map<Boolean, GatewayComponent> defaultComponentTypes = SiteComponentMaps.mergeMaps(SiteComponentMaps.mapOf(false, GatewayComponent.ExpressionClone),
                SiteComponentMaps.mapOf(true, GatewayComponent.DonorVector));
    /**
     * Only attR and attL annotations count as reactive when documents are wrapped.
     */
    public static final HashSet<Site> reactiveSites = new HashSet<Site>(Arrays.asList(Site.AttR, Site.AttL));
    /**
     * False until the first runStep finishes. It is passed as the noisy flag to each new
     * LrEntryComponent and selects the error wording in runStep.
     */
    boolean reactionRun = false;
    /**
     * Components with one site pair that the previous step left unchained; they join the next
     * step's chains.
     */
    List<LrEntryComponent> validEntries = Collections.emptyList();
    /**
     * Holds at most one component with two site pairs carried between steps, because runStep
     * throws when more than one is found.
     */
    List<LrEntryComponent> doubleSiteEntries = Collections.emptyList();
    /**
     * Intermediate products of the last step, wrapped again as inputs on the next step; an empty
     * list ends the loop in react.
     */
    List<NucleotideSequenceDocument> productDocuments = new ArrayList<NucleotideSequenceDocument>();
    /**
     * Final products accumulated over all steps.
     */
    List<NucleotideSequenceDocument> results = new ArrayList<NucleotideSequenceDocument>();


    public LrReaction() {
        componentTypes = defaultComponentTypes;
        inputState = new LrReactionState();
    }


    private final LrReactionState inputState;

    /**
     * Sorts the first step's components for getDescription. Entries whose documents are among the
     * optional inputs are split into a single destination vector and compatible entries, and the
     * other entries are marked incompatible.
     */
    private static class LrReactionState extends ReactionResult {
        private boolean inputsReady = false;
        private List<LrEntryComponent> incompatibleEntries = null;
        private List<LrEntryComponent> compatibleEntries = null;
        private LrEntryComponent destinationVector = null;


        protected void setInputDocuments(List<LrEntryComponent> entries,
                                         List<NucleotideSequenceDocument> allInputs) throws DocumentOperationException {
            incompatibleEntries = new ArrayList<LrEntryComponent>();
            compatibleEntries = new ArrayList<LrEntryComponent>();
            for(LrEntryComponent entry : entries) {
                // Entries without a full site pair, or with null end info, are left out of every
                // list.
                if(!entry.hasBothSites()) {
                    continue;
                }
                SiteEnd left = entry.getSiteInfo(true);
                SiteEnd right = entry.getSiteInfo(false);
                if (left == null || right == null) {
                    continue;
                }
                // Membership is tested by reference, so only the very document objects in
                // allInputs count as reacted.
                boolean beenReacted = containsIdentity(allInputs, entry.getSourceDocument());
                // A reacted entry with attR at both ends is a destination vector candidate; later
                // candidates are demoted to compatible entries unless they have the preferred
                // directions.
                if (beenReacted && left.site == Site.AttR && right.site == Site.AttR) {
                    if (destinationVector != null) {
                        // a vector with site directions 1 and 2 replaces the one found earlier
                        if (left.direction.value == 1 && right.direction.value == 2) {
                            compatibleEntries.add(destinationVector);
                            destinationVector = entry;
                        }
                        else {
                            compatibleEntries.add(entry);
                        }
                    }
                    else {
                        destinationVector = entry;
                    }
                }
                else {
                    if (beenReacted) {
                        compatibleEntries.add(entry);
                    }
                    else {
                        incompatibleEntries.add(entry);
                    }
                }
            }
            // Throws when no entries other than the vector were sorted, or when no vector was
            // found. inputsReady becomes true only when both checks pass.
            if (incompatibleEntries.isEmpty() && compatibleEntries.isEmpty()) {
                throw new DocumentOperationException("No entry clones found, expected at least one");
            }
            if (destinationVector == null) {
                throw new DocumentOperationException("No destination vector found that matches the entry clones. Include missing entry clones or remove redundant Att - annotations from vector.");
            }
            inputsReady = true;
        }

        /**
         * Doesn't work before the inputs have been set.
         */
        @Override
        public String getDescription(boolean beenReactedWith) {

            if (!inputsReady) {
                throw new IllegalStateException("Don't call this before setInputDocumentsForOneStepReaction or setInputDocumentsForStandalone has been called.");
            }
            // Lists each compatible entry, plus the incompatible ones when beenReactedWith is
            // false, one per line, and ends with the destination vector without a trailing
            // newline.
            String firstResult = "";
            List<LrEntryComponent> components = new ArrayList<LrEntryComponent>();
            components.addAll(compatibleEntries);
            if (!beenReactedWith) {
                components.addAll(incompatibleEntries);
            }
            for (LrEntryComponent component : components) {
                firstResult += ComponentLabels.describeComponent(GatewayComponent.EntryClone, component.getSourceDocument()) + "\n";
            }
            firstResult += ComponentLabels.describeComponent(GatewayComponent.DestinationVector, destinationVector.getSourceDocument());
            return firstResult;
        }

    }

    /**
     * Ensures inputState is filled only once, on the first step where optional documents are
     * present.
     */
    private boolean firstRun = true;
    private boolean standalone;
    /**
     * Documents still to be wrapped; runStep empties this after a step, so later steps only wrap
     * productDocuments.
     */
    private List<NucleotideSequenceDocument> inputDocuments;
    /**
     * May be null, and then inputState is never filled.
     */
    private List<NucleotideSequenceDocument> optionalDocuments;


    void runStep() throws DocumentOperationException {
        // The chains built here later yield pairs, which are complete reactions, and chains, which
        // give intermediates.
        ComponentChains<LrEntryComponent> chains = new ComponentChains<LrEntryComponent>(false);
        // Works on copies so that validEntries and doubleSiteEntries stay unchanged until the step
        // ends.
        List<LrEntryComponent> valid = new ArrayList<LrEntryComponent>(validEntries);
        List<LrEntryComponent> doubles = new ArrayList<LrEntryComponent>(doubleSiteEntries);

        // Gathers every component seen in this step, carried-over ones included, for the input
        // sorting.
        List<LrEntryComponent> allAtts = new ArrayList<LrEntryComponent>();
        allAtts.addAll(validEntries);
        allAtts.addAll(doubleSiteEntries);
        // Each pending document must wrap to either one site pair or two; anything else aborts the
        // step.
        for (NucleotideSequenceDocument document : SiteComponentMaps.concat(inputDocuments, productDocuments)) {
            LrEntryComponent component = new LrEntryComponent(document, reactiveSites, reactionRun);
            allAtts.add(component);
            if(component.hasBothSites()) {
                valid.add(component);
            }
            else if(component.hasFourSites()) {
                doubles.add(component);
            }
            else {
                throw new DocumentOperationException("Sites did not form compatible set");
            }
        }
        // The single double-pair component is tried against each one-pair component in turn, and
        // only the first compatible one is used. The loop walks a copy because resolvePair changes
        // valid.
        if(doubles.size() > 1) {
            throw new DocumentOperationException("Two or more fragments contain two site pairs.  Geneious does not know how to proceed.");
        }
        else if(doubles.size() == 1) {
            LrEntryComponent doubleSite = doubles.get(0);
            for (LrEntryComponent singleSite : new ArrayList<LrEntryComponent>(valid)) {
                if(doubleSite.hasCompatibleSites(singleSite)) {
                    // After a true result the double component joins valid when valid holds a
                    // single component. After any match the double component leaves doubles and
                    // the search stops.
                    if (resolvePair(standalone, valid, singleSite, doubleSite)) {
                        if(valid.size() > 1) {
                            return;
                        }
                        else {
                            valid.add(doubleSite);
                        }
                    }
                    doubles.clear();
                    break;
                }
            }
        }
        // Rejects the step when two valid components carry the same pair of site ends.
        checkDuplicateSites(valid);
        doubleSiteEntries = new ArrayList<LrEntryComponent>(doubles);
        // Loners left by the previous step are chained together with this step's components.
        chains.addAll(validEntries);
        chains.addAll(valid);

        // Components that chain with nothing are pulled out here and become the next step's
        // validEntries.
        List<LrEntryComponent> loners = chains.removeSingletons();
        // When nothing chains, later steps name the leftover entries, while the first step names
        // the loners. The plural "products" always appears on later steps, because inputDocuments
        // is empty by then, and its size of 0 is not 1. The orientation hint is appended when the
        // chains report a conflict.
        if (chains.hasOnlySingletons()) {
            String problemString;
            if (reactionRun) {
                if (!validEntries.isEmpty()) {
                    problemString = StringUtilities.humanJoin(validEntries) + " " + (validEntries.size() == 1 ? "was" : "were") + " not compatible with the product" + (inputDocuments.size() == 1 ? "" : "s") + " of the other components.";
                }
                else {
                    problemString = "Sequences could not be resolved to a compatible set.";
                }
            }
            else {
                problemString = "Could not find any compatible sequences in " + StringUtilities.humanJoin(loners) + ".";
            }
            throw new DocumentOperationException(problemString + (chains.isConflicted() ? orientationHint() : ""));
        }

        // Each pair is a complete reaction. A member whose 5' site is marked as found in a vector
        // must be circular, and the pair's products go straight into results.
        for (List<LrEntryComponent> pairableEntries: chains.getPairs()) {
            for (AttSequence entry : pairableEntries) {
                if(entry.getSiteInfo(true).site.foundInVector && !entry.isCircular()) {
                    throw new DocumentOperationException("Destination vector must be circular");
                }
            }
            results.addAll(new ReactionProducts(componentTypes, pairableEntries, true).createProducts(standalone));
        }
        // Sorting needs allAtts and the optional documents, so it happens after the components of
        // this step are known.
        if(firstRun && optionalDocuments != null) {
            inputState.setInputDocuments(allAtts, optionalDocuments);
            firstRun = false;
        }
        // Chain products, created with false, replace productDocuments and are reacted again on
        // the next step.
        productDocuments.clear();
        for (List<LrEntryComponent> passedOnEntries : chains.getChains()) {
            productDocuments.addAll(new ReactionProducts(componentTypes, passedOnEntries, false).createProducts(standalone));
        }
        // One chain that gives one product from a single valid component is treated as final. Its
        // product moves to results, and the loop in react ends.
        if (chains.getChains().size() == 1 && productDocuments.size() == 1 && valid.size() == 1) {
            results.addAll(productDocuments);
            productDocuments.clear();
        }
        // Marks later steps, drops the original inputs now that they are wrapped, and carries the
        // loners forward.
        reactionRun = true;
        inputDocuments = Collections.emptyList();
        validEntries = loners;
    }

    private void checkDuplicateSites(List<LrEntryComponent> components) throws DocumentOperationException {
        // Keys each component by the set of its two site ends; a second component with an equal
        // set throws with the conflict description.
        Map<Set<SiteEnd>, LrEntryComponent> allSites = new HashMap<Set<SiteEnd>, LrEntryComponent>();
        for (LrEntryComponent component : components) {
            Set<SiteEnd> sites = new HashSet<SiteEnd>();
            SiteEnd left = component.getSiteInfo(true);
            sites.add(left);
            SiteEnd right = component.getSiteInfo(false);
            sites.add(right);
            LrEntryComponent existingEntry = allSites.get(sites);
            if (existingEntry != null) {
                throw new DocumentOperationException(describeConflict(left, right));
            }
            allSites.put(sites, component);
        }
    }

    /**
     * Reacts a single-site entry with the double-site entry.
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     * @return true if the products of the pair were added to the results
     */
    private boolean resolvePair(boolean standalone, List<LrEntryComponent> toCheck, LrEntryComponent singleSite, LrEntryComponent doubleSite) throws DocumentOperationException {
        // Reacts the pair with true. When toCheck holds only the single-pair component, all
        // products go to results and the intermediates are cleared. Otherwise the first product
        // replaces singleSite in toCheck as a new component. In standalone mode the second product
        // is also kept as a result, so with two products, index 0 goes back to the chain and index
        // 1 goes to results.
        try {
            List<NucleotideSequenceDocument> twoSiteProducts = new ReactionProducts(componentTypes, Arrays.asList(singleSite, doubleSite), true).createProducts(standalone);
            if (toCheck.size() == 1) { //all entry clones resolved into a single compatible product
                results.addAll(twoSiteProducts);
                productDocuments.clear();
                return true;
            }
            else {
                if (standalone) {
                    results.add(twoSiteProducts.get(1));
                }
                toCheck.remove(singleSite);
                toCheck.add(new LrEntryComponent(twoSiteProducts.get(0), reactiveSites, reactionRun));
            }
        }
        catch (DocumentOperationException ex) {
            throw new DocumentOperationException(doubleSite.getName() + "Contains two site pairs. Geneious does not know how to proceed." + "Original exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * The loop in react stops once a step leaves no intermediate products.
     */
    boolean isComplete() {
        return productDocuments.isEmpty();
    }


    /**
     * Only the combined entry point passes optional documents, and those enable the description
     * sorting in runStep.
     */
    @Override
    protected List<NucleotideSequenceDocument> createResults(boolean standalone, List<NucleotideSequenceDocument> inputs) throws DocumentOperationException {
        return react(standalone, inputs, null);
    }

    @Override
    protected List<NucleotideSequenceDocument> createCombinedResults(boolean standalone, List<NucleotideSequenceDocument> inputs, List<NucleotideSequenceDocument> optional) throws DocumentOperationException {
        return react(standalone, inputs, optional);
    }

    /**
     * Runs the reaction steps until no intermediate products remain; used by {@link #createResults} and {@link #createCombinedResults}
     *
     *
     * @param standalone        Are all components labelled as reacting in this test tube
     * @param inputs    the documents to react
     * @param optional  documents that may also be given, or null
     * @return the reaction results
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */

    public List<NucleotideSequenceDocument> react(boolean standalone, List<NucleotideSequenceDocument> inputs, @Nullable List<NucleotideSequenceDocument> optional) throws DocumentOperationException {
        // Stores the arguments for runStep. At least one step always runs, and an exception from
        // any step ends the loop.
        this.standalone = standalone;
        this.inputDocuments = inputs;
        this.optionalDocuments = optional;
        do {
            runStep();
        }
        while (!isComplete());
        return results;
    }

    @Override
    public GatewayReactionPlanner createShortcut() {
        // The planner gets the attR/attL site set and a factory that builds a fresh LrReaction
        // each time, so simulations never share step state.
        return new GatewayReactionPlanner(reactiveSites) {
            @Override
            protected ReactionOperation createSimulator() {
                return new LrReaction();
            }
        };
    }

    @Override
    protected ReactionResult newResultSet() {
        // Always returns the same inputState, so its description reflects the sorting done during
        // runStep.
        return inputState;
    }

    private String orientationHint() {
        return "\n\nMaybe one or more sites were annotated in the wrong direction, or the 5' and 3' sites have the origin between them. Try running the \"Annotate att sites\" operation on the sequences, or using \"Change Residue Numbering\" to move the origin.";
    }

    /**
     * Matches by reference, so equal but distinct objects are not found.
     */
    private static boolean containsIdentity(Collection collection, Object item) {
        for (Object collectionItem : collection) {
            if (collectionItem == item) {
                return true;
            }
        }
        return false;
    }
}
