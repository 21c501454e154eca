package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gateway.bplr.FragmentResolver;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayReaction2;
import com.nordedex.plugins.cloning.gateway.bplr.ReactionProductFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration"})
public class LrReactionExecutor extends GatewayReaction2 {

    private Map<Boolean, GatewayComponent> componentsByDonor;
    private Collection<Site> sites;

    LrReactionExecutor(Map<Boolean, GatewayComponent> componentsByDonor, Collection<Site> sites) {
        this.componentsByDonor = componentsByDonor;
        this.sites = sites;
    }

    // Runs rounds until a round yields no intermediate products to feed back in; products then
    // holds every final product.
    @Override
    public List<AnnotatedPluginDocument> execute(boolean allowPartial, AnnotatedPluginDocument[] inputs) throws DocumentOperationException {
        ReactionRound r = new ReactionRound(Arrays.asList(inputs), allowPartial);
        do {
            r.runRound();
        } while(!r.isFinished());
        return r.products;
    }

    private String getAnnotationHint() {
        return "\n\nMaybe one or more sites were annotated in the wrong direction, or the 5' and 3' sites have the origin between them. Try running the \"Annotate att sites\" operation on the sequences, or using \"Change Residue Numbering\" to move the origin.";
    }

    private class ReactionRound {
        boolean reacted = false;
        boolean allowPartial;
        /**
         * Fragments that did not react in the previous round, carried into the next round's
         * resolver.
         */
        List<SequenceFragment> remaining = Collections.emptyList();
        /**
         * A fragment with two site pairs that found no partner, retried in the next round.
         */
        List<SequenceFragment> doubleSiteWaiting = Collections.emptyList();

        ReactionRound(List<AnnotatedPluginDocument> documents, boolean allowPartial) {
            inputDocuments = documents;
            this.allowPartial = allowPartial;
        }

        List<AnnotatedPluginDocument> inputDocuments;
        List<AnnotatedPluginDocument> previousPassProducts = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> products = new ArrayList<AnnotatedPluginDocument>();

        /**
         * Each round reads the input documents the first time and afterwards only the previous
         * round's intermediate products, plus leftovers carried over.
         */
        void runRound() throws DocumentOperationException {
            FragmentResolver<SequenceFragment> resolver = new FragmentResolver<SequenceFragment>(
                    false);
            List<SequenceFragment> nextRoots = new ArrayList<SequenceFragment>(remaining);
            List<SequenceFragment> found = new ArrayList<SequenceFragment>(doubleSiteWaiting);
            for(AnnotatedPluginDocument apd : j.a(inputDocuments, previousPassProducts)) {
                NucleotideSequenceDocument document = (NucleotideSequenceDocument)apd.getDocument();
                SequenceFragment fragment = new SequenceFragment(document, sites, true, reacted);
                // A fragment with neither one site pair nor two cannot take part in any reaction.
                if(!fragment.hasOneSitePair()) {
                    if(fragment.hasTwoSitePairs()) {
                        found.add(fragment);
                    } else {
                        throw new DocumentOperationException("Sites did not form compatible set");
                    }
                } else {
                    nextRoots.add(fragment);
                }
            }
            // Only one two-pair fragment can be handled per round.
            if(found.size() > 1) {
                throw new DocumentOperationException("Two or more fragments contain two site pairs.  Geneious does not know how to proceed.");
            } else if(found.size() == 1) {
                SequenceFragment root = found.get(0);
                // See if root can pair with any single fragments we know about
                for(SequenceFragment other : new ArrayList<SequenceFragment>(nextRoots)) {
                    if(root.canReactWith(other)) {
                        if(tryPairTwoSitePairs(nextRoots, other, root)) {
                            return; // This branch has finished the reaction
                        } else {
                            // The two-pair fragment was consumed into a new root, so it must not
                            // wait for the next round.
                            found.clear();
                            break;
                        }
                    }
                }
            }

            doubleSiteWaiting = new ArrayList<SequenceFragment>(found);
            resolver.load(remaining);
            resolver.load(nextRoots);
            List<SequenceFragment> unreactedNames = resolver.getNames();
            // If the resolver cannot progress, the message depends on whether any reaction already
            // happened this run.
            if(resolver.isStuck()) {
                String problem;
                if(reacted) {
                    if(!remaining.isEmpty()) {
                        problem = StringUtilities.humanJoin(remaining) + " " + ((remaining.size() == 1)?"was":"were") + " not compatible with the product"+(inputDocuments.size() == 1?"":"s")+" of the other components.";
                    } else {
                        problem = "Sequences could not be resolved to a compatible set.";
                    }
                } else {
                    problem = "Could not find any compatible sequences in " + StringUtilities.humanJoin(unreactedNames) + ".";
                }
                throw new DocumentOperationException(problem + (resolver.isPartial()?getAnnotationHint():""));
            }
            for(List<SequenceFragment> group : resolver.getGroups()) {
                for(SequenceFragment fragment : group) {
                    // A group containing a vector-type site must be circular before final products
                    // are built.
                    if(fragment.getSite(true).a.foundInVector && !fragment.isCircular()) {
                        throw new DocumentOperationException("Destination vector must be circular");
                    }
                }
                List<AnnotatedPluginDocument> reactionProducts = new ReactionProductFactory(componentsByDonor, group, true).create(allowPartial);
                products.addAll(reactionProducts);
            }

            // Chains become intermediate products for the next round; when there are none,
            // isFinished ends the loop.
            previousPassProducts.clear();
            for(List<SequenceFragment> chain : resolver.getChains()) {
                previousPassProducts.addAll(new ReactionProductFactory(componentsByDonor, chain, false).create(allowPartial));
            }
            reacted = true;
            // Inputs are read only in the first round; later rounds work from products and
            // leftovers.
            inputDocuments = Collections.emptyList();
            remaining = unreactedNames;
        }

        private boolean tryPairTwoSitePairs(List<SequenceFragment> nextRoots, SequenceFragment single, SequenceFragment root) throws DocumentOperationException {
            try {
                List<AnnotatedPluginDocument> newproducts = new ReactionProductFactory(componentsByDonor, Arrays.asList(single, root), true).create(allowPartial);
                // With other roots left, the product at index 0 goes back as a new root and the
                // one at index 1 is kept only when partial results are allowed; with one root
                // left, all products are final.
                if(nextRoots.size() != 1) {
                    if(allowPartial) {
                        products.add(newproducts.get(1));
                    }
                    nextRoots.remove(single);
                    nextRoots.add(new SequenceFragment((NucleotideSequenceDocument)newproducts.get(0).getDocument(), sites, true, reacted));
                    return false;
                } else {
                    // roots is exhausted
                    products.addAll(newproducts);
                    previousPassProducts.clear();
                    return true;
                }
            } catch (DocumentOperationException e) {
                throw new DocumentOperationException(root.getName() + " Contains two site pairs. Geneious does not know how to proceed.");
            }
        }

        boolean isFinished() {
            return previousPassProducts.isEmpty();
        }
    }
}
