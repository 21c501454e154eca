/*
 * Merges GTF-style annotations into one annotation per transcript. groupByTranscript reads the
 * feature set's annotations for the region and groups them by transcript id and type.
 * mergeTranscripts then folds each group into a single annotation with one interval per member,
 * passes every result through processAnnotation, and records up to two transcript ids whose
 * intervals lie on different strands. showMixedStrandWarning reports those ids, so it has
 * something to say only after mergeTranscripts has run.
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

class TranscriptAnnotationMerger extends AnnotationMerger {

    private final Set<String> mixedStrandTranscripts = new HashSet<String>();
    private static final String TRANSCRIPT_ID_QUALIFIER = "transcript_id";

    @Override
    List<SequenceAnnotation> mergeTranscripts(FeatureSet parser, SequenceAnnotationInterval region, int projectionOffset) throws DocumentImportException, IOException {
        List<SequenceAnnotation> exonsMerged = new ArrayList<SequenceAnnotation>();
        ListMultimap<Pair<String,String>, SequenceAnnotation> groupedList = groupByTranscript(parser, region, projectionOffset);
        for (Map.Entry<Pair<String, String>, Collection<SequenceAnnotation>> entry : groupedList.asMap().entrySet()) {
            Collection<SequenceAnnotation> exonsFromTranscript = entry.getValue();
            String transcriptId = entry.getKey().getItemA();
            // Annotations without a transcript id are kept one by one rather than merged; a
            // transcript actually named no_transcript_id is handled the same way.
            if(transcriptId.equals(noTranscriptId())) {
                exonsMerged.addAll(exonsFromTranscript);
            } else {
                Iterator<SequenceAnnotation> iterator = exonsFromTranscript.iterator();
                SequenceAnnotation source = iterator.next();

                // The first member of the group supplies the name (its transcript_id), the type,
                // the qualifiers and the starting interval; only the first interval of each later
                // member is added.
                SequenceAnnotation annotation = new SequenceAnnotation(source.getQualifierValue(TRANSCRIPT_ID_QUALIFIER), source.getType(), source.getIntervals().get(0));
                List<SequenceAnnotationQualifier> qualifiers = source.getQualifiers();
                // The id already names the merged annotation, so the transcript_id qualifier is
                // taken out of the qualifiers given to it.
                qualifiers.remove(new SequenceAnnotationQualifier(TRANSCRIPT_ID_QUALIFIER, source.getQualifierValue(TRANSCRIPT_ID_QUALIFIER)));
                annotation.setQualifiers(qualifiers);
                SequenceAnnotationInterval i1 = annotation.getIntervals().get(0);
                while(iterator.hasNext()) {
                    SequenceAnnotation next = iterator.next();
                    SequenceAnnotationInterval e = next.getIntervals().get(0);
                    // Only two ids are kept, which is enough for the warning to choose between
                    // naming one transcript and the general message; direction is compared with
                    // the first member's interval.
                    if(mixedStrandTranscripts.size() < 2 && e.getDirection() != i1.getDirection()) {
                        mixedStrandTranscripts.add(transcriptId);
                    }
                    annotation.addInterval(e);
                }
                exonsMerged.add(annotation);
            }
        }
        for (SequenceAnnotation sequenceAnnotation : exonsMerged) {
            processAnnotation(sequenceAnnotation);
        }
        return exonsMerged;
    }

    private ListMultimap<Pair<String,String>, SequenceAnnotation> groupByTranscript(FeatureSet parser, SequenceAnnotationInterval region, int projectionOffset) throws DocumentImportException, IOException {
        ListMultimap<Pair<String,String>, SequenceAnnotation> groupedExons = ArrayListMultimap.create();
        FeatureSet.CloseableIterator<SequenceAnnotation> iterator = parser.getAnnotations(projectionOffset, region, false);
        try {
            while(iterator.hasNext()) {
                SequenceAnnotation annotation = iterator.next();
                String transcriptId = getTranscriptId(annotation);
                // Keying by the pair keeps, for example, the exon and CDS lines of one transcript
                // as two separate merged annotations.
                groupedExons.put(new Pair<String,String>(transcriptId, annotation.getType()), annotation);
            }
        } catch (GffDocumentImporter.IterationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            iterator.close();
        }
        return groupedExons;
    }

    private String getTranscriptId(SequenceAnnotation annotation) {
        String transcriptId = annotation.getQualifierValue(TRANSCRIPT_ID_QUALIFIER);
        // An empty qualifier value counts as having no transcript id.
        if(!"".equals(transcriptId)) {
            return transcriptId;
        }
        else {
            return noTranscriptId();
        }
    }

    private static String noTranscriptId() {
        return "no_transcript_id";
    }

    private static final String MIXED_STRAND_KEY = "mixedStrandGtfImport";

    @Override
    void showMixedStrandWarning() {
        // Dialogs are shown only in the client, and with no mixed-strand ids nothing is shown.
        if(!Geneious.isClient()) {
            return;
        }
        if(mixedStrandTranscripts.size() == 2) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Mixed Strand Features"),
                    "Features with some transcript_ids appear on both strands", MIXED_STRAND_KEY, "Don't show again");
        }
        else if(mixedStrandTranscripts.size() == 1) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Mixed Strand Feature"),
                    "Features with transcript_id " + mixedStrandTranscripts.iterator().next() + " appear on both strands", MIXED_STRAND_KEY, "Don't show again");
        }
    }
}
