/*
 * Annotates att sites on one or more nucleotide sequences. generate searches each sequence for
 * every Site value through SiteFinder and groups the annotations it finds per document by
 * interval. AnnotationSelector then keeps the longest annotation at each interval. When exactly
 * two picks both display as 'r', they are ordered by position and recast as a forward/reverse
 * pair. Each result also queues for removal the document's existing annotations whose hidden
 * qualifier value is not empty. Progress is split first by site type, then by sequence, and
 * cancellation aborts the whole run with DocumentOperationException.Canceled.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AttAnnotationGenerator extends SequenceAnnotationGenerator {
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options = new GeneiousActionOptions("Annotate att Sites ...", "Annotate attB, attP, attL and attR sites").
                setProOnly(true).setInPopupMenu(true, 0.9);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, options);
    }

    public String getHelp() {
        return "Select one or more expression clones, donor vectors, entroy clones or destination vectors to annotate with Att sites";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no practical upper limit.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener _progressListener, Options _options) throws DocumentOperationException {
        com.nordedex.geneious.common.operations.b.b();
        // Always true here, so SiteFinder takes the mismatch-tolerant branch of its site-source
        // choice.
        final boolean allowMismatches = true;
        Site[] sites = Site.values();
        CompositeProgressListener siteProgress = new CompositeProgressListener(_progressListener, sites.length);

        // One map per input document, in the same order as documents, keyed by interval so that
        // hits of different site types at the same place end up in one list.
        List<Map<SequenceAnnotationInterval, List<SequenceAnnotation>>> results = new ArrayList<Map<SequenceAnnotationInterval, List<SequenceAnnotation>>>(); // documents -> intervals -> annotations
        for (int i = 0; i < documents.length; i++) {
            results.add(new HashMap<SequenceAnnotationInterval, List<SequenceAnnotation>>());
        }
        for (Site site : sites) {
            siteProgress.beginSubtask("Finding " + site.toString() + " sites");
            // Sequences are extracted again for each site, and index i into this list also picks
            // the map in results, so both lists are read in the same order.
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            CompositeProgressListener containerProgress = new CompositeProgressListener(siteProgress, sequences.size());
            for (int i = 0; i < sequences.size(); i++) {
                containerProgress.beginSubtask();
                // Each found site is keyed by its confirmed interval, so the per-site map holds at
                // most one annotation per interval.
                Map<SequenceAnnotationInterval, SequenceAnnotation> siteMap = SiteFinder.findSites(sequences.get(i), site, allowMismatches);
                int progressLimit = siteMap.size();
                for (int progress = 0; progress < progressLimit; progress++) {
                    Map<SequenceAnnotationInterval, List<SequenceAnnotation>> doucmentResults = results.get(i);
                    for (Map.Entry<SequenceAnnotationInterval, SequenceAnnotation> entry : siteMap.entrySet()) {
                        // The first hit at an interval creates the list, and later site types at
                        // that interval append to it, giving AnnotationSelector several candidates
                        // to choose from.
                        List<SequenceAnnotation> intervalResults = doucmentResults.get(entry.getKey());
                        if (intervalResults == null) {
                            intervalResults = new ArrayList<SequenceAnnotation>();
                            doucmentResults.put(entry.getKey(), intervalResults);
                        }
                        intervalResults.add(entry.getValue());
                    }

                    // A true return means cancellation was requested, which ends the whole
                    // operation rather than skipping one sequence.
                    boolean cancelled = containerProgress.setProgress(progress, progressLimit);
                    if (cancelled) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }
        }


        List<AnnotationGeneratorResult> returnedResults = new ArrayList<AnnotationGeneratorResult>();

        for (int i = 0; i < documents.length; i++) {
            // Picks come back in HashMap iteration order, so positions 0 and 1 below carry no
            // positional meaning until their start indices are compared.
            List<SequenceAnnotation> annotationsToAdd = AnnotationSelector.markLongestAnnotations(results.get(i));
            AnnotationGeneratorResult result;
            if (annotationsToAdd.size() == 2 && isDisplayedAsR(annotationsToAdd.get(0)) && isDisplayedAsR(annotationsToAdd.get(1))) {
                // two sites displayed as 'r': order them by position and orient them as a forward/reverse pair
                int startForward = getStartIndex(annotationsToAdd.get(0));
                int startReverse = getStartIndex(annotationsToAdd.get(1));
                int direction = startForward - startReverse; // positive means that reverse comes before forward
                // Starts of 500 and 100 give a direction of 400, so the second pick (at 100)
                // becomes the forward site; equal starts give 0 and keep the first pick as
                // forward.
                SequenceAnnotation forwardSiteToUse = direction > 0 ? annotationsToAdd.get(1) : annotationsToAdd.get(0);
                SequenceAnnotation reverseSiteToUse = direction > 0 ? annotationsToAdd.get(0) : annotationsToAdd.get(1);

                // The earlier site keeps its annotation unless its interval runs right to left, in
                // which case it gets an "r"-suffixed copy. The later site gets the suffixed copy
                // unless it already runs right to left.
                forwardSiteToUse = isReversed(forwardSiteToUse) ? createReverseAnnotation(forwardSiteToUse) : forwardSiteToUse;
                reverseSiteToUse = isReversed(reverseSiteToUse) ? reverseSiteToUse : createReverseAnnotation(reverseSiteToUse);
                result = new AnnotationGeneratorResult(Arrays.asList(forwardSiteToUse, reverseSiteToUse));
            } else {
                result = new AnnotationGeneratorResult(annotationsToAdd);
            }
            // Every existing annotation with a non-empty hidden qualifier value is queued for
            // removal alongside the annotations being added.
            List<SequenceAnnotation> hiddenAnnotations = getHiddenAnnotations(documents[i]);
            for (SequenceAnnotation hiddenAnnotation : hiddenAnnotations) {
                result.addAnnotationToRemove(hiddenAnnotation);
            }
            returnedResults.add(result);
        }
        return returnedResults;
    }

    private static List<SequenceAnnotation> getHiddenAnnotations(AnnotatedPluginDocument document) throws DocumentOperationException {
        // The cast relies on the selection signature, which admits only nucleotide sequence
        // documents.
        NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument) document.getDocument();
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();
        List<SequenceAnnotation> hiddenAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            // An annotation counts as hidden when its value for the qualifier that
            // AnnotationSelector sets differs from the empty string.
            if (!"".equals(annotation.getQualifierValue(".hidden_geneious"))) {
                hiddenAnnotations.add(annotation);
            }
        }
        return hiddenAnnotations;
    }

    private static SequenceAnnotation createReverseAnnotation(SequenceAnnotation annotation) {
        // Appends "r" to the type, so "attB1" becomes "attB1r", and the same string serves as both
        // name and type.
        String type = annotation.getType() + "r";
        // Only the first interval is copied, with its direction unchanged. All qualifiers,
        // including the hidden flag, are carried over.
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(type, type, new SequenceAnnotationInterval[] {annotation.getIntervals().get(0)});
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            sequenceAnnotation.addQualifier(qualifier);
        }
        return sequenceAnnotation;
    }

    private boolean isReversed(SequenceAnnotation annotation) {
        return annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
    }

    private static int getStartIndex(SequenceAnnotation annotation) {
        // Uses the lower index of the first interval, so the comparison is by position whatever
        // the direction.
        return annotation.getIntervals().get(0).getMinimumIndex();
    }

    private static boolean isDisplayedAsR(SequenceAnnotation annotation) {
        String type = annotation.getType();
        // Drops the first and last characters and prefixes "A", so a type "attB1" resolves to the
        // Site constant "AttB". Site.valueOf throws IllegalArgumentException when no such constant
        // exists.
        String siteName = "A" + type.substring(1, type.length() - 1);
        return Site.valueOf(siteName).displaysR;
    }
}
