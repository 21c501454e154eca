package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.common.SequenceDocumentCopier;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSite;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSiteIndex;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Joins the fragments that each reaction extracts into a product sequence and replaces the
 * matching site annotations with merged junction sites.
 */
public class ReactionProducts {

    private final Map<Boolean, GatewayComponent> componentMap;
    private final List<? extends GatewayReaction> reactions;
    private final boolean circularJoin;
    private ReactionResult annotator;

    public ReactionProducts(Map<Boolean, GatewayComponent> componentMap, List<? extends GatewayReaction> reactions, boolean circularJoin, ReactionResult annotator) throws DocumentOperationException {
        this.componentMap = componentMap;
        this.reactions = reactions;
        this.circularJoin = circularJoin;
        this.annotator = annotator;
    }

    public List<SequenceDocument> buildProducts(boolean offerBothProducts) throws DocumentOperationException {
        List<SequenceDocument> products = new ArrayList<SequenceDocument>();
        products.add(buildProduct(true));
        if(offerBothProducts) {
            products.add(buildProduct(false));
        }
        return products;
    }

    private SequenceDocument buildProduct(boolean isMainProduct) throws DocumentOperationException {
        List<SequenceDocument> productSources = new ArrayList<SequenceDocument>();
        for (GatewayReaction reaction : reactions) {
            productSources.add(reaction.extractProduct(isMainProduct));
        }

        SequenceDocument product = (SequenceDocument) SequenceConcatenationUtilities.concatenate(
                productSources.toArray(new SequenceDocument[productSources.size()]),
                circularJoin,
                circularJoin ? findOriginIndex(productSources) : -1,
                ProgressListener.EMPTY
        );

        DefaultSequenceDocument result = addJunctionAnnotations(product, isMainProduct);
        setProductMetadata(result, isMainProduct);
        annotator.putAnnotations(result, reactions);
        return result;
    }

    /**
     * Picks the vector reaction as origin when exactly one reaction has both sites found in
     * vectors and its fragment carries an origin annotation. Otherwise the first fragment with an
     * origin is used, and failing that index 0 (or the single vector candidate). The value -2
     * marks more than one candidate.
     */
    private int findOriginIndex(List<SequenceDocument> productSources) {
        int origin = -1;
        for (int i = 0; i < reactions.size(); i++) {
            GatewayReaction reaction = reactions.get(i);
            if(reaction.isValid() && reaction.getSite(true).type.foundInVector && reaction.getSite(false).type.foundInVector) {
                if(origin == -1) {
                    origin = i;
                }
                else {
                    origin = -2;
                }
            }
        }

        if(origin >= 0 && !SequenceUtilities.getAnnotationsOfType(productSources.get(origin), "origin", false).isEmpty()) {
            return origin;
        }

        for (int i = 0; i < productSources.size(); i++) {
            if(!SequenceUtilities.getAnnotationsOfType(productSources.get(i), "origin", false).isEmpty()) {
                return i;
            }
        }

        return origin < 0 ? 0 : origin;
    }

    private void setProductMetadata(DefaultSequenceDocument product, boolean isMainProduct) {
        List<String> reactionNames = new ArrayList<String>();
        for (GatewayReaction reaction : reactions) {
            String reactionName = reaction.getName();
            if(reaction.getSite(true).type.foundInVector) {
                //put vector name first
                reactionNames.add(0, reactionName);
            }
            else {
                reactionNames.add(reactionName);
            }
        }
        String name = buildProductName(reactionNames, isMainProduct);
        product.setName(name);
        product.setFieldValue(DocumentField.DESCRIPTION_FIELD, componentMap.get(!isMainProduct) + " created from " + StringUtilities.humanJoin(reactionNames));
    }

    /**
     * The circular name needs at least two reactions, with the vector name moved to the front and
     * trimmed of the given suffixes.
     */
    private String buildProductName(List<String> reactionNames, boolean isMainProduct) {
        if(circularJoin) {
            String vectorName = reactionNames.get(0);
            if(vectorName.contains(" with attB sites")) {
                vectorName = vectorName.substring(0, vectorName.indexOf(" with attB sites"));
            }
            if(vectorName.contains(" -")) {
                vectorName = vectorName.substring(0, vectorName.indexOf(" -"));
            }
            return vectorName + " - " + reactionNames.get(1) + " " + componentMap.get(!isMainProduct).nameFirstCap();
        }

        return "Reaction of " + reactionNames.size() + " fragments";
    }

