/*
 * Annotates att sites on nucleotide sequences and schedules every visible existing annotation for
 * removal. generate either runs one pass for the site held in the options, or, when options is
 * null, runs one pass per Site value using default options and merges the passes. Each pass asks
 * AttSiteFinder for matches in each sequence and converts them to annotations. orderPair may then
 * re-type a pair of "r" sites by position and direction, and shiftIntervals widens each interval
 * around the site nucleus. Every pass yields one result per sequence in the same order, and
 * mergeResults depends on that index alignment.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Generates att site annotations
 *
 */
public class AttAnnotationGenerator extends SequenceAnnotationGenerator {

    public AttAnnotationGenerator() {
    }

    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions gaoAgainstDocument =
                new GeneiousActionOptions("Annotate att Sites ...", "Annotate attB, attP, attL and attR sites").setLicensedOnly(true);
        gaoAgainstDocument.setInPopupMenu(true, 0.9);
        // Placed in the cloning submenu and in the popup menu at position 0.9.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, gaoAgainstDocument);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new AttAnnotationGeneratorOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new AttAnnotationGeneratorOptions();
    }

    public String getHelp() {
        return "Select one or more expression clones, donor vectors, entroy clones or destination vectors to annotate with Att sites";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no upper limit.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE) };
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        OperationPreconditions.check();
        AttAnnotationGeneratorOptions gatewayOptions = (AttAnnotationGeneratorOptions) options;
        // Null options mean no user choice was made: defaults are applied and every Site value is
        // searched in turn on the same options object.
        if (gatewayOptions == null) {
            gatewayOptions = new AttAnnotationGeneratorOptions();
            gatewayOptions.setDefaults();
            // Progress is split into four parts, and each pass passes this composite listener
            // straight to generateForDocuments.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 4);

            // Starts as null so that the first mergeResults call adopts the first pass's list
            // unchanged.
            List<AnnotationGeneratorResult> result = null;
            for (Site site : Site.values()) {
                gatewayOptions.setSite(site);
                List<AnnotationGeneratorResult> moreResults = generateForDocuments(documents, compositeProgressListener, gatewayOptions);
                result = mergeResults(result, moreResults);
            }
            return result;
        } else {
            return generateForDocuments(documents, progressListener, gatewayOptions);
        }
    }

    /**
     * Adds results in the list <code>otherResults</code> to the corresponding item of the list <code>result</code>.
     */
    private List<AnnotationGeneratorResult> mergeResults(List<AnnotationGeneratorResult> result,
            List<AnnotationGeneratorResult> otherResults) {
        // On the first call the later list itself is returned, so later passes append their
        // annotations into the result objects of the first pass.
        if (result == null) {
            result = otherResults;
        } else {
            // Only annotations to add are copied across; removal lists from later passes are not
            // merged in.
            assert (otherResults.size() == result.size()) : "Expected result sizes to be equal";
            for (int i=0; i<otherResults.size(); i++) {
                AnnotationGeneratorResult r = result.get(i);
                for (SequenceAnnotation a : otherResults.get(i).getAnnotationsToAdd()) {
                    r.addAnnotationToAdd(a);
                }
            }
        }
        return result;
    }

    private List<AnnotationGeneratorResult> generateForDocuments(AnnotatedPluginDocument[] list, ProgressListener listener, AttAnnotationGeneratorOptions opts)
            throws DocumentOperationException {

        Site site = opts.getSite();
        // Progress of extracting the sequences is not reported; the listener covers only the site
        // search.
        List<? extends SequenceDocument> documents = SequenceUtilities.getSequences(list, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // One subtask per sequence, begun at the top of each loop iteration.
        CompositeProgressListener progress = new CompositeProgressListener(listener, documents.size());
        List<AnnotationGeneratorResult> result = new ArrayList<>();

        for (SequenceDocument document : documents) {
            progress.beginSubtask("Finding " + site.toString() + " sites in document " + document.getName());
            List<AttSiteFinder.SiteMatch> matches = AttSiteFinder.findSites(document, site);
            // Matches become annotations in match order, and orderPair may then reorder or re-type
            // a two-element list.
            List<SequenceAnnotation> anns = orderPair(toAnnotation(matches));
            // shiftIntervals pairs annotation i with match i by index and resizes the annotations
            // in place.
            anns = shiftIntervals(anns, matches, opts);
            AnnotationGeneratorResult r = new AnnotationGeneratorResult(anns);
            // Every annotation returned by getVisibleAnnotations is scheduled for removal, whether
            // or not it is an att site.
            for (SequenceAnnotation existing : getVisibleAnnotations(document)) {
                r.addAnnotationToRemove(existing);
            }
            result.add(r);
        }

        return result;
    }

    /**
     * Widens the interval of each att site by the bases before and after its nucleus.
     */
    private List<SequenceAnnotation> shiftIntervals(List<SequenceAnnotation> anns,
            List<AttSiteFinder.SiteMatch> matches, AttAnnotationGeneratorOptions options) {
        assert (anns.size() == matches.size());
        for (int i=0; i<anns.size(); i++) {
            SequenceAnnotation a = anns.get(i);
            AttSiteFinder.SiteMatch m = matches.get(i);
            // The name ends in "r" either because the pattern's own name does or because
            // createRightAnnotation added the suffix.
            boolean isRight = a.getName().endsWith("r");
            Site site = m.getSite();
            int pos = m.getPosition();
            SequenceAnnotationInterval interval = a.getIntervals().get(0);
            // Both offsets come from the site and depend on the pairing number of the match.
            int leftOffset = site.getBasesBeforeNucleus(pos);
            int rightOffset = site.getBasesAfterNucleus(pos);

            // special handling for attB
            if (site == Site.AttB) {
                // For attB only, the number of bases chosen in the options for this position and
                // side widens the offsets: 22 adds one base on the left, and 25 adds one on the
                // left and three on the right.
                int numBasesToInclude = options.getNumBasesToInclude(pos, isRight);
                if (numBasesToInclude == 22) {
                    leftOffset += 1;
                } else if (numBasesToInclude == 25) {
                    leftOffset += 1;
                    rightOffset += 3;
                }
            }

            int minOffset;
            int maxOffset;
            // The left and right offsets are relative to the site's own reading direction, so on a
            // reverse-strand interval the left offset extends the maximum end instead of the
            // minimum.
            if (interval.getDirection().isDirectedRight()) {
                minOffset = leftOffset;
                maxOffset = rightOffset;
            } else {
                minOffset = rightOffset;
                maxOffset = leftOffset;
            }

            // An "r" site is read the opposite way, so the ends the offsets apply to are swapped
            // again.
            if (isRight) {
                int temp = maxOffset;
                maxOffset = minOffset;
                minOffset = temp;
            }

            // For example, an interval 100..120 directed right with leftOffset 5 and rightOffset 3
            // becomes 95..123, or 97..125 for an "r" site; only the first interval and its
            // direction are kept.
            a.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(
                    interval.getMinimumIndex() - minOffset, interval.getMaximumIndex() + maxOffset, interval.getDirection())));
        }
        return anns;
    }

    /**
     * If given a list with two sites that are displayed with an "r" suffix, orders them by position and gives the
     * left one an "r" type if it runs right to left and the right one an "r" type if it does not.
     */
    private List<SequenceAnnotation> orderPair(List<SequenceAnnotation> pair) {
        // Anything other than exactly two annotations whose sites both display an "r" is returned
        // unchanged.
        if (pair.size() != 2 || !isRightSite(pair.get(0)) || !isRightSite(pair.get(1))) {
            return pair;
        }

        int a = getMinimumIndex2(pair.get(0));
        int b = getMinimumIndex2(pair.get(1));
        int diff = a - b;
        // A positive diff means the first annotation starts further right; on equal start
        // positions the original order is kept.
        SequenceAnnotation left = diff > 0 ? pair.get(1) : pair.get(0);
        SequenceAnnotation right = diff > 0 ? pair.get(0) : pair.get(1);
        // The left site is re-typed when it runs right to left, and the right site when it runs
        // left to right; the originals are left untouched and copies take their places.
        if (isRightToLeft(left)) {
            left = createRightAnnotation(left);
        }
        if (!isRightToLeft(right)) {
            right = createRightAnnotation(right);
        }
        // The returned fixed-size list holds the pair ordered by start position.
        return Arrays.asList(left, right);
    }

    /**
     * Gets all annotations whose hidden qualifier value is anything but an empty string.
     */
    private static List<SequenceAnnotation> getVisibleAnnotations(SequenceDocument document) throws DocumentOperationException {
        List<SequenceAnnotation> result = new ArrayList<>();
        for (SequenceAnnotation a : document.getSequenceAnnotations()) {
            // Only an annotation whose qualifier value equals the empty string is excluded.
            if (!"".equals(a.getQualifierValue(".hidden_geneious"))) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Converts an intermediate SiteMatch representation into a final SequenceAnnotation representation.
     */
    private List<SequenceAnnotation> toAnnotation(List<AttSiteFinder.SiteMatch> matches) {
        return matches.stream().map(AttSiteFinder.SiteMatch::toAnnotation).collect(Collectors.toList());
    }

    /**
     * Creates a copy of an annotation whose type and name get an "r" suffix, keeping its first interval and its
     * qualifiers.
     */
    private static SequenceAnnotation createRightAnnotation(SequenceAnnotation left) {
        // The suffixed type also serves as the name, which shiftIntervals later checks for the
        // trailing "r".
        String type = left.getType() + "r";
        SequenceAnnotation right = new SequenceAnnotation(type, type, new SequenceAnnotationInterval[] { left.getIntervals().get(0) });
        for (SequenceAnnotationQualifier q : left.getQualifiers()) {
            right.addQualifier(q);
        }
        return right;
    }

    /**
     * Checks whether the first interval of an annotation runs right to left.
     */
    private boolean isRightToLeft(SequenceAnnotation a) {
        return a.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Returns the left-most position of the first interval of an attachment site.
     */
    private static int getMinimumIndex2(SequenceAnnotation a) {
        return a.getIntervals().get(0).getMinimumIndex();
    }

    /**
     * Checks whether the site named by an annotation's type is displayed with an "r" suffix.
     */
    private static boolean isRightSite(SequenceAnnotation a) {
        String type = a.getType();
        // Drops the first and last characters and prefixes "A" to form an enum constant name; for
        // example, "attB1" becomes "ttB" and then "AttB". Site.valueOf throws
        // IllegalArgumentException when no constant matches.
        type = type.substring(1,type.length()-1);
        return Site.valueOf("A" + type).displaysR;
    }
}
