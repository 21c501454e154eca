/*
 * Trims nucleotide sequences and sequence lists for an assembly, editing them in memory and saving
 * them when asked. trimDocuments computes an AnnotationGeneratorResult for each sequence in one of
 * three ways: by running TrimAnnotationGenerator, by removing the residues already marked as
 * trimmed, or, for the None method, by clearing existing trims without removing residues. For an
 * ImmutableSequence whose result only adjusts residues, the new sequence is placed straight into
 * the list. Any other sequence goes through applyTrimResult on an editable sequence. For
 * disk-backed default lists, every sequence is gathered in a builder and the document's contents
 * are replaced once all its sequences have been handled. Reference sequences pass through
 * unchanged.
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
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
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
 * Performs trim operations on documents.
 *
 */
public class AssemblyTrimmer {

    public static boolean isTrimmable(AnnotatedPluginDocument document) {
        // Accepts exactly the two shapes trimDocuments can handle without throwing: an extended
        // editable sequence list, or a document that is both a nucleotide sequence and editable.
        if(ExtendedEditableSequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return true;
        }
        if(NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass()) &&
                EditableSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return true;
        }
        return false;
    }

    /**
     * Trims the given documents, skipping reference sequences.
     * @param documents the documents to trim.
     * @param referenceSequences documents marked as reference sequences in the assembly should not be trimmed.
     * @param assemblySettings the settings used for the assembly.
     * @param applyTrimming if true then the modified documents are saved.
     * @param callback the callback used to report progress etc. to the UI.
     * @throws DocumentOperationException if something goes wrong.
     */
    public static void trimDocuments(AnnotatedPluginDocument[] documents, List<AssemblerInput.ReferenceSequence> referenceSequences,
                              TrimOptionsForAssembly assemblySettings, boolean applyTrimming, ProgressListener callback)
            throws DocumentOperationException {

        TrimOptions trimOptions = assemblySettings.getTrimOptions();
        // UseExistingRemove removes residues that already carry trims, while None still goes
        // through createTrimResult with removal off, which strips existing trims but keeps the
        // residues. Any other method runs the trim generator.
        boolean useExistingTrim = assemblySettings.getMethod() == TrimOptionsForAssembly.Method.UseExistingRemove;
        boolean dontTrim = assemblySettings.getMethod() == TrimOptionsForAssembly.Method.None;

        boolean runTrimmer = !useExistingTrim && !dontTrim;

        // Each document gets two subtasks: one for computing and applying results, and one for
        // rebuilding the list and saving.
        CompositeProgressListener progress = new CompositeProgressListener(callback, documents.length * 2);
        // Holds at most one document at a time and is cleared at the end of each iteration.
        AtomicReference<Object> referenceToSource = new AtomicReference<Object>();
        for (AnnotatedPluginDocument document : documents) {
                // Stays null when this document holds no reference sequence. Matching is by
                // identity of the source document, and the set holds the positions of those
                // sequences within it.
                Set<Integer> referenceSequensIndices = null;
                // don't trim reference sequences
                for (AssemblerInput.ReferenceSequence sequence : referenceSequences) {
                    if(sequence.getSourceAnnotatedPluginDocument() == document) {
                        if(referenceSequensIndices == null) {
                            referenceSequensIndices = new HashSet<Integer>();
                        }
                        referenceSequensIndices.add(sequence.getIndexOfSequenceInDocument());
                    }
                }
                // When every nucleotide sequence in the document is a reference, there is nothing
                // to trim, so the whole document is skipped.
                if(referenceSequensIndices != null && referenceSequensIndices.size() == AssemblerInput.getNumberOfNucleotideSequences(document)) {
                // skip if it's only reference sequences
                    continue;
                }

                boolean modified = false;

                //There are two different approaches to running. In the first case we generate all the annotations
                //on the whole document then apply them. In the second case, we generate annotations for each sequence
                //individually and apply them right then.
                progress.beginSubtask();
                if(progress.isCanceled())
                    throw new DocumentOperationException.Canceled();

                TrimAnnotationGenerator trimmer = new TrimAnnotationGenerator(true);
                // Non-null only for a DefaultSequenceListDocument backed by SequenceListOnDisk. In
                // that case every sequence, whether changed or not, must be added in its original
                // order so the rebuilt list keeps the same positions.
                SequenceListOnDisk.Builder<NucleotideSequenceDocument> toReplaceWith = null;
                if(DocumentType.isSequenceList(document)) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) document.getDocument();
                    if(applyTrimming) {
                        referenceToSource.set(sequenceListDocument);    //make sure it is not GCed before we save
                    }
                    if(!(sequenceListDocument instanceof ExtendedEditableSequenceListDocument)) {
                        throw new IllegalArgumentException("Sequence list must be ExtendedEditableSequenceListDocument to trim it");
                    }
                    ExtendedEditableSequenceListDocument sequenceList = (ExtendedEditableSequenceListDocument) sequenceListDocument;
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = null;
                    SequenceAnnotationGenerator.SingleSequenceResultGenerator generator = trimmer.getSingleSequenceGenerator(trimOptions);

                    // A null single-sequence generator means results can only be made for the
                    // whole document, and that list is then read by sequence position i. When the
                    // trimmer isn't run, results stays null and is never read, because
                    // createTrimResult is used instead.
                    if(generator == null) { //generate the results for the whole document up front
                        if(runTrimmer) {
                            results = trimmer.generate(new AnnotatedPluginDocument[]{document}, null, progress, trimOptions);
                        }
                    }

                    List<NucleotideSequenceDocument> sequences = sequenceListDocument.getNucleotideSequences();
                    if(sequenceListDocument instanceof DefaultSequenceListDocument && sequences instanceof SequenceListOnDisk) {
                        toReplaceWith = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                    }

                    // Only advanced in the per-sequence branch. When results were generated up
                    // front, the outer progress was given to the whole-document run instead.
                    CompositeProgressListener sequenceListProgress = new CompositeProgressListener(progress, sequences.size());
                    for (int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
                        NucleotideSequenceDocument sequence = sequences.get(i);
                        if(referenceSequensIndices != null && referenceSequensIndices.contains(i)) {
                            // Reference sequences are still added to the builder unchanged so they
                            // keep their position.
                            if(toReplaceWith != null) {
                                toReplaceWith.addSequence(sequence, ProgressListener.EMPTY);
                            }
                            continue; //don't trim reference sequences
                        }
                        SequenceAnnotationGenerator.AnnotationGeneratorResult result;
                        if(generator == null) {
                            result = runTrimmer ? results.get(i) : createTrimResult(sequence, useExistingTrim);
                        }
                        else { //generate a result for each sequence individually
                            sequenceListProgress.beginSubtask();
                            result = runTrimmer ? generator.generate(sequence, null, sequenceListProgress) : createTrimResult(sequence, useExistingTrim);
                        }

                        if(hasChanges(result)) {
                            modified = true;
                            // Fast path that needs no editable copy. It applies only when the
                            // result adjusts residues and neither adds nor removes annotations.
                            // Adjustments are applied in list order, each either swapping in a
                            // whole new sequence or deleting a range. For example,
                            // createTrimResult on a 100-residue sequence with leading trim 10 and
                            // trailing trim 5 gives one whole-sequence adjustment, so the list
                            // receives the 85-residue subsequence.
                            if(sequence instanceof ImmutableSequence) {
                                if(result.getAnnotationsToAdd().isEmpty() && result.getAnnotationsToRemove().isEmpty()) {
                                    boolean badAdjustment = false;
                                    ImmutableSequence immutableSequence = (ImmutableSequence)sequence;
                                    for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment :
                                            result.getResidueAdjustments()) {
                                        if(adjustment.getNewSequence() != null) {
                                            immutableSequence = adjustment.getNewSequence();
                                        }
                                        else if(adjustment.getNewResidues().length() > 0) {
                                            // An adjustment that inserts residues can't be handled
                                            // here. The partly adjusted sequence is dropped and
                                            // the general path below applies the result to the
                                            // original.
                                            badAdjustment = true;
                                            break;
                                        }
                                        else {
                                            immutableSequence = immutableSequence.delete(adjustment.getFirstResidueToReplaceInclusive(), adjustment.getLastResidueToReplaceExclusive());
                                        }
                                    }
                                    if(!badAdjustment) {
                                        if(toReplaceWith != null) {
                                            toReplaceWith.addSequence(immutableSequence, ProgressListener.EMPTY);
                                        }
                                        else {
                                            sequenceList.replaceNucleotideSequence(i, (NucleotideSequenceDocument) immutableSequence);
                                        }
                                        continue;
                                    }
                                }
                            }

                            EditableSequenceDocument sequenceCopy = null;
                            // A copy is needed when building a new list, so the original on-disk
                            // sequence isn't edited, or when the sequence isn't editable.
                            // Otherwise the sequence is edited in place and put back at the same
                            // index.
                            if(toReplaceWith != null || !(sequence instanceof EditableSequenceDocument)) {
                                sequenceCopy = (EditableSequenceDocument) SequenceUtilities.createSequenceCopyEditable(sequence);
                            }
                            else {
                                sequenceCopy = (EditableSequenceDocument)sequence;
                            }
                            // No annotated document is passed, so document notes in the result
                            // aren't applied to members of a list.
                            applyTrimResult(result, null, sequenceCopy, applyTrimming);
                            if(toReplaceWith != null) {
                                toReplaceWith.addSequence(sequenceCopy, ProgressListener.EMPTY);
                            }
                            else {
                                sequenceList.replaceNucleotideSequence(i, (NucleotideSequenceDocument) sequenceCopy);
                            }
                        }
                        else if (toReplaceWith != null) {
                            toReplaceWith.addSequence(sequence, ProgressListener.EMPTY);
                        }
                    }

                }
                else if(DocumentType.isSequence(document)) {
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = runTrimmer
                            ? trimmer.generate(new AnnotatedPluginDocument[]{document}, null, progress, trimOptions)
                            : null;
                    if(referenceSequensIndices != null && !referenceSequensIndices.isEmpty()) { //if there were any ref seqs we already skipped it earlier in the method
                        continue;
                    }
                    SequenceDocument sequence = (SequenceDocument) document.getDocument();
                    if(applyTrimming) {
                        referenceToSource.set(sequence);    //make sure it is not GCed before we save
                    }
                    if(!(sequence instanceof EditableSequenceDocument && sequence instanceof NucleotideSequenceDocument)) {
                        throw new IllegalArgumentException("sequence must be EditableSequenceDocument and NucleotideSequenceDocument to trim it");
                    }
                    // A single sequence must yield exactly one generator result, which is read at
                    // index 0.
                    if(runTrimmer && results.size() != 1) {
                        throw new RuntimeException("Trimmer returned "+results.size() +" results for a single sequence");
                    }

                    EditableSequenceDocument sequenceDocument = (EditableSequenceDocument) sequence;
                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = runTrimmer ? results.get(0) : createTrimResult(sequence, useExistingTrim);
                    if(hasChanges(result)) {
                        applyTrimResult(result, document, sequenceDocument, applyTrimming);
                        modified = true;
                    }
                }
                else {
                    throw new IllegalArgumentException("Can't trim document of type "+document.getDocumentClass());
                }

                // Second subtask: rebuilding the list and saving.
                progress.beginSubtask();
                if(progress.isCanceled())
                    throw new DocumentOperationException.Canceled();

                if (modified) {
                    if (toReplaceWith != null) {
                        // The rebuilt list replaces the existing document's contents rather than
                        // the document itself. The paired-reads manager is copied across first so
                        // read pairing carries over to the new contents.
                        DefaultSequenceListDocument existingDocument = (DefaultSequenceListDocument)document.getDocument();
                        DefaultSequenceListDocument newDocument = toReplaceWith.toSequenceListDocument(progress);
                        newDocument.setPairedReadsManager(existingDocument.getImmutablePairedReadManager());
                        existingDocument.replaceContents(newDocument);
                    }
                    // Without applyTrimming, changes stay in memory and nothing is saved.
                    if (applyTrimming)
                        document.saveDocument();
                }

                referenceToSource.set(null);
        }
    }

    private static boolean hasChanges(SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        if(result == null)
            return false;
        // A null or empty result counts as unchanged, so nothing is applied and the document isn't
        // marked modified.
        return !result.getAnnotationsToAdd().isEmpty() || !result.getAnnotationsToRemove().isEmpty() || !result.getResidueAdjustments().isEmpty();
    }

    /**
     * Here applyTrimming means "remove the trimmed residues", and the callers pass
     * useExistingTrim. For an ImmutableSequence with removal on, a sequence of length 100 with
     * leading trim 10 and trailing trim 5 becomes subSequence(10, 95). With removal off, the trim
     * lengths are set to zero and the residues are kept.
     */
    private static AnnotationGeneratorResult createTrimResult(SequenceDocument document, boolean applyTrimming) {
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        if(document instanceof ImmutableSequence) {
            ImmutableSequence immutableDocument = (ImmutableSequence) document;
            ImmutableSequence newDocument = immutableDocument;
            if(!applyTrimming) {
                newDocument = immutableDocument.withTrimLengths(0, 0);
            }
            else if(immutableDocument.getLeadingTrimLength() > 0 || immutableDocument.getTrailingTrimLength() > 0) {
                newDocument = (ImmutableSequence) immutableDocument.subSequence(immutableDocument.getLeadingTrimLength(),immutableDocument.length() - immutableDocument.getTrailingTrimLength());
            }
            // An adjustment is added only when a different instance was produced. Otherwise the
            // result stays empty and hasChanges reports no change.
            if(newDocument != immutableDocument) {
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(newDocument));
            }
            return result;
        }
        // For other sequences, every annotation of type "trimmed" is removed, whether or not
        // removal is on, and its intervals are gathered as residues to delete.
        List<SequenceAnnotationInterval> toTrim = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annot : document.getSequenceAnnotations()) {
            if("trimmed".equals(annot.getType())) {
                result.addAnnotationToRemove(annot);
                toTrim.addAll(annot.getIntervals());
            }
        }
        // Sorted by descending start, so deletions run from right to left and an earlier deletion
        // never shifts the positions of a later one. Each deletion is applied to the result of the
        // previous one.
        Collections.sort(toTrim, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                return o2.getMinimumIndex() - o1.getMinimumIndex();
            }
        });
        if(applyTrimming) {
            for (SequenceAnnotationInterval trimInterval : toTrim) {
                if(trimInterval.getLength() > 0) {
                    // Intervals are treated as 1-based and inclusive, and turned into a 0-based
                    // start with an exclusive end, clamped to the sequence. For example, 1..20 on
                    // a 100-residue sequence deletes the range [0,20). Intervals of zero length
                    // are ignored.
                    result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(Math.max(0, trimInterval.getMinimumIndex()-1),
                            Math.min(document.getSequenceLength(), trimInterval.getMaximumIndex()), ""));
                }
            }
        }

        return result;
    }

    private static void applyTrimResult(AnnotationGeneratorResult result, AnnotatedPluginDocument document, EditableSequenceDocument editableSeqDoc,
                                        boolean applyTrimming) {
        // Annotations are removed before residues are adjusted, so the removed ones aren't carried
        // through the extraction below.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(editableSeqDoc.getSequenceAnnotations());
        annotations.removeAll(result.getAnnotationsToRemove());
        editableSeqDoc.setSequenceAndAnnotations(editableSeqDoc.getCharSequence(), annotations);    //remove the annotations before adjusting residues

        List<AnnotationGeneratorResult.ResidueAdjustment> adjustments = result.getResidueAdjustments();
        SequenceDocument sequenceWithAdjustments = editableSeqDoc;
        if(!adjustments.isEmpty()) {
            for (AnnotationGeneratorResult.ResidueAdjustment adjustment : adjustments) {
                // Only range adjustments can be applied here; a whole-sequence replacement throws.
                if(adjustment.getNewSequence() != null) {
                    throw new IllegalStateException();
                }

                // Zero for a same-length replacement and negative for a deletion. For example,
                // deleting [0,20) with "" on 100 residues gives -20, so the intervals below are
                // (0,0) and (20,100), which leave out the deleted span.
                int changeInLength = adjustment.getNewResidues().length() - (adjustment.getLastResidueToReplaceExclusive() - adjustment.getFirstResidueToReplaceInclusive());
                if(changeInLength > 0) {
                    throw new IllegalStateException("Adding residues isn't supported yet (shouldn't happen for trims but we might want to support it if this code gets used for something else in future)");
                }
                Interval[] intervals = new Interval[]{
                              new Interval(0, adjustment.getFirstResidueToReplaceInclusive()),
                              new Interval(adjustment.getFirstResidueToReplaceInclusive() - changeInLength, sequenceWithAdjustments.getSequenceLength())
                };
                sequenceWithAdjustments = SequenceExtractionUtilities.extract(sequenceWithAdjustments,
                        new SequenceExtractionUtilities.ExtractionOptions(intervals));
            }            
        }

        // Annotations come from the adjusted sequence, with any new annotations from the result
        // appended.
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(sequenceWithAdjustments.getSequenceAnnotations());
        newAnnotations.addAll(result.getAnnotationsToAdd());
        // For sequences with a graph, the graph is taken from the adjusted sequence. That cast
        // needs the extraction to return a NucleotideGraph as well.
        if(editableSeqDoc instanceof NucleotideGraph) {
            ((EditableNucleotideGraphSequenceDocument)editableSeqDoc).setSequenceAndAnnotationsAndGraph(sequenceWithAdjustments.getCharSequence(), newAnnotations,
                    (NucleotideGraph) sequenceWithAdjustments);
        }
        else {
            editableSeqDoc.setSequenceAndAnnotations(sequenceWithAdjustments.getCharSequence(), newAnnotations);
        }
        if (!result.getDocumentFieldsToSet().isEmpty()) {
            throw new IllegalStateException("Adding fields isn't supported yet (shouldn't happen for trims but we might want to support it if this code gets used for something else in future)");
        }

        List<DocumentNote> notesToSet = result.getDocumentNotesToSet();
        // Notes are set only when an annotated document is given, which is the single-sequence
        // path, and they are saved only when applyTrimming is on.
        if (!notesToSet.isEmpty() && document != null) {
            AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
            for (DocumentNote note : notesToSet) {
                documentNotes.setNote(note);
            }
            if (applyTrimming) {
                documentNotes.saveNotes();
            }
        }
    }
}
