package com.nordedex.plugins.cloning.gateway.ligation;

import com.nordedex.geneious.common.SequenceCopyUtilities;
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
 * Builds the ligation products of a Gateway reaction by concatenating its fragments and annotating the new att sites.
 */
public class SiteFragment {

    /**
     * Keyed by insert orientation; the key passed is the negation of forwardStrandOfInsert, so
     * true selects the reverse-insert product.
     */
    private final Map<Boolean, GatewayComponent> products;
    private final List<? extends LigationFragment> fragments;
    private final boolean circular;
    private ReactionOutput output;

    public SiteFragment(Map<Boolean, GatewayComponent> products, List<? extends LigationFragment> fragment, boolean circular, ReactionOutput output) throws DocumentOperationException {
        this.products = products;
        this.fragments = fragment;
        this.circular = circular;
        this.output = output;
    }

    public List<SequenceDocument> outputs(boolean both) throws DocumentOperationException {
        List<SequenceDocument> ligations = new ArrayList<SequenceDocument>();
        // The forward-insert product always comes first; the reverse one is added only when both
        // are requested.
        ligations.add(concatenate(true));
        if (both) {
            ligations.add(concatenate(false));
        }
        return ligations;
    }

    private SequenceDocument concatenate(boolean forwardStrandOfInsert) throws DocumentOperationException {
        List<SequenceDocument> fixedFragmentSequences = new ArrayList<SequenceDocument>();
        for (LigationFragment fragment : fragments) {
            fixedFragmentSequences.add(fragment.sequence(forwardStrandOfInsert));
        }

        SequenceDocument concatenation = (SequenceDocument) SequenceConcatenationUtilities.concatenateSequences(fixedFragmentSequences.toArray(new SequenceDocument[fixedFragmentSequences.size()]),
                circular, circular ? findVectorIndex(fixedFragmentSequences) : -1, ProgressListener.EMPTY);
        DefaultSequenceDocument ligation = annotatedCopy(concatenation, forwardStrandOfInsert);
        setNameAndDescription(ligation, forwardStrandOfInsert);
        output.addProduct(ligation, fragments);
        return ligation;
    }

