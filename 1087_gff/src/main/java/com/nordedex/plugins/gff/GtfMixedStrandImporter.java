/*
 * Builds GTF annotations by grouping features from a FeatureStore by transcript_id and type, then
 * merging each group into one multi-interval annotation. Features without a transcript_id stay as
 * separate annotations. While merging, transcript_ids whose intervals differ in direction from the
 * group's first interval are recorded, and showMixedStrandWarning later uses them to pick a
 * singular or plural client dialog.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GtfMixedStrandImporter extends AnnotationBuilder {
    /**
     * Holds at most two ids, which is enough to choose between the singular and plural warning.
     */
    private final Set<String> mixedStrandIds = new HashSet<String>();
    private static final String transcriptIdKey = "transcript_id";
    /**
     * Preference key that lets the user suppress the warning through the "Don't show again"
     * option.
     */
    private static final String mixedStrandPrefKey = "mixedStrandGtfImport";

    // Groups annotations by transcript_id and type and merges each group with a transcript_id into one annotation,
    // remembering transcript_ids whose intervals lie on both strands.
    @Override
    List<SequenceAnnotation> getAnnotations(
            FeatureStore importer, SequenceAnnotationInterval filter, int index) throws DocumentImportException, IOException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        Set<Map.Entry<Pair<String, String>, Collection<SequenceAnnotation>>> mixedStrandGroup = groupByTranscript(importer, filter, index).asMap().entrySet();
        for (Map.Entry<Pair<String, String>, Collection<SequenceAnnotation>> mixedStrandEntry : mixedStrandGroup) {
            Collection<SequenceAnnotation> mixedStrandAnnotationList = mixedStrandEntry.getValue();
            String transcriptId = mixedStrandEntry.getKey().getItemA();

            // Features lacking a transcript_id are passed on unmerged, each keeping its own
            // intervals.
            if (transcriptId.equals(getDefaultTranscriptId())) {
                annotations.addAll(mixedStrandAnnotationList);
            } else {
                Iterator<SequenceAnnotation> sas = mixedStrandAnnotationList.iterator();

                // Each group holds at least one annotation because the multimap only creates keys
                // on put, so next() always has a value here.
                SequenceAnnotation firstAnnotation = sas.next();

                // The merged annotation is named by the transcript_id value and takes its type and
                // first interval from the first member of the group.
                SequenceAnnotation mergedAnnotation = new SequenceAnnotation(firstAnnotation.getQualifierValue(transcriptIdKey),
                        firstAnnotation.getType(), firstAnnotation.getIntervals().get(0));
                List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>(firstAnnotation.getQualifiers());
                // The transcript_id qualifier is dropped because it already serves as the
                // annotation name.
                qualifiers.remove(new SequenceAnnotationQualifier(transcriptIdKey, firstAnnotation.getQualifierValue(transcriptIdKey)));
                mergedAnnotation.setQualifiers(qualifiers);

                SequenceAnnotationInterval firstInterval = mergedAnnotation.getIntervals().get(0);

                while(sas.hasNext()) {
                    // Only the first interval of each further member is merged; any extra
                    // intervals on that member are not carried over.
                    SequenceAnnotationInterval sai = sas.next().getIntervals().get(0);
                    // Direction is compared with the first member only. Example: intervals +, -, -
                    // mark the id once, and the set stops growing at two ids.
                    if(mixedStrandIds.size() < 2 && sai.getDirection() != firstInterval.getDirection()) {
                        mixedStrandIds.add(transcriptId);
                    }

                    mergedAnnotation.addInterval(sai);
                }

                annotations.add(mergedAnnotation);
            }
        }

        for(SequenceAnnotation anno : annotations) {
            // Each result, merged or not, goes through the inherited processAnnotation before it
            // is returned.
            processAnnotation(anno);
        }
        return annotations;
    }

    /**
     * Reads every feature in the filtered index range and keys it by (transcript_id, type), so an
     * exon and a CDS that share one transcript_id form separate groups. The iterator is closed
     * even on failure, and iteration errors are rethrown as DocumentImportException.
     */
    private ListMultimap<Pair<String, String>, SequenceAnnotation> groupByTranscript(FeatureStore importer, SequenceAnnotationInterval filter, int index) throws DocumentImportException, IOException {
        ListMultimap<Pair<String, String>, SequenceAnnotation> mixedStrandMap = ArrayListMultimap.create();
        FeatureStore.FeatureIterator iterator = importer.annotationIterator(index, filter, false);
        try {
            while (iterator.hasNext()) {
                SequenceAnnotation annotation = (SequenceAnnotation) iterator.next();
                String id = getTranscriptId(annotation);
                mixedStrandMap.put(new Pair<String, String>(id, annotation.getType()), annotation);  //grouping by transcript_id & type
            }
        } catch (GffDocumentImporter.IterationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            iterator.close();
        }
        return mixedStrandMap;
    }

    private String getTranscriptId(SequenceAnnotation annotation) {
        String id = annotation.getQualifierValue(transcriptIdKey);

        // An empty qualifier value falls back to the default id, which puts the feature into the
        // group that is not merged.
        if (!"".equals(id)) {
            return id;
        } else {
            return getDefaultTranscriptId();
        }
    }

    private static String getDefaultTranscriptId() {
        return "no_transcript_id";
    }

    @Override
    void showMixedStrandWarning() {
        if (Geneious.isClient()) {
            // A size of two means at least two distinct ids were affected, so the plural message
            // is shown without naming them.
            if (mixedStrandIds.size() == 2) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Mixed Strand Features"), "Features with some transcript_ids appear on both strands", mixedStrandPrefKey, "Don't show again");
            } else if (mixedStrandIds.size() == 1) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Mixed Strand Feature"), "Features with transcript_id " + mixedStrandIds.iterator().next() + " appear on both strands", mixedStrandPrefKey, "Don't show again");
            }
        }
    }
}
