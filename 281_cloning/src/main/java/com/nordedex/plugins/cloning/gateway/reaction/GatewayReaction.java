package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.common.SequenceDocumentCopier;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSite;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSiteIndex;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Wraps one input sequence of a Gateway reaction and the two att site annotations on it, and
 * extracts the fragment (main or alternative product) lying between those sites.
 */
public class GatewayReaction {
    
    protected SequenceDocument sourceDocument;
    private SequenceDocument currentDocument;
    private final boolean wholeDocument;
    protected SequenceAnnotation firstSite;
    protected SequenceAnnotation secondSite;
    private final Collection<Site> sites;
    protected Map<SequenceAnnotation, Site> siteMap;

    private static final String EMPTY_NAME = "Empty";
    private static final String MAIN_PRODUCT_QUALIFIER = "isGatewayMainProduct";
    protected static final String FRAGMENT_TYPE = "invisible_gateway_fragment";

    private SequenceAnnotationInterval leftInterval;
    private SequenceAnnotationInterval rightInterval;
    private CircularSequenceRotator originShift;

    protected UUID instanceId = UUID.randomUUID();

    /**
     *
     * @param sequence    one of the input vector/insert documents to the reaction.
     * @param sites the site(s) to look for on {@code sequence}.
     * @param emptyAllowed whether or not this reaction is allowed to have zero sites on it
     * @param isWholeFragment whether the whole source document is used as the product instead of an extracted fragment
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    public GatewayReaction(SequenceDocument sequence, Collection<Site> sites, boolean emptyAllowed, boolean isWholeFragment) throws DocumentOperationException {
        this(sequence, sites, emptyAllowed, isWholeFragment, true);
    }

    public GatewayReaction(SequenceDocument sequence, Collection<Site> sites, boolean emptyAllowed, boolean isWholeFragment, boolean throwErrorForNotEnoughSites) throws DocumentOperationException {
        this.sites = sites;
        Map<SequenceAnnotation, Site> siteMap = matchSiteAnnotations(sequence, sites);

        this.sourceDocument = sequence;
        this.currentDocument = sequence;
        this.wholeDocument = isWholeFragment;

        // With no sites and empty not allowed, both sites become placeholders named Empty so
        // isValid() is false; no exception is thrown on this path, even when
        // throwErrorForNotEnoughSites is set.
        if(siteMap.size() == 0 && !emptyAllowed) {
            firstSite = new SequenceAnnotation(EMPTY_NAME, "None", new SequenceAnnotationInterval[0]);
            secondSite = new SequenceAnnotation(EMPTY_NAME, "None", new SequenceAnnotationInterval[0]);
            this.siteMap = siteMap;
            return;
        }

        // Extra site annotations can be hidden duplicates; the filtered map is used only if it
        // leaves exactly two, otherwise the unfiltered map goes on and reaches the error branch.
        if(siteMap.size() > 2){
            Map<SequenceAnnotation, Site> filteredSiteMap = filterHiddenAnnotations(siteMap);
            if(filteredSiteMap.size() == 2) {
                siteMap = filteredSiteMap;
                this.siteMap = filteredSiteMap;
            }
        }
        this.siteMap = siteMap;
        if(siteMap.size() == 2) {
            List<SequenceAnnotation> sitesInOrder = new ArrayList<SequenceAnnotation>(siteMap.keySet());
            // Orders by start position so that firstSite is the leftmost annotation before the att
            // numbering is checked.
            Collections.sort(sitesInOrder, new Comparator<SequenceAnnotation>() {
                public int compare(SequenceAnnotation att1Annotation, SequenceAnnotation att2Annotation) {
                    return att1Annotation.getIntervals().get(0).getMinimumIndex() - att2Annotation.getIntervals().get(0).getMaximumIndex();
                }
            });
            // Non-null only when both sites share the letter at index 3 and are numbered 1 and 2;
            // only then is rotating the circular sequence attempted.
            List<SequenceAnnotation> orderedSites = orderByAttPosition(sitesInOrder);
            if(orderedSites != null) {
                this.originShift = new CircularSequenceRotator();

                SequenceDocument processedDocument = originShift.orient(sequence, orderedSites);
                // A rotated copy is built as a fresh reaction with the same settings; its sites
                // are taken only if it is valid, otherwise the positional order on the unrotated
                // sequence stays.
                if(processedDocument != sequence) {
                    GatewayReaction newReaction = new GatewayReaction(processedDocument, sites, emptyAllowed, isWholeFragment);

                    if(newReaction.isValid()) {
                        this.sourceDocument = processedDocument;
                        this.firstSite = newReaction.firstSite;
                        this.secondSite = newReaction.secondSite;
                        this.siteMap = newReaction.siteMap;
                        return;
                    }
                }
            }

            this.firstSite = sitesInOrder.get(0);
            this.secondSite = sitesInOrder.get(1);
        }
        else {
            // Reached with fewer or more than two sites; only fewer than two can throw here, while
            // more than two quietly yields AttX0 placeholders.
            if(throwErrorForNotEnoughSites && siteMap.size() < 2) {
                requireAnnotatedSites();
            }

            this.firstSite = new SequenceAnnotation(EMPTY_NAME, "AttX0", new SequenceAnnotationInterval[0]);
            this.secondSite = new SequenceAnnotation(EMPTY_NAME, "AttX0", new SequenceAnnotationInterval[0]);
        }
    }

    public void requireAnnotatedSites() throws DocumentOperationException {
        throw new DocumentOperationException("Sites must be correctly annotated before this operation can proceed. " +
                sourceDocument.getName() + " has " + siteMap.size() + " " + StringUtilities.join(" and ", sites) + " sites");
    }

    /**
     * Keeps only entries whose hidden qualifier is not the empty string; returns a new map and
     * leaves the input unchanged.
     */
    public static Map<SequenceAnnotation, Site> filterHiddenAnnotations(Map<SequenceAnnotation, Site> siteMap) {
        Map<SequenceAnnotation, Site> filteredSiteMap = new HashMap<SequenceAnnotation, Site>();
        for(Map.Entry<SequenceAnnotation, Site> sequenceAnnotationSiteEntry : siteMap.entrySet()) {
            if(!"".equals(sequenceAnnotationSiteEntry.getKey().getQualifierValue(".hidden_geneious"))) {
                filteredSiteMap.put(sequenceAnnotationSiteEntry.getKey(), sequenceAnnotationSiteEntry.getValue());
            }
        }
        return filteredSiteMap;
    }

