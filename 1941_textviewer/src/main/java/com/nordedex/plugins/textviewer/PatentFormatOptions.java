/*
 * Builds the settings for exporting a single alignment, sequences or sequence lists as rich
 * (HTML-styled) or plain text, and answers the exporter's questions about them. The constructor
 * inspects the documents once to fix the alphabet, alignment and oligo flags and a preference key.
 * It then adds either alignment highlighting or sequence display with nucleotide translation, then
 * layout and colour groups; the layout step reads fields the earlier steps set, so that order is
 * required. Change listeners keep dependent options enabled consistently. Translation and colour
 * regions are sorted into cached lists, which validation reuses to reject overlaps and partial
 * codons.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.options.ColorOption;
import com.nordedex.options.RangeOption;
import com.nordedex.options.RangeValue;
import com.nordedex.plugins.sequenceviewer.controls.HighlightWhat;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Getters read the live option values, so their answers follow the user's edits; only the two
 * sorted region lists are cached. Translation, highlight, wrap and codon-block options exist only
 * for the document kinds that build them, and many getters test the alphabet or alignment flag
 * first so they do not reach an option that was never created.
 */
public class PatentFormatOptions extends Options {

    // This list of sorted regions gets invalidated if any regions are changed
    private final List<Interval> sortedRegions = new ArrayList<>();
    /**
     * Filled by getSortedColouredRegions and handed back to callers directly, so every caller sees
     * the same list; it is cleared and refilled on each rebuild.
     */
    private final List<Pair<Interval, Color>> sortedColouredRegions = new ArrayList<>();
    /**
     * True means sortedColouredRegions matches the current colour entries. It starts false, and
     * the colour-region change listener and addColouredRegion set it false again, so the next
     * getSortedColouredRegions call rebuilds the list.
     */
    private final AtomicBoolean colourRegionsStale = new AtomicBoolean(false);
    /**
     * Same rule as colourRegionsStale, but for sortedRegions: getSortedRegions rebuilds while this
     * is false and sets it true afterwards; addRegion and the translation-region listener reset it
     * to false.
     */
    private final AtomicBoolean regionsStale = new AtomicBoolean(false);

    /**
     * Value of the alignment numbering combo box that selects reference (or consensus) numbering;
     * isReferenceNumbering compares the stored string against it.
     */
    static final String REFERENCE = "reference";

    private IntegerOption charsPerLineOption;
    /**
     * highlightOptions is built only for alignments and translationOptions only for nucleotide
     * non-alignment selections; both stay null otherwise.
     */
    private Options translationOptions, highlightOptions;
    private final Options layoutOptions;
    private final Options colourOptions;
    private final SequenceDocument.Alphabet alphabet;
    /**
     * True only when exactly one document is selected and it is an alignment.
     */
    private final boolean alignment;
    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int selectedSequenceIndex = -1;
    private Options sequenceOptions;
    private IntegerOption fontSizeOption, descriptionFontSizeOption;
    private BooleanOption colourRegionsOption;
    private static final String PLAIN_TEXT = "plainText", RICH_TEXT = "richText";
    private BooleanOption threeLetterCodesOption;
    private BooleanOption lowerCaseOption;
    /**
     * Number of decimal digits in the longest sequence length, used as the minimum left margin
     * (plus one) when left numbering is on; 0 when built without documents.
     */
    private final int numberWidth;
    private OptionValue completeValue;
    private OptionValue regionsValue;
    private ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private ComboBoxOption<TranslationOptions.FrameOptionValue> readingFrameOption;
    private BooleanOption translateOption;
    private MultipleOptions translationRegions;
    private MultipleOptions colourRegions;
    /**
     * Set only by addAlignmentOptions; a negative value means the alignment has no reference, and
     * the labels then read "Consensus". getContigReferenceIndex hides it for non-alignments.
     */
    private int contigReferenceIndex;
    private BooleanOption highlightOption;
    private BooleanOption wrapOption;
    private final boolean allOligos;
    private final boolean hasDocuments;
    /**
     * Total sequence count across the selection for non-alignments, or -1; buildDocumentKey only
     * checks whether it equals 1.
     */
    private final long numberOfSequences;
    private boolean validationEnabled = true;
    /**
     * Set once the Swing panel has been built through createPanel.
     */
    private boolean panelCreated = false;
    private final String USE_THREE_LETTER_CODES = "useThreeLetterCodes";
    private final String residueName;

    /**
     * With null documents only the format, layout and colour groups are built, and alphabet,
     * alignment and oligo flags stay empty or false.
     */
    public PatentFormatOptions(AnnotatedPluginDocument[] documents) {
        // The key is computed by a static helper because the instance fields it mirrors are not
        // yet assigned when the super constructor runs.
        super(PatentFormatOptions.class, computeDocumentKey(documents));
        this.alphabet = documents == null ? null : SequenceUtilities.getAlphabet(documents);
        this.alignment = documents != null && documents.length == 1 && DocumentType.isAlignment(documents[0]);
        // Any non-protein alphabet, including none, is labelled "Bases".
        residueName = isProtein() ? "Residues" : "Bases";
        // Without documents this is 0, so a left-number margin minimum becomes 1.
        this.numberWidth = documents == null ? 0 : computeNumberWidth(documents);
        this.hasDocuments = documents != null;
        // Oligo status only matters for nucleotide selections that are not alignments; one
        // non-oligo document makes it false.
        this.allOligos = hasDocuments && !alignment && SequenceDocument.Alphabet.NUCLEOTIDE.equals(alphabet) && areAllOligos(documents);
        this.numberOfSequences = hasDocuments && !alignment ? SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet) : -1;

        // Rich text is listed first and becomes the default.
        List<OptionValue> formatValues = Arrays.asList(new OptionValue(RICH_TEXT, "Rich text", "Formatted text that allows colored blocks and specified font sizes"),
                new OptionValue(PLAIN_TEXT, "Plain text", "Plain text with no colored blocks or different fonts"));
        beginAlignHorizontally();
        ComboBoxOption<OptionValue> formatOption = addComboBoxOption("richTextOption", "Format as:", formatValues, formatValues.get(0));
        endAlignHorizontally();

        // An alignment gets highlighting instead of sequence options; translation is only offered
        // for nucleotide sequences and lists.
        if(alignment) {
            addAlignmentOptions(documents[0]);
        } else {
            if (documents != null) {
                addSequenceOptions(documents);
                if (isNucleotide()) {
                    addTranslationOptions(documents);
                }
            }
        }

        // Must run after addAlignmentOptions and addTranslationOptions: createLayoutOptions reads
        // contigReferenceIndex, readingFrameOption, translateOption and translationOptions, which
        // those steps assign.
        layoutOptions = createLayoutOptions(documents);
        addCollapsibleChildOptions("layoutOptions", "Layout", "", layoutOptions, true, false);

