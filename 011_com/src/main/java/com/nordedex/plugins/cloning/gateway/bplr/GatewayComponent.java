package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An enumeration of the different component DNA molecules used in or resulting from Gateway reactions.
 *
 */
enum GatewayComponent{
    PcrProduct("PCR product", Site.AttB, false),
    ExpressionClone("expression clone", Site.AttB, true),
    DonorVector("donor vector", Site.AttP, true),
    EntryClone("entry clone", Site.AttL, true),
    DestinationVector("destination vector", Site.AttR, true);

    final Site site;
    final String name;

    private final boolean circular;

    @Override
    public String toString() {
        return nameWithArticle();
    }

    private GatewayComponent(String name, Site site, boolean circular) {
        this.name = name;
        this.site = site;
        this.circular = circular;
    }

    /**
     * Only the first letter is tested, so "expression clone" and "entry clone" get "an" and every
     * other name gets "a".
     */
    String nameWithArticle() {
        return (name.startsWith("e") ? "an " : "a ")+name;
    }

    /**
     * Circularity must agree before sites are checked, so a circular query never matches the
     * linear PCR product. Annotated pairs in the expected direction rank best, then pairs with one
     * reversed, then sites found in the sequence.
     */
    Matchedness getMatchedness(AnnotatedPluginDocument query) throws DocumentOperationException {
        NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument)query.getDocument();
        if(sequenceDocument.isCircular() != circular) {
            return Matchedness.Terrible;
        }

        // Passing false counts only annotations in the expected direction; the later call with
        // true also accepts the reverse direction.
        if(site.matchingAnnotatedSites(query, false) == 2) {
            return Matchedness.Annotated;
        }

        int matchingAnnotatedSites = site.matchingAnnotatedSites(query, true);
        if(matchingAnnotatedSites == 2) {
            return Matchedness.Annotated_One_Wrong_Direction;
        } else if(site.hasSites(query, true)) {
            return matchingAnnotatedSites == 1 ? Matchedness.Perfect_One_Annotated : Matchedness.Perfect_Unannotated;
        } else if(site.hasSites(query, false)) {
            return matchingAnnotatedSites == 1 ? Matchedness.Imperfect_One_Annotated : Matchedness.Imperfect_Unannotated;
        } else {
            return Matchedness.Terrible;
        }
    }

    public String nameFirstCap() {
        return Character.toUpperCase(name.charAt(0)) +name.substring(1);
    }

    /**
     * Keeps every component tied for the lowest ordinal, in input order; both fields stay null
     * when the list is empty.
     */
    private static class MatchResult {
        Matchedness bestMatchedness = null;
        List<GatewayComponent> bestComponents = null;

        MatchResult(AnnotatedPluginDocument query, List<GatewayComponent> components) throws DocumentOperationException {
            for(GatewayComponent component : components) {
                Matchedness newMatchedness = component.getMatchedness(query);
                // A strictly better match starts a new list; the equality test below then adds
                // this component to it.
                if(bestMatchedness == null || newMatchedness.ordinal() < bestMatchedness.ordinal()) {
                    bestMatchedness = newMatchedness;
                    bestComponents = new ArrayList<GatewayComponent>();
                }
                if(newMatchedness.ordinal() == bestMatchedness.ordinal()) {
                    bestComponents.add(component);
                }
            }
        }

    }

    /**
     * Constant order is the ranking: a lower ordinal is a better match, and MatchResult and
     * ComponentMatcher compare ordinals, so reordering these changes which component wins.
     */
    private enum Matchedness {Annotated, Annotated_One_Wrong_Direction, Perfect_One_Annotated, Perfect_Unannotated, Imperfect_One_Annotated, Imperfect_Unannotated, Terrible}

    static class ComponentMatcher {

        /**
         * Throws when even the best candidate is Terrible. Weaker imperfect matches are first
         * checked against the components not offered, so the error can name the likely real type.
         */
        static List<GatewayComponent> identify(AnnotatedPluginDocument query, List<GatewayComponent> comp,
                                               String errorSuggestion) throws DocumentOperationException {
            MatchResult matchResult = new MatchResult(query, comp);
            if(matchResult.bestMatchedness == Matchedness.Terrible) {
                throw new DocumentOperationException(query.getName()+" was "+describeComponents(comp));
            } else if(matchResult.bestMatchedness.ordinal() > Matchedness.Imperfect_One_Annotated.ordinal()){
                checkOtherDirection(query, comp, matchResult, errorSuggestion);
            }

            return matchResult.bestComponents;
        }

        private static void checkOtherDirection(AnnotatedPluginDocument query,
                                                List<GatewayComponent> originalComponents, MatchResult original,
                                                String errorSuggestion) throws DocumentOperationException {
            List<GatewayComponent> allComponents = new ArrayList<GatewayComponent>(Arrays.asList(GatewayComponent.values()));
            allComponents.removeAll(originalComponents);
            MatchResult otherMatch = new MatchResult(query, allComponents);
            // The other component must beat the original and reach at least
            // Imperfect_One_Annotated; when several tie, the first in declaration order is named.
            if(otherMatch.bestMatchedness.ordinal() < original.bestMatchedness.ordinal() && otherMatch.bestMatchedness.ordinal() <= Matchedness.Imperfect_One_Annotated.ordinal()) {
                GatewayComponent suggestion = otherMatch.bestComponents.get(0);
                throw new DocumentOperationException("It looks like "+query.getName()+" is actually "
                            +suggestion+". "+suggestion.nameFirstCap()+"s are not used in this operation.  "+errorSuggestion);
            }
        }

        /**
         * With two components this gives "neither X nor Y"; the list must not be empty or get(0)
         * throws.
         */
        private static String describeComponents(List<GatewayComponent> comp) {
            StringBuilder builder = new StringBuilder("neither "+comp.get(0));
            for (int i = 1; i < comp.size(); i++) {
                builder.append(" nor ").append(comp.get(i));
            }
            return builder.toString();
        }

    }
}