    /**
     * Expects at least two annotations whose type strings are longer than three characters.
     * Returns the pair ordered site 1 then site 2, or null when they cannot be paired.
     */
    private static List<SequenceAnnotation> orderByAttPosition(List<SequenceAnnotation> annotations) {
        SequenceAnnotation firstSite = annotations.get(0);
        SequenceAnnotation secondSite = annotations.get(1);

        if(firstSite.getType().charAt(3) != secondSite.getType().charAt(3)) {
            return null;
        }

        if(firstSite.getType().endsWith("1") && secondSite.getType().endsWith("2")) {
            return annotations;
        }

        if(firstSite.getType().endsWith("2") && secondSite.getType().endsWith("1")) {
            return Arrays.asList(secondSite, firstSite);
        }

        return null;
    }

    @Override
    public String toString() {
        return sourceDocument.getName();
    }


    public AttSite getSite(boolean first){
        return describeAnnotation(first ? firstSite : secondSite);
    }

    public AttSiteIndex[] getSiteArray(){
        return new AttSiteIndex[]{getSiteData(firstSite), getSiteData(secondSite)};
    }
    
    private AttSiteIndex getSiteData(SequenceAnnotation site){
        return describeAnnotation(site).index;
    }

    /**
     * Direction stays false for an invalid reaction, because placeholder sites have no intervals
     * to read.
     */
    private AttSite describeAnnotation(SequenceAnnotation site) {
        boolean direction = false;
        if(isValid()) {
            SequenceAnnotationInterval firstInterval = site.getIntervals().get(0);
            direction = (firstInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight);
        }
        return new AttSite(site.getType(), direction);
    }