    private DefaultSequenceDocument addJunctionAnnotations(SequenceDocument document, boolean isMainProduct) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());

        // A circular join pairs the first sites of both reactions and the second sites of both. A
        // linear join pairs each reaction's second site with the next reaction's first site.
        if (circularJoin) {
            //from the first reaction
            GatewayReaction one = reactions.get(0);

            //from the second reaction
            GatewayReaction two = reactions.get(1);

            addJunction(annotations, one.getSite(true), two.getSite(true), document.getSequenceLength(), true, isMainProduct);
            addJunction(annotations, one.getSite(false), two.getSite(false), document.getSequenceLength(), false, isMainProduct);
        } else {
            for (int i = 0; i < reactions.size() - 1; i++) {
                GatewayReaction one = reactions.get(i);
                GatewayReaction two = reactions.get(i+1);
                addJunction(annotations, one.getSite(false), two.getSite(true), document.getSequenceLength(), false, isMainProduct);
            }
        }

        // Remove the concatenated sequence and ligation annotations, if present.
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "Concatenated sequence"));
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "ligation"));

        DefaultSequenceDocument result = SequenceDocumentCopier.copy(document);
        result.setAnnotations(annotations);
        return result;
    }

    private void addJunction(List<SequenceAnnotation> annotations, AttSite one, AttSite two, int length, boolean isFirst, boolean isMainProduct) throws DocumentOperationException {
        SequenceAnnotation oneAnnotation = findAnnotationForSite(annotations, one, isMainProduct);
        SequenceAnnotation twoAnnotation = findAnnotationForSite(annotations, two, isMainProduct);

        // A merge that does not give exactly one interval means the two half-sites could not be
        // joined, for example across the origin, so the operation is stopped.
        List<SequenceAnnotationInterval> mergedIntervals = mergeIntervals(oneAnnotation, twoAnnotation, length);
        if(mergedIntervals.size() != 1) {
            throw new DocumentOperationException("Att-Site annotations couldn't be resolved.\nThis might have happened because the origin is within a propagated sequence.\nPlease try again with changed residue numbering.");
        }
        SequenceAnnotationInterval mergedInterval = mergedIntervals.get(0);

        annotations.removeAll(Arrays.asList(oneAnnotation, twoAnnotation));
        // The key selects which component's site type names the junction, flipped between the main
        // and alternative products.
        Site siteType = componentMap.get(one.index.componentKey(isFirst) == isMainProduct).site;

        if(siteType == Site.AttL) {
            mergedInterval = adjustLeftInterval(mergedInterval, one);
        }

        SequenceAnnotation junction = createJunctionAnnotation(siteType, one.index, mergedInterval);

        junction.addQualifier("annotation group", siteType.toString());
        annotations.add(junction);
    }

    /**
     * Adjusts the interval by the difference in bases before the nucleus between the site and Att(L).
     */
    private SequenceAnnotationInterval adjustLeftInterval(SequenceAnnotationInterval mergedInterval, AttSite one) {
        // Example: with 5 bases before the nucleus for the site type and 3 for AttL, 2 bases are
        // trimmed from the start, or from the end when the interval points left.
        int siteNumber = one.index.number;
        int before1 = one.type.getBasesBeforeNucleus(siteNumber);
        int beforeL = Site.AttL.getBasesBeforeNucleus(siteNumber);

        int difference = before1 - beforeL;
        if(before1 == beforeL) {
            return mergedInterval;
        }

        if(mergedInterval.getDirection().isDirectedLeft()) {
            return new SequenceAnnotationInterval(mergedInterval.getMinimumIndex(), mergedInterval.getMaximumIndex() - difference, mergedInterval.getDirection());
        }
        return new SequenceAnnotationInterval(mergedInterval.getMinimumIndex() + difference, mergedInterval.getMaximumIndex(), mergedInterval.getDirection());
    }

    private static SequenceAnnotation createJunctionAnnotation(Site siteType, AttSiteIndex index, SequenceAnnotationInterval interval) {
        AttSite site = createSiteType(siteType, index);
        return new SequenceAnnotation(site.toString(), site.toString(), new SequenceAnnotationInterval[]{interval});
    }

    private static AttSite createSiteType(Site site, AttSiteIndex index) {
        return new AttSite(site, index.number, index.forward);
    }

    /**
     * A null side comes only from an AttB site that was not found; the other annotation is then
     * used unchanged.
     */
    private List<SequenceAnnotationInterval> mergeIntervals(SequenceAnnotation oneAnnotation, SequenceAnnotation twoAnnotation, int length) {
        if(oneAnnotation == null) {
            return twoAnnotation.getIntervals();
        }

        if(twoAnnotation == null) {
            return oneAnnotation.getIntervals();
        }

        SequenceAnnotationInterval intervalOne = getSingleInterval(oneAnnotation);
        SequenceAnnotationInterval intervalTwo = getSingleInterval(twoAnnotation);

        // When the two pieces meet only across the origin, the right-hand one is shifted by length
        // so the merge sees them as adjacent.
        if(intervalOne.getMaximumIndex() == intervalTwo.getMinimumIndex() + length - 1) {
            intervalTwo = new SequenceAnnotation(twoAnnotation, length).getIntervals().get(0);
        }
        else if(intervalTwo.getMaximumIndex() == intervalOne.getMinimumIndex() + length - 1) {
            intervalOne = new SequenceAnnotation(oneAnnotation, length).getIntervals().get(0);
        }

        return SequenceAnnotationInterval.merge(Arrays.asList(intervalOne, intervalTwo), true);
    }

    /**
     * Matches by prefix of the type, case-insensitively. When noB is false, a missing AttB site
     * gives null instead of an exception.
     */
    private static SequenceAnnotation findAnnotationForSite(List<SequenceAnnotation> annotations, AttSite site, boolean noB) throws DocumentOperationException {
        for (SequenceAnnotation annotation : annotations) {
            if(annotation.getType().toUpperCase().startsWith(site.toString().toUpperCase())) {
                return annotation;
            }
        }

        if(noB || site.type != Site.AttB) {
            throw new DocumentOperationException("No matching " + site + " annotation");
        }
        return null;
    }

    private static SequenceAnnotationInterval getSingleInterval(SequenceAnnotation annotation) {
        assert annotation.getIntervals().size() == 1;
        return annotation.getIntervals().get(0);
    }
}
