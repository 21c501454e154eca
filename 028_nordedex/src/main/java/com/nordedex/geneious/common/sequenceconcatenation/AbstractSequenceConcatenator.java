/*
 * Joins same-named sequences from several sources into one sequence per name. Converting the
 * inputs, making filler documents, giving offsets and wrapping the result are left to subclass
 * hooks. The constructor converts the input documents once. concatenate then takes a first pass
 * that records every stripped name with its sequence type, using a tenth of the progress, and a
 * second pass that builds the joined documents. Names are compared after stripExtractionSuffixes,
 * so differently suffixed copies line up, and a source lacking a name contributes a createDocument
 * filler, so each joined sequence has one part per source in source order.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class AbstractSequenceConcatenator<T> {
    /**
     * Set once from convertDocuments in the constructor; both passes read these converted sources
     * through the hooks.
     */
    private final T[] sources;

    AbstractSequenceConcatenator(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        sources = convertDocuments(annotatedDocuments);
    }

    /**
     * Runs both passes over the converted sources and hands the joined documents to wrapDocuments.
     */
    T concatenate(ProgressListener progressListener) throws DocumentOperationException {
        return wrapDocuments(concatenateByName(sources, progressListener));
    }

    protected abstract T[] convertDocuments(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException;
    /**
     * Called repeatedly by both passes and by allNucleotideAt, which compare document positions
     * across calls, so the list order must stay the same between calls.
     */
    protected abstract List<? extends SequenceDocument> getDocuments(T source);
    protected abstract SequenceDocument createDocument(SequenceType sequenceType, int maxIndex);
    protected abstract int getOffset(T source);
    protected abstract T wrapDocuments(List<SequenceDocument> documents);

    /**
     * Looks at position i of each source, not at a name; sources with i or fewer documents are
     * skipped, so an index past every list gives true.
     */
    protected boolean allNucleotideAt(T[] sources, int i) {
        for (T source : sources) {
            List<? extends SequenceDocument> documents = getDocuments(source);
            if (documents.size() <= i) {
                continue;
            }
            SequenceDocument document = documents.get(i);
            if (!(document instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    protected List<SequenceDocument> concatenateByName(T[] sources, ProgressListener progressListener) throws DocumentOperationException {
        long totalSequenceLength = getTotalLength(sources);
        // Weights 0.1 for the name survey and 0.9 for building; both passes divide by the same
        // total length.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});
        subProgress.beginSubtask();
        // A LinkedHashMap, so results come out in the order names were first seen across sources.
        Map<String, SequenceType> allNames = collectSequenceTypes(sources, totalSequenceLength, subProgress);
        subProgress.beginSubtask();

        return buildConcatenatedDocuments(sources, totalSequenceLength, subProgress, allNames);
    }

    private List<SequenceDocument> buildConcatenatedDocuments(T[] sources, long totalSequenceLength, ProgressListener progressListener, Map<String, SequenceType> allNames) throws DocumentOperationException {
        long progress = 0;
        // Listener 0 tracks bases matched while scanning names; listener 1 is split evenly over
        // names, each then split between sequence building and annotations.
        List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progressListener, 2);
        CompositeProgressListener namesProgress = new CompositeProgressListener(progressListeners.get(1), allNames.size());

        List<SequenceDocument> results = new ArrayList<SequenceDocument>();
        for (String name : allNames.keySet()) {
            namesProgress.beginSubtask();
            SequenceDocument[] sequencesToJoin = new SequenceDocument[sources.length];
            // Reset for each name and overwritten on each match, so it reflects the last source
            // holding the name; if only fillers exist it stays false and the protein factory is
            // chosen.
            boolean areNucleotide = false;
            CompositeProgressListener subProgress = new CompositeProgressListener(namesProgress, 2);
            for (int j = 0; j < sources.length; j++) {
                T source = sources[j];
                SequenceDocument sequence = null;
                int offset = getOffset(source);
                List<? extends SequenceDocument> documents = getDocuments(source);
                for (int k = 0; k < documents.size(); k++) {
                    SequenceDocument document = documents.get(k);
                    // Scanning continues after a match, but collectSequenceTypes already rejected
                    // repeated names within a source, so at most one document matches.
                    if (name.equals(stripExtractionSuffixes(document.getName()))) {
                        sequence = document;
                        // k is the matched document's position in its own source, so the
                        // nucleotide test checks that same position in every other source.
                        areNucleotide = allNucleotideAt(sources, k);
                        progress += document.getSequenceLength();
                        // Adds matched lengths against the total of all documents; a true return
                        // from setProgress is treated as cancellation.
                        if (progressListeners.get(0).setProgress(((double) progress) / totalSequenceLength)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                // A filler of the name's recorded type keeps the number of parts equal to
                // sources.length.
                if (sequence == null) {
                    sequence = createDocument(allNames.get(name), offset);
                }
                sequencesToJoin[j] = sequence;
            }
            subProgress.beginSubtask();

            // Tested on all parts, fillers included; when all pass, the joined residues are
            // rewritten as RNA and the annotations are cleared before the built ones are set.
            boolean allRna = allRna(sequencesToJoin);
            ConcatenatedSequence[] concatenatedSequences = ConcatenatedSequenceBuilder.build(sequencesToJoin, -1, false, subProgress);
            try {
                EditableSequenceDocument document = chooseFactory(areNucleotide).create(sequencesToJoin.length, concatenatedSequences, name);
                if (allRna) {
                    document.setSequenceAndAnnotations(SequenceUtilities.asRna(document.getCharSequence()), Collections.<SequenceAnnotation>emptyList());
                }

                subProgress.beginSubtask();
                // wrappingPoint -1 skips the wrap join, a null name keeps each reference interval
                // unwrapped, and false leaves out per-part Concatenated sequence annotations, so
                // only original, ligation and extracted-region annotations shifted by each part's
                // offset remain.
                ConcatenatedAnnotationBuilder annotationBuilder = new ConcatenatedAnnotationBuilder(concatenatedSequences, -1, null, false, subProgress);
                document.setAnnotations(annotationBuilder.getAnnotations());
                results.add(document);
            } catch(OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }
        return results;
    }

    /**
     * seenNames is per source, so the same name across sources is expected; a repeat within one
     * source, or a type that differs from the first one seen, aborts the operation.
     */
    private Map<String, SequenceType> collectSequenceTypes(T[] sources, long totalSequenceLength, ProgressListener progressListener) throws DocumentOperationException {
        Map<String, SequenceType> allNames = new LinkedHashMap<String, SequenceType>();
        long progress = 0;
        for (T source : sources) {
            Set<String> seenNames = new HashSet<String>();
            for (SequenceDocument document : getDocuments(source)) {
                String name = stripExtractionSuffixes(document.getName());
                boolean firstEncounter = seenNames.add(name);
                if (!firstEncounter) {
                    throw new DocumentOperationException("Sequence " + name + " occurs more than once in " + ((PluginDocument) source).getName());
                }
                SequenceType existingType = allNames.get(name);
                SequenceType currentType = SequenceUtilities.getSequenceType(document);
                if (existingType == null) {
                    allNames.put(name, currentType);
                } else {
                    if (existingType != currentType) {
                        throw new DocumentOperationException("Name " + name + " appears in both protein and nucleotide sequences.  These cannot be concatenated.");
                    }
                }
                progress += document.getSequenceLength();
                if(progressListener.setProgress(((double)progress)/totalSequenceLength)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
        return allNames;
    }

    /**
     * True only if every part passes the predominantly-RNA test; an empty array gives true.
     */
    private static boolean allRna(SequenceDocument[] sequencesToJoin) {
        for (SequenceDocument sequence : sequencesToJoin) {
            if (!SequenceUtilities.isPredominantlyRna(sequence.getCharSequence(), 100)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Summed as an int and widened by the caller; it is used only as the denominator of progress
     * fractions.
     */
    private int getTotalLength(T[] sources) {
        int totalSequenceLength = 0;
        for (T source : sources) {
            for (SequenceDocument document : getDocuments(source)) {
                totalSequenceLength += document.getSequenceLength();
            }
        }
        return totalSequenceLength;
    }

    private static SequenceDocumentFactory chooseFactory(boolean areNucleotide) {
        return areNucleotide ? SequenceDocumentFactory.nucleotide() : SequenceDocumentFactory.protein();
    }

    /**
     * Repeatedly removes a trailing " extraction" or " extraction N" with integer N. For example,
     * "COI extraction extraction 2" loses " extraction 2" and then " extraction", giving "COI",
     * while "COI extraction notes" is returned unchanged.
     */
    static String stripExtractionSuffixes(String name) {
        while (name.contains(" extraction")) {
            int lastIndex = name.lastIndexOf(" extraction");
            if (name.endsWith(" extraction")) {
                name = name.substring(0, lastIndex);
            } else {
                // The text after the last occurrence must be a space followed by something
                // Integer.parseInt accepts; otherwise the name is returned as it stands, even if
                // earlier occurrences remain.
                String suffix = name.substring(lastIndex + " extraction".length());
                if(suffix.startsWith(" ")) {
                    try {
                        Integer.parseInt(suffix.substring(1));
                        name = name.substring(0, lastIndex);
                    } catch (NumberFormatException ignore) {
                        return name;
                    }
                } else {
                    return name;
                }

            }
        }
        return name;
    }
}
