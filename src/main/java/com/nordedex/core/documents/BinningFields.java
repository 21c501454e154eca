/*
 * Computes display fields and a Low, Medium or High quality bin for sequencing reads (nucleotide
 * graph sequences) and for contigs (sequence alignments), judged against thresholds in the user's
 * binning preferences. For a read, the complement of its "trimmed" annotations gives the untrimmed
 * intervals, and those bases feed the post-trim length, an ambiguity count from lookup tables and
 * the quality percentages, which then decide the bin. For a contig, one pass over all aligned rows
 * gathers disagreements, read coverage and reference coverage into ContigProperties, which are
 * tested first against the medium requirements and then against the high ones. A static
 * initializer keeps the BinningOptions holder in step with the preferences. When a changed
 * preference needs documents rebuilt, it asks the user on the Swing thread and then re-saves
 * matching documents on a low-priority background thread.
 */
package com.nordedex.core.documents;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Code for handling the display of assembly and sequencing fields based on user preferences.
 */
public class BinningFields {
    /**
     * Decimal places for every Percentage built here: the three quality percentages and the
     * contig's reference coverage.
     */
    static final int NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES = 1;
    /**
     * Every getActiveBinningOptions call below reads this object, so each bin follows the current
     * preferences; "Sequencing" is the tab name it reports.
     */
    private static PluginPreferences<BinningOptions> binningPreferences = new PluginPreferences<BinningOptions>() {
        @Override
        protected BinningOptions createOptions() {
            return new BinningOptions();
        }

        @Override
        public String getTabName() {
            return "Sequencing";
        }
    };

