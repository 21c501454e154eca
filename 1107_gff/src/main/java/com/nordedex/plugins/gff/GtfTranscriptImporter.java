/*
 * Reads GFF features, groups them by transcript id and annotation type, and merges each group that
 * has a transcript id into one annotation with several intervals. Features without a transcript id
 * stay as separate annotations. While merging, it records in the instance set up to two transcript
 * ids whose pieces lie on different strands. That set is shared across calls, so importAnnotations
 * must run before showMixedStrandWarning for the warning to reflect the import.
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

/**
 * Imports annotations grouped by transcript, where related annotation pieces are
 * included as separate intervals on one annotation with a shared transcript_id.
 */
public class GtfTranscriptImporter extends AnnotationDocumentImporter {

    private static final String TRANSCRIPT_ID_KEY = "transcript_id";
    /**
     * Capped at two entries by the check in importAnnotations; two is enough to choose between the
     * singular and plural warnings.
     */
    private Set<String> groupByTranscript = new HashSet<String>();


    @Override
    List<SequenceAnnotation> importAnnotations(FeatureReader records, SequenceAnnotationInterval range, int translationTable)
            throws DocumentImportException, IOException {

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        Iterator<Map.Entry<Pair<String, String>, Collection<SequenceAnnotation>>> sequenceAnnotationsByType =
                groupFeaturesByTranscript(records, range, translationTable).asMap().entrySet().iterator();
        while (sequenceAnnotationsByType.hasNext()) {
            Map.Entry<Pair<String, String>, Collection<SequenceAnnotation>> next = sequenceAnnotationsByType.next();
            Collection<SequenceAnnotation> codingRegions = next.getValue();
            String transId = next.getKey().getItemA();

            // Features lacking a transcript_id attribute land under this default key, as does any
            // feature whose transcript_id literally equals it.
            if (transId.equals(GtfTranscriptImporter.defaultTranscriptId())) {
                // we preserve lines without a transcript id as separate annotations.
                annotations.addAll(codingRegions);
            } else {
                 //Everything else gets put together
                Iterator<SequenceAnnotation> iterator = codingRegions.iterator();
                // Each group from the multimap's map view holds at least one annotation, so this
                // first call to next() always succeeds.
                SequenceAnnotation first = iterator.next();
                // The merged annotation is named after the transcript id and takes its type and
                // first interval from the first feature in the group. Only interval 0 of each
                // feature is used.
                SequenceAnnotation multipart = new SequenceAnnotation(first.getQualifierValue(TRANSCRIPT_ID_KEY), first.getType(), new SequenceAnnotationInterval[]{first.getIntervals().get(0)});
                List<SequenceAnnotationQualifier> text = first.getQualifiers();
                // Drops the transcript_id qualifier, since the annotation name already carries it.
                text.remove(new SequenceAnnotationQualifier(TRANSCRIPT_ID_KEY, first.getQualifierValue(TRANSCRIPT_ID_KEY)));
                multipart.setQualifiers(text);
                SequenceAnnotationInterval firstInterval = multipart.getIntervals().get(0);

                while (iterator.hasNext()) {
                    SequenceAnnotationInterval interval = iterator.next().getIntervals().get(0);
                    // For example, if transcript t1 has pieces on the forward then reverse strand,
                    // t1 is recorded. Once two ids are stored, later mixed transcripts are not
                    // added.
                    if (groupByTranscript.size() < 2 && interval.getDirection() != firstInterval.getDirection()) {
                        groupByTranscript.add(transId);
                    }
                    multipart.addInterval(interval);
                }
                annotations.add(multipart);
            }
        }
        return annotations;
    }

    private ListMultimap<Pair<String, String>, SequenceAnnotation> groupFeaturesByTranscript(FeatureReader records, SequenceAnnotationInterval range, int translationTable) throws DocumentImportException, IOException {
        ListMultimap<Pair<String, String>, SequenceAnnotation> annotationsByTransType = ArrayListMultimap.create();
        FeatureReader.FeatureIterator iterator = records.featureIterator();
        try {
            while (iterator.hasNext()) {
                GffFeature feature = (GffFeature) iterator.next();
                SequenceAnnotation annotation = GffFeature.toAnnotation(feature, range, translationTable);
                // Keying on the (transcript, type) pair keeps, for example, exon and CDS rows of
                // one transcript as separate annotations. Within a key, ArrayListMultimap keeps
                // file order, so merged intervals follow the input order.
                annotationsByTransType.put(new Pair<String, String>(getTranscriptId(feature), annotation.getType()), annotation);
            }
        } catch (GffDocumentImporter.IterationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            // Closes the reader's iterator on success and on failure alike.
            iterator.close();
        }
        return annotationsByTransType;
    }

    private String getTranscriptId(GffFeature feature) {
        // Attributes are name/value string pairs, and the first transcript_id found wins.
        for(String[] av : feature.getAttributes()) {
            if(av[0].equals(TRANSCRIPT_ID_KEY)) {
                return av[1];
            }
        }

        return GtfTranscriptImporter.defaultTranscriptId();
    }

    private static String defaultTranscriptId() {
        return "no_transcript_id";
    }

    private static final String MIXED_STRAND_DIALOG_KEY = "mixedStrandGtfImport";

    @Override
    void showMixedStrandWarning() {
        // Dialogs are shown only in the interactive client.
        if(!Geneious.isClient()) {
            return;
        }
        // Two stored ids produce a general message, because the set may have stopped short of
        // listing every mixed transcript.
        if (groupByTranscript.size() == 2) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Mixed Strand Features"),
                    "Features with some transcript_ids appear on both strands", MIXED_STRAND_DIALOG_KEY,
                    "Don't show again");
        } else if (groupByTranscript.size() == 1) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Mixed Strand Feature"),
                    "Features with transcript_id " + groupByTranscript.iterator().next() + " appear on both strands", MIXED_STRAND_DIALOG_KEY,
                    "Don't show again");
        }
    }

}