    /**
     * Picks the fragment the circular concatenation starts from. Preference goes to the single
     * circular fragment whose att sites on both sides were found in a vector, if it carries an
     * origin annotation. Failing that, the first fragment with an origin is used, and failing
     * that, index 0 or the unique vector even without an origin. Two or more vector candidates
     * give -2, which disqualifies that preference.
     */
    private int findVectorIndex(List<SequenceDocument> fixedFragmentSequences) {
        int index = -1;
        for (int i = 0; i < fragments.size(); i++) {
            LigationFragment fragment = fragments.get(i);
            if (fragment.isCircular()) {
                AttSite att = fragment.attSite(true);
                if (att.site.foundInVector && fragment.attSite(false).site.foundInVector) {
                    if (index == -1) {
                        index = i;
                    } else {
                        index = -2;
                    }
                }
            }
        }
        if (index >= 0 && !SequenceUtilities.getAnnotationsOfType(fixedFragmentSequences.get(index), "origin", false).isEmpty()) {
            return index;
        }
        for (int i = 0; i < fixedFragmentSequences.size(); i++) {
            if (!SequenceUtilities.getAnnotationsOfType(fixedFragmentSequences.get(i), "origin", false).isEmpty()) {
                return i;
            }
        }
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    private void setNameAndDescription(DefaultSequenceDocument ligation, boolean forwardStrandOfInsert) {
        List<String> fragmentNames = new ArrayList<String>();
        for (LigationFragment fragment : fragments) {
            String name = fragment.getName();
            if (!fragment.attSite(true).site.foundInVector) {
                fragmentNames.add(name);
            } else {
                // Vector fragments go to the front so that buildName treats element 0 as the
                // vector and element 1 as the insert.
                fragmentNames.add(0, name);
            }
        }

        ligation.setName(buildName(fragmentNames, forwardStrandOfInsert));

        ligation.setFieldValue(DocumentField.DESCRIPTION_FIELD, products.get(!forwardStrandOfInsert) + " created from " + StringUtilities.humanJoin(fragmentNames));
    }

    private String buildName(List<String> fragmentNames, boolean forwardStrandOfInsert) {
        if (circular) {
            String vectorDocumentName = fragmentNames.get(0);
            // Suffixes from earlier reactions are stripped so names do not grow each round. For
            // example, "pDONR with attB sites - x" becomes "pDONR".
            if (vectorDocumentName.contains(" with attB sites")) {
                vectorDocumentName = vectorDocumentName.substring(0, vectorDocumentName.indexOf(" with attB sites"));
            }
            if (vectorDocumentName.contains(" -")) {
                vectorDocumentName = vectorDocumentName.substring(0, vectorDocumentName.indexOf(" -"));
            }
            // This assumes at least two fragment names, one vector and one insert.
            return vectorDocumentName + " - " + fragmentNames.get(1) + " " + products.get(!forwardStrandOfInsert).nameFirstCap();
        } else {
            return "Reaction of " + fragmentNames.size() + " fragments";
        }
    }

    /**
     * Returns a copy of the sequence in which the att site annotations of adjoining fragments are replaced by
     * the att site annotations of the product, and the concatenation and ligation annotations are removed.
     */
    private DefaultSequenceDocument annotatedCopy(SequenceDocument sequence, boolean forwardStrandOfInsert) throws DocumentOperationException {

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());

        if (circular) {
            // In the circular case, fragment 0 is taken as the vector and fragment 1 as the
            // insert.
            LigationFragment vector = fragments.get(0);
            LigationFragment insert = fragments.get(1);

            //Add the att sites at both junctions between the vector and the insert
            addLigationAnnotation(annotations, vector.attSite(true), insert.attSite(true), sequence.getSequenceLength(), true, forwardStrandOfInsert);
            addLigationAnnotation(annotations, vector.attSite(false), insert.attSite(false), sequence.getSequenceLength(), false, forwardStrandOfInsert);

        } else {
            // Each pair of adjacent fragments is joined at the right site of fragment i and the
            // left site of fragment i+1. The last and first fragments are not joined, because the
            // product is linear.
            for (int i = 0; i < fragments.size() - 1; i++) {
                addLigationAnnotation(annotations, fragments.get(i).attSite(false), fragments.get(i + 1).attSite(true), sequence.getSequenceLength(), false, forwardStrandOfInsert);
            }
        }

        /* The concatenated sequence and ligation annotations are dropped; the att site annotations mark the junctions instead */
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "Concatenated sequence"));
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "ligation"));

        DefaultSequenceDocument annotatedCopy = SequenceCopyUtilities.copy(sequence);
        annotatedCopy.setAnnotations(annotations);
        return annotatedCopy;
    }

    private void addLigationAnnotation(List<SequenceAnnotation> annotations, AttSite att1, AttSite att2, int summedInputLength, boolean orientationToReport, boolean forward) throws DocumentOperationException {
        SequenceAnnotation annotation1 = findAnnotation(annotations, att1, forward);
        SequenceAnnotation annotation2 = findAnnotation(annotations, att2, forward);

        List<SequenceAnnotationInterval> intervals = mergeIntervals(annotation1, annotation2, summedInputLength);
        // One interval means the two half-sites overlap or abut into one region. Two separate
        // intervals usually mean the pieces sit on either side of the circular origin in a way the
        // wrap check could not resolve.
        if (intervals.size() != 1) {
            throw new DocumentOperationException("Att-Site annotations couldn't be resolved.\n" +
                    "This might have happened because the origin is within a propagated sequence.\n" +
                    "Please try again with changed residue numbering.");
        }
        SequenceAnnotationInterval combinedInterval = intervals.get(0);


        // The source half-site annotations must be removed before the combined one is added, or
        // they would still be found by type prefix on a later junction.
        annotations.removeAll(Arrays.asList(annotation1, annotation2));

        // The product site type depends on whether the site's orientation matches the insert
        // strand. A match selects the same entry as the forward product.
        Site newSiteType = products.get(att1.index.isForward(orientationToReport) == forward).site;
        if (newSiteType == Site.AttL) {
            //shift the interval so it starts the number of bases before the core that an attL site has
            combinedInterval = adjustInterval(combinedInterval, att1);
        }

        SequenceAnnotation attAnnotation = createAnnotation(newSiteType, att1.index, combinedInterval);
        attAnnotation.addQualifier("annotation group", newSiteType.toString());
        annotations.add(attAnnotation);

    }

    private SequenceAnnotationInterval adjustInterval(SequenceAnnotationInterval combinedInterval, AttSite att1) {
        int siteNumber = att1.index.number;
        int att1BasesBeforeNucleus = att1.site.getBasesBeforeNucleus(siteNumber);
        int desiredBasesBeforeNucleus = Site.AttL.getBasesBeforeNucleus(siteNumber);
        // A positive diff means the source site extends further before the core than attL does, so
        // the interval is trimmed on the side that precedes the core. For example, with 10 bases
        // against 5, the interval is trimmed by 5.
        int diff = att1BasesBeforeNucleus - desiredBasesBeforeNucleus;
        if (att1BasesBeforeNucleus == desiredBasesBeforeNucleus) {
            return combinedInterval;
        }

        // For a left-directed site, the bases before the core lie at the high end of the interval.
        if (combinedInterval.getDirection().isDirectedLeft()) {
            return new SequenceAnnotationInterval(combinedInterval.getMinimumIndex(), combinedInterval.getMaximumIndex() - diff, combinedInterval.getDirection());
        } else {
            return new SequenceAnnotationInterval(combinedInterval.getMinimumIndex() + diff, combinedInterval.getMaximumIndex(), combinedInterval.getDirection());
        }
    }

    private static SequenceAnnotation createAnnotation(Site site, AttSiteIndex phase, SequenceAnnotationInterval interval) {
        AttSite newSite = newSite(site, phase);
        return new SequenceAnnotation(newSite.toString(), newSite.toString(), new SequenceAnnotationInterval[]{interval});
    }

    private static AttSite newSite(Site site, AttSiteIndex phase) {
        return new AttSite(site, phase.number, phase.variant);
    }

    private List<SequenceAnnotationInterval> mergeIntervals(SequenceAnnotation annotation1, SequenceAnnotation annotation2, int summedInputLength) {
        // Only one side may be missing, since findAnnotation returns null only for a forward attB.
        // If both were null, this would throw.
        if (annotation1 == null) {
            return annotation2.getIntervals();
        } else if (annotation2 == null) {
            return annotation1.getIntervals();
        }
        SequenceAnnotationInterval i1 = onlyInterval(annotation1);
        SequenceAnnotationInterval i2 = onlyInterval(annotation2);
        // These checks detect a site that wraps the origin of the circular sequence. One interval
        // is then shifted by the full length so the two become contiguous and can merge.
        if (i1.getMaximumIndex() == i2.getMinimumIndex() + summedInputLength - 1) {
            i2 = new SequenceAnnotation(annotation2, summedInputLength).getIntervals().get(0);
        } else if (i2.getMaximumIndex() == i1.getMinimumIndex() + summedInputLength - 1) {
            i1 = new SequenceAnnotation(annotation1, summedInputLength).getIntervals().get(0);
        }
        return SequenceAnnotationInterval.merge(Arrays.asList(i1, i2), true);

    }

    private static SequenceAnnotation findAnnotation(List<SequenceAnnotation> annotations, AttSite att, boolean attReversed) throws DocumentOperationException {
        for (SequenceAnnotation annotation : annotations) {
            // The match is a case-insensitive prefix on the type, so the first annotation whose
            // type starts with the site name wins, even when several match.
            if (annotation.getType().toUpperCase().startsWith(att.toString().toUpperCase())) {
                return annotation;
            }
        }
        // A missing annotation is tolerated only for an attB site in the forward orientation. The
        // other half then supplies the whole interval.
        if (attReversed || att.site != Site.AttB) {
            throw new DocumentOperationException("No matching " + att + " annotation");
        } else {
            return null;
        }
    }

    private static SequenceAnnotationInterval onlyInterval(SequenceAnnotation annotation) {
        // This check runs only with assertions enabled. Otherwise, any extra intervals are
        // silently ignored.
        assert annotation.getIntervals().size() == 1;
        return annotation.getIntervals().get(0);
    }

}