    static {
        // Publishes the loaded options to the BinningOptions holder at class load, before any
        // change listener can run.
        BinningOptions.setActiveBinningOptions(binningPreferences.getActiveOptions());
        binningPreferences.addActiveOptionsChangedListener(new SimpleListener() {
            @SuppressWarnings({"ConstantConditions"})
            public void objectChanged() {
                // Compares the options held in BinningOptions with the new preference options;
                // when no rebuild is needed it returns here, so the holder keeps its earlier
                // object while getActiveBinningOptions already reads the new one.
                if (!BinningOptions.getActiveBinningOptions().documentsRequireRebuildIfOptionsChangedTo(binningPreferences.getActiveOptions())) {
                    return;
                }
                // The holder update and the modal prompt both run later on the Swing event thread,
                // not on the thread that fired the change.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                         BinningOptions.setActiveBinningOptions(binningPreferences.getActiveOptions());
                        promptUserToApplySettingsToEntireDatabase();
                    }
                });
            }
        });
    }

    /**
     * Shows a yes/no dialog and offers the server checkbox only when a non-local database exists;
     * on yes, the database walk runs on a separate minimum-priority thread so the event thread
     * stays free.
     */
    private static void promptUserToApplySettingsToEntireDatabase(){
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, "Apply binning preferences to all existing documents?");
        GCheckBox applyToServerDatabasesTooCheckbox = null;
        String message = "You have changed your sequencing preferences. Do you want to apply these to all of your existing documents?";
        if(hasServerDatabases()) {
            applyToServerDatabasesTooCheckbox = new GCheckBox("Apply to all server database documents too");
        }
        if(Dialogs.YES == Dialogs.showDialog(dialogOptions, message, applyToServerDatabasesTooCheckbox)) {
            // The checkbox is null when no server database exists, and the null test then makes
            // the flag false.
            final boolean appyToServerDatabasesToo = applyToServerDatabasesTooCheckbox != null && applyToServerDatabasesTooCheckbox.isSelected();

            Thread runner = new Thread(new Runnable() {
                public void run() {
                    applySettingsToEntireDatabase(appyToServerDatabasesToo);
                }
            });
            runner.setPriority(Thread.MIN_PRIORITY);
            runner.start();
        }
    }

    /**
     * Local services are always included and non-local ones only when the flag is set. Progress is
     * split into one subtask per collected service, cancellation is checked only between services,
     * and a failure in one service is reported without stopping the loop over the rest.
     */
    private static void applySettingsToEntireDatabase(boolean applyToServerDatabases) {
        List<WritableDatabaseService> databaseServices = new ArrayList<WritableDatabaseService>();
        for(WritableDatabaseService databaseService : PrivateApiUtilities.getLocalDatabaseServices()) {
            if(!databaseService.isLocal()) {
                if(applyToServerDatabases) {
                    databaseServices.add(databaseService);
                }
            }
            else {
                databaseServices.add(databaseService);
            }
        }

        ProgressListener progressListener = new ProgressFrame("Applying binning preferences", "Applying binning preferences", 1000, true);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, databaseServices.size());
        for(final WritableDatabaseService databaseService : databaseServices)  {
            if(progressListener.isCanceled()) {
                break;
            }
            compositeProgressListener.beginSubtask();
            BasicSearchQuery query = Query.Factory.createQuery("");
            try {
                databaseService.retrieve(query, new RetrieveCallback(compositeProgressListener) {
                    // Results that arrive as plain PluginDocument are ignored; only annotated
                    // documents are handled.
                    @Override
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {

                    }

                    @Override
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        // The cast throws ClassCastException if a result is not an
                        // AnnotatedDocumentImplementation.
                        AnnotatedDocumentImplementation annotatedDocumentImplementation = (AnnotatedDocumentImplementation)document;
                        if(isClassWeGenerateFieldsFor(annotatedDocumentImplementation.getDocumentClass())) {
                            // Only read and alignment document classes are touched; each has its
                            // version upgraded and is then saved.
                            annotatedDocumentImplementation.upgradeVersion();
                            annotatedDocumentImplementation.save();            
                        }
                    }
                }, new URN[0]);
            } catch (final DatabaseServiceException e) {
                // The error dialog is skipped once the user has cancelled; either way the loop
                // goes on to the next service.
                if(!progressListener.isCanceled()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ErrorUtilities.displayExceptionMessage("Failed to apply binning preferences", e);
                        }
                    });
                }
            }
        }
        // Runs after a cancel break as well as after a full pass.
        compositeProgressListener.setComplete();
    }

    /**
     * Returns true at the first non-local service found.
     */
    private static boolean hasServerDatabases() {
        for(WritableDatabaseService databaseService : PrivateApiUtilities.getLocalDatabaseServices()) {
            if(!databaseService.isLocal()) {
                return true;
            }
        }
        return false;
    }

    public static PluginPreferences<BinningOptions> getBinningPreferences() {
        return binningPreferences;
    }

    /**
     * Reads the preferences directly, not the BinningOptions holder, so it reflects a change even
     * when the listener left the holder unchanged.
     */
    public static BinningOptions getActiveBinningOptions() {
        return binningPreferences.getActiveOptions();
    }

    /**
     * Ranks rise with quality, Low 1 to High 3; the BIN field stores the toString form, not the
     * enum itself.
     */
    public enum Bin {
        Low("Low", "C13D26", 1),
        Medium("Medium", "E9A02D", 2),
        High("High", "49993F", 3);
        private final String name;
        private final String color;
        private final int rank;

        Bin(String name, String color, int rank) {
            this.name = name;
            this.color = color;
            this.rank = rank;
        }

        @Override
        public String toString() {
            // Medium gives "<html><head><2></head><b><font
            // color='#E9A02D'>Medium</font></b></html>"; the three strings share a prefix up to
            // the rank digit, so comparing them as text orders them by rank.
            return "<html><head><"+rank+"></head><b><font color='#" + color + "'>" + name + "</font></b></html>";
        }
    }


    /**
     * Used only by the database re-save to pick documents whose fields this class produces.
     */
    private static boolean isClassWeGenerateFieldsFor(Class<? extends PluginDocument> type) {
        return NucleotideGraphSequenceDocument.class.isAssignableFrom(type) || SequenceAlignmentDocument.class.isAssignableFrom(type);
    }

    /**
     * A null type returns all eleven fields: five read fields, five contig fields, then BIN. A
     * class matching both types gets both groups but BIN only once.
     */
    public static List<DocumentField> getDisplayableFields(Class<? extends PluginDocument> type) {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        if(type == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(type)) {
            fields.add(DocumentField.POST_TRIM_LENGTH);
            fields.add(DocumentField.AMBIGUITIES);
            fields.add(DocumentField.LOW_QUALITY_PERCENT);
            fields.add(DocumentField.MEDIMUM_QUALITY_PERCENT);
            fields.add(DocumentField.HIGH_QUALITY_PERCENT);
        }
        if(type == null || SequenceAlignmentDocument.class.isAssignableFrom(type)) {
            fields.add(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED);
            fields.add(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            fields.add(DocumentField.CONTIG_MEAN_COVERAGE);
            fields.add(DocumentField.DISAGREEMENTS);
            fields.add(DocumentField.INDEL_DISAGREEMENTS);
        }
        if(type == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(type) || SequenceAlignmentDocument.class.isAssignableFrom(type)) {
            fields.add(DocumentField.BIN);
        }
        return fields;
    }

    @SuppressWarnings({"unchecked"})
    public static List<DocumentFieldAndValue> getDisplayableFieldsAndValues(PluginDocument document) {
        // A document that is both types takes the read branch; an alignment that is not a contig,
        // or any other document, gets an immutable empty list.
        if(document instanceof NucleotideGraphSequenceDocument) {
            return getNucleotideGraphSequenceFieldsAndValues((NucleotideGraphSequenceDocument)document);
        } else if(document instanceof SequenceAlignmentDocument && ((SequenceAlignmentDocument)document).isContig()) {
            return getContigFieldsAndValues((SequenceAlignmentDocument)document);
        }
        return Collections.emptyList();
    }

    /**
     * Alignments with fewer than two rows return an empty list, which also avoids the
     * IllegalArgumentException from getContigProperties. Reference length and coverage are added
     * only when a reference row exists.
     */
    private static List<DocumentFieldAndValue> getContigFieldsAndValues(SequenceAlignmentDocument document) {
        List<DocumentFieldAndValue> list = new ArrayList<DocumentFieldAndValue>();
        if(document.getNumberOfSequences() >= 2) {
            ContigProperties contigProperties = getContigProperties(document);
            if(contigProperties.hasReferenceSequence) {
                list.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH, contigProperties.referenceSequenceLength));
                list.add(new DocumentFieldAndValue(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED, new Percentage(contigProperties.percentageReferenceCoverage, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
            }
            list.add(new DocumentFieldAndValue(DocumentField.CONTIG_MEAN_COVERAGE, contigProperties.meanCoverage));
            list.add(new DocumentFieldAndValue(DocumentField.CONSENSUS_SEQUENCE_LENGTH, contigProperties.numberOfBasesCoveredByReads));
            Bin contigBin = getContigBin(contigProperties);
            list.add(new DocumentFieldAndValue(DocumentField.BIN, contigBin.toString()));
            list.add(new DocumentFieldAndValue(DocumentField.DISAGREEMENTS, contigProperties.numberOfMismatches));
            list.add(new DocumentFieldAndValue(DocumentField.INDEL_DISAGREEMENTS, contigProperties.numberOfGapMismatches));
        }
        return list;
    }

    /**
     * Each of these accessors runs a full pass over the alignment again, so calling several of
     * them repeats that work.
     */
    static double getPercentageOfReferenceSequenceCovered(SequenceAlignmentDocument contigDocument) {
        return getContigProperties(contigDocument).percentageReferenceCoverage;
    }
    static double getMeanCoverage(SequenceAlignmentDocument contigDocument) {
        return getContigProperties(contigDocument).meanCoverage;
    }
    static int getNumberOfMismatches(SequenceAlignmentDocument contigDocument) {
        return getContigProperties(contigDocument).numberOfMismatches;
    }

    static Bin getContigBin(SequenceAlignmentDocument contigDocument) {
        return getContigBin(getContigProperties(contigDocument));
    }
    /**
     * referenceSequenceLength is filled from the count of reference columns that are not gaps and
     * not trimmed, not from the raw sequence length; numberOfBasesCoveredByReads counts columns
     * with any read contribution.
     */
    private static class ContigProperties {
        final double meanCoverage;
        final double percentageReferenceCoverage;
        final int referenceSequenceLength;
        final int numberOfBasesCoveredByReads;
        final int numberOfMismatches;
        final int numberOfGapMismatches;
        final boolean hasReferenceSequence;

        private ContigProperties(boolean hasReferenceSequence, double meanCoverage, double percentageReferenceCoverage, int referenceSequenceLength, int numberOfBasesCoveredByReads, int numberOfMismatches, int numberOfGapMismatches) {
            this.hasReferenceSequence = hasReferenceSequence;
            this.meanCoverage = meanCoverage;
            this.percentageReferenceCoverage = percentageReferenceCoverage;
            this.referenceSequenceLength = referenceSequenceLength;
            this.numberOfBasesCoveredByReads = numberOfBasesCoveredByReads;
            this.numberOfMismatches = numberOfMismatches;
            this.numberOfGapMismatches = numberOfGapMismatches;
        }
    }

    /**
     * Gets the properties of a contig based on the agreement between aligned reads.
     *
     * @param document the contig document to get the properties of
     * @return the properties of the contig
     */
    private static ContigProperties getContigProperties(SequenceAlignmentDocument document) {
        // Precondition: at least two rows, the same test getContigFieldsAndValues makes before
        // calling.
        final int numberOfSequences = document.getNumberOfSequences();
        if(numberOfSequences < 2) {
            throw new IllegalArgumentException("Can't get properties of a contig with less than 2 sequences");
        }
        // Row 0's length sizes every per-column array, so all rows must share the alignment
        // length.
        int alignmentLength = document.getSequence(0).getSequenceLength();
        int numberOfMismatches = 0;
        int numberOfGapMismatches = 0;
        int referenceIndex = document.getContigReferenceSequenceIndex();
        boolean hasReferenceSequence = referenceIndex >= 0;
        BitSet coveredPositions = new BitSet(alignmentLength);
        int[] coverage = new int[alignmentLength];
        char[] consensus = new char[alignmentLength]; // Will contain 0 if only the reference sequence has contributed so far
                                                      // Will contain >= 255 if there is a disagreement

        char disagreementPlaceMarker = (char)255;
        char gapMismatchPlaceMarker = (char)256;
        for(int i = 0; i < numberOfSequences; i++) {
            // The reference row only marks coveredPositions; it never writes consensus or
            // coverage.
            boolean reference = i == referenceIndex;
            SequenceDocument sequence = document.getSequence(i);
            SequenceCharSequence sequenceCharSequence = sequence.getCharSequence();
            CharSequence rawSequence = sequenceCharSequence.getInternalCharSequence();
            // Leading gaps length is where the internal characters start in alignment coordinates,
            // so firstGoodBase and lastGoodBase are alignment columns.
            int startOfSequence = sequenceCharSequence.getLeadingGapsLength(); // The first index of sequenceCharSequence where the sequence starts
            int firstGoodBase = startOfSequence;
            int lastGoodBase = startOfSequence + rawSequence.length() - 1; // The last index of sequenceCharSequence
            // Trim intervals are 1-based and inclusive, hence the +1 and -1. Only intervals
            // touching the current first or last good base move the bounds; interior trims are
            // ignored. Example: a read at columns 10..109 with trims 11..30 and 100..110 keeps
            // columns 30..98.
            for(SequenceAnnotationInterval trimInterval : getTrimAnnotationIntervals(sequence)) {
                int zeroBasedMin = trimInterval.getMinimumIndex() - 1;
                int zeroBasedMax = trimInterval.getMaximumIndex() - 1;
                if(trimInterval.contains(firstGoodBase + 1)) {
                    // Skip past a trim interval covering the start of the read
                    firstGoodBase = zeroBasedMax + 1;
                }
                if(trimInterval.contains(lastGoodBase + 1)) {
                    // Stop before a trim interval covering the end of the read
                    lastGoodBase = zeroBasedMin - 1;
                }
            }
            // If trims cover the whole read, lastGoodBase falls below firstGoodBase and the row
            // adds nothing.
            for(int position = firstGoodBase; position <= lastGoodBase; position++) {
                char b = Character.toUpperCase(sequenceCharSequence.charAt(position));
                if(!reference) {
                    if (consensus[position] == 0) {
                        // First one to write into consensus
                        consensus[position] = b;
                    } else {
                        // Trace: consensus 'A' and b 'C' adds one mismatch and sets 255; a later
                        // 'G' leaves it unchanged; a later '-' then adds one gap mismatch, no
                        // mismatch, and sets 256. 'A' followed by '-' adds one of each at once.
                        // Once at 256, nothing more is counted.
                        if ((consensus[position] >= disagreementPlaceMarker && b != '-') || consensus[position] == b) {
                            // No changes to consensus necessary
                        } else {
                            if(consensus[position] < disagreementPlaceMarker) {
                                numberOfMismatches += 1;
                            }
                            if ((b == '-' || consensus[position] == '-') && consensus[position] < gapMismatchPlaceMarker) {
                                // Don't highlight multiple contributions of gap mismatches as disagreements
                                numberOfGapMismatches++;
                                consensus[position] = gapMismatchPlaceMarker;
                            } else if(consensus[position] < disagreementPlaceMarker) {
                                consensus[position] = disagreementPlaceMarker;
                            }
                        }
                    }
                }
                // Every read character in the good range adds one to that column's coverage, gap
                // or not, while the reference counts as covering a column only where it is not a
                // gap.
                if(b != '-' && reference) {
                    coveredPositions.set(position);
                } else if(!reference) {
                    coverage[position]++;
                }
            }
        }
        int numberOfBasesCoveredByReads = 0;
        long totalCoverage = 0;
        int positionsCoveredByReferenceCount = 0;
        int positionsCoveredByReferenceAndReads = 0;
        // With a reference, only reference columns count, and only read-covered ones add to
        // totalCoverage; without one, every column's coverage is summed.
        for(int i = 0; i < alignmentLength; i++) {
            if(hasReferenceSequence) {
                if(coveredPositions.get(i)) {
                    positionsCoveredByReferenceCount++;
                    if(coverage[i] > 0) {
                        positionsCoveredByReferenceAndReads++;
                        totalCoverage += coverage[i];
                    }
                }
            }
            else {
                totalCoverage += coverage[i];
            }
            if(coverage[i] > 0) {
                numberOfBasesCoveredByReads++;
            }
        }
        // Example: the reference covers 200 columns and reads cover 150 of them, giving 75.0; no
        // reference columns gives 0.
        double percentageReferenceCoverage = positionsCoveredByReferenceCount == 0 ? 0 : 100.0 * positionsCoveredByReferenceAndReads / positionsCoveredByReferenceCount;
        // With a reference, the divisor includes reference columns with no reads, which lowers the
        // mean. Example: 600 total over 150 read columns inside 200 reference columns gives 3.0,
        // but 4.0 without a reference.
        int divisor = hasReferenceSequence ? positionsCoveredByReferenceCount : numberOfBasesCoveredByReads;
        double meanCoverage = divisor == 0 ? 0 : totalCoverage / (double)divisor;
        return new ContigProperties(hasReferenceSequence, meanCoverage,
                percentageReferenceCoverage, positionsCoveredByReferenceCount, numberOfBasesCoveredByReads,
                numberOfMismatches, numberOfGapMismatches);
    }

    /**
     * Order matters: the quality fields must be in the list before the bin is computed, because
     * getSequenceBin's inputs are read back from that list. Without qualities those lookups return
     * 0, but the hasSequenceQualities flag makes getSequenceBin skip the quality tests.
     */
    static List<DocumentFieldAndValue> getNucleotideGraphSequenceFieldsAndValues(NucleotideGraphSequenceDocument document) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        SequenceType sequenceType = SequenceUtilities.getSequenceType(document);
        List<SequenceAnnotationInterval> untrimmedIntervals = getUntrimmedIntervals(document);
        CharSequence untrimmedBases = getUntrimmedBases(document, untrimmedIntervals);
        fields.add(new DocumentFieldAndValue(DocumentField.POST_TRIM_LENGTH, untrimmedBases.length()));
        fields.add(new DocumentFieldAndValue(DocumentField.AMBIGUITIES, getAmbiguityCount(untrimmedBases, sequenceType)));
        fields.addAll(getQualityFields(document, untrimmedIntervals));
        Bin bin = getSequenceBin(getPercentageFieldValue(DocumentField.LOW_QUALITY_PERCENT, fields),
                getPercentageFieldValue(DocumentField.HIGH_QUALITY_PERCENT, fields),
                getIntegerFieldValue(DocumentField.AMBIGUITIES, fields), untrimmedBases.length(),
                document.hasSequenceQualities());
        fields.add(new DocumentFieldAndValue(DocumentField.BIN, bin.toString()));
        return fields;
    }

    /**
     * Returns 0 when the field is absent; the cast expects the boxed int stored for AMBIGUITIES.
     */
    private static int getIntegerFieldValue(DocumentField fieldCode, List<DocumentFieldAndValue> fields) {
        for (DocumentFieldAndValue field : fields) {
            if (field.getField() == fieldCode) {
                return (Integer) field.getValue();
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the field is absent or its value is not a Percentage.
     */
    private static double getPercentageFieldValue(DocumentField fieldCode, List<DocumentFieldAndValue> fields) {
        for(DocumentFieldAndValue field : fields) {
            if(field.getField() == fieldCode && field.getValue() instanceof Percentage) {
                return ((Percentage)field.getValue()).doubleValue();
            }
        }
        return 0;
    }

    /**
     * The medium requirements are tested first: failing any of them gives Low, and otherwise
     * failing any high requirement gives Medium. A value equal to a limit passes, since the tests
     * use strict < and >. Example: with high-quality minimums of 60 and 80, a 70 percent read is
     * Medium.
     */
    private static Bin getSequenceBin(double lowQualityPercent, double highQualityPercent, int ambiguities, int postTrimLength, boolean hasSequenceQualities) {
        BinningOptions.SequenceBinRequirements mediumRequirements = getActiveBinningOptions().getMediumSequenceBinRequirements();
        if(hasSequenceQualities && (highQualityPercent < mediumRequirements.getMinimumHighQuality() || lowQualityPercent > mediumRequirements.getMaximumLowQuality())) {
            return Bin.Low;
        } else if(ambiguities > mediumRequirements.getMaximumAmbiguities() || postTrimLength < mediumRequirements.getMinimumSequenceLength()) {
            return Bin.Low;
        } else {
            BinningOptions.SequenceBinRequirements highRequirements = getActiveBinningOptions().getHighSequenceBinRequirements();
            if(hasSequenceQualities && (highQualityPercent < highRequirements.getMinimumHighQuality() || lowQualityPercent > highRequirements.getMaximumLowQuality())) {
                return Bin.Medium;
            }
            else if(ambiguities > highRequirements.getMaximumAmbiguities() || postTrimLength < highRequirements.getMinimumSequenceLength()) {
                return Bin.Medium;
            }
            return Bin.High;
        }
    }

    /**
     * Same tiered scheme as for reads: failing medium gives Low, and otherwise failing high gives
     * Medium.
     */
    private static Bin getContigBin(ContigProperties contigProperties) {
        if(!meetsBinRequirements(getActiveBinningOptions().getMediumAssemblyBinRequirements(), contigProperties)) {
            return Bin.Low;
        }
        return !meetsBinRequirements(getActiveBinningOptions().getHighAssemblyBinRequirements(), contigProperties) ? Bin.Medium : Bin.High;
    }

    /**
     * All four limits must hold, and values equal to a limit pass; reference coverage is tested
     * only when a reference exists. Gap mismatches are not tested on their own.
     */
    private static boolean meetsBinRequirements(BinningOptions.AssemblyBinRequirements requirements, ContigProperties contigProperties) {
        if(contigProperties.numberOfMismatches > requirements.getMaximumDisagreements()) {
            return false;
        } else if(contigProperties.numberOfBasesCoveredByReads < requirements.getMinimumConsensusLength()) {
            return false;
        } else if(contigProperties.meanCoverage < requirements.getMinimumMeanCoverage()) {
            return false;
        } else return !contigProperties.hasReferenceSequence || !(contigProperties.percentageReferenceCoverage < requirements.getMinimumPercentageOfReferenceLength());
    }

    /**
     * Only bases inside untrimmed intervals are counted, with 1-based intervals converted to
     * 0-based quality indices. Each quality at or above the high level counts high, otherwise at
     * or above the medium level counts medium, and anything else counts low.
     */
    private static List<DocumentFieldAndValue> getQualityFields(NucleotideGraphSequenceDocument doc, List<SequenceAnnotationInterval> unTrimmedIntervals) {
        if(!doc.hasSequenceQualities()) {
            return Collections.emptyList();
        }
        int low = 0;
        int med = 0;
        int high = 0;
        int minMedQuality = getActiveBinningOptions().getMinimumMediumQualityLevel();
        int minHighQuality = getActiveBinningOptions().getMinimumHighQualityLevel();
        for (SequenceAnnotationInterval unTrimmedInterval : unTrimmedIntervals) {
            int minIndex = unTrimmedInterval.getMinimumIndex() - 1;
            int maxIndex = unTrimmedInterval.getMaximumIndex() - 1;
            for(int i = minIndex; i <= maxIndex; i++) {
                int qualityValue = doc.getSequenceQuality(i);
                if(qualityValue >= minHighQuality) {
                    high++;
                }
                else if(qualityValue >= minMedQuality) {
                    med++;
                }
                else {
                    low++;
                }
            }
        }

        // The floor of 1 prevents division by zero when no bases are untrimmed, so all three
        // become 0.0. Example: 80 high, 15 medium and 5 low give 80.0, 15.0 and 5.0.
        int total = Math.max(low + med + high, 1);

        List<DocumentFieldAndValue> list = new ArrayList<DocumentFieldAndValue>();
        double lowPercentage = 100.0 * low / total;
        double medPercentage = 100.0 * med / total;
        double highPercentage = 100.0 * high / total;
        list.add(new DocumentFieldAndValue(DocumentField.LOW_QUALITY_PERCENT, new Percentage(lowPercentage, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        list.add(new DocumentFieldAndValue(DocumentField.MEDIMUM_QUALITY_PERCENT, new Percentage(medPercentage, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        list.add(new DocumentFieldAndValue(DocumentField.HIGH_QUALITY_PERCENT, new Percentage(highPercentage, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        return list;
    }

    /**
     * Returns the gaps between trim intervals in 1-based coordinates. Sorting by start and keeping
     * a running maximum end merge overlapping or nested trims, and the extra final iteration uses
     * length+1 as an end sentinel. Example: length 100 with trims 1..20 and 90..100 yields only
     * 21..89; trims 10..50 and 20..30 yield 1..9 and 51..100.
     */
    static List<SequenceAnnotationInterval> getUntrimmedIntervals(SequenceDocument document) {
        List<SequenceAnnotationInterval> trimIntervals = getTrimAnnotationIntervals(document);

        int sequenceLength = document.getSequenceLength();
        if(sequenceLength == 0) {
            return Collections.emptyList();
        }
        if(trimIntervals.isEmpty()) {
            return Collections.singletonList(new SequenceAnnotationInterval(1, sequenceLength));
        }
        Collections.sort(trimIntervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval first, SequenceAnnotationInterval second) {
                return first.getMinimumIndex() - second.getMinimumIndex();
            }
        });

        int lastEndPoint = 0;
        List<SequenceAnnotationInterval> unTrimmedIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(int i = 0; i <= trimIntervals.size(); i++) {
            lastEndPoint = Math.max(lastEndPoint, i == 0 ? 0 : trimIntervals.get(i - 1).getMaximumIndex());
            int nextStartPoint = i == trimIntervals.size() ? sequenceLength + 1 : trimIntervals.get(i).getMinimumIndex();
            // A trim starting past the sequence end is clamped so the last kept interval ends at
            // sequenceLength.
            if(nextStartPoint > sequenceLength) {
                nextStartPoint = sequenceLength + 1;
            }

            if(lastEndPoint + 1 <= nextStartPoint - 1) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(lastEndPoint + 1, nextStartPoint - 1);
                unTrimmedIntervals.add(interval);
            }
        }
        return unTrimmedIntervals;
    }

    /**
     * @return the residues of the document outside its "trimmed" annotations, in order
     */
    public static CharSequence getTrimmedSequence(SequenceDocument document) {
        return getUntrimmedBases(document, getUntrimmedIntervals(document));
    }

    /**
     * Intervals are 1-based and inclusive, so subSequence uses min-1 and max as its exclusive end.
     * No intervals give a zero-length result, and a single interval is returned without
     * concatenating.
     */
    static CharSequence getUntrimmedBases(SequenceDocument document, List<SequenceAnnotationInterval> intervals) {
        if(intervals.isEmpty()) {
            return "";
        }
        SequenceCharSequence charSequence = document.getCharSequence();
        List<CharSequence> intervalSequences = new ArrayList<CharSequence>();
        for (SequenceAnnotationInterval interval : intervals) {
            intervalSequences.add(charSequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
        }

        if(intervalSequences.size() == 1) {
            return intervalSequences.get(0);
        }
        else {
            return CharSequenceUtilities.concatenate(intervalSequences);
        }
    }

    /**
     * Intervals with max below min are dropped. The returned list is new and mutable, which
     * getUntrimmedIntervals relies on when it sorts it in place.
     */
    private static List<SequenceAnnotationInterval> getTrimAnnotationIntervals(SequenceDocument document) {
        List<SequenceAnnotationInterval> trimIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(document, "trimmed")) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.getMaximumIndex() >= interval.getMinimumIndex()) {
                    trimIntervals.add(interval);
                }
            }
        }
        return trimIntervals;
    }

    /**
     * Lookup tables indexed by character code below MAX_CHARS, filled once at class load; an entry
     * is true when the jebl state exists, is ambiguous and is not a gap.
     */
    private static final int MAX_CHARS = 256;
    private static boolean[] nucleotideAmbiguities = new boolean[MAX_CHARS];
    private static boolean[] proteinAmbiguities = new boolean[MAX_CHARS];
    static {
        for(int i = 0; i < MAX_CHARS; i++) {
            NucleotideState nucleotideState = Nucleotides.getState((char)i);
            nucleotideAmbiguities[i] = nucleotideState != null && !nucleotideState.isGap() && nucleotideState.isAmbiguous();
        }
        for(int i = 0; i < MAX_CHARS; i++) {
            AminoAcidState aminoAcidState = AminoAcids.getState((char)i);
            proteinAmbiguities[i] = aminoAcidState != null && !aminoAcidState.isGap() && aminoAcidState.isAmbiguous();
        }
    }

    /**
     * Non-nucleotide sequence types use the protein table. Each character indexes the table
     * directly, so a code of MAX_CHARS or more throws ArrayIndexOutOfBoundsException.
     */
    static int getAmbiguityCount(CharSequence sequence, SequenceType sequenceType) {
        int ambiguities = 0;
        boolean[] ambiguityMap = sequenceType == SequenceType.NUCLEOTIDE ? nucleotideAmbiguities : proteinAmbiguities;
        final int sequenceLen = sequence.length();
        for(int i = 0; i < sequenceLen; i++) {
            if(ambiguityMap[sequence.charAt(i)]) {
                ambiguities++;
            }
        }
        return ambiguities;
    }
}
