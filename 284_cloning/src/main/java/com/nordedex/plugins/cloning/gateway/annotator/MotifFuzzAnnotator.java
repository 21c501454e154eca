package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.AttBSiteSpec;
import unnamed.SiteVariant;

/**
 * Finds attB sites by handing the motifs to the EMBOSS Fuzz annotation generator, which is looked
 * up by class name, and then turning its hits into intervals.
 */
public class MotifFuzzAnnotator {

    // Pull in the Fuzz annotator plugin
    private static final SequenceAnnotationGenerator fuzzGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.emboss.fuzz.FuzzAnnotationGenerator");
    /**
     * A one-base placeholder sequence, used only so that getOptions has documents to build a Fuzz
     * options object from.
     */
    private static final List<AnnotatedPluginDocument> dummyDocuments = DocumentUtilities.createAnnotatedPluginDocuments(new DefaultNucleotideSequence("dummy", "A"));

    /**
     * Returns one map per input document, in the same order as the input array. Each map links a
     * motif interval to its Fuzz annotation.
     */
    public static List<Map<SequenceAnnotationInterval, SequenceAnnotation>> generateFuzzAnnotations(AnnotatedPluginDocument[] annotatedPluginDocuments, Site site, boolean includeVariants, ProgressListener progressListener) throws DocumentOperationException {
        // Return the Gateway domain objects that the MotifFuzz is returning back.

        if (fuzzGenerator == null) {
            // fuzzGenerator is null when the plugin lookup finds no Fuzz generator.
            throw new DocumentOperationException("This operation requires the Emboss plugin to be enabled.");
        }
        Options options = fuzzGenerator.getOptions(null, dummyDocuments);
        // Both strands are searched, so hits can point either way. createMismatchGroup reads that
        // direction later.
        options.setValue("forward", true);
        options.setValue("reverse", true);
        List<SiteVariant> motifs  = getMotifs(includeVariants);
        // Slot i of the motifs_fuzznuc options receives motif i.
        for (int i=0; i < motifs.size(); i++) {
            SiteVariant variant = motifs.get(i);
            AttBSiteSpec sitespec = new AttBSiteSpec(site, variant);
            String currentMotifPrefix = "motifs_fuzznuc." + i + ".";
            String motifSequence = sitespec.getSequence(true);
            setMotifOption(options, currentMotifPrefix + "motif", motifSequence);
            // Allows one mismatch per full 10 bases, using integer division. A 25-base motif
            // allows 2 mismatches, and a 9-base motif allows none.
            setMotifOption(options, currentMotifPrefix + "mismatches", (motifSequence.length()/10 + ""));
            String motifName = sitespec.toString();
            setMotifOption(options, currentMotifPrefix + "annotationName", motifName);
            // The motif name is used as both the annotation name and the type. createMismatchGroup
            // later rebuilds the AttBSiteSpec from that name.
            setMotifOption(options, currentMotifPrefix + "annotationType", motifName);
        }

        @SuppressWarnings({"unchecked"})
        List<List<SequenceAnnotation>> listOfLists = fuzzGenerator.generateAnnotations(annotatedPluginDocuments, null, progressListener, options);

        List<Map<SequenceAnnotationInterval, SequenceAnnotation>> result = new ArrayList<Map<SequenceAnnotationInterval, SequenceAnnotation>>();
        for (int i=0; i < listOfLists.size(); i++) {
            List<SequenceAnnotation> fuzzAnnotations = listOfLists.get(i);
            Map<SequenceAnnotationInterval, SequenceAnnotation> gwAnnotations = groupMismatches(fuzzAnnotations);
            result.add(gwAnnotations);
        }
        return result;
    }

    private static void setMotifOption(Options options, String optionName, String value) {
        // If the value cannot be set directly, navigateOptions is tried as a fallback.
        boolean success = options.setStringValue(optionName, value);

        if(!success) {
            navigateOptions(optionName, options);
        }
    }

    private static void navigateOptions(String optionName, Options rootOption) {
        Options currentOptions = rootOption;
        // String.split takes a regular expression, and "." in a regular expression matches any
        // character.
        String[] optionNames = optionName.split(".");

        for(String name : optionNames) {
            Map<String, Options> childOptions = currentOptions.getChildOptions();
            currentOptions = childOptions.get(name);
            if(name == null) {
                throw new IllegalArgumentException("No " + name + ". Values were: " + StringUtilities.join(", ", childOptions.keySet()));
            }
        }
    }

    /**
     * Relies on Fuzz listing each motif annotation before its own "mismatch" annotations. Each run
     * of mismatches is linked to the most recent motif before it.
     */
    private static Map<SequenceAnnotationInterval, SequenceAnnotation> groupMismatches(List<SequenceAnnotation> fuzzAnnotations) {
        // Map the list given by the fuzznuc matches onto Gateway domain objects.
        // Also, collapse all of the mismatch annotations into the annotation they refer to.

        Map<SequenceAnnotationInterval, SequenceAnnotation> mismatchesMap = new HashMap<SequenceAnnotationInterval, SequenceAnnotation>();
        SequenceAnnotation currentMotifAnnotation = null;
        List<SequenceAnnotation> mismatches = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : fuzzAnnotations) {
            if (annotation.getType().equals("mismatch")) {
                mismatches.add(annotation);
            } else {
                // Closes the previous motif's group before a new motif starts. Any mismatches seen
                // before the first motif are dropped, because that motif is null.
                mismatchesMap.putAll(createMismatchGroup(currentMotifAnnotation, mismatches));
                currentMotifAnnotation = annotation;
                mismatches.clear();
            }
        }
        // Closes the group for the last motif, which the loop never reaches.
        mismatchesMap.putAll(createMismatchGroup(currentMotifAnnotation, mismatches));
        return mismatchesMap;
    }

    private static Map<SequenceAnnotationInterval, SequenceAnnotation> createMismatchGroup(SequenceAnnotation motifAnnotation, List<SequenceAnnotation> mismatches) {
        if (motifAnnotation == null) return Collections.emptyMap();

        // The strand is taken from the first interval only.
        boolean reverse = motifAnnotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        AttBSiteSpec site = new AttBSiteSpec(motifAnnotation.getName());
        // The interval from AttBSiteSpec counts from 1, so subtracting 1 from the hit's minimum
        // index moves it to where the hit sits. For a hit starting at 101, the interval is offset
        // by 100.
        SequenceAnnotationInterval motifInterval = site.toInterval(false, reverse)
                .offsetBy(motifAnnotation.getIntervals().get(0).getMinimumIndex() - 1);

        for (SequenceAnnotation mismatch : mismatches) {
            SequenceAnnotationInterval interval = mismatch.getIntervals().get(0);
            // Only mismatches lying entirely inside the motif interval reject the hit. Mismatches
            // outside it, in the rest of the Fuzz match, are allowed.
            if (interval.getMinimumIndex() >= motifInterval.getMinimumIndex() && interval.getMaximumIndex() <= motifInterval.getMaximumIndex()) {
                // For a motif to be valid, there must be no mismatches within it's bounds
                return Collections.emptyMap();
            }
        }
        return Collections.singletonMap(motifInterval, motifAnnotation);
    }

    private static List<SiteVariant> getMotifs(boolean includeVariants) {
        if (includeVariants) {
            return SiteVariant.allVariants();
        }
        // Without variants, only two motifs are searched: (1, true) and (2, false).
        return Arrays.asList(new SiteVariant(1, true), new SiteVariant(2, false));
    }

}
