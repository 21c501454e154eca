package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.common.SequenceConverter;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.GatewaySiteType;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the product of a vector and a cassette carrying several site pairs by reacting one pair of sites at a time.
 */
public abstract class GatewayReaction2 {
    private final Collection<Site> sites;

    public GatewayReaction2(Collection<Site> sites) {
        this.sites = sites;
    }

    protected abstract ReactionOperation getOperation();

    /**
     * Stores a pair of {@link SequenceDocument}s that react together. The cassette is always first and the vector
     * is second
     */
    private static class DocumentPair {
        private final SequenceDocument first;
        private final SequenceDocument second;

        private DocumentPair(SequenceDocument first, SequenceDocument second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * The vector is passed as the start document, so its sites are consumed pair by pair while the
     * cassette reacts against each one.
     */
    ReactionResult buildResult(List<SequenceDocument> documents) throws DocumentOperationException {
        final DocumentPair pair = findPair(documents);
        if (pair == null) {
            throw new IllegalArgumentException("Specified documents cannot react in multi-cassette reaction");
        }

        ReactionResult result = new ReactionResult() {
            @Override
            public String describe(boolean editMode) {
                SequenceDocument cassette = pair.first;
                SequenceDocument vector = pair.second;
                // Sites including AttL mean an LR-style reaction: the cassette is the entry clone
                // and the vector the destination vector; otherwise the cassette is labelled PCR
                // product or expression clone by circularity.
                if(sites.contains(Site.AttL)) {
                    String s = "";
                    if (!editMode) {
                        s = s + ComponentLabeler.describeComponent(GatewayComponent.EntryClone, cassette);
                        s += "\n";
                    }
                    return s + ComponentLabeler.describeComponent(GatewayComponent.DestinationVector, vector);
                } else {
                    String s = ComponentLabeler.describeComponent(pair.first.isCircular() ? GatewayComponent.PcrProduct : GatewayComponent.ExpressionClone, cassette);
                    if (!editMode) {
                        s = s + "\n" + ComponentLabeler.describeComponent(GatewayComponent.DonorVector, vector);
                    }
                    return s;
                }
            }
        };
        ProductAssembler productAssembler = new ProductAssembler(pair.second, pair.first, result);

        SequenceDocument product = productAssembler.assemble();
        result.addProduct(product, DocumentUtilities.createAnnotatedPluginDocument(product));
        return result;
    }

    private class ProductAssembler {
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        private final SequenceDocument startDocument;
        private final SequenceDocument otherDocument;
        private final List<SequenceAnnotation> fragmentAnnotations;
        private final ReactionResult result;
        private DefaultSequenceDocument current;
        private boolean firstPass = true;
        private final ArrayList<SequenceAnnotation> sourceAnnotations;
        private final List<GatewayReaction> products = new ArrayList<GatewayReaction>();
        private final DefaultSequenceDocument copy;

        ProductAssembler(SequenceDocument startDocument, SequenceDocument otherDocument, ReactionResult result) throws DocumentOperationException {
            this.startDocument = startDocument;
            //we keep a copy of the start document so later passes can react against the original sites
            copy = SequenceConverter.toDefaultSequenceDocument(startDocument);
            current = copy.createCopy();
            this.otherDocument = otherDocument;
            fragmentAnnotations = getSortedAnnotations(startDocument);
            sourceAnnotations = getSortedAnnotations(startDocument);
            this.result = result;
            removeAnnotations(copy, fragmentAnnotations);
            removeAnnotations(current, fragmentAnnotations);
        }

        SequenceDocument assemble() throws DocumentOperationException {
            // The constructor leaves at least one site pair, since findPair requires it, so a
            // fresh assembler is never already done.
            assert !isDone();
            while(!isDone()) {
                extendOnce();
            }
            addAnnotations(current, annotations);
            result.putAnnotations(current, getProducts());
            return current;
        }

        private void extendOnce() throws DocumentOperationException {
            // fragmentAnnotations is sorted by start, so the first two entries are the next site
            // pair to react.
            List<SequenceAnnotation> plusAnnotations = new ArrayList<SequenceAnnotation>(fragmentAnnotations.subList(0, 2));
            addAnnotations(current, plusAnnotations);
            // The name of the first site records which orientation reacted, for comparison with
            // the product below.
            boolean endsWith2 = plusAnnotations.get(0).getName().endsWith("2");
            ReactionOperation operation = getOperation();
            List<SequenceDocument> documentList = operation.runReaction(false, Arrays.asList(otherDocument, current));
            assert documentList.size() == 1;
            DefaultNucleotideSequence nextDocument = (DefaultNucleotideSequence) documentList.get(0);
            ReactionResult reactionResult = operation.createResult();
            List<? extends GatewayReaction> makeGrays = reactionResult.getAnnotationsForDocument(nextDocument);
            // On the first pass the working copy stands in for the start document; later passes
            // rerun the reaction against the untouched copy so that reactions refer to original
            // site positions rather than an intermediate product.
            if(firstPass) {
                for (GatewayReaction reaction : makeGrays) {
                    if(reaction.getCurrentDocument() == current) {
                        reaction.setCurrentDocument(startDocument);
                    }
                }
                products.addAll(makeGrays);
            } else {
                addAnnotations(copy, sourceAnnotations.subList(0, 2));
                ReactionOperation o = getOperation();
                SequenceDocument sequenceDocument = o.runReaction(false, Arrays.asList(otherDocument, copy)).get(0);
                List<? extends GatewayReaction> reactions = o.createResult().getAnnotationsForDocument(sequenceDocument);
                for (GatewayReaction reaction : reactions) {
                    if(reaction.getCurrentDocument() == copy) {
                        reaction.setCurrentDocument(startDocument);
                    }
                }
                // Instance ids from the actual reaction are carried over so the reactions replayed
                // against the copy keep the same identity.
                transferUuids(makeGrays, reactions);
                products.addAll(reactions);
                removeAnnotations(copy, sourceAnnotations.subList(0, 2));
            }

            List<SequenceAnnotation> newAnnotations = getSortedAnnotations(nextDocument, Arrays.asList(Site.values()));
            boolean endsWith2Now = newAnnotations.get(0).getName().endsWith("2");
            // keep the product in the same orientation as the sites that reacted
            if(endsWith2 != endsWith2Now) {
                nextDocument = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(nextDocument);
                newAnnotations = getSortedAnnotations(nextDocument, Arrays.asList(Site.values()));
                operation.createResult().putSubstitute(nextDocument, documentList.get(0));
            }
            
            annotations.addAll(newAnnotations);
            removeAnnotations(nextDocument, newAnnotations);
            // Remaining sites are shifted by the change in length; for example, a 5000 base start
            // that becomes 5600 moves every later site by 600.
            int difference = nextDocument.getSequenceLength() - current.getSequenceLength();
            fragmentAnnotations.removeAll(plusAnnotations);
            // Removes the same pair from sourceAnnotations, which keeps it aligned with
            // fragmentAnnotations.
            sourceAnnotations.remove(0);
            sourceAnnotations.remove(0);
            for (int i=0; i< fragmentAnnotations.size(); i++) {
                SequenceAnnotation shiftedAnnotation = new SequenceAnnotation(fragmentAnnotations.get(i), difference);
                fragmentAnnotations.set(i, shiftedAnnotation);
            }
            current = nextDocument;
            firstPass = false;
        }

        private void transferUuids(List<? extends GatewayReaction> makeGrays, List<? extends GatewayReaction> reactions) {
            UUID prev = null;
            UUID noo = null;
            for (GatewayReaction reaction : makeGrays) {
                if (reaction.getCurrentDocument() == otherDocument) {
                    prev = reaction.instanceId;
                } else {
                    noo = reaction.instanceId;
                }
            }
            for (GatewayReaction reaction : reactions) {
                if (reaction.getCurrentDocument() == otherDocument) {
                    if (prev != null) {
                        reaction.setInstanceId(prev);
                    }
                } else {
                    if (noo != null) {
                        reaction.setInstanceId(noo);
                    }
                }
            }
        }

        private boolean isDone() {
            return fragmentAnnotations.isEmpty();
        }

        private void removeAnnotations(DefaultSequenceDocument toModify, List<SequenceAnnotation> annotations) {
            ArrayList<SequenceAnnotation> currentAnnotations = new ArrayList<SequenceAnnotation>(toModify.getSequenceAnnotations());
            currentAnnotations.removeAll(annotations);
            toModify.setAnnotations(currentAnnotations);
        }

        private void addAnnotations(DefaultSequenceDocument toModify, List<SequenceAnnotation> annotations) {
            ArrayList<SequenceAnnotation> currentAnnotations = new ArrayList<SequenceAnnotation>(toModify.getSequenceAnnotations());
            currentAnnotations.addAll(annotations);
            toModify.setAnnotations(currentAnnotations);
        }

        private List<? extends GatewayReaction> getProducts() {
            return products;
        }
    }

    /**
     * @param documents sequences that might react in a multi-cassette reaction
     * @return true if the documents can react in a multi-cassette reaction.  Doesn't actually run the reaction
     */
    boolean canBuild(List<SequenceDocument> documents) throws DocumentOperationException {
        return findPair(documents) != null;
    }

    /**
     * Attempts to find a single entry clone (cassette) and single vector.
     * @param documents sequences that might react in a multi-cassette
     *
     * @return DocumentPair of cassette and vector, if laid out as expected; otherwise null
     */
    private DocumentPair findPair(List<SequenceDocument> documents) throws DocumentOperationException {
        if(documents.size() != 2) {
            return null;
        }
        SequenceDocument vector = null;
        SequenceDocument cassette = null;

        for (SequenceDocument candidate : documents) {
            final ArrayList<SequenceAnnotation> sortedAnnotations = getSortedAnnotations(candidate);
            // Sites must come in pairs; an empty or odd count cannot form a layout.
            if(sortedAnnotations.size() == 0 || sortedAnnotations.size() % 2 != 0) {
                return null;
            }
            SequenceAnnotation firstSiteAnnotation = sortedAnnotations.get(0);
            GatewaySiteType site = toSite(firstSiteAnnotation);
            // The first site decides the role: vector-type sites need at least two pairs, and a
            // cassette needs exactly one.
            boolean hadExpectedSites = site.site.foundInVector;
            if((hadExpectedSites && sortedAnnotations.size() < 4)
                    || (!hadExpectedSites && sortedAnnotations.size() != 2)) {
                return null;
            }
            if (hadExpectedSites) {
                vector = candidate;
            } else {
                cassette = candidate;
            }
        }
        // Two vectors or two cassettes leave one slot null and are rejected; the vector must also
        // be circular.
        if(vector == null || cassette == null || !vector.isCircular()) {
            return null;
        }
        SequenceDocument cassetteAdjusted = prepareSide(cassette, false);
        SequenceDocument vectorAdjusted = prepareSide(vector, true);
        if(cassetteAdjusted != null && vectorAdjusted != null) {
            return new DocumentPair(cassetteAdjusted, vectorAdjusted);
        }
        return null;
    }

    /**
     *
     * @param document the cassette or vector
     * @param foundInVector whether the expected sites are vector sites
     * @return document rotated if necessary to put correct sites in correct order, or null if obviously wrong
     */
    private SequenceDocument prepareSide(SequenceDocument document, boolean foundInVector) throws DocumentOperationException {
        final ArrayList<SequenceAnnotation> sortedAnnotations = getSortedAnnotations(document);
        // A linear document in the wrong layout cannot be rotated and is rejected; a circular one
        // gets a single rotation between its first two sites before being checked again.
        if(!isValidLayout(sortedAnnotations, foundInVector, document.getSequenceLength())) {
            if(!document.isCircular()) {
                return null;
            }
            CircularSequenceRotator rotator = new CircularSequenceRotator();
            document = rotator.rotate(document, sortedAnnotations.subList(0, 2), false);
            if(!isValidLayout(getSortedAnnotations(document), foundInVector, document.getSequenceLength())) {
                return null;
            }
        }
        return document;
    }

    private ArrayList<SequenceAnnotation> getSortedAnnotations(SequenceDocument document) throws DocumentOperationException {
        return getSortedAnnotations(document, sites);
    }

    private ArrayList<SequenceAnnotation> getSortedAnnotations(SequenceDocument document, Collection<Site> sites) throws DocumentOperationException {
        Map matched = GatewayReaction.matchSiteAnnotations(document, sites);
        Map filtered = GatewayReaction.filterHiddenAnnotations(matched);
        // Hidden annotations are dropped only when some visible ones remain; otherwise every match
        // is used.
        if(!filtered.isEmpty()) {
            matched = filtered;
        }

        ArrayList<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(matched.keySet());
        Collections.sort(allAnnotations, new Comparator() {
            public int compareIntervals(SequenceAnnotation a1, SequenceAnnotation a2) {
                // Subtracting start indices is safe from overflow because sequence positions are
                // non-negative ints.
                return a1.getInterval().getMinimumIndex() - a2.getInterval().getMinimumIndex();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareIntervals((SequenceAnnotation)o1, (SequenceAnnotation)o2);
            }
        });

        return allAnnotations;
    }

    private static boolean isValidLayout(Collection<SequenceAnnotation> annotations, boolean isVectorSite, int documentLength) {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>(annotations);
        // Walks the sites in pairs; each pair must face inward, right then left, without
        // overlapping, and have site numbers adding to 3, such as 1 and 2.
        for(int i = 0; i < annotationList.size(); i+=2) {
            SequenceAnnotation first = annotationList.get(i);
            GatewaySiteType firstSite = toSite(first);
            SequenceAnnotation second;
            if(i == annotationList.size() - 1) {
                //handles wrap-around.
                second = new SequenceAnnotation(annotationList.get(0), documentLength);
            } else {
                second = annotationList.get(i + 1);
            }
            GatewaySiteType secondSite = toSite(second);
            if(firstSite.site.foundInVector != isVectorSite || secondSite.site.foundInVector != isVectorSite) {
                return false;
            }
            if(firstSite.number.value + secondSite.number.value != 3) {
                return false;
            }
            if(!first.getInterval().getDirection().isDirectedRight() || !second.getInterval().getDirection().isDirectedLeft() ||
                    first.getInterval().getMaximumIndex() >= second.getInterval().getMinimumIndex()) {
                return false;
            }
            SequenceAnnotation previous;
            if(i == 0) {
                // For the first site, the previous one is the last site shifted back by the
                // length, so ordering is also checked across the origin.
                previous = new SequenceAnnotation(annotationList.get(annotationList.size() - 1), -documentLength);
            } else {
                previous = annotationList.get(i - 1);
            }
            if(previous.getInterval().getMaximumIndex() >= first.getInterval().getMaximumIndex()) {
                return false;
            }
        }
        return true;
    }

    private static GatewaySiteType toSite(SequenceAnnotation annotation) {
        return new GatewaySiteType(annotation.getType());
    }
}
