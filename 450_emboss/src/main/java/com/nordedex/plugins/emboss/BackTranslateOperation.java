/*
 * Back-translates protein sequences or aligned proteins to DNA by running the EMBOSS tool
 * backtranambig (genetic code, ambiguous bases) or backtranseq (codon usage table) once per
 * sequence. BacktranslateOptions supplies the radio choice and the table or code whose name
 * becomes the tool argument. performOperation extracts each sequence string, runs the tool, reads
 * its FASTA output, puts alignment gaps back by codon and builds a nucleotide document.
 * copyAnnotations and translateAnnotation then move protein annotations and tracks onto the new
 * sequence by scaling residue positions to codon ranges, and each input document's results are
 * wrapped into result documents.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.privateApi.emboss.EmbossUtils;
import com.nordedex.geneious.privateApi.emboss.FastaFileOutputListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class BackTranslateOperation extends DocumentOperation {

    /**
     * Radio choices held by BacktranslateOptions.typeOption; getSelectedValue compares the chosen
     * value against GENETIC_CODE to decide which combo box supplies the tool argument.
     */
    static final OptionValue GENETIC_CODE = new OptionValue("geneticCode", "Ambiguous back-translate (genetic code):",
            "<html>Back-translate using a genetic code. Ambiguous bases will be used<br>" +
                    "such that every possible codon is represented for each amino acid.</html>");
    static final OptionValue CODON_USAGE = new OptionValue("codonUsage", "Un-ambiguous back-translate (codon usage):",
            "<html>Back-translate using a codon usage table. The most frequently used<br>" +
                    "codon from the given organism will be used for each amino acid.</html>");

    public String getUniqueId() {
        return "com.nordedex.plugins.emboss.BackTranAmbigOperation";
    }

    /**
     * Genetic code choices. The name of the chosen value (for example "11") is passed verbatim
     * after -table to backtranambig, and the first entry is the default.
     */
    static final OptionValue[] GENETIC_CODES = {
            new OptionValue("0", "0: Standard"),
            new OptionValue("1", "1: Standard (with alternative initiation codons)"),
            new OptionValue("2", "2: Vertebrate Mitochondrial"),
            new OptionValue("3", "3: Yeast Mitochondrial"),
            new OptionValue("4", "4: Mold, Protozoan, Coelenterate Mitochondrial and Mycoplasma/Spiroplasma"),
            new OptionValue("5", "5: Invertebrate Mitochondrial"),
            new OptionValue("6", "6: Ciliate Macronuclear and Dasycladacean"),
            new OptionValue("9", "9: Echinoderm Mitochondrial"),
            new OptionValue("10", "10: Euplotid Nuclear"),
            new OptionValue("11", "11: Bacterial"),
            new OptionValue("12", "12: Alternative Yeast Nuclear"),
            new OptionValue("13", "13: Ascidian Mitochondrial"),
            new OptionValue("14", "14: Flatworm Mitochondrial"),
            new OptionValue("15", "15: Blepharisma Macronuclear"),
            new OptionValue("16", "16: Chlorophycean Mitochondrial"),
            new OptionValue("21", "21: Trematode Mitochondrial"),
            new OptionValue("22", "22: Scenedesmus obliquus"),
            new OptionValue("23", "23: Thraustochytrium Mitochondrial"),
    };

    private final static String DESCRIPTION = "Select one or more protein sequences to back-translate to DNA using the EMBOSS tool backtranambig or backtranseq";
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Back Translate...", DESCRIPTION).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.18).setProOnly(true);
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    /**
     * A fresh options object is built on every call, and the selected documents are not consulted.
     */
    public Options getOptions(AnnotatedPluginDocument... selectedDocument) throws DocumentOperationException {
        return new BacktranslateOptions();
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new BacktranslateOptions();
    }

    /**
     * Options panel with a vertical radio choice between the genetic code and codon usage combo
     * boxes. performOperation casts its options argument to this type, so it must be the object
     * this operation hands out.
     */
    @SuppressWarnings({"PublicInnerClass"})
    public class BacktranslateOptions extends Options {
        private final ComboBoxOption<OptionValue> codeOption;
        private final ComboBoxOption<OptionValue> tableOption;
        // Initialised as a field, so it is added before the two combo boxes that the constructor
        // adds and then attaches to it as dependents.
        private final RadioOption<OptionValue> typeOption = addRadioOption("type","",
                Arrays.asList(GENETIC_CODE, CODON_USAGE), GENETIC_CODE, Alignment.VERTICAL_ALIGN);

        public BacktranslateOptions() {
            super(BackTranslateOperation.class);
            codeOption = addComboBoxOption("code", "", GENETIC_CODES, GENETIC_CODES[0]);
            codeOption.setDescription("<html>Back-translate using a genetic code. Ambiguous bases will be used<br>" +
                    "such that every possible codon is represented for each amino acid.</html>");
            tableOption = addComboBoxOption("table", "", CodonUsageTables.TABLES, CodonUsageTables.TABLES[0]);
            tableOption.setDescription("<html>Back-translate using a codon usage table. The most frequently used<br>" +
                    "codon from the given organism will be used for each amino acid.</html>");
            // Each combo box is tied to one radio value, so only the box for the selected
            // back-translation type applies.
            typeOption.addDependent(GENETIC_CODE, codeOption, true);
            typeOption.addDependent(CODON_USAGE, tableOption, true);
            typeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        }

        // Returns the genetic code value when GENETIC_CODE is chosen and the table value for any
        // other choice; performOperation later tells the two apart only by whether the name
        // contains "cut".
        public OptionValue getSelectedValue() {
            if (typeOption.getValue().equals(GENETIC_CODE)) {
                return codeOption.getValue();
            } else {
                return tableOption.getValue();
            }
        }

        // Wraps the standard option panel in a BorderLayout, with a centred EMBOSS credit link
        // below it.
        @Override
        protected final JPanel createPanel() {
            JPanel superPanel = super.createPanel();
            JPanel toReturn = new JPanel(new BorderLayout(5, 5));
            toReturn.add(superPanel, BorderLayout.CENTER);
            JPanel footer = new JPanel(new FlowLayout());
            footer.add(createFooterComponent(true));
            toReturn.add(footer, BorderLayout.SOUTH);
            return toReturn;
        }
    }

    /**
     * Builds the EMBOSS homepage credit link; the flag is forwarded unchanged to
     * EmbossUtils.createLinkComponent.
     */
    private static JComponent createFooterComponent(boolean noFuzzWarning) {
        JComponent embossLink = EmbossUtils.createLinkComponent("<center><i>Based on the " + EmbossUtils.getEmbossHomepageLink() + " tools backtranambig and backtranseq.</i></center>",
                noFuzzWarning);
        return embossLink;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, true)
        };
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Characters handed to EmbossUtils.extractSequenceStrings, together with the protein
        // document class, when each input document's sequence strings are pulled out.
        List<Character> fuzzyCharacters = new ArrayList<Character>();
        fuzzyCharacters.add('?');
        fuzzyCharacters.add('O');

        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();

        // One progress subtask per input document, and inside each one subtask per extracted
        // sequence, so an alignment of five proteins spends a fifth of its document share on each
        // row.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            mainProgress.beginSubtask();
            Map<SequenceDocument, String> sequenceStrings = EmbossUtils.extractSequenceStrings(
                    new AnnotatedPluginDocument[]{annotatedDocument}, fuzzyCharacters, AminoAcidSequenceDocument.class);
            List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

            CompositeProgressListener subProgressForEachSequence = new CompositeProgressListener(mainProgress, sequenceStrings.size());
            for(Map.Entry<SequenceDocument, String> sequenceDocumentAndStringEntry : sequenceStrings.entrySet()) {
                String documentName;
                // An alignment contributes several sequences under one document, so its name is
                // used in the progress message and in the empty-sequence error.
                if(DocumentType.isAlignment(annotatedDocument)) {
                    documentName = annotatedDocument.getName(); // For alignments report progress using the alignment's name
                }
                else {
                    documentName = sequenceDocumentAndStringEntry.getKey().getName();
                }
                subProgressForEachSequence.beginSubtask("Back translating " + documentName);
                SequenceDocument sequenceDoc = sequenceDocumentAndStringEntry.getKey();
                String string = sequenceDocumentAndStringEntry.getValue();
                // An empty string, such as an alignment row made only of gaps, cannot be
                // back-translated and stops the whole operation with an exception.
                if(string.length() > 0) {
                    OptionValue selectedValue = ((BacktranslateOptions)options).getSelectedValue();
                    List<String> arguments = new ArrayList<String>();

                    final String toolName;
                    // A selected name containing "cut" is treated as a codon usage table and run
                    // through backtranseq with -cfile. Any other name, such as a genetic code
                    // number like "11", goes to backtranambig with -table.
                    if(selectedValue.getName().contains("cut")) {
                        // Back translate using a codon usage table
                        arguments.add("-cfile");
                        toolName = "backtranseq";
                    }
                    else {
                        // Back translate ambiguously using a genetic code
                        arguments.add("-table");
                        toolName = "backtranambig";
                    }
                    // The argument list ends as option, then table or code name, then -filter, for
                    // example "-table 11 -filter". The sequence string itself is passed separately
                    // to the runner as input.
                    arguments.add(selectedValue.getName());
                    arguments.add("-filter");
                    FastaFileOutputListener fastaOutputListener = new FastaFileOutputListener();

                    int exitCode = EmbossApplicationRunner.execute(EmbossToolsPlugin.class, toolName, arguments, string,
                                                                   options, fastaOutputListener, subProgressForEachSequence, true);

                    // Cancellation is checked on the caller's listener right after each tool run,
                    // and the operation then returns null rather than partial results.
                    if(progressListener.isCanceled()) {
                        return null;
                    }
                    // Any error text collected by the FASTA listener fails the operation even when
                    // the exit code is zero. It is checked before the exit code, so the tool's own
                    // message is reported first.
                    String errors = fastaOutputListener.getErrors();
                    if (errors.length() > 0) {
                        throw new DocumentOperationException(errors);
                    }

                    if (exitCode != 0) {
                        throw new DocumentOperationException("EMBOSS " + toolName + " could not open codon usage table.");
                    }

                    // Only the first sequence in the tool's FASTA output is used, since each run
                    // is given a single sequence.
                    CharSequence sequence = fastaOutputListener.getOutputSequences().get(0);

                    // The protein string may hold alignment gaps, and three gap characters per
                    // gapped residue keep the DNA aligned codon by codon; for example, protein
                    // "AB--C" and 9 bases give 15 characters.
                    sequence = insertAlignmentGaps(string, sequence);

                    // It is assumed throughout, that the alignment should have the same number of gaps as there are in the protein sequence.
                    DefaultNucleotideSequence newDoc = new DefaultNucleotideSequence(
                            sequenceDoc.getName() + " (back translated)",
                            (sequenceDoc.getDescription() != null ? sequenceDoc.getDescription() : sequenceDoc.getName()) + " back-translated with EMBOSS " + toolName,
                            sequence,
                            new Date()
                    );
                    // Annotations are copied onto the new document before it joins the results,
                    // with positions scaled from residues to codons.
                    copyAnnotations(sequenceDoc, newDoc);
                    results.add(newDoc);
                }
                else {
                    //case where you have an alignment with a gap consisting of nothing but all gaps.
                    throw new DocumentOperationException("Backtranslation cannot be performed on the zero length sequence: "+sequenceDoc.getName()+(DocumentType.isAlignment(annotatedDocument)?" in "+documentName:""));
                }

            }
            // Results are wrapped per input document, so a single sequence and an alignment each
            // yield their own result documents with the " (back translated)" suffix.
            toReturn.addAll(EmbossUtils.createResultsAnnotatedDocument(annotatedDocument, results, " (back translated)", true, false));
        }
        return toReturn;
    }

    /**
     * Inserts appropriate alignment gaps into the nucleotideSequence to line it up with the proteinSequence.
     *
     * @param proteinSequence An aligned protein sequence
     * @param nucleotideSequence An aligned nucleotide sequence that aligns with proteinSequence
     * @return nucleotideSequence with the appropriate gaps added to make it aligned by codon with proteinSequence
     * @throws IllegalArgumentException If the inserting the gaps would result in a sequence of the wrong length.
     * This will only happen if the number of gaps does not match between the 2 sequences.
     */
    static CharSequence insertAlignmentGaps(CharSequence proteinSequence, CharSequence nucleotideSequence) {
        //short circuit if nucleotide already has gaps
        if(CharSequenceUtilities.contains(nucleotideSequence, '-'))
            return nucleotideSequence;
        // Gap intervals are column ranges in the gapped protein; when there are none, the DNA
        // already lines up and is returned unchanged.
        List<Interval> gapIntervals = findGapIntervals(proteinSequence);
        if(gapIntervals.isEmpty())
            return nucleotideSequence;
        // Builds alternating chunks: the ungapped DNA before each gap, then "---" repeated once
        // per gapped column. alignmentLength counts the gap columns passed so far, so subtracting
        // it turns an alignment column into an ungapped residue index. Trace for "AB--C": the gap
        // spans columns 2 and 3, the first chunk is bases 0 to 6 (residues 0 and 1), then six gap
        // characters follow, and alignmentLength becomes 2 and previousEnd 4.
        List<CharSequence> elements = new ArrayList<CharSequence>(gapIntervals.size() + 1); // One more element than the gaps to represent initial chunk before first gap
        int alignmentLength = 0;
        int previousEnd = 0;
        for (Interval gap : gapIntervals) {
            // For a gap starting at column 0, the end index is toNucleotideIndex(-1, false), which
            // is 0, so the leading chunk is empty.
            elements.add(CharSequenceUtilities.subSequence(nucleotideSequence, toNucleotideIndex(previousEnd - alignmentLength, true), toNucleotideIndex(gap.getMin() - 1 - alignmentLength, false)));
            elements.add(CharSequenceUtilities.repeatedCharSequence("---", gap.getLength()));
            alignmentLength += gap.getLength();
            previousEnd = gap.getMaxExclusive();
        }
        // Continuing the "AB--C" trace, the residue index is 4 - 2 = 2, which is below 5, so bases
        // 6 to 9 are appended for the final residue C.
        if(previousEnd - alignmentLength < proteinSequence.length()) { // There is another section at the end
            elements.add(CharSequenceUtilities.subSequence(nucleotideSequence, toNucleotideIndex(previousEnd - alignmentLength, true), toNucleotideIndex(proteinSequence.length() - 1 - alignmentLength, false)));
        }
        CharSequence sequenceWithGaps = CharSequenceUtilities.concatenate(elements);
        // Each protein column must become exactly three characters, which is 15 for "AB--C"; any
        // mismatch between the gap count and the DNA length ends here.
        if(sequenceWithGaps.length() != proteinSequence.length() * 3) {
            throw new IllegalArgumentException("Nucleotide length + gaps should be equal to protein length x 3");
        }
        return sequenceWithGaps;
    }

    /**
     * Finds the regions of the sequence that contain gaps
     * @param sequence A sequence possibly containing gaps
     * @return A list of intervals that cover the gaps.  They will be in ascending order by start index.
     */
    static List<Interval> findGapIntervals(CharSequence sequence) {
        // Scans once, opening an interval at the first '-' of a run and closing it at the first
        // non-gap character after it. So "A--B-" yields [1,3) in the loop and [4,5) from the final
        // check for a run that reaches the end.
        List<Interval> gapIntervals = new ArrayList<Interval>();
        int intervalStart = -1;
        boolean inGap = false;
        for(int i=0; i<sequence.length(); i++) {
            if(sequence.charAt(i) == '-') {
                if(!inGap) {
                    intervalStart = i;
                }
                inGap = true;
            }
            else if(inGap) { // Code here will only run for the first character after the gap
                gapIntervals.add(new Interval(intervalStart, i));
                inGap = false;
            }
        }
        if(inGap) {
            gapIntervals.add(new Interval(intervalStart, sequence.length()));
        }
        return gapIntervals;
    }

    /**
     * Maps a residue index to the start of its codon, or to the exclusive end of its codon;
     * residue 2 gives 6 as a start and 9 as an end.
     */
    private static int toNucleotideIndex(int proteinPosition, boolean isStart) {
        return isStart ? proteinPosition * 3 : (proteinPosition + 1) * 3;
    }

    /**
     * Copies all annotations from the source sequence to the destination sequence
     * @param source the source sequence to copy annotations from
     * @param destination the destination sequence to copy annotations to
     */
    void copyAnnotations(SequenceDocument source, DefaultSequenceDocument destination) {
        // Annotations whose type counts as an editing annotation type are skipped; every other one
        // is translated and added to the destination.
        for(SequenceAnnotation annotation : source.getSequenceAnnotations()) {
            if(SequenceAnnotation.isEditingAnnotationType(annotation.getType())) continue;
            destination.addSequenceAnnotation(translateAnnotation(annotation));
        }

        // Tracks are copied only when the source has a track manager with at least one track. Each
        // copy gets a name made unique against the destination's tracks, and its annotations are
        // translated the same way as the main ones.
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(source);
        if (trackManager != null) {
            List<SequenceTrack> tracksToCopy = trackManager.getTracks();
            if (!tracksToCopy.isEmpty()) {
                SequenceTrack.Manager destinationTrackManager = destination.getTrackManager(false);
                for (SequenceTrack toCopy : tracksToCopy) {
                    SequenceTrack newTrack = new SequenceTrack(SequenceTrack.Manager.getUniqueTrackName(Collections.singletonList(destinationTrackManager), toCopy.getName()));
                    List<SequenceAnnotation> destinationAnnotations = new ArrayList<SequenceAnnotation>();
                    for (SequenceAnnotation annotation : toCopy.getSequenceAnnotations(ProgressListener.EMPTY)) {
                        destinationAnnotations.add(this.translateAnnotation(annotation));
                    }
                    newTrack.setAnnotations(destinationAnnotations);
                    destinationTrackManager.addTrack(newTrack);
                }
            }
        }
    }

    /**
     * Translates the annotation to the new sequence, mapping each amino acid position to its codon
     * @param source the protein annotation
     * @return the equivalent nucleotide annotation
     */
    SequenceAnnotation translateAnnotation(SequenceAnnotation source) {
        // The name, type and qualifiers are copied unchanged; only the intervals are rescaled.
        SequenceAnnotation destination = new SequenceAnnotation(source.getName(), source.getType());
        for(SequenceAnnotationQualifier qualifier : source.getQualifiers()) {
            destination.addQualifier(qualifier.getName(), qualifier.getValue());
        }
        for(SequenceAnnotationInterval interval : source.getIntervals()) {
            int startOffset = interval.getMinimumIndex();
            int endOffset = interval.getMaximumIndex();
            // Positions scale so that residue n becomes bases 3n-2 through 3n. For example, an
            // interval over residues 2 to 3 becomes bases 4 to 9, keeping the same direction and
            // truncation flags.
            destination.addInterval(new SequenceAnnotationInterval(startOffset * 3 - 2, endOffset * 3, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
        }
        return destination;
    }
}