    /**
     * Maps each annotation to the first Site whose regex matches its lower-cased type.
     * Multi-interval annotations are rewritten in place on the document when they can be joined
     * across the origin; any that stay split raise an exception.
     */
    public static Map<SequenceAnnotation, Site> matchSiteAnnotations(SequenceDocument sequence, Collection<Site> sites) throws DocumentOperationException {
        Map<SequenceAnnotation, Site> siteMap = new HashMap<SequenceAnnotation, Site>();
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        for(SequenceAnnotation annotation : annotations) {
            for(Site site : sites) {
                if(matchesSiteType(annotation.getType(), site)) {
                    List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                    
                    if(intervals.size() > 1) {
                        List<SequenceAnnotationInterval> joinedIntervals = joinCircularIntervals(intervals, sequence);
                        annotation.setIntervals(joinedIntervals);

                        if(joinedIntervals.size() > 1) {
                            throw new DocumentOperationException("Site " + annotation.getName() + " on " + sequence.getName() + " has more than one interval. Reaction cannot proceed.");
                        }
                    }

                    // Type-based callers read the character at index 3, so names shorter than four
                    // characters are rejected.
                    if(annotation.getName().length() < 4) {
                        throw new DocumentOperationException("Invalid name: " + annotation.getName() + ". The annotation has to start with AttX (X = R/L/B/P)");
                    }
                    
                    siteMap.put(annotation, site);
                    break;
                }
            }
        }
        return siteMap;
    }

    /**
     * Joins a site split across the origin of a circular sequence into one interval past the end.
     * With length 100, pieces 95-100 and 1-4 become 95-104. Any other shape comes back unchanged.
     */
    private static List<SequenceAnnotationInterval> joinCircularIntervals(List<SequenceAnnotationInterval> intervals, SequenceDocument sequenceDocument) {
        if(!sequenceDocument.isCircular()) {
            return intervals;
        }

        if(intervals.size() != 2) {
            return intervals;
        }

        int length = sequenceDocument.getSequenceLength();

        SequenceAnnotationInterval intervalOne = intervals.get(0);
        SequenceAnnotationInterval intervalTwo = intervals.get(1);

        SequenceAnnotationInterval combinedInterval = null;
        if(intervalOne.getMinimumIndex() == 1 && intervalTwo.getMaximumIndex() == length) {
            combinedInterval = new SequenceAnnotationInterval(intervalTwo.getMinimumIndex(), intervalOne.getMaximumIndex() + length);
        }
        else if (intervalTwo.getMinimumIndex() == 1 && intervalOne.getMaximumIndex() == length) {
            combinedInterval = new SequenceAnnotationInterval(intervalOne.getMinimumIndex(), intervalTwo.getMaximumIndex() + length);
        }

        if(combinedInterval == null) {
            return intervals;
        }

        return new ArrayList<SequenceAnnotationInterval>(Collections.singletonList(combinedInterval));
    }

    private static boolean matchesSiteType(String site, Site siteType) {
        // The whole lower-cased type must match, whereas isSiteAnnotation only requires the regex
        // to be found somewhere in the type.
        return site.toLowerCase().matches(siteType.siteRegex.pattern()); //todo cache
    }
    
    public String getName(){
        return sourceDocument.getName();
    }

    public SequenceDocument getSourceDocument() {
        return sourceDocument;
    }

    public SequenceDocument getCurrentDocument() {
        return currentDocument;
    }

    public void setCurrentDocument(SequenceDocument currentDocument) {
        this.currentDocument = currentDocument;
    }

    public void setInstanceId(UUID uuid){
        instanceId = uuid;
    }
    
    /**
     * Also records the extracted interval for resolveInterval, so resolveInterval gives meaningful
     * results only after the matching product has been extracted.
     */
    SequenceDocument extractProduct(boolean isMain) throws DocumentOperationException {
        if(wholeDocument) {
            return sourceDocument;
        }

        SequenceAnnotationInterval interval = computeProductInterval(isMain);
        SequenceDocument template = createTemplateDocument();
        DefaultNucleotideSequence productSource = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(template, new SequenceAnnotationInterval[]{interval});
        addWrapAnnotation(productSource, interval);
        annotateFragment(productSource, isMain);

        if(isMain) {
            leftInterval = interval;
        }
        else {
            rightInterval = interval;
        }
        
        return productSource;
    }

