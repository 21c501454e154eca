/*
 * Computes quality bins (Low, Medium or High) and supporting statistics for nucleotide reads that
 * carry quality graphs and for contig alignments, and keeps the binning thresholds in plugin
 * preferences. getBinningValues sends a read to getReadBinningValues and a small enough contig to
 * getContigBinningValues. Each path gathers its numbers, gets the BinningOptions for the document
 * through getBinningOptions, tests the Low thresholds and then the Medium ones, and returns
 * field/value pairs ending with the bin label and the names of failed fields. A preferences
 * listener updates the global BinningOptions and can start a background pass that re-saves the
 * binnable documents of the chosen writable databases. Static lookup tables for upper-casing and
 * ambiguity tests are shared by all calls; static blocks run in textual order, so the preference
 * setup runs before they are filled.
 */
package com.nordedex.core.documents;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceGenerator;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.BinningSelectionOptions;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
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
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class DocumentBinning {

    /**
     * Single shared preferences holder for the binning profile. The options it creates are
     * labelled as a default profile, marked non-editable and shown on a tab named "Sequencing".
     * The static initializer below reads its active options once at class load and again whenever
     * they change.
     */
    static PluginPreferences<BinningSelectionOptions> binningPreferences = new PluginPreferences<BinningSelectionOptions>() {
        @Override
        protected BinningSelectionOptions createOptions() {
            BinningSelectionOptions selectionOptions = new BinningSelectionOptions(DocumentBinning.class);
            selectionOptions.setProfileLabel("Default Profile:");
            selectionOptions.setEditable(false);
            return selectionOptions;
        }

        @Override
        public String getTabName() {
            return "Sequencing";
        }
    };

    static {
        // Runs once when the class loads, so BinningOptions.getCurrent() holds the saved profile
        // before any document is binned; the listener below keeps it in step afterwards.
        BinningOptions.setCurrent(((BinningSelectionOptions)binningPreferences.getActiveOptions()).getSelectedOptions());
        binningPreferences.addActiveOptionsChangedListener(new SimpleListener() {
            public void objectChanged() {
                // Both flags are read from the new active options each time the listener fires.
                final boolean trackBinningHistory = ((BinningSelectionOptions) binningPreferences.getActiveOptions()).isTrackBinningHistory();
                final boolean advancedBinning = ((BinningSelectionOptions) binningPreferences.getActiveOptions()).isAdvancedBinning();

                final Preferences preferences = Preferences.userNodeForPackage(Geneious.class);
                // A stored flag that is missing is compared against
                // PrivateServices.getDefaultBinningPreference(). The restart notice therefore
                // appears only when either flag differs from the stored value, or from that
                // default on first use.
                if (preferences.getBoolean("advancedBinning", PrivateServices.getDefaultBinningPreference()) != advancedBinning || preferences.getBoolean("trackBinningHistory", PrivateServices.getDefaultBinningPreference()) != trackBinningHistory) {
                    Dialogs.showMessageDialog("You need to restart Geneious for your changes to take effect.");
                }
                // The flags are written even when unchanged, so the next comparison sees the
                // latest choice.
                preferences.putBoolean("advancedBinning", advancedBinning);
                preferences.putBoolean("trackBinningHistory", trackBinningHistory);

                // Only a change to the selected threshold options goes on to replace the global
                // options and ask about existing documents. A change limited to the two flags
                // stops here.
                if(!BinningOptions.getCurrent().differsFrom(((BinningSelectionOptions) binningPreferences.getActiveOptions()).getSelectedOptions())) {
                    return; // No change
                }
                SwingUtilities.invokeLater(new Runnable() { // Needs to be on the GUI thread
                    public void run() {
                        // The global options are replaced before the prompt, so documents
                        // re-binned after the user answers yes use the new thresholds.
                        BinningOptions.setCurrent(((BinningSelectionOptions)binningPreferences.getActiveOptions()).getSelectedOptions());
                        promptToApplyBinningPreferences();
                    }
                });
            }
        });
    }

    /**
     * Asks whether to re-bin stored documents and, on yes, does the work on a new thread. The
     * preferences listener calls it from the GUI thread, so the dialog is shown there.
     */
    static void promptToApplyBinningPreferences() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Apply binning preferences to all existing documents?");
        GCheckBox checkBox = null;
        String message = "You have changed your sequencing preferences. Do you want to apply these to all of your existing documents?";
        // The server checkbox is offered only when at least one writable database is not local.
        // Otherwise checkBox stays null and only local databases are processed.
        if(hasNonLocalServices()) {
            checkBox = new GCheckBox("Apply to all server database documents too");
        }
        if(Dialogs.YES == Dialogs.showDialog(options, message, checkBox)) {
            // Read here, on the dialog's thread, and captured as a final local, so the worker
            // thread never needs the checkbox.
            final boolean applyToServerBoolean = checkBox != null && checkBox.isSelected();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    applyBinningToDocuments(applyToServerBoolean);
                }
            });
            // Lowest priority, so the pass over the stored documents competes as little as
            // possible with the interface.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Walks each chosen writable database with an empty query. For every annotated document whose
     * class is binnable, it calls updateToCurrentVersion and then save. Progress is split evenly
     * between databases. Cancelling is checked only before each database starts.
     */
    private static void applyBinningToDocuments(boolean applyToServerDocuments) {
        List<WritableDatabaseService> databases = new ArrayList<WritableDatabaseService>();
        for (WritableDatabaseService db : PrivateServices.getWritableDatabaseServices()) {
            // Local databases are always included; server databases are included only when the
            // user ticked the checkbox.
            if(db.isLocal() || applyToServerDocuments) {
                databases.add(db);
            }
        }
        // A cancellable progress frame scaled to 1000 units; the composite listener below gives
        // each database an equal share of it.
        final ProgressFrame progressFrame = new ProgressFrame("Applying binning preferences", "Applying binning preferences", 1000, true);
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressFrame, databases.size());
        for(WritableDatabaseService db : databases) {
            if(progressFrame.isCanceled()) {
                break;
            }
            mainProgress.beginSubtask();
            // The same empty query is used for every database; whatever it retrieves is filtered
            // by class in the callback.
            Query dbquery = Query.Factory.createQuery("");
            try {
                db.retrieve(dbquery, new RetrieveCallback(mainProgress) {
                    @Override
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        // Ignore
                    }

                    // Plain documents are ignored by the other overload; only annotated documents
                    // are re-binned.
                    @Override
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        // The cast assumes that each annotated document handed over here is an
                        // AnnotatedDocumentImplementation; any other type would throw
                        // ClassCastException.
                        AnnotatedDocumentImplementation implementation = (AnnotatedDocumentImplementation) document;
                        // Only nucleotide graph sequences and alignments are updated and saved;
                        // other documents are left untouched.
                        if(DocumentBinning.isBinnableClass(implementation.getDocumentClass())) {
                            implementation.updateToCurrentVersion();
                            implementation.save();
                        }
                    }
                }, new URN[0]);
            } catch (final DatabaseServiceException e) {
                // Errors raised after cancellation are not reported. Other failures are reported
                // on the GUI thread, and the loop moves on to the next database.
                if(!progressFrame.isCanceled()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ErrorReporter.reportError("Failed to apply binning preferences", e);
                        }
                    });
                }
            }
        }
        // Marks the whole progress frame complete, whether the loop finished, broke on cancel or
        // hit errors.
        mainProgress.setComplete();
    }

    /**
     * Returns true as soon as one writable database is not local.
     */
    private static boolean hasNonLocalServices() {
        for (WritableDatabaseService db : PrivateServices.getWritableDatabaseServices()) {
            if(!db.isLocal())  {
                return true;
            }
        }
        return false;
    }

    public static PluginPreferences<BinningSelectionOptions> getBinningPreferences() {
        return binningPreferences;
    }

    /**
     * Finds the binning options for a document in priority order. First come options stored in the
     * document's own additional XML, then a hidden "binningOptions" element on its database or the
     * nearest writable parent database that has one, and finally the global current options. A
     * null document, an empty search and a database outside the writable hierarchy all fall
     * through to the global options.
     */
    public static BinningOptions getBinningOptions(AnnotatedPluginDocument document) {
        if(document != null) {
            Element aro = null;
            try {
                // An IOException is only printed; the lookup then continues with the database
                // chain.
                aro = document.getAdditionalXml("binningOptions", false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(aro == null && document.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService database = (WritableDatabaseService)document.getDatabase();
                // Climbs parent services while they are writable databases. The first hidden
                // element found wins, and a parent that is not writable ends the search.
                while(database != null) {
                    try {
                        // A database error is treated like a missing element, so the search moves
                        // up to the parent.
                        aro = database.getHiddenElement("binningOptions", ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        //ignore
                    }
                    if(aro != null) {
                        break;
                    }
                    GeneiousService service = database.getParentService();
                    if(service instanceof WritableDatabaseService) {
                        database = (WritableDatabaseService) service;
                    }
                    else {
                        database = null;
                    }
                }
            }
            if(aro != null) {
                // A new BinningOptions is filled from the stored XML on every call that finds one.
                // The fallback returns whatever BinningOptions.getCurrent() holds.
                BinningOptions options = new BinningOptions("");
                options.valuesFromXML(aro);
                return options;
            }
        }
        return BinningOptions.getCurrent();
    }

    /**
     * Quality bin with a display name, a hex colour and a rank running from 1 (Low) to 3 (High).
     */
    public enum Bin {
        Low("Low", "C13D26", 1), Medium("Medium", "E9A02D", 2),
        High("High", "49993F", 3);
        private final String name;
        private final String color;
        private final int rank;


        private Bin(String name, String color, int rank) {
            this.name = name;
            this.color = color;
            this.rank = rank;
        }

        public String toString() {
            // Produces the HTML stored in the BIN field. For Medium it gives
            // "<html><head><2></head><b><font color='#E9A02D'>Medium</font></b></html>". The rank
            // is the first character that differs between the three labels, so sorting these
            // strings as text orders them Low, Medium, High.
            return "<html><head><" + rank + "></head><b><font color='#" + color + "'>" + name + "</font></b></html>";
        }
    }

    /**
     * A class is binnable when it is a nucleotide graph sequence or a sequence alignment, the same
     * two kinds that getBinningFields and getBinningValues handle.
     */
    private static boolean isBinnableClass(Class<? extends PluginDocument> documentClass) {
        return NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
    }

    /**
     * Lists the fields binning can add for a document class. Read classes get length, ambiguity
     * and quality fields, alignment classes get contig fields, and either kind gets BIN. A null
     * class returns both groups plus BIN; a class that is neither kind yields an empty list.
     */
    public static List<DocumentField> getBinningFields(Class<? extends PluginDocument> documentClass) {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        if(documentClass == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.POST_TRIM_LENGTH);
            fields.add(DocumentField.AMBIGUITIES);
            fields.add(DocumentField.LOW_QUALITY_PERCENT);
            fields.add(DocumentField.MEDIMUM_QUALITY_PERCENT);
            fields.add(DocumentField.HIGH_QUALITY_PERCENT);
        }
        if(documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED);
            fields.add(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            fields.add(DocumentField.CONTIG_MEAN_COVERAGE);
            fields.add(DocumentField.DISAGREEMENTS);
            fields.add(DocumentField.INDEL_DISAGREEMENTS);
        }
        if(documentClass == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.BIN);
        }
        return fields;
    }

    /**
     * Entry point for computing bin values. Reads with quality graphs take the read path.
     * Alignments take the contig path only when they are contigs with no more sequences than the
     * user setting. Anything else gets an empty list, so no bin is produced.
     */
    public static List<DocumentFieldAndValue> getBinningValues(AnnotatedPluginDocument annotatedDocument, PluginDocument document) {
        if(document instanceof NucleotideGraphSequenceDocument) {
            return getReadBinningValues(annotatedDocument, (NucleotideGraphSequenceDocument) document);
        }
        else if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
            // The sequence cap is read on each call with a default of 1000: with the default, a
            // contig of 1000 sequences is binned and one of 1001 is not.
            if(alignmentDocument.isContig() && alignmentDocument.getNumberOfSequences() <= UserEditablePreferences.getIntSettingIfNotPresent("ContigBinning.maximumSequencesInContigToCalculateBinFor", 1000)) {
                return getContigBinningValues(annotatedDocument, alignmentDocument);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds the contig field list from computeContigStats and classifyContig. Contigs with fewer
     * than two sequences return an empty list, which also keeps computeContigStats from throwing.
     */
    private static List<DocumentFieldAndValue> getContigBinningValues(AnnotatedPluginDocument ad, SequenceAlignmentDocument contig) {
        List<DocumentFieldAndValue> toReturn = new ArrayList<DocumentFieldAndValue>();
        if(contig.getNumberOfSequences() >= 2) {

            ContigStats contigStats = computeContigStats(ad, contig);

            // percentCovered is 0 when there is no reference, so this field is added only when a
            // reference exists.
            if(contigStats.hasReference) {
                toReturn.add(new DocumentFieldAndValue(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED, new Percentage(contigStats.percentCovered, 1)));
            }

            toReturn.add(new DocumentFieldAndValue(DocumentField.CONTIG_MEAN_COVERAGE, contigStats.meanCoverage));
            toReturn.add(new DocumentFieldAndValue(DocumentField.CONSENSUS_SEQUENCE_LENGTH, contigStats.consensusLength));

            BinResult contigBinResult = classifyContig(ad, contigStats);
            toReturn.add(new DocumentFieldAndValue(DocumentField.BIN, contigBinResult.getBin().toString()));

            // Reasons are joined with ", ". A High bin has null reasons, so null is stored here.
            String reasonString = contigBinResult.reasons != null && contigBinResult.reasons.size() > 0 ? StringUtilities.join(", ", contigBinResult.reasons) : null;
            toReturn.add(new DocumentFieldAndValue(DocumentField.BIN_REASON, reasonString));

            toReturn.add(new DocumentFieldAndValue(DocumentField.DISAGREEMENTS, contigStats.disagreements));
            toReturn.add(new DocumentFieldAndValue(DocumentField.AMBIGUITIES, contigStats.ambiguities));
            toReturn.add(new DocumentFieldAndValue(DocumentField.INDEL_DISAGREEMENTS, contigStats.indelDisagreements));

            // Integer.MAX_VALUE means stop codons were not counted because both stop codon checks
            // are disabled. It is written as null rather than as a huge count.
            Integer stopCodonsOutput = contigStats.stopCodons < Integer.MAX_VALUE ? contigStats.stopCodons : null;
            toReturn.add(new DocumentFieldAndValue(DocumentField.NUMBER_OF_STOP_CODONS, stopCodonsOutput));
            // Quality percentages exist only when the generated consensus carried a quality graph.
            if (contigStats.highQualityPercent != null) {
                toReturn.add(new DocumentFieldAndValue(DocumentField.HIGH_QUALITY_PERCENT, new Percentage(contigStats.highQualityPercent)));
            }
            if (contigStats.lowQualityPercent != null) {
                toReturn.add(new DocumentFieldAndValue(DocumentField.LOW_QUALITY_PERCENT, new Percentage(contigStats.lowQualityPercent)));
            }

            // Both extra fields are created anew on every call, with the codes
            // "binningGeneticCode" and "readFrame". Their values stay null when the frame search
            // did not run.
            DocumentField geneticCodeField = new DocumentField("Binning Genetic Code", "The genetec code which produces the least number of stop codons", "binningGeneticCode", String.class, false, false);
            toReturn.add(new DocumentFieldAndValue(geneticCodeField, contigStats.geneticCodeName));
            DocumentField readframeField = new DocumentField("Min Stop Codons Frame", "The translation frame and direction which gives the least number of stop codons (in conjunction with the genetic code and read direction)", "readFrame", String.class, false, false);
            String readFrameValue = null;
            if (contigStats.readFrame != null) {
                // For example, frame 2 on the reverse complement gives "Frame 2 reverse".
                readFrameValue = "Frame " + contigStats.readFrame + " " + contigStats.readDirection;
            }
            toReturn.add(new DocumentFieldAndValue(readframeField, readFrameValue));

        }
        return toReturn;
    }

    /**
     * Properties pertaining to a contig of two or more sequences.
     */
    private static class ContigStats {
        /**
         * Bases per column: taken over reference columns when there is a reference, and over
         * covered columns otherwise.
         */
        final double meanCoverage;
        /**
         * From 0 to 100; it is 0 when there is no reference or the reference has no non-gap
         * columns.
         */
        final double percentCovered;
        /**
         * Number of non-gap reference columns inside the reference's untrimmed span.
         */
        final int referenceLength;
        /**
         * Number of columns covered by at least one non-reference sequence.
         */
        final int consensusLength;
        final int disagreements;
        /**
         * Counted on the generated consensus, not on the individual rows.
         */
        final int ambiguities;

        final int indelDisagreements; // Disagreements between nucleotides and gaps
        /**
         * Lowest count over the tried frames, or Integer.MAX_VALUE when no count was made.
         */
        final int stopCodons;
        final boolean hasReference;
        /**
         * Either "forward" or "reverse"; null unless the frame search ran.
         */
        final String readDirection;
        final String geneticCodeName;
        /**
         * From 1 to 3; null unless the frame search ran.
         */
        final Integer readFrame;
        /**
         * Both values are null when the consensus has no quality graph.
         */
        final Double highQualityPercent;
        final Double lowQualityPercent;

        private ContigStats(boolean hasReference, double meanCoverage, double percentCovered, int referenceLength, int consensusLength, int disagreements, int ambiguities, int indelDisagreements, int stopCodons, String readDirection, String geneticCodeName, Integer readFrame, Double highQualityPercent, Double lowQualityPercent) {
            this.hasReference = hasReference;
            this.meanCoverage = meanCoverage;
            this.percentCovered = percentCovered;
            this.referenceLength = referenceLength;
            this.consensusLength = consensusLength;
            this.disagreements = disagreements;
            this.ambiguities = ambiguities;
            this.indelDisagreements = indelDisagreements;
            this.stopCodons = stopCodons;
            this.readDirection = readDirection;
            this.geneticCodeName = geneticCodeName;
            this.readFrame = readFrame;
            this.highQualityPercent = highQualityPercent;
            this.lowQualityPercent = lowQualityPercent;
        }
    }

    /**
     * Computes a variety of statistics about the contig.
     *
     * @param ad the annotated document whose binning options are used
     * @param alignmentDocument a contig with at least two sequences
     * @return an object containing various properties of a contig.  If you only need one property, this is inefficient,
     * but it is helpful if you need many properties.
     * @throws IllegalArgumentException if the number of sequences in {@code alignmentDocument} is < 2
     */
    private static ContigStats computeContigStats(AnnotatedPluginDocument ad, SequenceAlignmentDocument alignmentDocument) {
        final int sequenceCount = alignmentDocument.getNumberOfSequences();
        if(sequenceCount < 2) {
            throw new IllegalArgumentException("Can't get properties of a contig with less than 2 sequences");
        }
        // The column count is taken from the first sequence and sizes every per-column array
        // below.
        int length = alignmentDocument.getSequence(0).getSequenceLength();

        int disagreements = 0;
        int indelDisagreements = 0;

        /**
         * Stores positions in the reference sequence which are not gaps.
         */
        BitSet referenceMask;
        /**
         * Stores the number of non-reference sequences covering each position.
         */
        int[] consensus;

        /**
         * 0 represents no base covers this position (and the character should be '\0').
         * 0xff represents 2 or more bases (and a disagreement) disagree with each other at this position.
         * 0x100 represents a disagreement involving a gap at this position.
         * <p>Any other value is the character found at this position.</p>
         */
        char[] consensusLetters;

        // A negative index means there is no reference. isReference is then never true, so every
        // row counts toward coverage and disagreements.
        int sequenceToExclude = alignmentDocument.getContigReferenceSequenceIndex();
        boolean hasReference = sequenceToExclude >= 0;

        consensusLetters = new char[length]; // Initialized to zeros
        referenceMask = new BitSet(length); // Initialized to zeros
        consensus = new int[length]; // Initialized to zeros

        // One pass over each row's span, after gap padding and trimmed ends are removed, updates
        // the per-column letter state, the reference mask and the coverage count.
        for (int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
            boolean isReference = sequenceIndex == sequenceToExclude;
            SequenceDocument sequence = alignmentDocument.getSequence(sequenceIndex);

            SequenceCharSequence charSequence = sequence.getCharSequence();
            // start and end are 0-based and inclusive, and leading and trailing gap padding is
            // excluded.
            int start = charSequence.getLeadingGapsLength();
            int end = charSequence.getTrailingGapsStartIndex() - 1;

            // Adjust start and end for trimmed sections
            List<SequenceAnnotationInterval> trimmedIntervals = getTrimmedIntervals(sequence);
            for (SequenceAnnotationInterval interval : trimmedIntervals) {
                // Example: with 5 leading gaps, start is 5. A trimmed interval 6..20 (1-based)
                // contains 6, so start becomes 20, the 0-based index of the first base after the
                // trim. Each interval is checked once, in list order.
                if (interval.contains(start + 1)) { // 1 based
                    start = interval.getMaximumIndex() - 1 + 1; // -1 for 1-based, +1 to go to the next position after the annotation
                }
                if (interval.contains(end + 1)) { // 1 based
                    // Example: end 99 (1-based 100) inside trimmed 90..100 becomes 88, the 0-based
                    // index of the base just before position 90.
                    end = interval.getMinimumIndex() - 1 - 1; // -1 for 1-based, -1 to go to the position before the annotation
                }
            }

            for (int i = start; i <= end; i++) {
                char base = charSequence.charAt(i);
                // Characters below 256 are upper-cased through the table, so 'a' and 'A' count as
                // the same letter.
                if(base >= 0 && base < 256){
                    base = upperCaseTable[base];
                }
                if(!isReference) {
                    // Tracing one column across non-reference rows A, C, G, '-', '-': A is stored.
                    // C differs, so one disagreement is counted and the column becomes 0xff. G is
                    // ignored because 0xff already marks a base disagreement. The first gap adds
                    // one indel disagreement and sets 0x100. The later gap changes nothing. Each
                    // column therefore adds at most one disagreement and one indel disagreement.
                    if(consensusLetters[i] == 0) {
                        consensusLetters[i] = base;
                    }
                    else if((consensusLetters[i] < 0xff || base == '-') && consensusLetters[i] != base) {
                        // There is a disagreement at this position
                        if(consensusLetters[i] < 0xff) {
                            disagreements++; // Count one disagreement per position, not one per each oligo which disagrees
                        }

                        // A gap against a base, in either order, counts as an indel, and once the
                        // column is 0x100 no further indel is counted. A column holding a base and
                        // then a gap counts both one disagreement and one indel disagreement.
                        if((base == '-' || consensusLetters[i] == '-') && consensusLetters[i] < 0x100) {
                            // A disagreement involving a gap, counted once per position
                            indelDisagreements++;
                            consensusLetters[i] = 0x100;
                        }
                        else if(consensusLetters[i] < 0xff) {
                            consensusLetters[i] = (char) 0xff; // Indicate there is a disagreement between some bases.
                        }
                    }
                }

                // Reference rows only mark their non-gap columns. Non-reference rows add one to
                // coverage for every column in their span, gaps inside the span included.
                if (base != '-' && isReference) {
                    referenceMask.set(i);
                } else if(!isReference) {
                    consensus[i] += 1;
                }
            }   
        }

        // Second pass: turns the per-column data into lengths and coverage totals.
        int referenceLength = 0;
        int consensusLength = 0;
        int coveredPositions = 0;
        long totalBasesUnderCoveredReference = 0;

        // With a reference, only its non-gap columns count, and coverage is summed only where a
        // read covers them. Without one, every column's count is summed. consensusLength is
        // counted either way.
        for (int i = 0; i < length; i++) {
            if(hasReference){
                if(referenceMask.get(i)){
                    referenceLength++;
                    if (consensus[i] > 0) {
                        coveredPositions++;
                        totalBasesUnderCoveredReference += consensus[i];
                    }
                }
            } else {
                totalBasesUnderCoveredReference += consensus[i];
            }
            if (consensus[i] > 0) {
                consensusLength++;
            }
        }
        // Example: 10 reference columns of which 8 are covered gives 80.0.
        double percentCovered = referenceLength == 0 ? 0 :  (100.0 * coveredPositions) / referenceLength;

        //Genetic code and stop codon stats
        int stopCodonCount = Integer.MAX_VALUE;
        String readDirection = null;
        String geneticCodeName = null;
        Integer readFrame = null;
        // Options are resolved here to decide whether the stop codon search runs; classifyContig
        // resolves them again for the thresholds.
        BinningOptions options = getBinningOptions(ad);

        Double lowQualityPercentage = null;
        Double highQualityPercentage = null;

        // The consensus is built with gaps ignored, the reference excluded, qualities assigned and
        // the "weighted_60" threshold value. Its ambiguities, qualities and stop codons feed the
        // stats, while disagreements come from the raw columns above.
        ConsensusOptions consensusOptions = new ConsensusOptions(true, true, true, true, true);
        consensusOptions.setValue("mapQuality", true);
        consensusOptions.setIgnoreGaps(true);
        consensusOptions.setAssignQuality(true);
        consensusOptions.setIgnoreReference(true);
        consensusOptions.setValue("thresholdPercent", "weighted_60");

        DefaultSequenceDocument consensusSequence = ConsensusSequenceGenerator.generateConsensus(alignmentDocument, consensusOptions, ProgressListener.EMPTY);
        int ambiguitiesConsensus = countAmbiguities(consensusSequence.getCharSequence(), SequenceUtilities.getSequenceType(consensusSequence));

        // Consensus quality percentages use the same classification as reads, over the consensus
        // minus any trimmed annotations.
        if (consensusSequence instanceof NucleotideGraphSequenceDocument) {
            List<DocumentFieldAndValue> binningValues = getQualityPercentValues(ad, (NucleotideGraphSequenceDocument)consensusSequence, getUntrimmedIntervals(consensusSequence));
            lowQualityPercentage = getPercentValue(DocumentField.LOW_QUALITY_PERCENT, binningValues);
            highQualityPercentage = getPercentValue(DocumentField.HIGH_QUALITY_PERCENT, binningValues);
        }
        SequenceDocument sequence = consensusSequence;

        // The frame search runs when either the Low or the Medium contig thresholds enable the
        // stop codon check; otherwise stopCodonCount stays Integer.MAX_VALUE.
        if (options.getMediumContigThresholds().isStopCodonCheckEnabled() || options.getLowContigThresholds().isStopCodonCheckEnabled()) {
            // The first row decides whether codons are translated. For contigs that are not
            // nucleotide, '*' characters in the consensus are counted instead.
            if (alignmentDocument.getSequence(0) instanceof NucleotideSequenceDocument) {
                GeneticCode geneticCode = getGeneticCode(ad);
                if (geneticCode != null) {
                    geneticCodeName = geneticCode.getName();
                }
                // Tries frames 1 to 3 on the consensus and on its reverse complement, keeping the
                // lowest count. The strict less-than keeps the earlier candidate on ties, so
                // forward frame 1 wins when all counts are equal. Example: forward counts 4, 2, 3
                // and reverse counts 2, 5, 1 give frame 3 reverse with 1.
                for (int i = 0; i < 3; i++) {
                    int countForward = countStopCodonsInFrame(sequence, geneticCode, i);
                    if (countForward < stopCodonCount) {
                        stopCodonCount = countForward;
                        readDirection = "forward";
                        readFrame = i + 1;
                    }
                    // The reverse complement is recomputed in each of the three iterations.
                    int countReverse = countStopCodonsInFrame(SequenceExtractionUtilities.reverseComplement(sequence, false), geneticCode, i);
                    if (countReverse < stopCodonCount) {
                        stopCodonCount = countReverse;
                        readDirection = "reverse";
                        readFrame = i + 1;
                    }
                    stopCodonCount = Math.min(stopCodonCount, countReverse);
                }
            }
             else {
                    stopCodonCount = countStopCharacters(sequence);
                }
            }

        // With a reference, mean coverage divides by reference length, so uncovered reference
        // columns lower it; without one, it divides by covered columns. Example: 8 of 10 reference
        // columns, each covered twice, give 16 / 10 = 1.6.
        int denominator = hasReference ? referenceLength : consensusLength;

        // The mean is 0 when the denominator is zero, as with an all-gap reference or no covered
        // columns.
        double meanCoverage = denominator == 0 ? 0 : ((double)totalBasesUnderCoveredReference / (double)denominator);

        return new ContigStats(hasReference, meanCoverage, percentCovered, referenceLength, consensusLength, disagreements, ambiguitiesConsensus, indelDisagreements, stopCodonCount, readDirection, geneticCodeName, readFrame, highQualityPercentage, lowQualityPercentage);
    }

    /**
     * Counts stop codons in one reading frame: triplets are read from startingFrame onward in
     * steps of 3, and each is translated with geneticCode.
     */
    private static int countStopCodonsInFrame(SequenceDocument sequence, GeneticCode geneticCode, int startingFrame) {
        int stopCodons = 0;
        for (int i = startingFrame; i < (sequence.getSequenceLength() - 3); i += 3) {
            String s = sequence.getCharSequence().subSequence(i, i + 3).toString();
            if (geneticCode.getTranslation(s).isStop()) {
                stopCodons++;
            }
        }
        return stopCodons;
    }

    /**
     * Counts '*' characters, which serve as the stop count for a consensus that is not nucleotide.
     */
    private static int countStopCharacters(SequenceDocument sequenceDocument) {
        int relevantCount = 0;
        for (int i = 0; i < sequenceDocument.getSequenceLength(); i++) {
            char c = sequenceDocument.getCharSequence().charAt(i);
            if (c == '*') {
                relevantCount += 1;
            }
        }
        return relevantCount;
    }

    /**
     * Chooses the genetic code. If the document's genetic code field is set, it is mapped with
     * GeneticCode.valueOf, falling back to UNIVERSAL when the name is not recognised. Otherwise
     * the code configured in the Low contig thresholds of the document's binning options is used.
     */
    private static GeneticCode getGeneticCode(AnnotatedPluginDocument ad) {
        Object geneticCodeFieldValue =  ad != null ? ad.getFieldValue(DocumentField.GENETIC_CODE_FIELD) : null;
        if (geneticCodeFieldValue == null) {
            BinningOptions binningOptions = getBinningOptions(ad);
            return binningOptions.getLowContigThresholds().getGeneticCode();
        } else {
            GeneticCode geneticCode = GeneticCode.valueOf(geneticCodeFieldValue.toString());
            if (geneticCode == null) {
                geneticCode = GeneticCode.UNIVERSAL;
            }
            return geneticCode;
        }
    }

    /**
     * Read path: measures the read after removing trimmed regions, adds post-trim length,
     * ambiguities and quality percentages, then classifies the read and appends BIN and
     * BIN_REASON. The order matters because classifyRead reads the ambiguity count and the
     * percentages back out of the list built so far.
     */
    static List<DocumentFieldAndValue> getReadBinningValues(AnnotatedPluginDocument ad, NucleotideGraphSequenceDocument readDocument) {
        List<DocumentFieldAndValue> toReturn = new ArrayList<DocumentFieldAndValue>();
        SequenceType type = SequenceUtilities.getSequenceType(readDocument);
        List<SequenceAnnotationInterval> untrimmedIntervals = getUntrimmedIntervals(readDocument);

        // The trimmed sequence is the untrimmed intervals joined together, so length and
        // ambiguities ignore trimmed ends and any trimmed middle sections.
        CharSequence sequence = getTrimmedSequence(readDocument, untrimmedIntervals);
        toReturn.add(new DocumentFieldAndValue(DocumentField.POST_TRIM_LENGTH, sequence.length())); // Post trim length
        toReturn.add(new DocumentFieldAndValue(DocumentField.AMBIGUITIES, countAmbiguities(sequence, type))); // Number of ambiguities

        List<DocumentFieldAndValue> qualityPrecentValues = getQualityPercentValues(ad, readDocument, untrimmedIntervals);
        toReturn.addAll(qualityPrecentValues);

        // A read without qualities has no percentage entries, so both percentages arrive as 0; the
        // readHasQualities flag then skips the quality checks.
        BinResult binResult = classifyRead(ad,
                                getPercentValue(DocumentField.LOW_QUALITY_PERCENT, qualityPrecentValues),
                                getPercentValue(DocumentField.HIGH_QUALITY_PERCENT, qualityPrecentValues),
                                getIntValue(DocumentField.AMBIGUITIES, toReturn),
                                sequence.length(), readDocument.hasSequenceQualities());

        toReturn.add(new DocumentFieldAndValue(DocumentField.BIN, binResult.getBin().toString()));

        String reasonString = binResult.getReasons() != null && binResult.getReasons().size() > 0 ? StringUtilities.join(", ", binResult.getReasons()) : null;

        toReturn.add(new DocumentFieldAndValue(DocumentField.BIN_REASON, reasonString));
        
        return toReturn;

    }

    /**
     * Fields are matched by identity, and a missing field gives 0.
     */
    private static int getIntValue(DocumentField field, List<DocumentFieldAndValue> fields) {
        for (DocumentFieldAndValue documentFieldAndValue : fields) {
            if(documentFieldAndValue.getField() == field) {
                return (Integer) documentFieldAndValue.getValue();
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the field is absent or its value is not a Percentage.
     */
    private static double getPercentValue(DocumentField field, List<DocumentFieldAndValue> fields) {
        for (DocumentFieldAndValue documentFieldAndValue : fields) {
            if(documentFieldAndValue.getField() == field && documentFieldAndValue.getValue() instanceof Percentage) {
                return ((Percentage) documentFieldAndValue.getValue()).doubleValue();
            }
        }
        return 0d;
    }

    /**
     * Low thresholds are tested first, so a read that fails both Low and Medium ends up Low with
     * only the Low reasons. Example: if Low allows at most 5 ambiguities and Medium at most 2, a
     * read with 3 passes Low, fails Medium and becomes Medium with the AMBIGUITIES reason.
     */
    private static BinResult classifyRead(AnnotatedPluginDocument ad,
                                          double percentLowQuality, double percentHighQuality, int numberOfAmbiguities, int postTrimLength, boolean readHasQualities) {
        List<String> reasons = getReadBinReasons(getBinningOptions(ad).getLowReadThresholds(), percentLowQuality, percentHighQuality, numberOfAmbiguities, postTrimLength, readHasQualities);
        if(reasons.size() > 0) {
            return new BinResult(Bin.Low, reasons);
        }

        reasons = getReadBinReasons(getBinningOptions(ad).getMediumReadThresholds(), percentLowQuality, percentHighQuality, numberOfAmbiguities, postTrimLength, readHasQualities);
        if(reasons.size() > 0) {
            return new BinResult(Bin.Medium, reasons);
        }

        // A High result carries null reasons, not an empty list, and callers check for null.
        return new BinResult(Bin.High, null);
    }

    /**
     * Same Low-then-Medium order as classifyRead, using the contig thresholds.
     */
    private static BinResult classifyContig(AnnotatedPluginDocument ad, ContigStats contigStats) {
        List<String> reasons = getContigReasons(getBinningOptions(ad).getLowContigThresholds(), contigStats);
        if(reasons.size() > 0) {
            return new BinResult(Bin.Low, reasons);
        }
        reasons = getContigReasons(getBinningOptions(ad).getMediumContigThresholds(), contigStats);
        if(reasons.size() > 0) {
            return new BinResult(Bin.Medium, reasons);
        }
        return new BinResult(Bin.High, null);
    }

    /**
     * Pairs a bin with the names of the fields that caused it; reasons is null for High.
     */
    private static class BinResult {
        private Bin bin;
        private List<String> reasons;

        private BinResult(Bin bin, List<String> reasons) {
            this.bin = bin;
            this.reasons = reasons;
        }

        public Bin getBin() {
            return bin;
        }

        public List<String> getReasons() {
            return reasons;
        }
    }

    /**
     * Returns the names of fields that fail these thresholds; an empty list means the read passes.
     * Quality checks apply only when the read has qualities. Comparisons are strict, so a value
     * equal to a limit passes: for example, 80.0% high quality against a minimum of 80 adds no
     * reason.
     */
    private static List<String> getReadBinReasons(BinningOptions.ReadThresholds options, double percentLowQuality, double percentHighQuality, int numberOfAmbiguities, int postTrimLength, boolean readHasQualities) {
        List<String> reasons = new ArrayList<String>();
        if(readHasQualities) {
            if(percentHighQuality < options.getMinHighQualityPercent()) {
                reasons.add(DocumentField.HIGH_QUALITY_PERCENT.getName());
            }
            if(percentLowQuality > options.getMaxLowQualityPercent()) {
                reasons.add(DocumentField.LOW_QUALITY_PERCENT.getName());
            }
        }
        if(numberOfAmbiguities > options.getMaxAmbiguities()) {
            reasons.add(DocumentField.AMBIGUITIES.getName());
        }
        if(postTrimLength < options.getMinPostTrimLength()) {
            reasons.add(DocumentField.POST_TRIM_LENGTH.getName());
        }
        return reasons;
    }

    /**
     * Contig counterpart of getReadBinReasons, also with strict comparisons. Quality tests are
     * skipped when the consensus had no qualities, reference coverage is skipped when there is no
     * reference, and stop codons are tested only when this threshold set enables the check.
     */
    private static List<String> getContigReasons(BinningOptions.ContigThresholds binningOptions, ContigStats contigStats) {
        List<String> reasons = new ArrayList<String>();
        if(contigStats.ambiguities > binningOptions.getMaxAmbiguities()) {
            reasons.add(DocumentField.AMBIGUITIES.getName());
        }
        if(contigStats.disagreements > binningOptions.getMaxDisagreements()) {
            reasons.add(DocumentField.DISAGREEMENTS.getName());
        }
        if(contigStats.consensusLength < binningOptions.getMinConsensusLength()) {
            reasons.add(DocumentField.CONSENSUS_SEQUENCE_LENGTH.getName());
        }
        if(contigStats.meanCoverage < binningOptions.getMinMeanCoverage()) {
            reasons.add(DocumentField.CONTIG_MEAN_COVERAGE.getName());
        }
        if(contigStats.lowQualityPercent != null && contigStats.lowQualityPercent > binningOptions.getMaxLowQualityPercent()) {
            reasons.add(DocumentField.LOW_QUALITY_PERCENT.getName());
        }
        if(contigStats.highQualityPercent != null && contigStats.highQualityPercent < binningOptions.getMinHighQualityPercent()) {
            reasons.add(DocumentField.HIGH_QUALITY_PERCENT.getName());
        }
        if(contigStats.hasReference && contigStats.percentCovered < binningOptions.getMinReferenceCoverage()) {
            reasons.add(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED.getName());
        }
        if (binningOptions.isStopCodonCheckEnabled()){
                if(contigStats.stopCodons > binningOptions.getMaxStopCodons()) {
                    reasons.add(DocumentField.NUMBER_OF_STOP_CODONS.getName());
                }
        }
        return reasons;
    }

    /**
     * Classifies every untrimmed base by its quality score and returns the low, medium and high
     * shares as percentages. A document without qualities gives an empty list.
     */
    private static List<DocumentFieldAndValue> getQualityPercentValues(AnnotatedPluginDocument ad, NucleotideGraphSequenceDocument readDocument, List<SequenceAnnotationInterval> untrimmedIntervals) {
        if(!readDocument.hasSequenceQualities()) {
            return Collections.emptyList();
        }
        int lowQualityInt = 0;
        int mediumQualityInt = 0;
        int highQualityInt = 0;
        int lowQualityIntInclusive = getBinningOptions(ad).getLowQualityThreshold();
        int highQualityIntInclusive = getBinningOptions(ad).getHighQualityThreshold();

        for (SequenceAnnotationInterval untrimmedInterval : untrimmedIntervals) {
            for(int i = untrimmedInterval.getMinimumIndex() - 1; i <= untrimmedInterval.getMaximumIndex() - 1; i++) {
                int quality = readDocument.getSequenceQuality(i);
                // Both thresholds are inclusive lower bounds: with low 20 and high 30, a score of
                // 30 is high, 20 to 29 is medium and below 20 is low. Example: 6, 3 and 1 bases in
                // those classes out of 10 give 60, 30 and 10 percent.
                if(quality >= highQualityIntInclusive) {
                    highQualityInt++;
                }
                else if(quality >= lowQualityIntInclusive) {
                    mediumQualityInt++;
                }
                else {
                    lowQualityInt++;
                }
            }
        }

        // The total is at least 1, so an empty interval list yields 0 for all three percentages
        // instead of dividing by zero.
        int totalBasesWithQualities = Math.max(lowQualityInt + mediumQualityInt + highQualityInt, 1);

        List<DocumentFieldAndValue> toReturn = new ArrayList<DocumentFieldAndValue>();

        double lowQuality = lowQualityInt *100.0 / totalBasesWithQualities;
        double mediumQuality = mediumQualityInt * 100.0 / totalBasesWithQualities;
        double highQuality = highQualityInt *100.0 / totalBasesWithQualities;
        toReturn.add(new DocumentFieldAndValue(DocumentField.LOW_QUALITY_PERCENT, new Percentage(lowQuality, 1)));
        toReturn.add(new DocumentFieldAndValue(DocumentField.MEDIMUM_QUALITY_PERCENT, new Percentage(mediumQuality, 1)));
        toReturn.add(new DocumentFieldAndValue(DocumentField.HIGH_QUALITY_PERCENT, new Percentage(highQuality, 1)));
        return toReturn;
    }

    /**
     * Returns, in order, the 1-based inclusive intervals not covered by any trimmed annotation.
     * Example: length 100 with trims 1..10 and 90..100 gives the single interval 11..89. No trims
     * give 1..length, and an empty sequence gives an empty list.
     */
    static List<SequenceAnnotationInterval> getUntrimmedIntervals(SequenceDocument sequenceDocument) {

        List<SequenceAnnotationInterval> trimmedIntervals = getTrimmedIntervals(sequenceDocument);
        int length = sequenceDocument.getSequenceLength();

        if(length == 0) {
            return Collections.emptyList();
        }

        if(trimmedIntervals.isEmpty()) {
            return Collections.singletonList(new SequenceAnnotationInterval(1, length));
        }

        // Convert trimmed intervals to untrimmedIntervals
        Collections.sort(trimmedIntervals, new Comparator<SequenceAnnotationInterval>() {
            // Sorting by start lets one left-to-right sweep find the gaps between trims.
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });
        // lastIndex is the highest 1-based position trimmed so far. Taking the maximum keeps a
        // trim nested inside an earlier, longer trim from reopening part of it: trims 1..50 and
        // 10..20 on length 100 give 51..100.
        int lastIndex = 0;
        List<SequenceAnnotationInterval> toReturn = new ArrayList<SequenceAnnotationInterval>();
        for (int i = 0; i <= trimmedIntervals.size(); i++) {

            lastIndex = Math.max(lastIndex, i == 0 ? 0 : trimmedIntervals.get(i - 1).getMaximumIndex());
            // After the last trim the sweep runs to length + 1, and any trim starting past the end
            // is clamped there, so the final untrimmed piece ends at length.
            int nextMinimumIndex = i == trimmedIntervals.size() ? length + 1 : trimmedIntervals.get(i).getMinimumIndex();
            if(nextMinimumIndex > length) {
                nextMinimumIndex = length + 1;
            }
            // Only non-empty gaps are added; adjacent or overlapping trims produce none.
            if(lastIndex + 1 <= nextMinimumIndex - 1) {
                toReturn.add(new SequenceAnnotationInterval(lastIndex + 1, nextMinimumIndex - 1));
            }
        }
        return toReturn;
    }

    /**
     * Joins the untrimmed pieces into one CharSequence. Intervals are 1-based inclusive, hence
     * subSequence(min - 1, max). An empty list gives an empty string, and a single interval is
     * returned without concatenation.
     */
    static CharSequence getTrimmedSequence(SequenceDocument sequenceDocument, List<SequenceAnnotationInterval> untrimmedIntervals) {
        if(untrimmedIntervals.isEmpty()) {
            return "";
        }
        SequenceCharSequence fullSequence = sequenceDocument.getCharSequence();
        List<CharSequence> subSequences = new ArrayList<CharSequence>();
        for(SequenceAnnotationInterval interval : untrimmedIntervals) {
            subSequences.add(fullSequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
        }
        if(subSequences.size() == 1) {
            return subSequences.get(0);
        }
        else {
            return CharSequenceUtilities.concatenate(subSequences);
        }
    }

    /**
     * Sequence annotations of type "trimmed" are used to trim nucleotide sequences.
     *
     * @return The non-empty intervals of all "trimmed" annotations.  Returned list may be modified
     */
    private static List<SequenceAnnotationInterval> getTrimmedIntervals(SequenceDocument sequence) {
        List<SequenceAnnotationInterval> toReturn = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequence, "trimmed")) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMaximumIndex() >= interval.getMinimumIndex()) {
                    toReturn.add(interval);
                }
            }
        }
        return toReturn;
    }

    /**
     * Counts characters marked ambiguous in the table for the sequence type: the nucleotide table
     * for NUCLEOTIDE and the amino acid table for any other type. Gap characters are never marked,
     * so they are not counted. The tables cover codes 0 to 255.
     */
    static int countAmbiguities(CharSequence sequence, SequenceType type) {
        int ambiguities = 0;
        boolean[] ambiguousCharacters = type == SequenceType.NUCLEOTIDE ? ambiguousNucleotides : ambiguousAminoAcids;

        final int length = sequence.length();
        for (int i = 0; i < length; i++) {
            char c = sequence.charAt(i);
            if(ambiguousCharacters[c]) {
                ambiguities++;
            }
        }
        return ambiguities;
    }

    /**
     * Lookup tables indexed by character code 0 to 255. They are filled by the static initializer
     * below, and the code here only reads them afterwards.
     */
    private static boolean[] ambiguousNucleotides;
    private static char[] upperCaseTable;
    private static boolean[] ambiguousAminoAcids;

    static {
        // Some very simple performance hacks
        upperCaseTable = new char[256];
        // Each entry holds Character.toUpperCase of its code.
        for (char c = 0; c < 256; c++) {
            upperCaseTable[c] = Character.toUpperCase(c);
        }
        ambiguousNucleotides = new boolean[256];
        ambiguousAminoAcids = new boolean[256];
        for (int i = 0; i < 256; i++) {
            // A code is marked ambiguous when jebl returns a state for it that is neither a gap
            // nor unambiguous; codes with no state stay false.
            NucleotideState c = Nucleotides.getState((char) i);
            ambiguousNucleotides[i] = c != null && !c.isGap() && c.isAmbiguous();
        }
        
        for (int i = 0; i < 256; i++) {
            AminoAcidState c = AminoAcids.getState((char)i);
            ambiguousAminoAcids[i] = c != null && !(c).isGap() && (c).isAmbiguous();
        }
    }

}
