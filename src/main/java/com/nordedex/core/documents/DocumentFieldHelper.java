/*
 * Computes metadata field values for plugin documents (single sequences, sequence lists and
 * alignments), and checks such documents for structural problems. getDocumentFields lists the
 * fields a document class can show. getFieldValues gathers aggregate counts, taking precomputed
 * summaries where the document has them and walking the sequences otherwise. getExportFieldValues
 * builds the modified date, the XML size and per-type values, and splits one progress listener
 * between measuring the size and computing alignment similarity. validateDocument returns a
 * description of the first problem it finds, or null, and checkFieldValueType throws when a field
 * value has the wrong class.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.AlignmentSequenceAccessor;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocumentAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.trees.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public class DocumentFieldHelper {

    /**
     * Filled by getExportFieldValues from the size of the generated XML, and offered by
     * getDocumentFields for every class that is not a SummaryDocument.
     */
    public static final DocumentField SIZE_FIELD = DocumentField.createCustomField("Size",
            "Size of the document in bytes", "document_size", LongDisplayedAsBytes.class, false, false);
    /**
     * Only getFieldValues fills this field, and only when the document reports a positive
     * in-memory size; getDocumentFields never lists it.
     */
    public static final DocumentField SIZE_IN_MEMORY_FIELD = DocumentField.createCustomField("SizeInMemory",
            "Size of the document in bytes when loaded into memory", "document_size_in_memory",
            LongDisplayedAsBytes.class, false, false);

    /**
     * A null class stands for an unknown document type, so every conditional group is added. For
     * example, a non-summary SequenceDocument class gets modified date, size, sequence length,
     * first residues, topology, molecule type and then binning fields. An alignment class gets
     * sequence length, count, similarity and percentage identical instead of the residue fields.
     */
    public static List<DocumentField> getDocumentFields(Class<? extends PluginDocument> documentClass) {
        List<DocumentField> result = new ArrayList<DocumentField>();
        // The modified date is always first, whatever the class.
        result.add(PluginDocument.MODIFIED_DATE_FIELD);
        if (documentClass == null || !SummaryDocument.class.isAssignableFrom(documentClass)) {
            result.add(SIZE_FIELD);
        }
        if (documentClass == null
                || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)
                || SequenceDocument.class.isAssignableFrom(documentClass)) {
            // Sequence length is shared by alignments and single sequences, so it is added once
            // under either condition.
            result.add(DocumentField.SEQUENCE_LENGTH);
        }
        if (documentClass == null || SequenceDocument.class.isAssignableFrom(documentClass)) {
            result.add(DocumentField.FIRST_SEQUENCE_RESIDUES);
            result.add(DocumentField.TOPOLOGY_FIELD);
            result.add(DocumentField.MOLECULE_TYPE_FIELD);
        }
        if (documentClass == null || SequenceListDocument.class.isAssignableFrom(documentClass)) {
            result.add(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            result.add(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        }
        if (documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            result.add(DocumentField.SEQUENCE_COUNT);
            result.add(DocumentField.ALIGNMENT_SIMILARITY);
            result.add(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL);
        }
        // Binning fields come last and receive the class unchanged, including null.
        result.addAll(BinningFields.getDisplayableFields(documentClass));
        return result;
    }

    /**
     * The alignment and sequence-list branches add into the same counters, so a document that is
     * both contributes to one set of totals. The eight aggregate values are emitted only when at
     * least one of those branches ran. The trimmed check for a plain sequence therefore reaches
     * the output only when the document is also an alignment or list.
     */
    public static List<DocumentFieldAndValue> getFieldValues(PluginDocument document) {
        List<DocumentFieldAndValue> fieldsAndValues = new ArrayList<DocumentFieldAndValue>();

        int nucleotideSequenceCount = 0;
        int proteinSequenceCount = 0;
        long nucleotideCount = 0;
        // Starts at Integer.MAX_VALUE so the first real length replaces it. An empty list with no
        // summary leaves it unchanged, and Integer.MAX_VALUE is then the emitted minimum.
        int minimumSequenceLength = Integer.MAX_VALUE;
        int maximumSequenceLength = 0;
        int mateCount = 0;
        int qualityCount = 0;
        int trimmedCount = 0;
        boolean addedSequenceFields = false;

        // Zero or negative sizes are left out rather than shown as an empty size.
        if(document instanceof PluginDocument.SizeRequiredToLoadIntoMemoryProvider) {
            long size = ((PluginDocument.SizeRequiredToLoadIntoMemoryProvider)document).getSizeRequiredToLoadIntoMemory();
            if(size > 0) {
                fieldsAndValues.add(new DocumentFieldAndValue(SIZE_IN_MEMORY_FIELD, new LongDisplayedAsBytes(size)));
            }
        }

        if (DocumentType.isAlignment(document)) {
            addedSequenceFields = true;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            int numberOfSequences = alignment.getNumberOfSequences();
            // The alphabet is decided from the first sequence alone. An empty alignment falls into
            // the protein branch, but it adds zero there.
            boolean nucleotideAlignment = numberOfSequences > 0 && alignment.getSequence(0) instanceof NucleotideSequenceDocument;
            if (nucleotideAlignment) {
                nucleotideSequenceCount += numberOfSequences;
            }
            else {
                proteinSequenceCount += numberOfSequences;
            }
            SequenceListSummary summary = null;
            // Only DefaultAlignmentDocument can supply a summary; any other alignment takes the
            // per-sequence loop.
            if (alignment instanceof DefaultAlignmentDocument) {
                summary = ((DefaultAlignmentDocument)alignment).getSummary();
            }
            final int referenceIndex = alignment.getContigReferenceSequenceIndex();
            if (summary != null) {
                // The summary values overwrite the initial min and max directly, because nothing
                // has set them yet in this branch.
                minimumSequenceLength = (int)summary.getSequenceLengthsExcludingGaps().getMin();
                maximumSequenceLength = (int)summary.getSequenceLengthsExcludingGaps().getMax();
                if (nucleotideAlignment) {
                    nucleotideCount += summary.getNumberOfCharactersExcludingGaps();
                    qualityCount += summary.getNumberOfSequencesWithQuality();
                }
                if(referenceIndex >= 0) {
                    // The reference sequence is counted separately from the summary
                    SequenceDocument referenceSequence = alignment.getSequence(referenceIndex);
                    // The reference length goes into the nucleotide total but not into min or max,
                    // matching the loop below, which also leaves the reference out of min and max.
                    int referenceSequenceLength = getUngappedLength(referenceSequence);
                    if (nucleotideAlignment) {
                        nucleotideCount += referenceSequenceLength;
                    }
                    if (hasQualities(referenceSequence)) {
                        qualityCount++;
                    }
                    if (isTrimmed(referenceSequence)) {
                        trimmedCount++;
                    }
                }
            }
            else {
                // Ungapped length is the full length minus gaps; for example, "AC-GT--" has length
                // 7 and 3 gaps, giving 4.
                for (int seqIndex = 0; seqIndex < numberOfSequences; seqIndex++) {
                    SequenceDocument sequence = alignment.getSequence(seqIndex);
                    SequenceCharSequence characters = sequence.getCharSequence();
                    int length = characters.length();
                    int sequenceLength = length - characters.countGaps(0, length);
                    // The reference sequence (if any) is skipped only for min and max; it still
                    // counts toward nucleotides, qualities and trimmed sequences.
                    if (seqIndex != referenceIndex) {
                        if (sequenceLength < minimumSequenceLength) {
                            minimumSequenceLength = sequenceLength;
                        }
                        if (sequenceLength > maximumSequenceLength) {
                            maximumSequenceLength = sequenceLength;
                        }
                    }
                    if (nucleotideAlignment) {
                        nucleotideCount += sequenceLength;
                    }
                    if (hasQualities(sequence)) {
                        qualityCount++;
                    }
                    if (isTrimmed(sequence)) {
                        trimmedCount++;
                    }
                }
            }
            if (nucleotideAlignment) {
                // Mates are counted only for nucleotide alignments, bounded by the alignment's
                // sequence count.
                mateCount += countSequencesWithMates(alignment, numberOfSequences);
            }
        }

        if (DocumentType.isSequenceList(document)) {
            addedSequenceFields = true;
            SequenceListDocument sequenceList = (SequenceListDocument)document;
            List<? extends SequenceDocument> nucleotides = sequenceList.getNucleotideSequences();
            // Lengths are compared against the current min and max rather than overwriting them,
            // since the alignment branch may already have set them.
            SequenceListStats nucStats = new SequenceListStats(nucleotides, true);
            nucleotideSequenceCount += nucStats.sequenceCount;
            nucleotideCount += nucStats.totalLength;

            if (nucStats.minLength < minimumSequenceLength) {
                // The long values are cast down to int. An empty list keeps Long.MAX_VALUE, which
                // is not below Integer.MAX_VALUE, so the minimum is left alone.
                minimumSequenceLength = (int) nucStats.minLength;
            }
            if (nucStats.maxLength > maximumSequenceLength) {
                maximumSequenceLength = (int) nucStats.maxLength;
            }
            qualityCount += nucStats.withQualityCount;
            trimmedCount += nucStats.trimmedCount;
            // The nucleotide list size bounds the per-index mate scan when the document has no
            // paired-read manager.
            mateCount += countSequencesWithMates(sequenceList, nucleotides.size());

            // Protein sequences add to counts, min/max and trimmed only; they add nothing to the
            // nucleotide total or the quality count.
            SequenceListStats protStats = new SequenceListStats(sequenceList.getAminoAcidSequences(), true);
            proteinSequenceCount += protStats.sequenceCount;
            if (protStats.minLength < minimumSequenceLength) {
                minimumSequenceLength = (int) protStats.minLength;
            }
            if (protStats.maxLength > maximumSequenceLength) {
                maximumSequenceLength = (int) protStats.maxLength;
            }
            trimmedCount += protStats.trimmedCount;
        }

        if(DocumentType.isSequence(document)) {
            SequenceDocument sequenceDocument = (SequenceDocument) document;
            if(isTrimmed(sequenceDocument)) {
                trimmedCount++;
            }
        }

        // The eight values are added together, so a consumer sees either all of them or none.
        if (addedSequenceFields) {
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, nucleotideSequenceCount));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.PROTEIN_SEQUENCE_COUNT, proteinSequenceCount));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.MINIMUM_SEQUENCE_LENGTH, minimumSequenceLength));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH, maximumSequenceLength));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDES_COUNT, nucleotideCount));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT, qualityCount));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT, mateCount));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.TRIMMED_SEQUENCES_COUNT, trimmedCount));
        }

        return fieldsAndValues;
    }

    /**
     * All work happens in the constructor. Values come from the list's summary when it provides a
     * non-empty one; otherwise they come from iterating the sequences. For an empty list,
     * minLength stays Long.MAX_VALUE and maxLength stays 0.
     */
    private static class SequenceListStats {
        long sequenceCount = 0;
        long totalLength = 0;
        long minLength = Long.MAX_VALUE;
        long maxLength = 0;

        long withQualityCount = 0;
        long trimmedCount = 0;

        /**
         * canUseSummary only gates the quality count, in both the summary and the loop path; every
         * call shown passes true.
         */
        private SequenceListStats(List<? extends SequenceDocument> sequences, boolean canUseSummary) {
            if(sequences instanceof SequenceListSummary.Provider) {
                SequenceListSummary summary = ((SequenceListSummary.Provider)sequences).getSummary();
                // A missing summary, or one reporting zero sequences, falls through to the loop
                // over the list itself.
                if(summary != null && summary.getNumberOfSequences() > 0) {
                    sequenceCount += summary.getNumberOfSequences();
                    totalLength += summary.getNumberOfCharactersExcludingGaps();

                    long summaryMin = summary.getSequenceLengthsExcludingGaps().getMin();
                    if(summaryMin < minLength) {
                        minLength = summaryMin;
                    }

                    long summaryMax = summary.getSequenceLengthsExcludingGaps().getMax();
                    if(summaryMax > maxLength) {
                        maxLength = summaryMax;
                    }

                    if(canUseSummary) {
                        withQualityCount += summary.getNumberOfSequencesWithQuality();
                    }

                    trimmedCount += summary.getNumberOfTrimmedSequences();
                    return; // We got everything from the summary
                }
            }

            // Couldn't get stuff from the summary, so check the sequences
            for (SequenceDocument sequence : sequences) {
                // Each sequence adds one to the count and its getSequenceLength value to the total
                // and the min/max comparison.
                sequenceCount++;
                int seqLength = sequence.getSequenceLength();
                totalLength += seqLength;
                if (seqLength < minLength) {
                    minLength = seqLength;
                }

                if (seqLength > maxLength) {
                    maxLength = seqLength;
                }
                if (canUseSummary && hasQualities(sequence)) {
                    withQualityCount++;
                }
                if(isTrimmed(sequence)) {
                    trimmedCount++;
                }
            }
        }
    }

    /**
     * A sequence counts as trimmed if it is an ImmutableSequence with a positive leading or
     * trailing trim. Otherwise it counts if any annotation's type is exactly "trimmed"
     * (case-sensitive). Putting the literal first keeps a null annotation type from throwing.
     */
    private static boolean isTrimmed(SequenceDocument sequenceDocument) {
        if(sequenceDocument instanceof ImmutableSequence && (((ImmutableSequence)sequenceDocument).getLeadingTrimLength() > 0 || ((ImmutableSequence)sequenceDocument).getTrailingTrimLength() > 0)) {
            return true;
        }
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();
        for (SequenceAnnotation annotation : annotations) {
            if("trimmed".equals(annotation.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The composite listener has two subtasks: the first measures the XML size, the second is used
     * by the alignment similarity. For a SummaryDocument the size step and its beginNextSubtask
     * are skipped, so similarity reports into the first subtask. Values are appended in this
     * order: date, size, sequence, alignment, list, then binning.
     */
    public static List<DocumentFieldAndValue> getExportFieldValues(AnnotatedPluginDocument annotatedDocument,
                                                                   PluginDocument doc, int nucleotidePreviewLength,
                                                                   Element generatedData, ProgressListener progress)
    {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);

        List<DocumentFieldAndValue> fieldsAndValues = new ArrayList<DocumentFieldAndValue>();
        Object modifiedDateObject = doc.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        // The type check runs before the cast, so a wrong value class fails with a message naming
        // the document instead of a bare ClassCastException.
        checkFieldValueType(modifiedDateObject, PluginDocument.MODIFIED_DATE_FIELD, doc);
        Date modifiedDate = (Date) modifiedDateObject;
        // A document with no modified date reports its creation date instead.
        if (modifiedDate == null) {
            modifiedDate = doc.getCreationDate();
        }
        fieldsAndValues.add(new DocumentFieldAndValue(PluginDocument.MODIFIED_DATE_FIELD, modifiedDate));
        if (!(doc instanceof SummaryDocument)) {
            // The size is measured from the generatedData element through a default XMLOutputter,
            // not from the document object itself.
            final long size = XmlUtilities.getXmlStringSize(generatedData, new XMLOutputter(), compositeProgress);
            fieldsAndValues.add(new DocumentFieldAndValue(SIZE_FIELD, new LongDisplayedAsBytes(size)));
            // Moving to the next subtask here lets the alignment similarity report into the second
            // half of the progress.
            compositeProgress.beginNextSubtask();
        }
        if (DocumentType.isSequence(doc)) {
            fieldsAndValues.addAll(getSequenceFieldValues((SequenceDocument) doc, nucleotidePreviewLength));
        }
        if (DocumentType.isAlignment(doc)) {
            fieldsAndValues.addAll(getAlignmentFieldValues((SequenceAlignmentDocument) doc, compositeProgress));
        }
        if (DocumentType.isSequenceList(doc)) {
            fieldsAndValues.addAll(getSequenceListFieldValues((SequenceListDocument) doc));
        }

        fieldsAndValues.addAll(BinningFields.getDisplayableFieldsAndValues(doc));

        return fieldsAndValues;
    }

    /**
     * Only nucleotide graph sequences can have qualities; every other sequence type reports false.
     */
    private static boolean hasQualities(SequenceDocument sequence) {
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            return ((NucleotideGraphSequenceDocument)sequence).hasSequenceQualities();
        }
        return false;
    }

    /**
     * Uses the paired-read manager's count when one exists. Otherwise it counts indices among the
     * first numberOfSequences whose mate index is non-negative; for example, mate indices [1, 0,
     * -1] give 2. Documents that are not PairedReads give 0.
     */
    private static int countSequencesWithMates(PluginDocument document, int numberOfSequences) {
        int mateCount = 0;
        if(document instanceof PairedReads) {
            PairedReads pairedReads = (PairedReads)document;
            PairedReadManager pairedReadManager = pairedReads.getImmutablePairedReadManager();
            if(pairedReadManager != null) {
                return pairedReadManager.getNumberOfSequencesWithMates();
            }
            for (int seqIndex = 0; seqIndex < numberOfSequences; seqIndex++) {
                int mateIndex = pairedReads.getMateIndex(seqIndex);
                if (mateIndex >= 0) {
                    mateCount++;
                }
            }
        }
        return mateCount;
    }

    /**
     * The count is nucleotide plus amino-acid sequences, and it is only added when positive, so an
     * empty list gets no SEQUENCE_COUNT entry.
     */
    private static List<DocumentFieldAndValue> getSequenceListFieldValues(SequenceListDocument document) {
        List<DocumentFieldAndValue> fieldsAndValues = new ArrayList<DocumentFieldAndValue>();
        int sequenceCount = 0;
        sequenceCount += document.getNucleotideSequences().size();
        sequenceCount += document.getAminoAcidSequences().size();
        if (sequenceCount > 0) {
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, sequenceCount));
        }
        return fieldsAndValues;
    }

    /**
     * Sequence count, free-end-gap flag and reference index, length and name are always added.
     * Sequence length and the two similarity percentages follow only when there are at least two
     * sequences of equal length.
     */
    private static List<DocumentFieldAndValue> getAlignmentFieldValues(SequenceAlignmentDocument document, ProgressListener progress) {
        List<DocumentFieldAndValue> fieldsAndValues = new ArrayList<DocumentFieldAndValue>();
        List<? extends SequenceDocument> sequences = document.getSequences();
        int alignmentSequenceCount = sequences.size();
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, alignmentSequenceCount));
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.IS_FREE_END_GAPS, document.isFreeEndGapAlignment()));
        int contigReferenceSequenceIndex = document.getContigReferenceSequenceIndex();
        // An out-of-range reference index trips the assertion when assertions are enabled;
        // otherwise it is treated as no reference, -1.
        if(contigReferenceSequenceIndex >= alignmentSequenceCount) {
            assert false;
            contigReferenceSequenceIndex = -1;
        }
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX, contigReferenceSequenceIndex));

        if (contigReferenceSequenceIndex >= 0) {
            SequenceDocument referenceSequence = document.getSequence(contigReferenceSequenceIndex);
            referenceSequence.getCharSequence();
            int referenceSequenceLength = getUngappedLength(referenceSequence);
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH, referenceSequenceLength));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.REFERENCE_SEQUENCE_NAME, referenceSequence.getName()));
        }
        else {
            // With no reference, length 0 and an empty name are still emitted, so the fields are
            // present for every alignment.
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH, 0));
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.REFERENCE_SEQUENCE_NAME, ""));
        }

        // Similarity needs at least two sequences; a one-sequence or empty alignment stops here.
        if (alignmentSequenceCount < 2) {
            return fieldsAndValues;
        }
        SequenceListSummary summary = null;
        if(document instanceof DefaultAlignmentDocument) {
            // With a summary, comparing the first two sequence lengths is enough to decide whether all the sequences are the same length
            summary = ((DefaultAlignmentDocument)document).getSummary();
        }

        // Without a summary, every sequence is compared with the first; any mismatch returns
        // without length or similarity.
        int sequenceLength = sequences.get(0).getSequenceLength();
        if(summary != null) {
            if(sequences.get(1).getSequenceLength() != sequenceLength) {
                return fieldsAndValues;
            }
        }
        else {
            for (SequenceDocument sequence : sequences) {
                if (sequence.getSequenceLength() != sequenceLength) {
                    return fieldsAndValues;
                }
            }
        }

        // Skipping the length for documents that are also non-summary sequences avoids duplicating
        // the value getSequenceFieldValues adds for them.
        boolean isSequence = DocumentType.isSequence(document) && !(document instanceof SummaryDocument);

        if (!isSequence) {
            fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, sequenceLength));
        }

        SequenceListSummary.PairwiseSimilarity similarity = SequenceAlignmentStatistics.getSimilarity(document, progress);
        // On cancellation the whole result is discarded, including the count and reference values
        // gathered above, so the caller appends nothing for the alignment.
        if (progress.isCanceled()) {
            return Collections.emptyList();
        }
        // Fractions become percentages; for example, a similarity fraction of 0.875 is shown as
        // 87.5.
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_SIMILARITY,
                new Percentage(100.0d*similarity.getSimilarityFraction(), 1)));

        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL,
                new Percentage(100.0d*similarity.getFractionIdenticalSites(), 1)));

        return fieldsAndValues;
    }

    private static List<DocumentFieldAndValue> getSequenceFieldValues(SequenceDocument doc, int nucleotidePreviewLength) {

        List<DocumentFieldAndValue> fieldsAndValues = new ArrayList<DocumentFieldAndValue>();
        int length = doc.getSequenceLength();
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, length));

        // Relies on the topology enumeration order: index 1 for circular, index 0 otherwise.
        String topology = doc.isCircular() ? DocumentField.TOPOLOGY_FIELD.getEnumerationValues()[1] : DocumentField.TOPOLOGY_FIELD.getEnumerationValues()[0];
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.TOPOLOGY_FIELD, topology));

        String baseRangeString = "";

        // Skip the residue preview and molecule type for long sequences
        if (length <= 100000) {
            // The preview is the first min(length, previewLength) residues in upper case; for
            // example, length 500 with preview length 50 gives 50 characters. A negative preview
            // length makes subSequence throw IndexOutOfBoundsException.
            int maxLength = Math.min(length, nucleotidePreviewLength);

            String baseRange = ((CharSequence)doc.getCharSequence()).subSequence(0, maxLength).toString().toUpperCase();
            baseRangeString = new String(baseRange);

            // The molecule type is computed only when the document has no stored value. Above
            // 100000 residues it is omitted entirely.
            Object moleculeTypeValue = doc.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
            if (moleculeTypeValue == null) {
                fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.MOLECULE_TYPE_FIELD, getMoleculeType(doc)));
            }
        }
        // Always added, even as an empty string for sequences longer than 100000 residues.
        fieldsAndValues.add(new DocumentFieldAndValue(DocumentField.FIRST_SEQUENCE_RESIDUES, baseRangeString));
        return fieldsAndValues;
    }

    /**
     * Amino-acid documents are "AA". Any other sequence is "RNA" if SequenceUtilities judges its
     * residues predominantly RNA, and "DNA" otherwise.
     */
    private static String getMoleculeType(SequenceDocument doc) {
        if (doc instanceof AminoAcidSequenceDocument) {
            return "AA";
        } else {
            boolean isRNA = SequenceUtilities.isPredominantlyRna(doc.getCharSequence(), 10000);
            return isRNA ? "RNA" : "DNA";
        }
    }

    /**
     * Checks a sequence for the presence of invalid characters.
     * If the sequence is stored in an alignment, its gapped form in the alignment is checked.
     *
     * @param sequence The sequence to check
     * @param allowGaps If true, gap characters will NOT be considered invalid.
     *
     * @return A description of the problem if there are invalid characters, otherwise null.
     */
    public static String findInvalidResidues(SequenceDocument sequence, boolean allowGaps) {
        sequence = AlignmentSequenceAccessor.getGappedSequenceStoredInAlignment(sequence);
        // A DefaultSequenceDocument already validated under the same allowGaps setting is accepted
        // without scanning its residues again.
        if (sequence instanceof DefaultSequenceDocument &&
                DefaultSequenceDocumentAccessor.isCharSequenceValidated((DefaultSequenceDocument)sequence, allowGaps)) {
            return null;
        }

        // Any other sequence is scanned, and the returned description (or null) is passed straight
        // back.
        String description = SequenceUtilities.containsInvalidResidues(sequence, allowGaps, true);

        return description;
    }

    /**
     * Measures the gapped form stored in an alignment. A validated DefaultSequenceDocument uses
     * its recorded gap count; any other sequence has its gaps counted directly. For example,
     * length 10 with 3 gaps gives 7.
     */
    private static int getUngappedLength(SequenceDocument sequence) {
        final SequenceDocument gappedSequence = AlignmentSequenceAccessor.getGappedSequenceStoredInAlignment(sequence);
        if (gappedSequence instanceof DefaultSequenceDocument) {
            DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument) gappedSequence;
            if (DefaultSequenceDocumentAccessor.isCharSequenceValidated(defaultSequenceDocument, true)) {
                return gappedSequence.getSequenceLength() - DefaultSequenceDocumentAccessor.getValidatedCharSequenceGapCount(defaultSequenceDocument);
            }
        }
        SequenceCharSequence characters = gappedSequence.getCharSequence();
        return characters.length() - characters.countGaps(0, characters.length());
    }

    /**
     * Checks run in a fixed order: null name, then single-sequence residues with gaps disallowed,
     * list members, alignment structure and tree taxa. The first failure's message is returned,
     * and null means no check failed.
     */
    public static String validateDocument(PluginDocument document) {
        if(document.getName() == null) {
            return document.getClass().getName() + ".getName() should not the null";
        }
        if(DocumentType.isSequence(document)) {
            String error = findInvalidResidues((SequenceDocument)document, false);
            if(error != null) {
                return error;
            }
        }
        if(DocumentType.isSequenceList(document)) {
            SequenceListDocument sequenceList = (SequenceListDocument)document;
            List<? extends SequenceDocument> nucleotides = sequenceList.getNucleotideSequences();
            // Lists that provide summaries are not scanned member by member.
            if(!(nucleotides instanceof SequenceListSummary.Provider)) {
                for (SequenceDocument nucleotide : nucleotides) {
                    String error = findInvalidResidues(nucleotide, false);
                    if (error != null) {
                        return error;
                    }
                }
            }
            List<? extends SequenceDocument> aminoAcids = sequenceList.getAminoAcidSequences();
            if(!(aminoAcids instanceof SequenceListSummary.Provider)) {
                for (SequenceDocument aminoAcid : aminoAcids) {
                    String error = findInvalidResidues(aminoAcid, false);
                    if (error != null) {
                        return error;
                    }
                }
            }
        }
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            int length = -1;

            // For an alignment with a summary, only the reference is checked. It must sit at index
            // 0, have valid residues with gaps allowed, and match sequence 1 in length.
            // Non-reference sequences are not examined, and with no reference nothing is checked.
            if(alignment instanceof DefaultAlignmentDocument && ((DefaultAlignmentDocument)alignment).getSummary() != null) {
                DefaultAlignmentDocument defaultAlignment = (DefaultAlignmentDocument)alignment;
                if(defaultAlignment.getContigReferenceSequenceIndex() >= 0) {
                    if(defaultAlignment.getContigReferenceSequenceIndex() != 0) {
                        return "in alignment not in memory " + alignment.getName() + " reference sequence isn't sequence 0" + defaultAlignment.getContigReferenceSequenceIndex();
                    }
                    SequenceDocument refSequence = defaultAlignment.getSequence(0);
                    String error = DocumentFieldHelper.findInvalidResidues(refSequence, true);
                    if (error != null) {
                        return "in alignment " + alignment.getName() + ", sequence " + refSequence.getName() + ": " + error;
                    }
                    if (defaultAlignment.getNumberOfSequences() > 1) {
                        if (refSequence.getSequenceLength() != defaultAlignment.getSequence(1).getSequenceLength()) {
                            return "in alignment " + alignment.getName() + ", ref seq has length " + refSequence.getSequenceLength()
                                    + " which is not the same length as the other sequences in the alignment which have length " + defaultAlignment.getSequence(1).getSequenceLength();
                        }
                    }
                }
            }
            else {
                // No summary available, so check all the sequences.
                List<? extends SequenceDocument> sequences = alignment.getSequences();
                // Without a summary, each sequence must match the first sequence's alphabet and
                // length and have valid residues with gaps allowed; the first failing sequence is
                // reported.
                if (sequences.size() > 0) {

                    SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(sequences.get(0));
                    for (SequenceDocument sequence : sequences) {
                        SequenceDocument.Alphabet sequenceAlphabet = SequenceUtilities.getAlphabet(sequence);
                        if (sequenceAlphabet != alphabet) {
                            return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() + " has alphabet " + sequenceAlphabet
                                    + " which is not the same as the first sequence in the alignment which has alphabet " + alphabet;
                        }
                        int sequenceLength = sequence.getSequenceLength();
                        // -1 marks that no length has been recorded yet, so the first sequence
                        // sets the expected length.
                        if (length == -1) {
                            length = sequenceLength;
                        } else {
                            if (length != sequenceLength) {
                                return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() + " has length " + sequenceLength
                                        + " which is not the same length as the first sequence in the alignment which has length " + length;
                            }
                        }

                        // Check for invalid chars
                        String error = DocumentFieldHelper.findInvalidResidues(sequence, true);
                        if (error != null) {
                            return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() + ": " + error;
                        }
                    }
                }
            }
        }
        // The taxa check signals failure by throwing IllegalArgumentException, and its message is
        // wrapped with the document name. Other exceptions propagate to the caller.
        if(document instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument trees = (SameTaxaTreesDocument)document;

            try {
                Utils.assertAllTreesHaveTheSameTaxa(trees.getTrees());
            } catch (IllegalArgumentException e) {
                return "in document " + document.getName() + ", " + e.getMessage();
            }
        }

        return null;
    }

    /**
     * A null value always passes. Otherwise the value's class must be the field's value type or a
     * subclass of it; for example, a String for a Date field throws a RuntimeException naming the
     * document, its URN, the field and both classes.
     */
    public static void checkFieldValueType(Object value, DocumentField field, PluginDocument document) {
        if (value != null) {
            if (!field.getValueType().isAssignableFrom(value.getClass())) {
                String message = "An invalid document has been created:\n" +
                        "Name: " + document.getName() + "\n" +
                        "URN: " + document.getURN() + "\n\n" +
                        "Details: " + "Field: " + field + '\n' +
                        "Expected value class: " + field.getValueType().getName() + '\n' +
                        "Actual value class: " + value.getClass().getName();
                throw new RuntimeException(message);
            }
        }
    }
}
