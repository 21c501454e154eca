/*
 * Back-translates protein sequences to DNA by running one of two EMBOSS tools per sequence:
 * backtranambig with a numbered genetic code, or backtranseq with a codon usage table.
 * BacktranslateOptions holds the user's choice and turns it into the tool's command-line
 * arguments. performOperation walks each selected document and the sequence strings extracted from
 * it, then runs the tool with the sequence as input. It puts the protein's alignment gaps back
 * into the DNA output through insertGaps, findGapIntervals and toNucleotideIndex, and copies the
 * protein's annotations and tracks onto the new nucleotide document. Results are grouped per input
 * document.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.privateApi.emboss.EmbossUtils;
import com.nordedex.geneious.privateApi.emboss.FastaFileOutputListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.codonUsage.CodonUsageTableOptionValue;
import com.nordedex.plugins.codonUsage.CodonUsageTables;
import com.nordedex.utilities.SequenceContentUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class BackTranslateOperation extends DocumentOperation {

    public String getUniqueId() {
        // The operation runs both backtranambig and backtranseq, even though this identifier names
        // only one of them.
        return "com.nordedex.plugins.emboss.BackTranAmbigOperation";
    }

    /**
     * These names are the values of the two radio choices; isGeneticCodeSelected tells the choices
     * apart by comparing OptionValue objects, not these strings.
     */
    static final String GENETIC_CODE_OPTION_NAME = "geneticCode";
    static final String CODON_USAGE_OPTION_NAME = "codonUsage";

    static final Options.OptionValue GENETIC_CODE_OPTION = new Options.OptionValue(
            GENETIC_CODE_OPTION_NAME,
            "Ambiguous back-translate:",
            "<html>Back-translate using a genetic code. Ambiguous bases will be used" +
                    "<br>such that every possible codon is represented for each amino acid.</html>"
    );

    /**
     * Choosing this radio value enables the codon usage table picker, and performOperation then
     * runs backtranseq.
     */
    static final Options.OptionValue CODON_USAGE_OPTION = new Options.OptionValue(
            CODON_USAGE_OPTION_NAME,
            "Un-ambiguous back-translate:",
            "<html>Back-translate using a codon usage table. The most frequently used" +
                    "<br>codon from the given organism will be used for each amino acid.</html>"
    );

    /**
     * The value name of each entry (such as "11") is returned by getGeneticCodeName and passed
     * unchanged to backtranambig after -table; the label is only for display.
     */
    static final Options.OptionValue[] GENETIC_CODES = new Options.OptionValue[] {
            new Options.OptionValue("0",  "0: Standard"),
            new Options.OptionValue("1",  "1: Standard (with alternative initiation codons)"),
            new Options.OptionValue("2",  "2: Vertebrate Mitochondrial"),
            new Options.OptionValue("3",  "3: Yeast Mitochondrial"),
            new Options.OptionValue("4",  "4: Mold, Protozoan, Coelenterate Mitochondrial " +
                    "and Mycoplasma/Spiroplasma"),
            new Options.OptionValue("5",  "5: Invertebrate Mitochondrial"),
            new Options.OptionValue("6",  "6: Ciliate Macronuclear and Dasycladacean"),
            new Options.OptionValue("9",  "9: Echinoderm Mitochondrial"),
            new Options.OptionValue("10", "10: Euplotid Nuclear"),
            new Options.OptionValue("11", "11: Bacterial"),
            new Options.OptionValue("12", "12: Alternative Yeast Nuclear"),
            new Options.OptionValue("13", "13: Ascidian Mitochondrial"),
            new Options.OptionValue("14", "14: Flatworm Mitochondrial"),
            new Options.OptionValue("15", "15: Blepharisma Macronuclear"),
            new Options.OptionValue("16", "16: Chlorophycean Mitochondrial"),
            new Options.OptionValue("21", "21: Trematode Mitochondrial"),
            new Options.OptionValue("22", "22: Scenedesmus obliquus"),
            new Options.OptionValue("23", "23: Thraustochytrium Mitochondrial")
    };

    private static final String DESCRIPTION = "Select one or more protein sequences to back-translate" +
            " to DNA using the EMBOSS tool backtranambig or backtranseq";


    @Override
    public GeneiousActionOptions getActionOptions() {
        // The operation is marked Pro-only and can be used in workflows.
        return new GeneiousActionOptions("EMBOSS Back Translate...", DESCRIPTION)
                .setProOnly(true).setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Each call builds a new BacktranslateOptions, so option state is not shared between
        // calls.
        return new BacktranslateOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Same options class as getOptions, so general and per-selection settings have the same
        // layout.
        return new BacktranslateOptions();
    }

    /**
     * A vertical radio option chooses the mode, and a genetic-code combo box and a codon usage
     * table picker hang below it as its dependents; performOperation casts its Options argument to
     * this class.
     */
    public class BacktranslateOptions extends Options {
        private final ComboBoxOption<OptionValue> geneticCodeOption;
        private final DocumentOption<CodonUsageTableDocument, CodonUsageTableOptionValue> codonUsageOption;
        private final RadioOption<OptionValue> typeOption;

        public BacktranslateOptions() {
            super(BackTranslateOperation.class);
            // The radio option defaults to the genetic-code mode, so a fresh options object runs
            // backtranambig.
            typeOption = addRadioOption("type", "", Arrays.asList(GENETIC_CODE_OPTION,
                    CODON_USAGE_OPTION), GENETIC_CODE_OPTION, Alignment.VERTICAL_ALIGN);

            // The first entry, "0: Standard", is the default code.
            this.geneticCodeOption = addComboBoxOption("code", "Genetic Code:", GENETIC_CODES, GENETIC_CODES[0]);
            geneticCodeOption.setDescription("<html>Back-translate using a genetic code. Ambiguous bases will be used" +
                    "<br>such that every possible codon is represented for each amino acid.</html>");
            codonUsageOption = CodonUsageTables.createTableOption(
                    "table", "Codon Usage Table:");
            // The table picker and its help button share one horizontal row.
            beginAlignHorizontally();
            addCustomOption(codonUsageOption);
            addHelpButtonOption("Codon Usage Tables", CodonUsageTables.getHelpText());
            endAlignHorizontally();
            codonUsageOption.setDescription("<html>Back-translate using a codon usage table. The most frequently used" +
                    "<br>codon from the given organism will be used for each amino acid.</html>");
            // Each input is tied to one radio value, and all dependents are laid out below the
            // radio buttons.
            typeOption.addDependent(GENETIC_CODE_OPTION, geneticCodeOption, true);
            typeOption.addDependent(CODON_USAGE_OPTION, codonUsageOption, false);
            typeOption.setDependentPosition(RadioOption.DependentPosition.BELOW);
        }

        public String getGeneticCodeName() {
            // This returns the value name rather than the label, for example "11" rather than "11:
            // Bacterial".
            return this.geneticCodeOption.getValue().getName();
        }

        /**
         * The selected value's name is tried as a URN. If it resolves to a stored document, the
         * table is exported with CuspExporter to a new temp .cusp file and that absolute path is
         * returned. Otherwise the raw name is returned and goes straight to backtranseq's -cfile.
         * performOperation calls this once per sequence, so each sequence gets its own export.
         */
        public String getCodonUsageTablePath() throws DocumentOperationException {
            DocumentOption<CodonUsageTableDocument, CodonUsageTableOptionValue> codonUsageOption = this.codonUsageOption;
            CodonUsageTableOptionValue value = codonUsageOption.getValue();
            String id = value.getName();
            AnnotatedPluginDocument doc = null;
            try {
                doc = DocumentUtilities.getDocumentByURN(new URN(id));
            } catch (MalformedURNException ignored) {
            }

            if(doc != null) {
                try {
                    File tempFile = FileUtilities.createTempFile(doc.getName(), ".cusp", false);
                    CuspExporter exporter  = new CuspExporter();
                    exporter.export(tempFile, new AnnotatedPluginDocument[]{doc}, ProgressListener.EMPTY, exporter.getOptions());
                    return tempFile.getAbsolutePath();
                } catch (IOException e) {
                    // An export failure is turned into a DocumentOperationException, which ends
                    // the whole operation.
                    throw new DocumentOperationException("Failed to export codon usage table", e);
                }
            } else {
                return id;
            }
        }

        public boolean isGeneticCodeSelected() {
            // The check is an equals on the radio's current OptionValue against the constant
            // defined above.
            return typeOption.getValue().equals(GENETIC_CODE_OPTION);
        }

        @Override
        protected final JPanel createPanel() {
            JPanel superPanel = super.createPanel();
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.add(superPanel, BorderLayout.CENTER);
            JPanel southPanel = new JPanel(new FlowLayout());
            southPanel.add(createFooterComponent(true));
            panel.add(southPanel, BorderLayout.SOUTH);
            return panel;
        }
    }

    /**
     * The flag is passed straight to EmbossUtils.createLinkComponent; createPanel always passes
     * true.
     */
    private static JComponent createFooterComponent(boolean podwIsDominantOption) {
        String message = "<center>" +
                "<i>" +
                "Based on the " + EmbossUtils.getEmbossHomepageLink() + " tools backtranambig and backtranseq." +
                "</i>" +
                "</center>";
        return EmbossUtils.createLinkComponent(message, podwIsDominantOption);
    }


    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled for one to Integer.MAX_VALUE protein sequences.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents,
                                                          ProgressListener progressListener,
                                                          Options options)
            throws DocumentOperationException {
        BacktranslateOptions backTranslateOptions = (BacktranslateOptions) options;
        // These two characters are handed to extractSequenceStrings with every document.
        List<Character> emboss_ambiguity_codes = new ArrayList<Character>();
        emboss_ambiguity_codes.add('?');
        emboss_ambiguity_codes.add('O');

        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // Progress is split evenly over the documents, and each document's share is split again
        // over its extracted sequences.
        CompositeProgressListener totalProgress = new CompositeProgressListener(progressListener, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            totalProgress.beginSubtask();
            // For an alignment the map can hold several sequences, each with its gapped string.
            // The unchecked cast relies on the extraction being limited to
            // AminoAcidSequenceDocument.
            @SuppressWarnings("unchecked") //we are running limited to AminoAcidSequenceDocument
            Map<SequenceDocument, String> toSequenceStrings = EmbossUtils.extractSequenceStrings(new AnnotatedPluginDocument[]{document},
                    emboss_ambiguity_codes, AminoAcidSequenceDocument.class);
            List resultTemp = new ArrayList();
            CompositeProgressListener progress = new CompositeProgressListener(totalProgress, toSequenceStrings.size());
            for (Map.Entry<SequenceDocument, String> sequenceDocumentAndStringEntry : toSequenceStrings.entrySet()) {
                String alignmentOrSequenceName;
                // For an alignment the progress message names the alignment; for a single sequence
                // it names the sequence.
                if (DocumentType.isAlignment(document)) {
                    alignmentOrSequenceName = document.getName();
                } else {
                    alignmentOrSequenceName = sequenceDocumentAndStringEntry.getKey().getName();
                }
                progress.beginSubtask("Back translating " + alignmentOrSequenceName);
                SequenceDocument sequenceDocument = sequenceDocumentAndStringEntry.getKey();
                String sequenceStringContainer = sequenceDocumentAndStringEntry.getValue();
                // An empty string does not skip the sequence; it goes to the else branch, which
                // throws and aborts every document, including results already built.
                if(sequenceStringContainer.length() > 0) {
                    List<String> arguments = new ArrayList<String>();
                    String fullSequence = sequenceStringContainer;
                    String toolName;
                    // In codon-table mode, getCodonUsageTablePath may export a temp file or throw
                    // before the tool runs.
                    if (!backTranslateOptions.isGeneticCodeSelected()) {
                        arguments.add("-cfile");
                        arguments.add(backTranslateOptions.getCodonUsageTablePath());
                        toolName = "backtranseq";
                    } else {
                        arguments.add("-table");
                        arguments.add(backTranslateOptions.getGeneticCodeName());
                        toolName = "backtranambig";
                    }
                    // The sequence text is passed to the runner as the input (fullSequence) rather
                    // than as a file argument.
                    arguments.add("-filter");

                    FastaFileOutputListener outputListener = new FastaFileOutputListener();
                    final int exitCode = EmbossApplicationRunner.execute(
                            EmbossToolsPlugin.class,
                            toolName, arguments, fullSequence,
                            options,
                            outputListener, progress,
                            true
                    );
                    // The cancel check uses the caller's listener, and cancelling returns null
                    // rather than the results gathered so far.
                    if (progressListener.isCanceled()) return null;

                    String outputListenerErrors = outputListener.getErrors();
                    // Text on the output listener's error stream is checked before the exit code,
                    // so it becomes the exception message when both are present.
                    if (outputListenerErrors.length() > 0) {
                        throw new DocumentOperationException(outputListenerErrors);
                    } else {
                        // Any non-zero exit with no error text gives this codon-table message,
                        // whichever tool ran.
                        if (exitCode != 0) {
                            throw new DocumentOperationException("EMBOSS " + toolName + " could not open codon usage table.");
                        }

                        // Each run gets one input sequence, so only the first FASTA record of the
                        // output is used.
                        CharSequence fastaSeq = (CharSequence) outputListener.getOutputSequences().get(0);
                        // The extracted protein string may contain '-' for alignment gaps.
                        // insertGaps turns each one into "---" so the DNA lines up with the gapped
                        // protein.
                        CharSequence backTranslatedNucleotideSequence = insertGaps(sequenceStringContainer, fastaSeq);

                        // The description falls back to the sequence name when the source has
                        // none, and " back-translated with EMBOSS <tool>" is added to it.
                        DefaultNucleotideSequence document1 = new DefaultNucleotideSequence(
                                sequenceDocument.getName() + " (back translated)",
                                (sequenceDocument.getDescription() != null ? sequenceDocument.getDescription() :
                                        sequenceDocument.getName()) +
                                        " back-translated with EMBOSS " + toolName,
                                backTranslatedNucleotideSequence,
                                new Date()
                        );
                        // The source is always an AminoAcidSequenceDocument here, as
                        // copyAnnotationsAndTracks requires.
                        copyAnnotationsAndTracks(sequenceDocument, document1);

                        resultTemp.add(document1);
                    }
                } else {
                    throw new DocumentOperationException("Backtranslation cannot be performed on the zero length sequence: " + sequenceDocument.getName() + (DocumentType.isAlignment(document) ? " in " + alignmentOrSequenceName : ""));
                }
            }
            // The back-translated sequences for one input document are wrapped together with the "
            // (back translated)" suffix before being added to the results.
            results.addAll(EmbossUtils.createResultsAnnotatedDocument(document, resultTemp, " (back translated)", true, false));
        }
        return results;
    }

    /**
     * Inserts gaps into a nucleotide sequence to match the length of a protein sequence (+gaps).
     * Each protein gap becomes three nucleotide gaps. A nucleotide sequence that already contains gaps is
     * returned unchanged.
     *
     * @param proteinSequence    protein sequence
     * @param nucleotideSequence nucleotide sequence without a length matching the protein sequence (+gaps)
     * @return nucleotide sequence with correct length
     */
    static CharSequence insertGaps(CharSequence proteinSequence, CharSequence nucleotideSequence) {
        // If the nucleotide text already has gaps, the protein's gaps are not applied again.
        if (CharSequenceUtilities.contains(nucleotideSequence, '-')) {
            return nucleotideSequence;
        }
        // The gap intervals are half-open and in gapped protein coordinates.
        List<Interval> proteinGaps = findGapIntervals(proteinSequence);
        if (proteinGaps.isEmpty()) {
            return nucleotideSequence;
        }

        List<CharSequence> pieces = new ArrayList<CharSequence>(proteinGaps.size() + 1);

        // currentGappedIndex is where the next run of residues starts in the gapped protein.
        // currentPseudoUngappedIndex counts the gap characters so far, so their difference is the
        // same position counted in residues only.
        int currentGappedIndex = 0;
        int currentPseudoUngappedIndex = 0;

        for (Interval gap : proteinGaps) {
            // Worked example: protein "AB--C" and 9 bases, with one gap [2,4). The first piece is
            // bases 0 to 6, then 6 dashes; the counters become gapped=4, ungapped offset=2. The
            // tail is bases 6 to 9, giving 15 = 5 × 3. A gap at position 0 makes this first piece
            // empty.
            pieces.add(CharSequenceUtilities.subSequence(nucleotideSequence,
                    toNucleotideIndex(currentGappedIndex - currentPseudoUngappedIndex, true),
                    toNucleotideIndex(gap.getMin() - 1 - currentPseudoUngappedIndex, false)));
            // Every protein gap character becomes exactly three nucleotide gap characters.
            pieces.add(CharSequenceUtilities.repeatedCharSequence("---", gap.getLength()));

            currentPseudoUngappedIndex += gap.getLength();
            currentGappedIndex = gap.getMaxExclusive();
        }
        // The residues after the last gap are appended. When the protein ends with a gap, the
        // computed range is empty, for example bases 6 to 6 for "AB--".
        if ((currentGappedIndex - currentPseudoUngappedIndex) < proteinSequence.length()) {
            pieces.add(CharSequenceUtilities.subSequence(nucleotideSequence,
                    toNucleotideIndex(currentGappedIndex - currentPseudoUngappedIndex, true),
                    toNucleotideIndex(proteinSequence.length() - 1 - currentPseudoUngappedIndex, false)));
        }

        CharSequence result = CharSequenceUtilities.concatenate(pieces);
        // The result must be three characters per gapped protein position. A mismatch happens only
        // when the nucleotide input was not exactly three bases per residue.
        if (result.length() != (proteinSequence.length() * 3)) {
            //we should never get here
            throw new IllegalArgumentException("Nucleotide length + gaps should be equal to protein length x 3");
        }
        return result;
    }

    /**
     * Collects each maximal run of '-' as a half-open Interval; for example, "A--B-" gives [1,3)
     * and [4,5), and a sequence with no gaps gives an empty list.
     */
    static List<Interval> findGapIntervals(CharSequence sequence) {
        List<Interval> intervals = new ArrayList<Interval>();
        int intervalStart = -1;

        boolean inGap = false;
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) == '-') {
                if (!inGap) {
                    intervalStart = i;
                }
                inGap = true;
            } else {
                if (inGap) {
                    intervals.add(new Interval(intervalStart, i)); //end is exclusive
                }
                inGap = false;
            }
        }
        if (inGap) {
            // A run that reaches the end of the sequence is closed here, because the loop only
            // closes runs when it meets a residue.
            intervals.add(new Interval(intervalStart, sequence.length()));
        }
        return intervals;
    }

    private static int toNucleotideIndex(int proteinIndex, boolean start) {
        // A start gives the first base of a codon and an end gives one past its last base; for
        // example, residue 2 maps to 6 or 9.
        return start ? proteinIndex * 3 : (proteinIndex + 1) * 3;
    }

    @SuppressWarnings("unchecked")
    private void copyAnnotationsAndTracks(SequenceDocument fromSequence, DefaultSequenceDocument toSequence) {
        AminoAcidSequenceDocument aaFromSequence = (AminoAcidSequenceDocument) fromSequence;
        List<SequenceAnnotation> annotations = (List<SequenceAnnotation>) (List) SequenceContentUtilities.getAnnotations(aaFromSequence);
        for (SequenceAnnotation annotation : annotations) {
            toSequence.addSequenceAnnotation(annotation);
        }
        List<SequenceTrack> tracks = (List<SequenceTrack>) (List) SequenceContentUtilities.getTracks(aaFromSequence);
        // The track list is checked for null, but the annotation list above is not.
        if (tracks != null) {
            SequenceTrack.Manager manager = toSequence.getTrackManager(false);

            for (SequenceTrack track : tracks) {
                track.setName(manager.getUniqueTrackName(track.getName()));
                manager.addTrack(track);
            }
        }
    }
}