    private void annotateFragment(DefaultNucleotideSequence fragment, boolean isMain) {
        SequenceAnnotation fragmentAnnotation = new SequenceAnnotation(instanceId.toString(), FRAGMENT_TYPE,
                new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, fragment.getSequenceLength())}
        );
        fragmentAnnotation.setQualifier(MAIN_PRODUCT_QUALIFIER, String.valueOf(isMain));
        fragment.addSequenceAnnotation(fragmentAnnotation);
    }

    /**
     * Site annotations other than the two chosen ones are dropped, so leftover att sites do not
     * carry into the product.
     */
    private SequenceDocument createTemplateDocument() {
        EditableSequenceDocument template = SequenceDocumentCopier.copy(sourceDocument);
        // The list is copied before iterating because entries are removed from it inside the loop.
        List<SequenceAnnotation> annotations = sourceDocument.getSequenceAnnotations();
        for (SequenceAnnotation annotation : new ArrayList<SequenceAnnotation>(annotations)) {
            if(!siteMap.containsKey(annotation) && isSiteAnnotation(annotation)) {
                annotations.remove(annotation);
            }
        }
        template.setAnnotations(annotations);
        return template;
    }

    private boolean isSiteAnnotation(SequenceAnnotation annotation) {
        for (Site site : sites) {
            if(site.siteRegex.matcher(annotation.getType().toLowerCase()).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param sourceDocument the sequence to find the site in
     * @param site the site annotation
     * @param equalNumberedAfter passed to the site descriptor whose sequence is searched for
     * @return the offset of the site's sequence within the document
     * @throws DocumentOperationException if the site can't be found
     */
    private static int findSiteOffset(SequenceDocument sourceDocument, SequenceAnnotation site, boolean equalNumberedAfter) throws DocumentOperationException {
        SequenceAnnotationInterval interval = site.getIntervals().get(0);
        // Shifts intervals that start at or before zero forward by whole lengths so the offset
        // lands inside the doubled sequence.
        while(interval.getMinimumIndex() <= 0) {
            interval = interval.offsetBy(sourceDocument.getSequenceLength());
        }

        int offset = interval.getMinimumIndex() - 1;
        // Searching the sequence repeated twice lets a site running past the end be read without
        // splitting it. The offset is zero-based.
        SequenceCharSequence sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(sourceDocument.getCharSequence(), 2)).subSequence(offset, interval.getMaximumIndex());

        AttSite siteType = new AttSite(site.getType(), equalNumberedAfter);
        String siteSequence = siteType.getSiteSequence();
        // A reverse-strand site is matched against the reverse complement of its expected
        // sequence.
        if(site.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            siteSequence = SequenceUtilities.reverseComplement(siteSequence).toString();
        }

        // The searched text is upper-cased, so the site sequence is expected in upper case.
        int relativeOffset = sequence.toString().toUpperCase().indexOf(siteSequence);
        if(relativeOffset == -1) {
            throw new DocumentOperationException(site.getName() + " is not a valid " + siteType + " site.");
        }
        return offset + relativeOffset;
    }

    /**
     * For an LR reaction the main product runs from the second site round to the first; otherwise
     * it runs between the sites, adding one sequence length when the span wraps the origin.
     */
    private SequenceAnnotationInterval computeProductInterval(boolean isMain) throws DocumentOperationException {
        int leftComponent = findSiteOffset(sourceDocument, firstSite, true);
        int rightComponent = findSiteOffset(sourceDocument, secondSite, false);

        if(isLrReaction() == isMain) {
            if(rightComponent > leftComponent) {
                leftComponent += sourceDocument.getSequenceLength();
            }
            return new SequenceAnnotationInterval(rightComponent+1, leftComponent);
        }

        if(leftComponent > rightComponent) {
            rightComponent += sourceDocument.getSequenceLength();
        }
        return new SequenceAnnotationInterval(leftComponent+1, rightComponent);
    }

    public SequenceAnnotationInterval resolveInterval(List<SequenceAnnotation> annotations) {
        SequenceAnnotationInterval newInterval;
        if(hasMainProduct(annotations)) {
            newInterval = new SequenceAnnotationInterval(leftInterval);
        }
        else {
            newInterval = new SequenceAnnotationInterval(rightInterval);
        }

        if(originShift == null) {
            return newInterval;
        }
        if(originShift.offset != 0) {
            // Maps the recorded interval back through the rotation applied in the constructor: the
            // offset is negated when the sequence was reversed, then reduced by one.
            int offset = originShift.offset * (originShift.reversed ? -1 : 1) - 1;
            newInterval = newInterval.offsetBy(offset);
        }
        if(originShift.reversed) {
            newInterval = new SequenceAnnotation("", "", new SequenceAnnotationInterval[]{newInterval}).reverse(currentDocument.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE).getInterval();
        }
        return newInterval;
    }

    /**
     * Defaults to the main product when no fragment marker carrying this instance id is present.
     */
    private boolean hasMainProduct(List<SequenceAnnotation> annotations) {
        Optional<SequenceAnnotation> optional = annotations.stream().filter(annotation -> annotation.getName().equals(instanceId.toString())).findFirst();
        if(optional.isPresent()) {
            return Boolean.valueOf(optional.get().getQualifierValue(MAIN_PRODUCT_QUALIFIER));
        }
        return true;
    }

    private void addWrapAnnotation(DefaultNucleotideSequence fakeCircularInsert, SequenceAnnotationInterval interval) {
        // Runs only for an LR reaction whose second site extends past the end of the source
        // sequence.
        if(!isLrReaction() || secondSite.getIntervals().get(0).getMaximumIndex() <= sourceDocument.getSequenceLength()) {
            return;
        }

        SequenceAnnotation annotation2WrappedToLeftOfAnnotation1 = wrapAnnotation(interval, secondSite);
        if(annotation2WrappedToLeftOfAnnotation1 == null) {
            return;
        }
        appendAnnotation(fakeCircularInsert, annotation2WrappedToLeftOfAnnotation1);
    }

    private boolean isLrReaction() {
        if(!isValid()) {
            return false;
        }
        AttSite siteInformation = getSite(true);
        if(siteInformation.type == Site.AttB) {
            return false;
        }
        if(siteInformation.type == Site.AttP) {
            return true;
        }
        // For any other site type, the answer depends on the first site's strand: AttL reads as LR
        // when it is not forward, and a non-AttL type reads as LR when it is forward.
        return siteInformation.type == Site.AttL != siteInformation.index.forward;
    }

    private static void appendAnnotation(DefaultNucleotideSequence fakeCircularInsert, SequenceAnnotation annotation) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(fakeCircularInsert.getSequenceAnnotations());
        annotations.add(annotation);
        fakeCircularInsert.setAnnotations(annotations);
    }

    /**
     * Allows for doc/annotations that are circular and wrap around the origin
     *
     * @param insertAnnotation the interval of the extracted insert
     * @param annotation2 the annotation that wraps past the end of the document
     * @return annotation2 translated to the left side of the doc, or null if it doesn't overlap the insert
     */
    private SequenceAnnotation wrapAnnotation(SequenceAnnotationInterval insertAnnotation, SequenceAnnotation annotation2) {
        // Shifts the wrapped annotation back by one sequence length, then re-expresses it relative
        // to the insert start as a reverse-strand interval of the same length.
        SequenceAnnotation annotation2Translated = new SequenceAnnotation(annotation2, -sourceDocument.getSequenceLength());
        SequenceAnnotationInterval interval2Translated = annotation2Translated.getIntervals().get(0);

        int unwrappedCoord = interval2Translated.getMaximumIndex() - insertAnnotation.getMinimumIndex();
        if(unwrappedCoord >= 0) {
            SequenceAnnotationInterval intervalFixed =
                    new SequenceAnnotationInterval(
                            1 + unwrappedCoord + 1 - interval2Translated.getLength(),
                            1 + unwrappedCoord,
                            SequenceAnnotationInterval.Direction.rightToLeft,
                            true,
                            false);
            
            return new SequenceAnnotation(annotation2.getName(), annotation2.getType(), new SequenceAnnotationInterval[]{intervalFixed});
        }
        return null;
    }

    public boolean isValid(){
        return hasFirstSite() && hasSecondSite();
    }

    public boolean hasFirstSite(){
        return !firstSite.getName().equals(EMPTY_NAME);
    }

    public boolean hasSecondSite(){
        return !secondSite.getName().equals(EMPTY_NAME);
    }

    public boolean isCircular() {
        return sourceDocument.isCircular();
    }

    public boolean hasFourSiteAnnotations() {
        return siteMap.size() == 4;
    }
}
