package com.nordedex.geneious.common.d;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Collects annotations found on a sequence by searching for features of other sequences, merges those that
 * cover the same region, and leaves out those the sequence already has (compared without the qualifiers a
 * transfer adds).
 * <p>
 * Found annotations with the same type and intervals are merged into one when merging is on; when it is off
 * only those that also have the same name and qualifiers are. A merged annotation has the qualifiers of each
 * source, "Transferred From" naming the sequences it was found on, and "Transferred Similarity" (or
 * "Transferred Translation Similarity" when found by translation) giving the similarity, or the range of
 * similarities from best to worst, e.g. "100.0% -&gt; 99.2%".
 */
public class d {
    private static final String SIMILARITY = "Transferred Similarity";
    private static final String TRANSLATION_SIMILARITY = "Transferred Translation Similarity";
    private static final String FROM = "Transferred From";

    private final boolean mergeSameRegion;
    private final Set<String> existing = new HashSet<String>();
    private final Map<String, Found> found = new LinkedHashMap<String, Found>();

    private static final class Found {
        final SequenceAnnotation annotation;
        final Set<String> sources = new LinkedHashSet<String>();
        double best = Double.NEGATIVE_INFINITY;
        double worst = Double.POSITIVE_INFINITY;
        boolean translated;

        Found(SequenceAnnotation annotation) {
            this.annotation = new SequenceAnnotation(annotation);
        }
    }

    /**
     * @param mergeSameRegion whether annotations of the same type and intervals are merged even when their
     *                        names or qualifiers differ
     */
    public d(boolean mergeSameRegion) {
        this.mergeSameRegion = mergeSameRegion;
    }

    /**
     * Registers the annotations the sequence already has; found annotations identical to one of them are
     * not added.
     */
    public void a(Iterable<SequenceAnnotation> existingAnnotations) {
        for (SequenceAnnotation annotation : existingAnnotations) {
            existing.add(fullKey(annotation));
        }
    }

    /**
     * Adds an annotation found on the sequence.
     *
     * @param annotation  the annotation, with its intervals on the sequence
     * @param sourceName  the name of the sequence the feature came from
     * @param trackName   the track the feature came from, empty for the sequence's own annotations
     * @param similarity  the similarity of the match as a fraction, 1 for identical
     * @param translated  whether the feature was found by translating the sequence
     */
    public void a(SequenceAnnotation annotation, String sourceName, String trackName, Double similarity, boolean translated) {
        if (existing.contains(fullKey(annotation))) {
            return;
        }
        String key = mergeSameRegion ? regionKey(annotation) : fullKey(annotation);
        Found entry = found.get(key);
        if (entry == null) {
            entry = new Found(annotation);
            found.put(key, entry);
        } else {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (!qualifier.getValue().equals(entry.annotation.getQualifierValue(qualifier.getName()))) {
                    entry.annotation.addQualifier(new SequenceAnnotationQualifier(qualifier));
                }
            }
        }
        entry.sources.add(sourceName);
        entry.best = Math.max(entry.best, similarity);
        entry.worst = Math.min(entry.worst, similarity);
        entry.translated |= translated;
    }

    /**
     * @return the merged annotations to add to the sequence
     */
    public SequenceAnnotationGenerator.AnnotationGeneratorResult a() {
        SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
        for (Found entry : found.values()) {
            SequenceAnnotation annotation = entry.annotation;
            annotation.addQualifier(FROM, String.join(", ", entry.sources));
            String similarity = percent(entry.best) + (entry.worst < entry.best ? " -> " + percent(entry.worst) : "");
            annotation.addQualifier(entry.translated ? TRANSLATION_SIMILARITY : SIMILARITY, similarity);
            result.addAnnotationToAdd(annotation);
        }
        return result;
    }

    private static String percent(double fraction) {
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100);
    }

    private static String regionKey(SequenceAnnotation annotation) {
        StringBuilder key = new StringBuilder(annotation.getType()).append('\u0000');
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            key.append(interval.getMinimumIndex()).append('-').append(interval.getMaximumIndex())
                    .append(interval.getDirection()).append(';');
        }
        return key.toString();
    }

    private static String fullKey(SequenceAnnotation annotation) {
        StringBuilder key = new StringBuilder(regionKey(annotation)).append('\u0000').append(annotation.getName());
        List<String> qualifiers = new ArrayList<String>();
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            // what a transfer adds does not make an annotation different
            if (!qualifier.getName().equals(FROM) && !qualifier.getName().equals(SIMILARITY) && !qualifier.getName().equals(TRANSLATION_SIMILARITY)) {
                qualifiers.add(qualifier.getName() + "=" + qualifier.getValue());
            }
        }
        java.util.Collections.sort(qualifiers);
        for (String qualifier : qualifiers) {
            key.append('\u0000').append(qualifier);
        }
        return key.toString();
    }
}
