/*
 * Rewrites sequence documents in place before assembly, in one of three ways: generating new
 * trims, cutting out regions already marked as trimmed, or dropping existing trim marks while
 * keeping their residues. trimDocuments works through each document and builds one
 * AnnotationGeneratorResult per sequence, with either TrimAnnotationGenerator or buildTrimResult.
 * It tests each result with hasChanges, then applies it directly to an immutable sequence or
 * through applyTrimResult on an editable one, and saves the document. Sequences given as assembly
 * references are passed over. Lists stored on disk are rebuilt through a builder rather than
 * edited slot by slot.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import com.nordedex.plugins.alignment.trimannotations.TrimOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Trims sequence documents before assembly.
 */
public class SequenceTrimmer {
    /**
     * Checks whether a given document type can be trimmed using this class.
     * @param annotatedPluginDocument the document to test
     * @return true if it can be trimmed
     */
    public static boolean isTrimmable(AnnotatedPluginDocument annotatedPluginDocument) {
        // Lists qualify only as ExtendedEditableSequenceListDocument, and single sequences only
        // when both nucleotide and editable; these match the casts trimDocuments makes.
        if(ExtendedEditableSequenceListDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
            return true;
        }
        if(NucleotideSequenceDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass()) && EditableSequenceDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
            return true;
        }
        return false;
    }

    /**
     * Trims the contents of the documents.
     *
     * @param documents the docs to trim
     * @param referenceSequences Reference sequences for the assembly.  Don't trim these independently
     * @param trimOptionsForAssembly if the method is UseExistingRemove then the existing trimmed regions are cut from
     * the sequences, if it is None then the existing trims are dropped while keeping their residues, otherwise trims
     * are generated using the trim options
     * @param progressListener for reporting progress
     * @throws DocumentOperationException if there is a problem trimming
     */
    public static void trimDocuments(AnnotatedPluginDocument[] documents, List<AssemblerInput.ReferenceSequence> referenceSequences, TrimOptionsForAssembly trimOptionsForAssembly, ProgressListener progressListener) throws DocumentOperationException {
        TrimOptions trimOptions = trimOptionsForAssembly.getTrimOptions();
        // UseExistingRemove cuts existing trims out, None strips the trim marks but keeps the
        // residues, and any other method generates new trims from trimOptions.
        boolean removeExistingTrims = trimOptionsForAssembly.getMethod() == TrimOptionsForAssembly.Method.UseExistingRemove;
        boolean methodIsNone = trimOptionsForAssembly.getMethod() == TrimOptionsForAssembly.Method.None;

        boolean generateTrims = !removeExistingTrims && !methodIsNone;

        // Two subtasks per document: one for trimming its sequences and one for saving it.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.length*2);
        final AtomicReference<Object> currentDocument = new AtomicReference<Object>();
        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            Set<Integer> referenceIndices = null;
            // Collects the indices of this document's sequences that serve as references, matching
            // the source document by object identity; the set stays null when there are none.
            for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
                if(referenceSequence.getSourceAnnotatedPluginDocument() == annotatedPluginDocument) {
                    if(referenceIndices == null) {
                        referenceIndices = new HashSet<Integer>();
                    }
                    referenceIndices.add(referenceSequence.getIndexOfSequenceInDocument());
                }
            }
            // Example: a list of 3 sequences with references at indices 0, 1 and 2 is skipped
            // entirely.
            if(referenceIndices != null && referenceIndices.size() == AssemblerInput.getNumberOfNucleotideSequences(annotatedPluginDocument)) {
                // all of the sequences in the document are references.  Don't try to trim them
                continue;
            }
            boolean needsUpdate = false;

            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            TrimAnnotationGenerator trimAnnotationGenerator = new TrimAnnotationGenerator(true);
            SequenceListOnDisk.Builder builder = null;
            if(DocumentType.isSequenceList(annotatedPluginDocument)) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)annotatedPluginDocument.getDocument();
                currentDocument.set(sequenceListDocument);
                if(!(sequenceListDocument instanceof ExtendedEditableSequenceListDocument)) {
                    throw new IllegalArgumentException("Sequence list must be ExtendedEditableSequenceListDocument to trim it");
                }

                ExtendedEditableSequenceListDocument list = (ExtendedEditableSequenceListDocument) sequenceListDocument;
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = null;
                // When the generator offers no per-sequence form, trims for the whole list are
                // generated up front and read back by sequence index. Otherwise each sequence is
                // generated on its own, with its own progress subtask.
                SequenceAnnotationGenerator.SingleSequenceResultGenerator generator = trimAnnotationGenerator.getSingleSequenceGenerator(trimOptions);
                if(generator == null) {
                    results = generateTrims ? trimAnnotationGenerator.generate(new AnnotatedPluginDocument[]{annotatedPluginDocument}, null, compositeProgressListener, trimOptions) : null;
                }

                List<NucleotideSequenceDocument> sequences = sequenceListDocument.getNucleotideSequences();
                // A disk-backed default list is rebuilt through a builder. Every sequence, changed
                // or not and references included, must therefore be added in its original order so
                // the rebuilt list stays complete.
                if(sequenceListDocument instanceof DefaultSequenceListDocument && (sequences instanceof SequenceListOnDisk)) {
                    builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                }
                CompositeProgressListener seqProgress = new CompositeProgressListener(compositeProgressListener, sequences.size());
                for(int i = 0; i < sequences.size(); i++) {
                    NucleotideSequenceDocument sequence = sequences.get(i);
                    // Reference sequences are never trimmed; they are only carried across to the
                    // builder.
                    if(referenceIndices != null && referenceIndices.contains(i)) {
                        if(builder != null) {
                            builder.addSequence(sequence, ProgressListener.EMPTY);
                        }
                        continue;
                    }
                    SequenceAnnotationGenerator.AnnotationGeneratorResult trimResult;
                    if(generator == null) {
                        trimResult = generateTrims ? results.get(i) : buildTrimResult(sequence, removeExistingTrims);
                    }
                    else {
                        seqProgress.beginSubtask();
                        trimResult = generateTrims ? generator.generate(sequence, null, seqProgress) : buildTrimResult(sequence, removeExistingTrims);
                    }
                    boolean sequenceNeedsUpdate = hasChanges(trimResult);
                    if(sequenceNeedsUpdate) {
                        needsUpdate = true;
                        // For an immutable sequence whose result adds or removes no annotations,
                        // the residue adjustments are applied directly to the immutable value, so
                        // no editable copy is made.
                        boolean onlyModifyingTrimming = sequence instanceof ImmutableSequence && trimResult.getAnnotationsToAdd().isEmpty() && trimResult.getAnnotationsToRemove().isEmpty();
                        if(onlyModifyingTrimming) {
                            boolean usedOnlyTrim = true;
                            ImmutableSequence trimmed = (ImmutableSequence)sequence;
                            // An adjustment either supplies a whole new sequence, which replaces
                            // the current one, or an empty replacement, which deletes its range.
                            // Any adjustment with new residues ends this path, and the sequence
                            // falls through to the editable route below.
                            for(SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : trimResult.getResidueAdjustments()) {
                                ImmutableSequence immutable = adjustment.getNewSequence();
                                if(immutable != null) {
                                    trimmed = immutable;
                                }
                                else if(adjustment.getNewResidues().length() > 0) {
                                    // we're writing some non-trim residues
                                    usedOnlyTrim = false;
                                    break;
                                }
                                else {
                                    // delete the replaced region
                                    trimmed = trimmed.delete(adjustment.getFirstResidueToReplaceInclusive(), adjustment.getLastResidueToReplaceExclusive());
                                }
                            }
                            if(usedOnlyTrim) {
                                if(builder != null) {
                                    builder.addSequence(trimmed, ProgressListener.EMPTY);
                                }
                                else {
                                    list.replaceNucleotideSequence(i, (NucleotideSequenceDocument)trimmed);
                                }
                                continue;
                            }
                        }

                        final SequenceDocument doc;
                        // Edits in place only when the list is updated slot by slot and the
                        // sequence is already editable; for the builder, or for a non-editable
                        // sequence, an editable copy is made.
                        if(builder == null && sequence instanceof EditableSequenceDocument) {
                            doc = (EditableSequenceDocument)sequence;
                        }
                        else {
                            doc = SequenceUtilities.createSequenceCopyEditable(sequence);
                        }
                        // No source document is passed here, so notes in the result are not
                        // written for list entries.
                        applyTrimResult(trimResult, null, (EditableSequenceDocument)doc);
                        if(builder != null) {
                            builder.addSequence(doc, ProgressListener.EMPTY);
                        }
                        else {
                            list.replaceNucleotideSequence(i, (NucleotideSequenceDocument)doc);
                        }
                    }
                    else if(builder != null) {
                        // Unchanged sequences still go into the builder, keeping the rebuilt list
                        // complete and its indices unchanged.
                        builder.addSequence(sequence, ProgressListener.EMPTY);
                    }
                }                
            }
            else if(DocumentType.isSequence(annotatedPluginDocument)) {
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> allResults = generateTrims ? trimAnnotationGenerator.generate(new AnnotatedPluginDocument[]{annotatedPluginDocument}, null, compositeProgressListener, trimOptions) : null;
                // A single sequence that is itself a reference is not trimmed.
                if(referenceIndices != null && !referenceIndices.isEmpty()) {
                    continue;
                }
                SequenceDocument nucleotideSequence = (SequenceDocument)annotatedPluginDocument.getDocument();
                currentDocument.set(nucleotideSequence);
                if(!(nucleotideSequence instanceof EditableSequenceDocument) || !(nucleotideSequence instanceof NucleotideSequenceDocument)) {
                    throw new IllegalArgumentException("sequence must be EditableSequenceDocument and NucleotideSequenceDocument to trim it");
                }
                // The generator must return exactly one result for the one document; any other
                // count raises an error.
                if(generateTrims && allResults.size() != 1) {
                    throw new RuntimeException("Trimmer returned "+allResults.size()+" results for a single sequence");
                }
                EditableSequenceDocument doc = (EditableSequenceDocument)nucleotideSequence;
                SequenceAnnotationGenerator.AnnotationGeneratorResult trimResult = generateTrims ? allResults.get(0) : buildTrimResult(nucleotideSequence, removeExistingTrims);
                needsUpdate = hasChanges(trimResult);
                if(needsUpdate) {
                    // The annotated document is passed in so that notes in the result can be saved
                    // on it.
                    applyTrimResult(trimResult, annotatedPluginDocument, doc);
                }
            }
            else {
                throw new IllegalArgumentException("Can't trim document of type "+annotatedPluginDocument.getDocumentClass());
            }
            // Second subtask: save the document if anything changed.
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(needsUpdate) {
                // The rebuilt list replaces the document's contents and takes over the original
                // paired-reads manager, so pairing information survives the rebuild.
                if(builder != null) {
                    DefaultSequenceListDocument document = (DefaultSequenceListDocument)annotatedPluginDocument.getDocument();
                    DefaultSequenceListDocument built = builder.toSequenceListDocument(compositeProgressListener);
                    built.setPairedReadsManager(document.getImmutablePairedReadManager());
                    document.replaceContents(built);
                }
                annotatedPluginDocument.saveDocument();
            }
            currentDocument.set(null);
        }
    }

    /**
     * A null result counts as unchanged, as does one with no annotations to add or remove and no
     * residue adjustments; notes and document fields are not considered.
     */
    private static boolean hasChanges(SequenceAnnotationGenerator.AnnotationGeneratorResult trimResult) {
        if(trimResult == null) {
            return false;
        }
        return !(trimResult.getAnnotationsToAdd().isEmpty() && trimResult.getAnnotationsToRemove().isEmpty() && trimResult.getResidueAdjustments().isEmpty());
    }

    /**
     * Builds a result from the trims already on the sequence instead of generating new ones.
     * Immutable sequences carry trim lengths: with removal the trimmed ends are cut off, otherwise
     * the lengths are reset to zero. Other sequences carry annotations of type trimmed, which are
     * removed in both modes; their residues are deleted only when removeExistingTrims is true.
     */
    private static SequenceAnnotationGenerator.AnnotationGeneratorResult buildTrimResult(SequenceDocument sequence, boolean removeExistingTrims) {
        SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
        if(sequence instanceof ImmutableSequence) {
           ImmutableSequence trimmed = (ImmutableSequence)sequence;
            if(removeExistingTrims) {
                if(trimmed.getLeadingTrimLength() > 0 || trimmed.getTrailingTrimLength() > 0) {
                    // Example: a length of 100 with a leading trim of 5 and a trailing trim of 10
                    // gives subSequence(5, 90).
                    trimmed = (ImmutableSequence)trimmed.subSequence(trimmed.getLeadingTrimLength(), trimmed.length() - trimmed.getTrailingTrimLength());
                }
            }
            else {
                trimmed = trimmed.withTrimLengths(0, 0);
            }
            // An adjustment is recorded only when a different object came back, so an unchanged
            // sequence yields an empty result.
            if(trimmed != sequence) {
                result.addResidueAdjustment(new SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment((ImmutableSequence)trimmed));
            }
        }
        else {
            List<SequenceAnnotationInterval> trimIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if("trimmed".equals(annotation.getType())) {
                    result.addAnnotationToRemove(annotation);
                    trimIntervals.addAll(annotation.getIntervals());
                }
            }

            // Start at higher coordinates so the indices aren't affected by removal
            Collections.sort(trimIntervals, new Comparator<SequenceAnnotationInterval>() {
                @Override
                public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                    // Example: intervals starting at 10 and 50 are ordered 50, then 10.
                    return o2.getMinimumIndex() - o1.getMinimumIndex();
                }
            });
            if(removeExistingTrims) {
                for(SequenceAnnotationInterval interval : trimIntervals) {
                    if (interval.getLength() > 0) {
                        // Interval indices are treated as one-based and inclusive, so min - 1 and
                        // max form a zero-based half-open range, clamped to the sequence. Example:
                        // the interval 1..20 on a 100-residue sequence replaces [0, 20) with
                        // nothing.
                        result.addResidueAdjustment(new SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment(Math.max(0, interval.getMinimumIndex() - 1), Math.min(sequence.getSequenceLength(), interval.getMaximumIndex()), ""));
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Applies a result to an editable sequence in three steps: drop the annotations to remove, cut
     * the residues, then write back the sequence with its remaining and added annotations.
     * Residues are removed by extracting the parts before and after each range from the current
     * sequence, so adjustments apply one after another in list order.
     */
    private static void applyTrimResult(SequenceAnnotationGenerator.AnnotationGeneratorResult trimResult, AnnotatedPluginDocument sourceDocument, EditableSequenceDocument doc) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());
        annotations.removeAll(trimResult.getAnnotationsToRemove());
        // The annotations to remove are dropped before extraction so the extracted sequence
        // doesn't carry them forward.
        doc.setSequenceAndAnnotations(doc.getCharSequence(), annotations);

        List<SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment> adjustments = trimResult.getResidueAdjustments();
        SequenceDocument newSequence = doc;
        if(!adjustments.isEmpty()) {
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : adjustments) {
                if(adjustment.getNewSequence() != null) {
                    // An adjustment that carries a whole new sequence is rejected here.
                    throw new IllegalStateException();
                }
                else {
                    int replaceLength = adjustment.getLastResidueToReplaceExclusive() - adjustment.getFirstResidueToReplaceInclusive();
                    int newLength = adjustment.getNewResidues().length();
                    int change = newLength - replaceLength;
                    if(change > 0) {
                        throw new IllegalStateException("Adding residues isn't supported yet (shouldn't happen for trims but we might want to support it if this code gets used for something else in future)");
                    }
                    Interval firstPart = new Interval(0, adjustment.getFirstResidueToReplaceInclusive());
                    // For a deletion, change is the negative of the replaced length, so the second
                    // part starts at the exclusive end of the range. Example: replacing [0, 20)
                    // with nothing gives change -20 and a second part starting at 20.
                    Interval secondPart = new Interval(adjustment.getFirstResidueToReplaceInclusive() - change, newSequence.getSequenceLength());
                    newSequence = SequenceExtractionUtilities.extract(newSequence, new SequenceExtractionUtilities.ExtractionOptions(firstPart, secondPart));
                }
            }
        }
        
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(newSequence.getSequenceAnnotations());
        newAnnotations.addAll(trimResult.getAnnotationsToAdd());
        // For graph sequences the extracted sequence also supplies the graph data, so graph values
        // stay in step with the cut residues.
        if(doc instanceof NucleotideGraph) {
            ((EditableNucleotideGraphSequenceDocument)doc).setSequenceAndAnnotationsAndGraph(newSequence.getCharSequence(), newAnnotations, (NucleotideGraph)newSequence);
        }
        else {
            doc.setSequenceAndAnnotations(newSequence.getCharSequence(), newAnnotations);
        }

        if(!trimResult.getDocumentFieldsToSet().isEmpty()) {
            throw new IllegalStateException("Adding fields isn't supported yet (shouldn't happen for trims but we might want to support it if this code gets used for something else in future)");
        }
        List<DocumentNote> notesToSet = trimResult.getDocumentNotesToSet();
        // Notes are written only when a source document is given, which trimDocuments does for
        // single sequences but not for list entries; they are merged into that document's existing
        // notes and saved.
        if(!notesToSet.isEmpty() && sourceDocument != null) {
            AnnotatedPluginDocument.DocumentNotes originalNotes = sourceDocument.getDocumentNotes(true);
            for(DocumentNote note : notesToSet) {
                originalNotes.setNote(note);
            }
            originalNotes.saveNotes();
        }
    }
}