        // createColourOptions registers its own collapsible group, so only the returned reference
        // is kept here.
        colourOptions = createColourOptions(documents);
        // Only alignments have a "useDots" option; for sequences this is null and the listener
        // ignores it.
        BooleanOption useDotsOption = highlightOptions == null ? null : (BooleanOption) highlightOptions.getOption("useDots");
        // Colour regions, font sizes and the dots choice only make sense in rich text; for
        // alignments the colour group additionally needs the "useDots" box checked.
        SimpleListener listener = () -> {
            boolean richText = isRichText();
            colourOptions.setEnabled(richText && (useDotsOption == null || (Boolean)useDotsOption.getValue()));
            if(useDotsOption != null) {
                useDotsOption.setEnabled(richText);
            }
            if(fontSizeOption != null) {
                fontSizeOption.setEnabled(richText);
            }
            if(descriptionFontSizeOption != null) {
                descriptionFontSizeOption.setEnabled(richText);
            }
        };
        formatOption.addChangeListener(listener);
        if(useDotsOption != null) {
            useDotsOption.addChangeListener(listener);
        }
        // Running the listener once makes the initial enabled states match the default format
        // without waiting for a change event.
        listener.objectChanged();
    }

    /**
     * Rebuilds the same key computeDocumentKey produced, from the fields the constructor stored.
     */
    String getDocumentKey() {
        return buildDocumentKey(hasDocuments, alignment, numberOfSequences, alphabet, allOligos);
    }

    /**
     * Checks the document class only, so no document has to be loaded.
     */
    private static boolean areAllOligos(AnnotatedPluginDocument[] documents1) {
        return Stream.of(documents1).allMatch(doc -> OligoSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()));
    }

    /**
     * Repeats the constructor's derivations (alignment, alphabet, oligo and sequence-count checks)
     * on the raw array, because it has to run before those fields exist.
     */
    private static String computeDocumentKey(final AnnotatedPluginDocument[] documents) {
        boolean hasDocuments = documents != null;
        boolean alignment = hasDocuments && documents.length == 1 && DocumentType.isAlignment(documents[0]);
        SequenceDocument.Alphabet alphabet = hasDocuments ? SequenceUtilities.getAlphabet(documents) : null;
        boolean allOligos = hasDocuments && !alignment && SequenceDocument.Alphabet.NUCLEOTIDE.equals(alphabet) && areAllOligos(documents);
        return buildDocumentKey(hasDocuments, alignment, hasDocuments && !alignment ? SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet) : -1, alphabet, allOligos);
    }

    /**
     * Examples: one nucleotide alignment gives "nucalign", a single protein sequence
     * "protseqsingle", several oligos "oligolist", and two nucleotide sequences that are not all
     * oligos "nucseqlist".
     */
    private static String buildDocumentKey(boolean hasDocuments, boolean alignment, long numberOfSequences, SequenceDocument.Alphabet alphabet, boolean allOligos) {
        if(hasDocuments) {
            String prefix = alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ? "nuc" : "prot";
            if(alignment) {
                return  prefix + "align";
            } else if(numberOfSequences == 1) {
                if(allOligos) {
                    return  "oligosingle";
                } else {
                    return prefix + "seqsingle";
                }
            } else {
                if(allOligos) {
                    return "oligolist";
                } else {
                    return prefix + "seqlist";
                }
            }
        }
        // Without documents the key is empty and the alphabet is never read.
        return "";
    }

    /**
     * Returns a range option starting at 1 whose upper end is the longest length in the selection,
     * optionally trimmed so the span is a whole number of lengthMultiple units.
     */
    private static RangeOption createRangeOption(String name, AnnotatedPluginDocument[] documents, final SequenceDocument.Alphabet alphabet, int lengthMultiple) {
        int minLength = 1;
        int maxLength = Integer.MAX_VALUE;
        if(documents != null) {
            // For an alignment the column count comes from its length field, or from the first
            // sequence when the field is missing.
            if (documents.length == 1 && DocumentType.isAlignment(documents[0])) {
                Object sequenceLength = documents[0].getFieldValue(DocumentField.SEQUENCE_LENGTH);
                // The stored field avoids loading the alignment.
                if(sequenceLength != null) {
                    maxLength = (Integer)sequenceLength;
                } else {
                    try {
                        SequenceAlignmentDocument align = (SequenceAlignmentDocument)documents[0].getDocument();
                        // An empty alignment yields an upper bound of 0.
                        if(align.getNumberOfSequences() == 0) {
                            maxLength = 0;
                        } else {
                            maxLength = align.getSequence(0).getSequenceLength();
                        }
                    } catch (DocumentOperationException e) {
                        Log.warning("Failed to get maximum sequence length for document: " + documents[0].getName());
                    }
                }
            } else {
                // For sequences and lists, the largest length over all documents wins; a document
                // that fails to load contributes 0.
                maxLength = 0;
                for (AnnotatedPluginDocument document : documents) {
                    int length = 0;
                    try {
                        length = getMaxSequenceLength(document, alphabet);
                    } catch (DocumentOperationException e) {
                        Log.warning("Failed to get maximum sequence length for document: " + document.getName());
                    }
                    maxLength = Math.max(maxLength, length);
                }
            }
            // Values below 1 only log a warning; the trim below is skipped for them as for 1.
            if(lengthMultiple < 1) {
                Log.warning("Length multiple must be >= 1, will be ignored.");
            }
            // Example with lengthMultiple 3 and maxLength 100: the span 1..100 is 100 long, 100 %
            // 3 = 1, so maxLength becomes 99 and the range holds exactly 33 codons. Spans shorter
            // than the multiple are left as they are.
            if(lengthMultiple > 1 && maxLength - minLength + 1 >= lengthMultiple) {
                maxLength = maxLength - (maxLength - minLength + 1) % lengthMultiple;
            }
        }
        // The same span serves as both the allowed bounds and the initial value; with null
        // documents that is 1 to Integer.MAX_VALUE.
        RangeValue range = new RangeValue(minLength, maxLength);
        return new RangeOption(name, "", "", "",
                new RangeValue(minLength, maxLength), range, false);
    }

    /**
     * Prefers the stored length field (maximum length for lists, sequence length otherwise) and
     * only loads the document when that field is not an Integer.
     */
    private static int getMaxSequenceLength(AnnotatedPluginDocument document, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        boolean isSequenceList = SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
        Object sequenceLength = isSequenceList ? document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH) : document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
        if(sequenceLength instanceof Integer) {
            return (Integer)sequenceLength;
        } else {
            List<? extends SequenceDocument> sequences;
            if (isSequenceList) {
                SequenceListDocument sequenceList= (SequenceListDocument) document.getDocument();
                // Lists can hold both kinds of sequence; only those matching the selection's
                // alphabet are measured.
                List<? extends SequenceDocument> sequenceDocuments = alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
                // A summary provider gives the maximum ungapped length without walking every
                // sequence; the long result is clamped to Integer.MAX_VALUE before the cast.
                if(sequenceDocuments instanceof SequenceListSummary.Provider) {
                    long length = ((SequenceListSummary.Provider)sequenceDocuments).getSummary().getSequenceLengthsExcludingGaps().getMax();
                    if(length > Integer.MAX_VALUE) {
                        return Integer.MAX_VALUE;
                    }
                    return (int)length;
                }
                sequences = sequenceDocuments;
            } else {
                sequences = Collections.singletonList((SequenceDocument)document.getDocument());
            }
            // An empty list leaves max at 0.
            int max = 0;
            for (SequenceDocument sequence : sequences) {
                max = Math.max(max, sequence.getSequenceLength());
            }

            return max;
        }
    }

    /**
     * Formats each channel as two lowercase hex digits, for example Color(88, 88, 90) becomes
     * "#58585a" and white becomes "#ffffff"; alpha is dropped.
     */
    private static String colorToHex(Color color) {
        return String.format("#%02x%02x%02x",
                color.getRed(),
                color.getGreen(),
                color.getBlue());
    }

    /**
     * Stops at the first sequence with a non-null, non-empty description; an empty list gives
     * false.
     */
    private static boolean hasDescriptions(List<? extends SequenceDocument> seqs) {
        for (SequenceDocument seq : seqs) {
            if (seq.getDescription() != null && !seq.getDescription().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the layout group: line length, margin, numbering sides, residue and codon spacing and
     * the ruler, wiring listeners between them and, for nucleotides, to the translation options
     * created earlier.
     */
    private Options createLayoutOptions(AnnotatedPluginDocument[] documents1) {

        Options options =  new Options(PatentFormatOptions.class);
        // Defaults to 60 per line, allowed 10 to 1000.
        charsPerLineOption = options.addIntegerOption("charsPerLine", residueName + " per line:", 60, 10, 1000);

        // Alignments start with a margin wide enough for the sequence names; everything else
        // starts at 0. Range 0 to 100.
        final IntegerOption marginOption = options.addIntegerOption("margin", "Left-hand margin:", alignment ? getMarginWidth(documents1[0], contigReferenceIndex >= 0) : 0, 0, 100);
        // Only alignments can turn wrapping off; getEffectiveCharsPerLine then ignores the line
        // length.
        if(alignment) {
            // The default value of the margin option depends on the document, so we can't restore the preference
            marginOption.setRestorePreferenceApplies(false);

            wrapOption = options.addBooleanOption("wrap", "Wrap alignment", true);
            //noinspection unchecked
            wrapOption.addDependent(charsPerLineOption, true, true);
        }

        final BooleanOption leftOption;
        int width = GuiUtilities.getScaledValue(100);
        // Alignments get no left or below numbering checkboxes, so setNumbering and
        // createNumberingSides must tolerate those options being absent.
        options.beginAlignHorizontally((isNucleotide() && !alignment) ? "Number nucleotides on:" : "Numbering on:", false);
        if(alignment) {
            leftOption = null;
        } else {
            leftOption = options.addBooleanOption(getNumberingOptionName("left", false), "Left", false);
            leftOption.setPreferredWidth(width);
        }
        // Right-hand numbering is the only side turned on by default.
        options.addBooleanOption(getNumberingOptionName("right", false), "Right", true).setPreferredWidth(width);
        BooleanOption above = options.addBooleanOption(getNumberingOptionName("above", false), "Above", false);
        above.setPreferredWidth(width);
        if(!alignment) {
            options.addBooleanOption(getNumberingOptionName("below", false), "Below", false).setPreferredWidth(width);
        }
        options.endAlignHorizontally();

        // The combo box label says "Consensus" when the alignment has no reference (index -1) and
        // "Reference" otherwise; it is tied to the "Above" checkbox.
        if(alignment) {
            List<OptionValue> numberingStyleOptions = Arrays.asList(new OptionValue("alignment", "Alignment"), new OptionValue(REFERENCE, contigReferenceIndex == -1 ? "Consensus" : "Reference"));
            ComboBoxOption<OptionValue> alignmentNumbering = options.addComboBoxOption("alignmentNumbering", "Numbering:", numberingStyleOptions, numberingStyleOptions.get(0));

            //noinspection unchecked
            above.addDependent(alignmentNumbering, true);
        }

        // Translation numbering only exists for nucleotide non-alignments, where
        // addTranslationOptions has already created readingFrameOption, translateOption and
        // translationOptions.
        if(isNucleotide() && !alignment) {
            // Translation number options
            options.beginAlignHorizontally("Number translation on:", false);
            // Each translation numbering box is given false as its disabled value, so when
            // disabled it adds no numbering in createNumberingSides.
            BooleanOption leftTranslation = options.addBooleanOption(getNumberingOptionName("left", true), "Left", false);
            leftTranslation.setDisabledValue(false);
            leftTranslation.setPreferredWidth(width);
            BooleanOption rightTranslation = options.addBooleanOption(getNumberingOptionName("right", true), "Right", false);
            rightTranslation.setDisabledValue(false);
            rightTranslation.setPreferredWidth(width);
            BooleanOption belowTranslation = options.addBooleanOption(getNumberingOptionName("below", true), "Below",false);
            belowTranslation.setDisabledValue(false);
            belowTranslation.setPreferredWidth(width);
            options.endAlignHorizontally();

            // Translation numbering is editable only for a complete-sequence translation with a
            // real reading frame.
            SimpleListener numberingLayoutListener = () -> {
                boolean showTranslation;
                if (isCompleteSelected()) {
                    showTranslation = !readingFrameOption.getValue().equals(TranslationOptions.FrameOptionValue.NONE);
                } else {
                    showTranslation = false;
                    // In regions mode the "Below" translation box is disabled but takes true as
                    // its disabled value; when translation is off that value is false.
                    belowTranslation.setDisabledValue(isRegionsSelected());
                }
                leftTranslation.setEnabled(showTranslation);
                rightTranslation.setEnabled(showTranslation);
                belowTranslation.setEnabled(showTranslation);
            };

            // Either kind of left numbering needs room for numberWidth digits plus a separating
            // space.
            SimpleListener marginListener = () -> {
                boolean showDna = (Boolean) leftOption.getValue();
                boolean showAa = (Boolean) leftTranslation.getValue();
                // Example: longest sequence 12345 gives numberWidth 5, so the margin minimum rises
                // to 6 while left numbers are on and falls back to 0 when both are off.
                marginOption.setMinimum(showDna || showAa ? numberWidth + 1 : 0);
            };
            leftOption.addChangeListener(marginListener);
            leftTranslation.addChangeListener(marginListener);

            readingFrameOption.addChangeListener(numberingLayoutListener);
            translationOptions.getOption("completeSequenceOrRegions").addChangeListener(numberingLayoutListener);
            translateOption.addChangeListener(numberingLayoutListener);
            numberingLayoutListener.objectChanged();
        } else if(!alignment) {
            //noinspection unchecked
            leftOption.addChangeListener(() -> marginOption.setMinimum((Boolean) leftOption.getValue() ? numberWidth + 1 : 0));
        }

        // The label reads "Separate sites:" for alignments and "Separate bases:" or "Separate
        // residues:" otherwise.
        String description = isAlignment() ? "sites" : residueName.toLowerCase();
        options.beginAlignHorizontally("Separate " + description + ":", false);
        // On by default except for alignments; disabled it counts as off.
        BooleanOption residueBlocksOption = options.addBooleanOption("residueBlocks", isNucleotide() && !isAlignment() ? "Untranslated regions." : "", !alignment);
        residueBlocksOption.setDisabledValue(false);
        // Block size defaults to 10 and cannot exceed the current line length; the listener below
        // keeps that bound when the line length changes.
        IntegerOption blockSize = options.addIntegerOption("blockSize", "Spaces every", 10, 1, charsPerLineOption.getValue());
        blockSize.setUnits(description);
        //noinspection unchecked
        residueBlocksOption.addDependent(blockSize, true, false);
        options.endAlignHorizontally();

        // The codon row shares the residue row's layout and always spaces translated stretches in
        // threes.
        if(isNucleotide() && !alignment) {
            options.beginAlignHorizontally("", false);
            codonBlocksOption = options.addBooleanOption("codonBlocks", "<html>Translated regions.&emsp;Spaces every 3 bases</html>", true);
            options.endAlignHorizontally();
            Option completeSequenceOrRegions = translationOptions.getOption("completeSequenceOrRegions");

            // With a complete-sequence translation, spacing follows codons and the residue box is
            // off; in regions mode codon spacing is fixed (disabled value true) and residue
            // spacing is editable for the untranslated parts.
            SimpleListener codonBlocksListener = () -> {
                residueBlocksOption.setEnabled(!isCompleteSelected());
                boolean noReadingFrame;
                if(isCompleteSelected()) {
                    // If there is no reading frame, then we shouldn't show blocks for codons
                    codonBlocksOption.setDisabledValue(false);
                    noReadingFrame = readingFrameOption.getValue().equals(TranslationOptions.FrameOptionValue.NONE);
                    codonBlocksOption.setEnabled(!noReadingFrame);
                    residueBlocksOption.setEnabled(false);
                } else { //regions
                    // isRegionsSelected is false when translation is off, so the codon box then
                    // reports false.
                    codonBlocksOption.setDisabledValue(isRegionsSelected());
                    codonBlocksOption.setEnabled(false);
                    residueBlocksOption.setEnabled(true);
                }
            };
            completeSequenceOrRegions.addChangeListener(codonBlocksListener);
            translateOption.addChangeListener(codonBlocksListener);
            readingFrameOption.addChangeListener(codonBlocksListener);
            codonBlocksListener.objectChanged();
        }

        // Lowering the line length clamps the block size first, then the maximum. Example: line
        // length 12 with block size 20 sets block size to 12 and its maximum to 12.
        charsPerLineOption.addChangeListener(() -> {
            Integer max = charsPerLineOption.getValue();
            if((Integer)blockSize.getValue() > max) {
                blockSize.setValue(max);
            }
            blockSize.setMaximum(max);
        });

        options.beginAlignHorizontally("", false);
        BooleanOption ruler = options.addBooleanOption("ruler", "Show ruler", false);
        ruler.setDisabledValue(false);
        options.endAlignHorizontally();

        // The ruler is only available when no residue or codon blocks are shown
        SimpleListener li = () -> ruler.setEnabled(!(boolean)residueBlocksOption.getValue() && !(codonBlocksOption != null && translateOption.getValue() && codonBlocksOption.getValue()));
        residueBlocksOption.addChangeListener(li);
        if (codonBlocksOption != null) {
            codonBlocksOption.addChangeListener(li);
        }
        if (translateOption != null) {
            translateOption.addChangeListener(li);
        }

        // Run once to set the ruler's initial state from the defaults.
        li.objectChanged();

        return options;

    }

    /*
     * Default left margin for an alignment: wide enough for the longest sequence name (and "Consensus" when there is
     * no reference), at most 50. Large alignments or failures to load use 20.
     */
    private int getMarginWidth(AnnotatedPluginDocument document, boolean selectionActive) {
        // Non-alignments need no name column.
        if(!DocumentType.isAlignment(document)) {
            return 0;
        }
        // The count comes from the stored field, so large alignments are never loaded.
        int numberOfSequences = (Integer)document.getFieldValue(DocumentField.SEQUENCE_COUNT);
        if(numberOfSequences < 1000) {
            try {
                SequenceAlignmentDocument align = (SequenceAlignmentDocument) document.getDocument();
                // With a reference there is no consensus row, so the "Consensus" label width (9)
                // is not reserved.
                int max = selectionActive ? 0 : "Consensus".length();
                for (SequenceDocument seq : align.getSequences()) {
                    max = Math.max(max, seq.getName().length());
                }
                // Example: no reference and names of at most 12 characters give 13; a reference
                // and names of 4 characters give 5.
                return Math.min(max + 1, 50);
            } catch (DocumentOperationException e) {
                Log.warning("Failed to load document");
            }
        }

        return 20;

    }

    /**
     * Created only for nucleotide non-alignments; null otherwise, which the ruler listener and
     * isCodonBlocksShown rely on.
     */
    private BooleanOption codonBlocksOption;

    /**
     * Builds the optional list of coloured regions, each with a range, a colour and an overlap
     * warning, and registers it as a collapsible group on this object.
     */
    private Options createColourOptions(AnnotatedPluginDocument[] documents1) {
        Options colourOptions = new Options(PatentFormatOptions.class);
        colourOptions.setHorizontallyCompact(true);

        // Off by default and never restored from preferences, so each export starts without
        // colouring.
        colourRegionsOption = colourOptions.addBooleanOption("colourRegions", "Regions to color:", false);
        colourRegionsOption.setDisabledValue(false);
        colourRegionsOption.setRestorePreferenceApplies(false);

        // Each entry is a HighlightRegionOptions whose range covers the longest sequence in the
        // selection.
        colourRegions = colourOptions.addMultipleOptions("rangeOptionsMultiple", new HighlightRegionOptions(documents1, alphabet), false);
        refreshMultipleOptions(colourRegions);

        // Recomputes every entry's overlap warning whenever any colour region changes.
        colourRegions.addChangeListener(() -> {
            //invalidate the cached regions (see comment for sortedRegions)
            colourRegionsStale.set(false);

            // The cache flag was cleared just above so the call below actually sorts indicesToSort
            // in place; without that, the cached list would come back and the indices would stay
            // unsorted.
            List<Options> allColouredRegions = colourRegions.getValues();

            // After the sort, indicesToSort.get(i) is the original entry index of the i-th sorted
            // region, which is how each warning reaches the right row.
            List<Integer> indicesToSort = IntStream.range(0, allColouredRegions.size()).boxed().collect(Collectors.toList());
            // When rich text or region colouring is off, the list is empty and no warning is
            // changed.
            List<Pair<Interval, Color>> sortedColouredRegions = getSortedColouredRegions(indicesToSort);

            // Tracks the stretch covered so far; after an overlap it shrinks to the part between
            // the old end and the new end, so a later region is flagged only if it reaches into
            // that stretch.
            Interval maxInterval = null;
            for (int i = 0; i < sortedColouredRegions.size(); i++) {
                int originalIndex = indicesToSort.get(i);
                Interval currentInterval = sortedColouredRegions.get(i).getItemA();
                boolean intersectsPrevious = maxInterval != null && currentInterval.intersects(maxInterval);
                if (intersectsPrevious) {
                    if (maxInterval.getMaxExclusive() < currentInterval.getMaxExclusive()) {
                        maxInterval = new Interval(maxInterval.getMaxExclusive(), currentInterval.getMaxExclusive());
                    }
                } else {
                    maxInterval = currentInterval;
                }
                ((HighlightRegionOptions) allColouredRegions.get(originalIndex)).setWarningVisible(intersectsPrevious);
            }
        });
        // The region list is editable only while the "Regions to color:" box is checked.
        SimpleListener colourListener = () -> colourRegions.setEnabled((Boolean) colourRegionsOption.getValue());
        colourRegionsOption.addChangeListener(colourListener);
        colourListener.objectChanged();


        addCollapsibleChildOptions("colourSequencesOptions", "Sequence colors", "", colourOptions, true, true);

        return colourOptions;
    }

    /**
     * Builds options with no documents, so only format, layout and colour groups exist.
     */
    PatentFormatOptions() {
        this(null);
    }

    /**
     * Adds name, description, case and three-letter or reverse-complement choices for
     * non-alignment selections.
     */
    private void addSequenceOptions(AnnotatedPluginDocument[] documents) {
        sequenceOptions = addChildOptions("sequenceOptions", "", "");
        int halfWidePreferredOptionWidth = GuiUtilities.getScaledValue(250);
        BooleanOption showSequenceNameOption = sequenceOptions.addBooleanOption("showName", "Sequence name", true);
        showSequenceNameOption.setPreferredWidth(halfWidePreferredOptionWidth);

        // The font size accompanies the name checkbox and is shown only while names are shown;
        // range 10 to 72.
        fontSizeOption = sequenceOptions.addIntegerOption("fontSize", "", 12, 10, 72);
        fontSizeOption.setDescription("Font size for sequence names");
        showSequenceNameOption.addDependent(fontSizeOption, true, true);

        // Starts true so that if the sequences cannot be loaded the description options stay
        // visible.
        boolean hasDescriptions = true;
        try {
            // Loads every sequence in the selection to look for any description.
            hasDescriptions = hasDescriptions(SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY));
        } catch (DocumentOperationException e) {
            Log.warning("Failed to check for descriptions: " + e.getMessage());
        }

        BooleanOption showSequenceDescriptionOption = sequenceOptions.addBooleanOption("showDescription", "Sequence description", false);
        showSequenceDescriptionOption.setPreferredWidth(halfWidePreferredOptionWidth);
        showSequenceDescriptionOption.setDisabledValue(false);

        this.descriptionFontSizeOption = sequenceOptions.addIntegerOption("descripFontSize", "Description font size:", 12, 10, 72);
        descriptionFontSizeOption.setDescription("Font size for sequence description");
        showSequenceDescriptionOption.addDependent(descriptionFontSizeOption, true, true);

        // When no sequence has a description, the box and its font size are hidden and the box
        // reports its disabled value, false.
        showSequenceDescriptionOption.setEnabled(hasDescriptions);
        showSequenceDescriptionOption.setVisible(hasDescriptions);
        descriptionFontSizeOption.setVisible(hasDescriptions);

        // getCase reads this box's enabled state, so anything that disables it switches the export
        // to AsIs.
        lowerCaseOption = sequenceOptions.addBooleanOption("case", "Display " + residueName.toLowerCase() + " using lower case", false);
        lowerCaseOption.setPreferredWidth(halfWidePreferredOptionWidth);
        lowerCaseOption.addDependent(sequenceOptions.addLabel(""), true, true);
        // Proteins outside alignments offer three-letter codes; every other alphabet, including
        // none, offers the reverse complement instead.
        if(isProtein() && !alignment) {
            threeLetterCodesOption = sequenceOptions.addBooleanOption("useThreeLetterCodes", "Three letter amino acids", false);
            threeLetterCodesOption.setPreferredWidth(halfWidePreferredOptionWidth);
            // Ties the lower-case box to the three-letter choice; getCase then returns AsIs
            // whenever this dependency leaves the box disabled.
            threeLetterCodesOption.addDependent(lowerCaseOption, false, false);
            threeLetterCodesOption.addDependent(sequenceOptions.addLabel(""), true, true);
        } else {
            BooleanOption showReverseComplement = sequenceOptions.addBooleanOption("showReverseComplement", "Show reverse complement", false);
            showReverseComplement.setPreferredWidth(halfWidePreferredOptionWidth);
            showReverseComplement.addDependent(sequenceOptions.addLabel(""), true, true);
        }
    }

    /**
     * Adds lower case and the highlight group for one alignment and records its reference index
     * before the layout step needs it.
     */
    private void addAlignmentOptions(AnnotatedPluginDocument alignment) {
        // The alignment has to be loaded to read its reference index; a load failure is thrown as
        // a RuntimeException.
        SequenceAlignmentDocument asd = (SequenceAlignmentDocument)alignment.getDocumentOrThrow(RuntimeException.class);
        this.contigReferenceIndex = asd.getContigReferenceSequenceIndex();
        // Five shared choices, plus transitions and transversions for nucleotides only, hence
        // capacity 7 or 5.
        List<HighlightWhat> optionValues = new ArrayList<>(isNucleotide() ? 7 : 5);
        Stream.of(HighlightWhat.AGREEMENTS, HighlightWhat.DIFFERENCES, HighlightWhat.DISAGREEMENTS,
                HighlightWhat.ALL, HighlightWhat.NONE).forEach(optionValues::add);
        if(isNucleotide()) {
            optionValues.add(HighlightWhat.TRANSITIONS);
            optionValues.add(HighlightWhat.TRANSVERSIONS);
        }

        lowerCaseOption = this.addBooleanOption("case", "Display " + residueName.toLowerCase() + " using lower case", false);

        highlightOptions = new Options(PatentFormatOptions.class);
        highlightOptions.beginAlignHorizontally();
        highlightOptions.addLabel("").setFillHorizontalSpace(true);
        String label = "<html><i>Non-highlighted " + residueName.toLowerCase() + " will be represented as dots</i></html>";
        Option highlightDotsInfo = highlightOptions.addLabel(label);
        highlightDotsInfo.setEnabled(false);
        highlightOptions.endAlignHorizontally();
        // Disagreements is the default highlight choice.
        ComboBoxOption<HighlightWhat> residuesToHighlight = highlightOptions.addComboBoxOption("residuesToShow", "Highlight (show):", optionValues, HighlightWhat.DISAGREEMENTS);
        Option toReference = highlightOptions.addLabel("to " + (contigReferenceIndex >= 0 ? "Reference" : "Consensus"));
        residuesToHighlight.addLayoutDependent(toReference);
        // The "to Reference/Consensus" label only applies to comparisons, so it is disabled for
        // NONE and ALL, and also when highlighting is off because getHighlightWhat then returns
        // null. highlightOption is assigned further down; the listener only fires after
        // construction.
        residuesToHighlight.addChangeListener(() -> {
            HighlightWhat what = getHighlightWhat();
            toReference.setEnabled(what != null && !what.equals(HighlightWhat.NONE) && !what.equals(HighlightWhat.ALL));
        });

        // isShowingResidues returns the inverse of this box, and setUseDots stores the inverse of
        // its argument.
        BooleanOption useDotsOption = highlightOptions.addBooleanOption("useDots", "Use dots", false);
        // While highlighting is off the box reads true, which the constructor's listener treats as
        // permitting colour options.
        useDotsOption.setDisabledValue(true);
        // The italic hint is shown only while the box is checked; otherwise the label holds a
        // single space.
        useDotsOption.addChangeListener(() -> highlightDotsInfo.setValue(useDotsOption.getValue() ? label : " "));

        // Highlighting is on by default and the whole highlight group depends on it.
        highlightOption = this.addBooleanOption("highlightBases", "Highlight " + residueName.toLowerCase(), true);
        addChildOptions("alignmentOptions", "Highlight " + residueName.toLowerCase(), "", highlightOptions, true);
        //noinspection unchecked
        highlightOption.addChildOptionsDependent(highlightOptions, true, true);
    }

    /**
     * Adds the "Show translation" group: three-letter codes, genetic code, whole-sequence frame or
     * specified regions, each region with a range and a reverse flag.
     */
    private void addTranslationOptions(AnnotatedPluginDocument[] documents1) {
        translateOption = addBooleanOption("translate", "Show translation", false);
        translationOptions = addChildOptions("translationOptions", "Show translation", "");
        translationOptions.setVerticallyCompact(true);

        // Shares the field with the protein three-letter option; only one of the two paths runs
        // for a given selection.
        threeLetterCodesOption = translationOptions.addBooleanOption("useThreeLetterCodes", "Three letter amino acids", false);
        translationOptions.addLabel(" ").setPreferredHeight(GuiUtilities.getScaledValue(10));

        List<GeneticCodeOption> geneticCodes = GeneticCodeOption.getAll();
        // A genetic code shared by every document that has one becomes the default; none or
        // conflicting codes fall back to the first listed code.
        GeneticCode geneticCode = getGeneticCodeFromDocuments(documents1);
        geneticCodeOption = translationOptions.addComboBoxOption("geneticCode", "Genetic code:", geneticCodes, geneticCode == null ? geneticCodes.get(0) : new GeneticCodeOption(geneticCode));
        // Never restored from preferences, so the documents' own code is not overridden by a
        // remembered one.
        geneticCodeOption.setRestorePreferenceApplies(false);

        // Next we add the region options
        // We add the following structure:
        //"Region to translate:
        //        - Complete Sequence
        //        - Reading frame: [combo box]
        //        - Specified regions:
        //           > [ rangeOption ]
        //           > [ rangeOption ]
        //           > ...
        translationOptions.beginAlignHorizontally();
        translationOptions.endAlignHorizontally();

        // These two values are compared by equals in isCompleteSelected and isRegionsSelected.
        completeValue = new OptionValue("complete", "Complete sequence:");
        regionsValue = new OptionValue("regions", "Specified regions:");
        // Complete sequence is the default, which makes isCompleteSelected true once translation
        // is switched on.
        RadioOption completeSequenceOrRegions = translationOptions.addRadioOption("completeSequenceOrRegions", "Region to translate:", Arrays.asList(completeValue, regionsValue), completeValue, Options.Alignment.VERTICAL_ALIGN);

        // Reading frame
        List<TranslationOptions.FrameOptionValue> readingFrames = new ArrayList<>(7);
        // Seven frames in this order: forward 1 to 3, reverse 1 to 3, then NONE; forward frame 1
        // is the default.
        IntStream.rangeClosed(1, 3).forEach(i -> readingFrames.add(new TranslationOptions.FrameOptionValue(i, false, null)));
        IntStream.rangeClosed(1, 3).forEach(i -> readingFrames.add(new TranslationOptions.FrameOptionValue(i, true, null)));
        readingFrames.add(TranslationOptions.FrameOptionValue.NONE);

        // The reading frame applies only to the complete-sequence choice.
        readingFrameOption = translationOptions.addComboBoxOption("readingFrameOption", "Reading Frame:", readingFrames, readingFrames.get(0));
        //noinspection unchecked
        completeSequenceOrRegions.addDependent(completeValue, readingFrameOption, true);

        // Set up region options
        OptionsWithWarningLabel rangeOptions = new OptionsWithWarningLabel(PatentFormatOptions.class);
        rangeOptions.setHorizontallyCompact(true);

        rangeOptions.beginAlignHorizontally();
        // Indent the region options to the level of the radio button
        rangeOptions.addLabel(" ").setPreferredWidth(GuiUtilities.getScaledValue(SystemUtilities.isWindows() ? 59 : SystemUtilities.isMac() ? 41 : 67));
        try {
            // The length of the first document bounds the CDS range; a null length (for example on
            // a list) makes createCdsRangeOption return null.
            Integer maxLength = (Integer)documents1[0].getFieldValue(DocumentField.SEQUENCE_LENGTH);
            // Only the first document is searched for a CDS to seed the first region.
            RangeOption range = createCdsRangeOption("region", maxLength, findFirstCds(documents1[0]));
            // Without a usable CDS the range covers the longest sequence, trimmed to whole codons
            // (multiple 3).
            if(range == null) {
                range = createRangeOption("region", documents1, alphabet, 3);
            }
            // Region ranges and their reverse flags are never restored from preferences, because
            // they depend on the current documents.
            range.setRestorePreferenceApplies(false);
            rangeOptions.addCustomOption(range);
            rangeOptions.addBooleanOption("reverseRegion", "reverse", false).setRestorePreferenceApplies(false);
            rangeOptions.addLabel("").setPreferredWidth(GuiUtilities.getScaledValue(5));
            rangeOptions.addWarningLabel();
        } catch (DocumentOperationException e) {
            // The option-building code is not allowed to throw checked exceptions, so load
            // failures surface as runtime exceptions.
            throw new RuntimeDocumentOperationException(e);
        }
        rangeOptions.endAlignHorizontally();
        Options multipleRegionsOptions = translationOptions.addChildOptions("regionsOptions", "", "");
        // rangeOptions is the template for each region row in the list.
        translationRegions = multipleRegionsOptions.addMultipleOptions("regionsToTranslate", rangeOptions, false);

        refreshMultipleOptions(translationRegions);
        // Recomputes every region row's warning on each change: a row is flagged when its length
        // is not a whole number of codons or when it overlaps an earlier region in start order.
        translationRegions.addChangeListener(() -> {
            regionsStale.set(false); //invalidate the cached regions (see comment for sortedRegions)
            List<Options> allRegions = translationRegions.getValues();

            List<Integer> indicesToSort = IntStream.range(0, allRegions.size()).boxed().collect(Collectors.toList());
            List<Interval> sortedRegions = getSortedRegions(indicesToSort);

            Interval maxInterval = null;
            for (int i = 0; i < sortedRegions.size(); i++) {
                Interval currentInterval = sortedRegions.get(i);
                // Example: a region of 10 bases gives 10 % 3 = 1 and is flagged even with no
                // overlap.
                boolean intersectsPrevious = currentInterval.getLength() % 3 != 0;
                // Sorted by start, so each region only needs comparing with the stretch tracked
                // from earlier regions; on overlap the tracked stretch moves to the tail between
                // the old and new ends.
                if (maxInterval != null && currentInterval.intersects(maxInterval)) {
                    intersectsPrevious = true;
                    if (maxInterval.getMaxExclusive() < currentInterval.getMaxExclusive()) {
                        maxInterval = new Interval(maxInterval.getMaxExclusive(), currentInterval.getMaxExclusive());
                    }
                } else {
                    maxInterval = currentInterval;
                }
                // getSortedRegions sorted indicesToSort in place, so this maps the sorted position
                // back to the row it came from. When regions mode is off the list is empty and no
                // warning changes.
                int originalIndex = indicesToSort.get(i);
                ((OptionsWithWarningLabel) allRegions.get(originalIndex)).setWarningVisible(intersectsPrevious);
            }
        });

        //noinspection unchecked
        completeSequenceOrRegions.addDependent(regionsValue, multipleRegionsOptions, true);
        //noinspection unchecked
        translateOption.addChildOptionsDependent(translationOptions, true, true);
    }

    /**
     * Only the first option of the first entry is rewritten with its own string value; an empty
     * list is left untouched.
     */
    private void refreshMultipleOptions(MultipleOptions multipleOptions) {
        multipleOptions.setAllowPreferenceRestorationEvenIfSetValueCalled(false);
        List<Options> optionsList = multipleOptions.getValues();
        if (!optionsList.isEmpty()) {
            // Re-apply the first option's current value
            Option optionToRefresh = optionsList.get(0).getOptions().get(0);
            optionToRefresh.setValueFromString(optionToRefresh.getValueAsString());
        }
    }

    /**
     * Returns the genetic code shared by all documents that name one, null when none names a code
     * or two differ. Example: codes A, none, A give A; A then B gives null.
     */
    private static GeneticCode getGeneticCodeFromDocuments(AnnotatedPluginDocument[] documents) {
        GeneticCode geneticCode = null;
        for (AnnotatedPluginDocument document : documents) {
            String codeString = (String)document.getFieldValue(DocumentField.GENETIC_CODE_FIELD);
            if(codeString != null) {
                // Documents without the field are skipped and do not break agreement.
                GeneticCode thisCode = GeneticCode.valueOf(codeString);
                if(geneticCode == null) {
                    geneticCode = thisCode;
                } else {
                    if(thisCode != null && !thisCode.equals(geneticCode)) {
                        return null;
                    }
                }
            }
        }
        return geneticCode;
    }

    /**
     * Null unless the selection is nucleotide and translation is on; the alphabet test comes first
     * so protein selections never read the translation options.
     */
    public GeneticCode getGeneticCode() {
        return (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && translateOption.getValue()) ? geneticCodeOption.getValue().getGeneticCode() : null;
    }

    /**
     * Returns -1 unless translation is on for a nucleotide selection; in regions mode the frame
     * combo is disabled but still read.
     */
    public int getReadingFrame() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && translateOption.getValue() ? readingFrameOption.getValue().getFrame() : -1;
    }

    public boolean isReverseFrame() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && translateOption.getValue() ? readingFrameOption.getValue().isReverse() : false;
    }

    /**
     * Only a complete-sequence translation can have no reading frame.
     */
    public boolean isNoReadingFrame() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && isCompleteSelected() && readingFrameOption.getValue().equals(TranslationOptions.FrameOptionValue.NONE);
    }

    /**
     * Translated and protein text group 5 residues, nucleotide text 10.
     */
    public int getDefaultBlockSize(boolean forTranslation) {
        return forTranslation || isProtein() ? 5 : 10;
    }

    /**
     * Set by the first addRegion or addColouredRegion call; that first call fills the list's
     * existing entry and later calls append a new one. Both methods share this flag.
     */
    private AtomicBoolean hasRegions = new AtomicBoolean(false);
    void addRegion(Interval region) {
        if(hasRegions.getAndSet(true)) {
            translationRegions.addValue(false);
        }
        List<Options> regionsList = translationRegions.getValues();
        // Stored 1-based and inclusive: an interval with minimum 0 and exclusive maximum 9 becomes
        // the range 1 to 9.
        regionsList.get(regionsList.size() - 1).setValue("region", new RangeValue(region.getMin() + 1, region.getMaxExclusive()));
        // Left-directed intervals tick the reverse box instead of swapping the range ends.
        if(region.isDirectedLeft()) {
            regionsList.get(regionsList.size() - 1).setValue("reverseRegion", Boolean.toString(true));
        }
        regionsStale.set(false); //invalidate the cached regions
    }

    /**
     * Colouring is switched on first so the added region takes part in getSortedColouredRegions.
     */
    void addColouredRegion(Interval interval, Color colour){
        assert TestGeneious.isRunningTest() : "This should only be called in test code.";

        this.colourRegionsOption.setValue(true);
        if(hasRegions.getAndSet(true)) {
            this.colourRegions.addValue(false);
        }
        List<Options> rangeOptionsList = this.colourRegions.getValues();
        Options currentRangeOptions = rangeOptionsList.get(rangeOptionsList.size() - 1);

        // Converted to the 1-based inclusive form the range option uses, as in addRegion.
        currentRangeOptions.setValue("regionToColour", new RangeValue(interval.getFrom() + 1, interval.getToExclusive()));
        currentRangeOptions.setValue("regionColour", colour);
        this.colourRegionsStale.set(false); //invalidate the cached regions
    }

    /**
     * Get the regions selected for translation, sorted by start (longer regions first on equal starts).
     *
     * @param rangeIndices Which regions need to be returned, or null for all available regions
     * @return a list of {@link Interval} in sorted order.
     * <b>Note:</b> parameter {@code rangeIndices} is sorted.
     */
    public synchronized List<Interval> getSortedRegions(List<Integer> rangeIndices) {
        // Returns translation regions sorted by start with longer ones first on ties, rebuilding
        // only when the cache flag is false. On a rebuild the given index list is sorted in place,
        // and the returned list is the shared cache itself, not a copy.
        if (!isRegionsSelected()) {
            return Collections.emptyList();
        }
        // Regions only matter in regions mode; otherwise an immutable empty list comes back and
        // the cache is untouched.
        if (!regionsStale.get()) { //the cached list is out of date, rebuild it
            List<Options> translationRangeOptions = translationRegions.getValues();

            // A null argument means every entry, indexed 0 to n-1.
            if (rangeIndices == null) {
                rangeIndices = IntStream.range(0, translationRangeOptions.size()).boxed().collect(Collectors.toList());
            }

            // Every entry is converted so indices refer into allRegions, even when rangeIndices
            // names only some of them.
            List<Interval> allRegions = translationRangeOptions.stream().map(currentRegionToTranslateOptions -> {
                RangeValue currentRegionOptionValue = (RangeValue) ((RangeOption) currentRegionToTranslateOptions.getOption("region")).getValue();
                Interval currentInterval = currentRegionOptionValue.toInterval();
                // Reversed regions become reversed intervals; the sort below uses getMin and
                // getLength.
                boolean currentIntervalIsReversed = (Boolean) ((BooleanOption)(currentRegionToTranslateOptions.getOption("reverseRegion"))).getValue();
                if (currentIntervalIsReversed) {
                    currentInterval = currentInterval.reverse();
                }
                return currentInterval;
            }).collect(Collectors.toList());
            // Example: regions with starts 10, 1, 10 and lengths 10, 4, 20 at indices 0, 1, 2 sort
            // to 1, 2, 0.
            rangeIndices.sort((o1, o2) -> {
                Interval i1 = allRegions.get(o1);
                Interval i2 = allRegions.get(o2);
                if (i1.getMin() == i2.getMin()) { //put longer intervals first
                    return -Integer.compare(i1.getLength(), i2.getLength());
                }
                return Integer.compare(i1.getMin(), i2.getMin()); //otherwise order by start
            });
            sortedRegions.clear();
            for (Integer sortedRegionIndex : rangeIndices) {
                this.sortedRegions.add(allRegions.get(sortedRegionIndex));
            }
            // When the cache is marked current, later calls return it unchanged and ignore their
            // rangeIndices argument.
            this.regionsStale.set(true); //update cache
        }
        return this.sortedRegions;
    }

    /**
     * Get color options' selections for the text export, sorted by start (longer regions first on equal starts).
     *
     * @param rangeIndices Which regions need to be returned, or null for all available regions
     * @return a list of {@link Interval} to colours in sorted order.
     */
    public synchronized List<Pair<Interval, Color>> getSortedColouredRegions(List<Integer> rangeIndices) {
        // Same contract as getSortedRegions, but for colour entries; an empty list comes back when
        // the format is plain text or colouring is unchecked.
        if (!isRichText() || !(Boolean)this.colourRegionsOption.getValue()){
            return Collections.emptyList();
        }
        if (!this.colourRegionsStale.get()) { //the cached list is out of date, rebuild it
            List<Options> translationRangeOptions = colourRegions.getValues();

            if (rangeIndices == null) {
                rangeIndices = IntStream.range(0, translationRangeOptions.size()).boxed().collect(Collectors.toList());
            }

            // Each entry yields its range as an interval paired with its chosen colour.
            List<Pair<Interval, Color>> allRegions = translationRangeOptions.stream()
                    .map(opt ->  {
                        RangeValue range = (RangeValue) ((RangeOption) opt.getOption("regionToColour")).getValue();
                        Color color = ((ColorOption) (Object) opt.getOption("regionColour")).getValue();
                        return new Pair<>(range.toInterval(), color);
                    }).collect(Collectors.toList());
            rangeIndices.sort((o1, o2) -> {
                Interval i1 = allRegions.get(o1).getKey();
                Interval i2 = allRegions.get(o2).getKey();
                if (i1.getMin() == i2.getMin()) { //put longer intervals first
                    return -Integer.compare(i1.getLength(), i2.getLength());
                }
                return Integer.compare(i1.getMin(), i2.getMin()); //otherwise order by start
            });
            sortedColouredRegions.clear();
            rangeIndices.forEach(i -> sortedColouredRegions.add(allRegions.get(i)));
            this.colourRegionsStale.set(true); //update cache
        }
        return this.sortedColouredRegions;
    }

    /**
     * Only an alignment with wrapping turned off gets Integer.MAX_VALUE, meaning one line per
     * sequence.
     */
    public int getEffectiveCharsPerLine() {
        if(wrapOption != null && !wrapOption.getValue()) {
            return Integer.MAX_VALUE;
        }

        return charsPerLineOption.getValue();
    }

    /**
     * Turns wrapping on for alignments, otherwise the new value would be ignored by
     * getEffectiveCharsPerLine.
     */
    void setCharsPerLine(int charsPerLine) {
        if(wrapOption != null) {
            wrapOption.setValue(true);
        }
        charsPerLineOption.setValue(charsPerLine);
    }

    /**
     * Returns -1 when residue spacing is off.
     */
    public int getResidueBlockSize() {
        if ((Boolean) ((BooleanOption) layoutOptions.getOption("residueBlocks")).getValue()) {
            return (Integer) ((IntegerOption) layoutOptions.getOption("blockSize")).getValue();
        }
        return -1;
    }

    /**
     * Nucleotide-only; with a complete-sequence translation and frame NONE no codon spacing
     * applies, otherwise the box value or its disabled value (true in regions mode, false with
     * translation off) decides.
     */
    public boolean isCodonBlocksShown() {
        if(isNucleotide()) {
            //noinspection SimplifiableIfStatement
            if (isNoReadingFrame()) {
                return false;
            }
            return codonBlocksOption.getValue();
        } else {
            return false;
        }
    }

    boolean isProtein() {
        return SequenceDocument.Alphabet.PROTEIN.equals(alphabet);
    }

    public boolean isNucleotide() {
        return SequenceDocument.Alphabet.NUCLEOTIDE.equals(alphabet);
    }

    public boolean isAlignment() {
        return alignment;
    }

    /**
     * Numbering for the translation row: proteins use their sequence numbering, a
     * complete-sequence translation uses the translation checkboxes, regions mode always numbers
     * below, and no translation means none.
     */
    public NumberingSides getNumberingSides() {
        if(isProtein()) {
            return getSequenceNumbering();
        }
        if(isCompleteSelected()) {
            return createNumberingSides(true);
        }
        if(isRegionsSelected()) {
            return NumberingSides.BELOW_ONLY;
        }
        return NumberingSides.NONE;
    }

    public NumberingSides getSequenceNumbering() {
        return createNumberingSides(false);
    }

    /**
     * Sets the sequence or the translation numbering boxes; sides that have no option for this
     * document kind are skipped.
     */
    void setNumbering(boolean left, boolean right, boolean above, boolean below, boolean translationOptions) {
        Option<?, ?> option = layoutOptions.getOption(getNumberingOptionName("left", translationOptions));
        if(option != null) {
            option.setValueFromString(Boolean.toString(left));
        }
        option = layoutOptions.getOption(getNumberingOptionName("right", translationOptions));
        if(option != null) {
            option.setValueFromString(Boolean.toString(right));
        }
        option = layoutOptions.getOption(getNumberingOptionName("above", translationOptions));
        if(option != null) {
            option.setValueFromString(Boolean.toString(above));
        }
        option = layoutOptions.getOption(getNumberingOptionName("below", translationOptions));
        if(option != null) {
            option.setValueFromString(Boolean.toString(below));
        }
    }

    /**
     * Example: ("left", false) gives "leftNumbers", ("below", true) gives
     * "belowNumberstranslation".
     */
    private String getNumberingOptionName(String side, boolean translationOptions) {
        return side + "Numbers" + (translationOptions ? "translation" : "");
    }

    /**
     * A side whose option was never created counts as off.
     */
    private NumberingSides createNumberingSides(boolean translation) {
        BooleanOption leftOption = (BooleanOption) layoutOptions.getOption(getNumberingOptionName("left", translation));
        boolean left = leftOption != null && (Boolean)leftOption.getValue();
        leftOption = (BooleanOption) layoutOptions.getOption(getNumberingOptionName("right", translation));
        boolean right = leftOption != null && (Boolean)leftOption.getValue();
        leftOption = (BooleanOption) layoutOptions.getOption(getNumberingOptionName("above", translation));
        boolean above = leftOption != null && (Boolean)leftOption.getValue();
        leftOption = (BooleanOption) layoutOptions.getOption(getNumberingOptionName("below", translation));
        boolean below = leftOption != null && (Boolean)leftOption.getValue();

        return new NumberingSides(left, right, above, below);
    }

    public int getLeftMargin() {
        return (Integer) ((IntegerOption) layoutOptions.getOption("margin")).getValue();
    }

    public int getNumberWidth() {
        return numberWidth;
    }

    /**
     * Compares stored strings, so it works whether the value was set by the combo box or by
     * setRichText.
     */
    public boolean isRichText() {
        return RICH_TEXT.equals(getOption("richTextOption").getValueAsString());
    }

    /**
     * Highlighted text is white on a dark grey; both go into the CSS ".hlt" rule.
     */
    private final Color backgroundColour = new Color(88, 88, 90), foregroundColour = Color.white;

    /**
     * Builds the HTML head with the style rules for names (h2), descriptions (h3), unused text,
     * the monospace sequence block and highlights.
     */
    public String getCssHeader() {
        final int defaultFontSize = 12;
        // Alignments and option sets without sequence options have no font size options, so 12 is
        // used.
        int fontSize = fontSizeOption == null ? defaultFontSize : (Integer)fontSizeOption.getValue();
        int descripFontSize = descriptionFontSizeOption == null ? defaultFontSize : descriptionFontSizeOption.getValue();
        String css = "<head><style>\nh2 {font-size: " + fontSize + "px;}\n" +
                "h3 {font-size: " + descripFontSize + "px;}\n" +
                ".unused {color: #A9A9A9;}\n" +
                ".sequence {white-space:pre; font-family: monospace; font-size: " + defaultFontSize + "}\n" +
                String.format(".hlt {color:%s; background-color:%s;}", colorToHex(foregroundColour), colorToHex(backgroundColour))+"</style></head>\n";
        return css;
    }

    /**
     * Reads stored length fields only, so no document is loaded; documents missing the field are
     * skipped.
     */
    private int computeNumberWidth(AnnotatedPluginDocument[] documents1) {
        int largestNumber = 0;
        for (AnnotatedPluginDocument document : documents1) {
            if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                Integer max = (Integer)document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
                if(max != null) {
                    largestNumber = Math.max(largestNumber, max);
                }
            } else {
                Integer length = (Integer)document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if(length != null) {
                    largestNumber = Math.max(largestNumber, length);
                }
            }
        }
        // Example: longest length 12345 gives 5; when no length is found the result is 1, the
        // width of "0".
        return String.valueOf(largestNumber).length();
    }

    /**
     * A disabled lower-case box means the text keeps its original case.
     */
    public Case getCase() {
        if(lowerCaseOption.isEnabled()) {
            return lowerCaseOption.getValue() ? Case.Lower : Case.Upper;
        } else {
            return Case.AsIs;
        }
    }
    enum Case {
        Upper, Lower, AsIs
    }

    /**
     * False when no three-letter option was created, such as for alignments.
     */
    public boolean isThreeLetterCodes() {
        return threeLetterCodesOption != null && threeLetterCodesOption.getValue();
    }

    void enableThreeLetterCodes() {
        threeLetterCodesOption.setValue(true);
    }

    public Case getDefaultCase() {
        return Case.AsIs;
    }

    /**
     * True only for a nucleotide non-alignment with translation on and "Specified regions" chosen;
     * false whenever translation is off, so it and isCompleteSelected are never both true.
     */
    private boolean isRegionsSelected() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && !isAlignment() && translateOption.getValue() && regionsValue.equals(translationOptions.getValue("completeSequenceOrRegions"));
    }

    boolean isCompleteSelected() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && !isAlignment() && translateOption.getValue() && completeValue.equals(translationOptions.getValue("completeSequenceOrRegions"));
    }

    /**
     * Returns the CDS annotation whose first interval starts earliest, skipping annotations
     * without intervals; null for non-sequence documents or when there is no CDS.
     */
    static SequenceAnnotation findFirstCds(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            Optional<SequenceAnnotation> cds = SequenceUtilities.getAnnotationsOfType((SequenceDocument) doc.getDocument(), "CDS", true)
                    .stream()
                    .filter(annotation -> annotation.getNumberOfIntervals() > 0)
                    .min(Comparator.comparingInt(annotation -> annotation.getInterval(0).getFrom()));
            if (cds.isPresent()) {
                return cds.get();
            }
        }
        return null;
    }

    /**
     * Builds a region option spanning the CDS's first interval within 1 to docMax; null when
     * either the annotation or the length is missing, so the caller falls back to
     * createRangeOption.
     */
    static RangeOption createCdsRangeOption(String name, Integer docMax, SequenceAnnotation annotation) {
        if(annotation == null || annotation.getNumberOfIntervals() < 1) {
            return null;
        }
        if(docMax == null) {
            return null;
        }
        SequenceAnnotationInterval interval = annotation.getInterval(0);
        int min = interval.getMinimumIndex();
        int max = interval.getMaximumIndex();
        RangeValue range = new RangeValue(min, max);
        return new RangeOption(name, "", "", "",
                new RangeValue(1, docMax), range, false);
    }

    /**
     * Switches translation and, only when turning it on, selects regions mode; turning it off
     * leaves the radio choice as it was.
     */
    void setTranslateRegions(boolean translate) {
        translateOption.setValue(translate);
        if(translate) {
            translationOptions.setValue("completeSequenceOrRegions", regionsValue);
        }

    }

    void setTranslateComplete(boolean translate) {
        translateOption.setValue(translate);
        if(translate) {
            translationOptions.setValue("completeSequenceOrRegions", completeValue);
        }

    }
    /**
     * Empties the cached list without changing regionsStale, so a cache marked current returns the
     * emptied list.
     */
    void clearSortedRegions() {
        assert TestGeneious.isRunningTest() : "This method is only meant to be used in tests!";
        this.sortedRegions.clear();
    }

    void clearSortedColouredRegions() {
        assert TestGeneious.isRunningTest() : "This method is only meant to be used in tests!";
        this.sortedColouredRegions.clear();
    }

    public int getSelectedSequenceIndex() {
        return selectedSequenceIndex;
    }

    public void setSelectedSequenceIndex(int selectedSequenceIndex) {
        this.selectedSequenceIndex = selectedSequenceIndex;
    }

    public boolean isRulerShown() {
        return (Boolean) ((BooleanOption) layoutOptions.getOption("ruler")).getValue();
    }

    /**
     * Restores the region list to its defaults, then adds one region per annotation interval.
     */
    public void setRegionsFromAnnotations(List<SequenceAnnotationInterval> intervals) {
        translationRegions.restoreDefaults();
        sortedRegions.clear();
        // Resetting the flag makes the first interval fill the restored entry instead of appending
        // after it.
        hasRegions.getAndSet(false);
        for (SequenceAnnotationInterval interval : intervals) {
            addRegion(interval.asInterval());
        }
    }

    /**
     * Only alignments have the numbering combo; everything else returns false.
     */
    public boolean isReferenceNumbering() {
        Option<?, ?> numbering = layoutOptions.getOption("alignmentNumbering");
        return numbering != null && numbering.getValueAsString().equals(REFERENCE);
    }

    void setShowName(boolean showName) {
        sequenceOptions.getOption("showName").setValueFromString(Boolean.toString(showName));
    }

    /**
     * Alignments always show names and never descriptions or a reverse complement, whatever the
     * stored options hold.
     */
    public boolean isShowName() {
        if(isAlignment()) {
            return true;
        }
        return ((BooleanOption)sequenceOptions.getOption("showName")).getValue();
    }

    public boolean isShowDescription() {
        if(isAlignment()) {
            return false;
        }
        return ((BooleanOption)sequenceOptions.getOption("showDescription")).getValue();
    }

    public boolean isShowReverseComplement() {
        if(isAlignment()) {
            return false;
        }
        return ((BooleanOption)sequenceOptions.getOption("showReverseComplement")).getValue();
    }
    private void applyRichTextPreset() {
        if(isAlignment()) {
            return;
        }
        sequenceOptions.setValue("showName", true);
        sequenceOptions.setValue("showDescription", false);
        threeLetterCodesOption.setValue(false);
        if(isNucleotide()) {
            translateOption.setValue(false);
            lowerCaseOption.setValue(false);
            sequenceOptions.setValue("showReverseComplement", false);
        }
        charsPerLineOption.setValue(60);
        layoutOptions.setValue("ruler", true);
        layoutOptions.setStringValue("number", "without");
        layoutOptions.setValue("margin", 5);
        layoutOptions.setValue("residueBlocks", false);
        layoutOptions.setValue("belowNumbers", false);
        layoutOptions.setValue("leftNumbers", true);
        layoutOptions.setValue("rightNumbers", true);
    }

    private void applyPlainTextPreset() {
        if(isAlignment()) {
            return;
        }
        sequenceOptions.setValue("showName", false);
        sequenceOptions.setValue("showDescription", false);
        threeLetterCodesOption.setValue(true);
        if(isNucleotide()) {
            translateOption.setValue(false);
            lowerCaseOption.setValue(false);
            sequenceOptions.setValue("showReverseComplement", false);
            charsPerLineOption.setValue(60);
        } else {
            charsPerLineOption.setValue(16);
        }
        layoutOptions.setValue("ruler", false);
        layoutOptions.setValue("margin", 0);
        layoutOptions.setValue("residueBlocks", true);
        layoutOptions.setValue("blockSize", isProtein() ? 1 : 10);
        layoutOptions.setValue("belowNumbers", isProtein());
        layoutOptions.setValue("leftNumbers", false);
        layoutOptions.setValue("rightNumbers", isNucleotide());
    }

    /**
     * Runs the base checks, then the left margin, colour overlaps and translation regions; any
     * rejection shows a dialog and returns false so the user can edit.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }
        // Numbers on the left need a left margin of at least numberWidth + 1
        if((createNumberingSides(false).left || createNumberingSides(true).left) && getLeftMargin() < numberWidth + 1) {
            // Example: numberWidth 4 and margin 3 prompt here. The user can suppress this prompt
            // through its "don't show again" key; continuing lets the export proceed with the
            // narrow margin value still set.
            if(!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>The left margin is set to " + getLeftMargin() +
                            ", which is too narrow to fit sequence numbers on the left.</b>" +
                            "<br/><br/>If you continue, the left margin width will be increased automatically to fit the numbering." +
                            " Alternatively, press 'Cancel' to go back and either uncheck 'Left margin' numbering, or else increase the margin size." +
                            "</html>",
                    "Left Margin Too Narrow",
                    null,
                    Dialogs.DialogIcon.INFORMATION,
                    "adjustLeftMarginAutomatically")) {
                return false;
            }
            
        }
        // Colour regions are only used in rich text, so plain text skips this check.
        if(isRichText()) {
            // Catch overlapping regions
            Interval previousColour = null;
            // Because the list is sorted by start, any two overlapping regions imply an overlap
            // between some region and its predecessor, so comparing neighbours is enough.
            for (Pair<Interval, Color> current : getSortedColouredRegions(null)) {
                if(previousColour != null && previousColour.intersects(current.getItemA())) {
                    Dialogs.showMessageDialog(buildOverlapMessage(previousColour, current.getItemA(), "color", "colored"), "Colored Regions Overlap", null, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
                previousColour = current.getItemA();
            }
        }

        // With translation off or set to the complete sequence there are no regions to check.
        if(!isRegionsSelected()) {
            return true;
        }
        List<Interval> regions = getSortedRegions(null);
        Interval previous = null;
        for (Interval region : regions) {
            // Example: a region 1 to 10 is 10 bases, 10 % 3 = 1, so it is rejected; the dialog
            // shows 1-based positions.
            if(region.getLength() % 3 != 0) {
                Dialogs.showMessageDialog("<html><b>Regions to translate must be multiples of 3.</b><br>" +
                        "<br>The selected region " + (region.getFrom() + 1) + " - " + region.getToExclusive() + " is not a multiple of 3." +
                        " Only regions containing complete codons can be translated</html>", "Translation Region Not Multiple of 3", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }

            if(previous != null  && previous.intersects(region)) {
                Dialogs.showMessageDialog(buildOverlapMessage(previous, region, "translate", "translated"), "Translation Regions Overlap", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            previous = region;

        }
        return true;
    }

    /**
     * Fills the verb and past participle into a shared message, for example "translate" and
     * "translated".
     */
    private String buildOverlapMessage(Interval r1, Interval r2, String methodNameVerb, String methodNamePast) {
        return String.format("<html><b>Some regions overlap.</b>" +
                "<br><br>The regions you've selected to %s %s and %s overlap. Only non-overlapping regions can be %s.</html>", methodNameVerb, formatIntervalRange(r1),
                formatIntervalRange(r2), methodNamePast);
    }

    /**
     * Shows 1-based inclusive ends: minimum 0 and exclusive maximum 30 print as "1 -> 30".
     */
    private String formatIntervalRange(Interval interval) {
        return String.format("%d -> %d", interval.getMin() + 1, interval.getMaxExclusive());
    }

    /**
     * Non-alignments return -1 even though the field keeps its default there.
     */
    public int getContigReferenceIndex() {
        return alignment ? contigReferenceIndex : -1;
    }

    /**
     * Null unless this is an alignment with highlighting on.
     */
    public HighlightWhat getHighlightWhat() {
        if(alignment && isHighlightEnabled()) {
            return (HighlightWhat) ((ComboBoxOption) highlightOptions.getOption("residuesToShow")).getValue();
        }
        return null;
    }

    /**
     * Highlighting is switched on first so the chosen value is actually returned by
     * getHighlightWhat.
     */
    void setHighlightWhat(HighlightWhat what) {
        highlightOption.setValue(true);
        highlightOptions.setValue("residuesToShow", what);
    }

    /**
     * Stores the inverse of the argument; isShowingResidues inverts again, so setUseDots(x) makes
     * isShowingResidues return x.
     */
    void setUseDots(boolean useDots) {
        highlightOption.setValue(true);
        highlightOptions.setValue("useDots", !useDots);
    }

    public boolean isShowingResidues() {
        return !(Boolean) ((BooleanOption) highlightOptions.getOption("useDots")).getValue();
    }

    public boolean isHighlightEnabled() {
        return highlightOption.getValue();
    }

    void setHighlightEnabled(boolean highlightEnabled) {
        highlightOption.setValue(highlightEnabled);
    }


    void setRichText(boolean b) {
        getOption("richTextOption").setValueFromString(b ? RICH_TEXT : PLAIN_TEXT);
    }

    /**
     * Stored and returned here only; nothing shown in this class reads it.
     */
    boolean isValidationEnabled() {
        return validationEnabled;
    }

    void setValidationEnabled(boolean validationEnabled) {
        this.validationEnabled = validationEnabled;
    }

    @Override
    protected JPanel createPanel() {
        // The flag is set only after the base class has built the panel.
        JPanel panel = super.createPanel();
        panelCreated = true;
        return panel;
    }

    boolean isPanelCreated() {
        return panelCreated;
    }

    /**
     * Immutable record of which sides carry position numbers; the two constants cover the fixed
     * regions-mode and no-numbering cases.
     */
    static class NumberingSides {
        static NumberingSides BELOW_ONLY = new NumberingSides(false, false, false, true);
        static NumberingSides NONE = new NumberingSides(false, false, false, false);
        final boolean left, right, above, below;

        NumberingSides(boolean left, boolean right, boolean above, boolean below) {
            this.left = left;
            this.right = right;
            this.above = above;
            this.below = below;
        }
    }

    /**
     * Option group that can show a warning icon beside its controls; the region listeners toggle
     * it to flag overlapping or partial-codon regions.
     */
    public static class OptionsWithWarningLabel extends Options {
        private final LabelOption warningLabel;

        /**
         * @param c the base class for this set of options
         */
        OptionsWithWarningLabel(Class c) {
            super(c);
            // The label exists from construction but only joins the group when addWarningLabel is
            // called, so setWarningVisible is safe either way.
            this.warningLabel = new LabelOptionSerializable("warningLabel", "");
            // The icon is set in both constructors, including after restoring from XML.
            warningLabel.setIcon(StandardIcons.warning.getIcons().getIcon(16));
        }

        /**
         * Adds the (initially hidden) warning label to these options
         */
        protected void addWarningLabel() {
            // Hidden until a region listener decides the row needs a warning.
            addCustomOption(warningLabel);
            warningLabel.setVisible(false);
        }

        /**
         * This exists to deserialize the options
         * This constructor is expected to generate instances with {@link #warningLabel} already filled in (not null)
         */
        OptionsWithWarningLabel(Element e) throws XMLSerializationException {
            super(e);
            // Depends on the saved XML containing an option named "warningLabel", which
            // addWarningLabel put there.
            this.warningLabel = (LabelOption)getOption("warningLabel");
            warningLabel.setIcon(StandardIcons.warning.getIcons().getIcon(16));
        }

        void setWarningVisible(boolean visible) {
            warningLabel.setVisible(visible);
        }

        boolean isWarningVisible() {
            return warningLabel.isVisible();
        }
    }

    /**
     * One colour-region row: the range to colour, a colour chooser defaulting to dark red (170, 0,
     * 0) and the overlap warning.
     */
    static class HighlightRegionOptions extends OptionsWithWarningLabel {
        HighlightRegionOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        public HighlightRegionOptions(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) {
            super((Class) null);
            this.setHorizontallyCompact(true);
            this.beginAlignHorizontally();
            // A length multiple of 1 means no trimming, so the range reaches the longest sequence.
            RangeOption regionToHighlight = createRangeOption("regionToColour", documents, alphabet, 1);
            // Ranges depend on the current documents, so they are never restored from preferences.
            regionToHighlight.setRestorePreferenceApplies(false);
            this.addCustomOption(regionToHighlight);
            this.addColorChooserOption("regionColour", "Select color", new Color(170,0,0));
            this.addLabel("").setPreferredWidth(GuiUtilities.getScaledValue(5));
            this.addWarningLabel();
            this.endAlignHorizontally();
        }
    }

    /**
     * A label option whose value is saved with the {@link Options} xml
     */
    public static class LabelOptionSerializable extends LabelOption {
        protected LabelOptionSerializable(Element e) throws XMLSerializationException {
            super(e);
        }

        public LabelOptionSerializable(String name, String label) {
            super(name, label);
        }

        /**
         * @return true so that the value is saved
         */
        public boolean shouldSaveValue() {
            // Returning true makes the label's value part of the saved XML, which the XML
            // constructor of OptionsWithWarningLabel relies on to find the label again.
            return true;
        }
    }
}
