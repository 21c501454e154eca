/*
 * Annotates Gateway att sites on each selected nucleotide sequence. With options, it annotates the
 * one chosen site; with null options, it runs every Site value at standard AttB length and merges
 * the per-document results. For each sequence, SiteFinder returns BLAST matches, which become
 * annotations. A pair of R-displaying sites is renamed by orientation, then each interval is
 * widened from the matched core by the site's bases before and after the nucleus. Each result also
 * marks the sequence's visible existing annotations for removal, so the new annotations replace
 * them.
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
import com.nordedex.plugins.cloning.gateway.annotator.SiteFinder.SiteMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AttAnnotationGenerator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new  GeneiousActionOptions("Annotate att Sites ...", "Annotate attB, attP, attL and attR sites").setProOnly(true).setInPopupMenu(true, 0.9);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, actionOptions);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return new AttAnnotationGeneratorOptions();
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new AttAnnotationGeneratorOptions();
    }

    public String getHelp() {
        return "Select one or more expression clones, donor vectors, entroy clones or destination vectors to annotate with Att sites";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener _progressListener, Options _options) throws DocumentOperationException {
        // The precondition check runs before any options are read or sequences searched.
        OperationPreconditions.check();
        AttAnnotationGeneratorOptions options = (AttAnnotationGeneratorOptions) _options;
        // A null options object means no dialog was used, so every site is annotated with standard
        // lengths.
        if (options == null) {
            AttAnnotationGeneratorOptions defaultOptions = new AttAnnotationGeneratorOptions();
            defaultOptions.useStandardLength();
            // The caller's progress is split into four parts. Every annotateSites call below
            // receives this same listener and builds its own per-sequence subtasks on it.
            CompositeProgressListener progress = new CompositeProgressListener(_progressListener, 4);
            List<AnnotationGeneratorResult> results = null;
            for (Site site : Site.values()) {
                defaultOptions.setSite(site);
                // On the first pass results is null, so mergeResults keeps that list as is. Later
                // passes only append their annotations to add; the annotations to remove come from
                // the first pass alone.
                results = mergeResults(results, annotateSites(annotatedDocuments, progress, defaultOptions));
            }
            return results;
        }
        else {
            return annotateSites(annotatedDocuments, _progressListener, options);
        }
    }

    /**
     * Merges two lists index by index, which relies on each annotateSites call returning one
     * result per sequence in the same sequence order. It mutates and returns the first list.
     */
    private List<AnnotationGeneratorResult> mergeResults(List<AnnotationGeneratorResult> results, List<AnnotationGeneratorResult> resultsToMerge) {
        if(results == null) {
            results = resultsToMerge;
        }
        else {
            // This size check only runs when assertions are enabled; otherwise a shorter results
            // list would fail on get(i).
            assert resultsToMerge.size() == results.size() : "Expected result sizes to be equal";
            for(int i=0; i<resultsToMerge.size(); i++) {
                AnnotationGeneratorResult result = results.get(i);
                for(SequenceAnnotation annotation : resultsToMerge.get(i).getAnnotationsToAdd()) {
                    result.addAnnotationToAdd(annotation);
                }
            }
        }
        return results;
    }

    private List<AnnotationGeneratorResult> annotateSites(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener _progressListener, AttAnnotationGeneratorOptions options) throws DocumentOperationException {
        Site site = options.getSite();
        // Sequences are extracted without reporting progress. The real progress is split below
        // with one subtask per sequence.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        CompositeProgressListener progress = new CompositeProgressListener(_progressListener, sequences.size());
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        for(SequenceDocument sequence : sequences) {
            progress.beginSubtask("Finding " + site.toString() + " sites in document " + sequence.getName());
            List<SiteMatch> matches = SiteFinder.findSites(sequence, site);
            // The order of steps matters: matches become annotations, a two-R pair may be renamed,
            // and then shiftIntervals pairs annotations with matches by list index to widen each
            // one.
            List<SequenceAnnotation> newAnnotations = shiftIntervals(orderSitePair(matches.stream().map(SiteMatch::toAnnotation).collect(Collectors.toList())), matches, options);
            AnnotationGeneratorResult result = new AnnotationGeneratorResult(newAnnotations);
            // The result removes every currently visible annotation from the sequence in addition
            // to adding the new ones.
            for(SequenceAnnotation annotation : getVisibleAnnotations(sequence)) {
                result.addAnnotationToRemove(annotation);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Widens each annotation's single interval in place, going outward from the matched core by
     * the site's bases before and after the nucleus. The amounts are chosen by offset, AttB length
     * and orientation.
     */
    private List<SequenceAnnotation> shiftIntervals(List<SequenceAnnotation> annotations, List<SiteMatch> matches, AttAnnotationGeneratorOptions options) {
        assert annotations.size() == matches.size();

        for(int i=0; i<annotations.size(); i++) {
            SequenceAnnotation annotation = annotations.get(i);
            SiteMatch match = matches.get(i);
            // reverseAnnotation appends r to the type and uses it as the name, so this flag is set
            // only for annotations it renamed.
            boolean displayR = annotation.getName().endsWith("r");
            Site site = match.getSite();
            int offset = match.getOffset();

            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            int basesBeforeNeucleus = site.getBasesBeforeNucleus(offset);
            int basesAfterNeucleus = site.getBasesAfterNucleus(offset);

            if(site == Site.AttB) {
                int attBLength = options.getAttBLength(offset, displayR);
                // The AttB length comes from the options. A result of 22 adds one leading base and
                // 25 also adds three trailing bases; any other length, such as 21, leaves the
                // counts unchanged.
                if(attBLength == 22) {
                    //1 base added to base before the nucleus
                    basesBeforeNeucleus = basesBeforeNeucleus + 1;
                }
                else if(attBLength == 25) {
                    //1 base added to base before the nucleus and 3 bases added to the bases after the nucleus
                    basesBeforeNeucleus = basesBeforeNeucleus + 1;
                    basesAfterNeucleus = basesAfterNeucleus + 3;
                }
            }

            int leftShift;
            int rightShift;
            // On a left-to-right interval the bases before the nucleus lie to its left; on a
            // reversed interval they lie to its right.
            if(interval.getDirection().isDirectedRight()) {
                leftShift = basesBeforeNeucleus;
                rightShift = basesAfterNeucleus;
            }
            else {
                leftShift = basesAfterNeucleus;
                rightShift = basesBeforeNeucleus;
            }

            // An r-renamed annotation has its two extensions swapped once more.
            if(displayR) {
                int temp = leftShift;
                leftShift = rightShift;
                rightShift = temp;
            }

            // Example: core 101..121 left to right, with 5 bases before and 4 after, gives
            // 96..125. If the annotation is r-renamed, the swap gives 97..126.
            annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(interval.getMinimumIndex() - leftShift, interval.getMaximumIndex() + rightShift, interval.getDirection())));
        }
        return annotations;
    }

    /*
    * If we find 2 R sequences we make sure that the left R is a forward annotation and the right
    * R is a reverse annotation */
    private List<SequenceAnnotation> orderSitePair(List<SequenceAnnotation> siteMatches) {
        // Runs only when there are exactly two matches and both map to Site constants whose
        // displaysR is true; any other list is returned unchanged.
        if(siteMatches.size() == 2 && isDisplayR(siteMatches.get(0)) && isDisplayR(siteMatches.get(1))) {
            // A positive difference means the first annotation starts further right, so it is
            // treated as the right one.
            final int direction = getMinimumIndex2(siteMatches.get(0)) - getMinimumIndex2(siteMatches.get(1));
            SequenceAnnotation leftR = direction > 0 ? siteMatches.get(1) : siteMatches.get(0);
            SequenceAnnotation rightR = direction > 0 ? siteMatches.get(0) : siteMatches.get(1);

            // reverseAnnotation keeps the interval and its direction unchanged. The left one gets
            // the r suffix when it runs right to left, and the right one gets it when it runs left
            // to right.
            SequenceAnnotation newLeftR = isRightToLeft(leftR) ? reverseAnnotation(leftR) : leftR;
            SequenceAnnotation newRightR = isRightToLeft(rightR) ? rightR : reverseAnnotation(rightR);
            return Arrays.asList(newLeftR, newRightR);
        }
        return siteMatches;
    }

    /**
     * Keeps the annotations whose .hidden_geneious qualifier value is not the empty string; these
     * are the ones the result marks for removal.
     */
    private static List<SequenceAnnotation> getVisibleAnnotations(SequenceDocument seqDoc) throws DocumentOperationException {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : seqDoc.getSequenceAnnotations()) {
            if(!"".equals(annotation.getQualifierValue(".hidden_geneious"))) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * Builds a copy whose name and type are the old type plus r. It keeps only the first interval
     * and copies every qualifier.
     */
    private static SequenceAnnotation reverseAnnotation(SequenceAnnotation a) {
        String newType = a.getType() + "r";
        SequenceAnnotation newAnnotation = new SequenceAnnotation(newType, newType, new SequenceAnnotationInterval[]{a.getIntervals().get(0)});
        for(SequenceAnnotationQualifier qualifier : a.getQualifiers()) {
            newAnnotation.addQualifier(qualifier);
        }
        return newAnnotation;
    }

    private boolean isRightToLeft(SequenceAnnotation annotation) {
        return annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
    }

    private static int getMinimumIndex2(SequenceAnnotation annotation) {
        return annotation.getIntervals().get(0).getMinimumIndex();
    }

    /**
     * Drops the first and last characters of the type and prefixes A before looking up the
     * constant. For example, a type attB1 yields AttB. valueOf throws IllegalArgumentException
     * when no constant matches.
     */
    private static boolean isDisplayR(SequenceAnnotation annotation) {
        String type = annotation.getType();
        Site site = Site.valueOf("A" + type.substring(1, type.length()-1));
        return site.displaysR;
    }
}
