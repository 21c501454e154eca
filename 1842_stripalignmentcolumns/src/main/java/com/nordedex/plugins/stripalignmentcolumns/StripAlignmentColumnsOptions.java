/*
 * Builds the dialog options for masking or stripping alignment sites and turns the user's choices
 * into a WhatToStripOptionValue that yields a per-site SiteFilter. The constructor links a results
 * radio (annotate as Masked, or save a stripped copy) to a site-selection radio whose choices show
 * child panels: a content combo with a gap percentage, codon checkboxes, a masked-track combo and
 * a CHARSET text area. areValuesGoodEnoughToContinue validates the CHARSET and records in the
 * vectorStyle field whether it is vector style. getWhatToStrip passes that field on as last set,
 * starting from true. The nested value classes build boolean tables that SiteFilter.isStripped
 * reads by zero-based position.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.NexusAssumptionsImporter;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class StripAlignmentColumnsOptions extends Options {
    private final RadioOption<OptionValue> toStripOrMaskOption;
    private final ComboBoxOption<WhatToStripOptionValue> whatToStripOption;
    private final ComboBoxOption<OptionValue> maskedTrackOption;
    private final MultipleLineStringOption userMaskedStringOption;
    private final BooleanOption enableMaximumExtractionsOption;
    private final IntegerOption maximumExtractionsOption;
    /**
     * A single static instance shared with the stripType radio, so the listener below can test the
     * selection with == rather than equals.
     */
    private static final OptionValue ALL_CONTAINING_OPTION_VALUE = new OptionValue("allContaining", "Sites containing:",
            "Masks or strips sites according to sequence content.");
    /**
     * Default cap on stripped regions, used while the cap checkbox is ticked.
     */
    private static final int DEFAULT_MAXIMUM_EXTRACTIONS = 100000;

    private final BooleanOption keepOriginalNamesOption;
    private final BooleanOption keepOriginalAlignmentNameOption;

    /**
     * Site count used to range-check standard CHARSET indices and to pad or truncate vector
     * CHARSETs; it is 0 when built through the single-argument constructor.
     */
    private final int alignmentLength;
    /**
     * True until areValuesGoodEnoughToContinue meets a CHARSET character other than 0, 1 or
     * whitespace; getWhatToStrip hands the current value to NexusCharsetOptionValue.
     */
    private boolean vectorStyle = true;
    /**
     * The three codon checkboxes are assigned only in the nucleotide-or-null branch of the
     * constructor and stay null otherwise, which getOptionsHelp checks for.
     */
    private BooleanOption firstCodonPositionOption;
    private BooleanOption secondCodonPositionOption;
    private BooleanOption thirdCodonPositionOption;
    private RadioOption<OptionValue> stripTypeOption;
    private IntegerOption percentageOfGapsOption;

    /**
     * Left inset for the CHARSET panel: a scaled 13 on Windows, a fixed 20 elsewhere.
     */
    private final int borderIndent = SystemUtilities.isWindows() ? GuiUtilities.getScaledValue(13) : 20;
    /**
     * Placeholder track value used when no track list is supplied; NoMaskedValue swaps it for the
     * document's first masked track when it describes or builds a filter.
     */
    private static final String NOT_A_TRACK_NAME = "NotATrack_GeneralOptions";

    /**
     * Passes a null track list, which hides the masked-track combo and selects the placeholder
     * track, and an alignment length of 0 for the CHARSET checks.
     */
    StripAlignmentColumnsOptions(SequenceType sequenceType) {
        this(null, sequenceType, 0);
    }

    StripAlignmentColumnsOptions(List<String> trackNamesWithMasks, final SequenceType sequenceType, int alignmentLength) {
        super(StripAlignmentColumnsOptions.class);

        this.alignmentLength = alignmentLength;

        OptionValue markValue = new OptionValue("maskAlignment", "Annotate sites as Masked");
        OptionValue stripValue = new OptionValue("stripAlignment", "Save a copy with sites stripped");
        List<OptionValue> maskStripValues = Arrays.asList(markValue, stripValue);
        // Masking is the default because it is the first value in the list.
        toStripOrMaskOption = addRadioOption("toStripOrMask", "", maskStripValues, maskStripValues.get(0), Alignment.VERTICAL_ALIGN);
        toStripOrMaskOption.setSpanningComponent(true);
        toStripOrMaskOption.setFillHorizontalSpace(true);
        
        // Holds the content combo and gap percentage; it is shown only for the "Sites containing"
        // choice through the dependency added further down.
        Options whatToStripParentOptions = new Options(this.getClass());
        String maskedOptionString = trackNamesWithMasks == null ? "Masked sites" : "Masked sites:";
        OptionValue maskedOptionValue = new OptionValue("noMasked", maskedOptionString,
                "Masks or strips all sites with Masked annotations. Only masks applied to the consensus sequence are used for stripping.");
        // The masked-sites choice is disabled only when an empty track list is given; a null list
        // leaves it enabled.
        maskedOptionValue.setEnabled(trackNamesWithMasks == null || !trackNamesWithMasks.isEmpty());
        addChildOptions("whatToStripParentOptions", "", "", whatToStripParentOptions);
        OptionValue exSetOptionValue = new OptionValue("userMasked", "NEXUS-style CHARSET:", "<html>Masks or strips all sites defined by a user-defined string that conforms to the NEXUS CHARSET specification. Both &lsquo;vector&rsquo; and &lsquo;standard&rsquo; CHARSETs are supported.</html>");

        // Positions of the choices in stripType's value list. Without the codon choice the masked
        // choice moves to index 1 and codOptsIndex becomes -1, which is only read in the
        // nucleotide branch.
        int nucOptsIndex = 0, codOptsIndex = 1, maskedOptsIndex = 2;

        List<OptionValue> stripTypeVals;

        // Codon position is only offered for nucleotide (or unknown) sequence types.
        if (sequenceType == SequenceType.NUCLEOTIDE || sequenceType == null) {
            OptionValue codonOptionValue = new OptionValue("codonPosition", "Codon position:", "Masks or strips one or two codon positions (i.e., one or two of every three sites).");
            stripTypeVals = Arrays.asList(
                    ALL_CONTAINING_OPTION_VALUE,
                    codonOptionValue,
                    maskedOptionValue,
                    exSetOptionValue);
        } else {
            stripTypeVals = Arrays.asList(ALL_CONTAINING_OPTION_VALUE, maskedOptionValue, exSetOptionValue);
            maskedOptsIndex = 1;
            codOptsIndex = -1;
        }

        stripTypeOption = addRadioOption("stripType", "", stripTypeVals, stripTypeVals.get(nucOptsIndex), Alignment.VERTICAL_ALIGN);

        // Effectively final copy of the masked index so the listener and later calls can use it.
        final int finalMaskedOptsIndex = maskedOptsIndex;

        // Choosing mask disables both the masked-sites choice and the track combo. Choosing strip
        // enables the choice again, but enables the combo only with more than one track value:
        // with a single track or a placeholder it stays disabled.
        toStripOrMaskOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (toStripOrMaskOption.getValue().equals(markValue)) {
                    stripTypeOption.getPossibleOptionValues().get(finalMaskedOptsIndex).setEnabled(false);
                    maskedTrackOption.setEnabled(false);
                }
                else {
                    stripTypeOption.getPossibleOptionValues().get(finalMaskedOptsIndex).setEnabled(true);
                    maskedTrackOption.setEnabled(maskedTrackOption.getPossibleOptionValues().size() > 1);
                }
            }
        });

        // The content choices depend on the sequence type, and the first one becomes the default.
        List<WhatToStripOptionValue> whatToStripVals = WhatToStripOptionValue.createOptions(sequenceType);
        whatToStripParentOptions.beginAlignHorizontally();
        whatToStripOption = whatToStripParentOptions.addComboBoxOption("whatToStrip", "", whatToStripVals, whatToStripVals.get(0));
        percentageOfGapsOption = whatToStripParentOptions.addIntegerOption("percentageOfGapsIntegerOption", "", 50, 0, 100);
        percentageOfGapsOption.setUnits("%");
        percentageOfGapsOption.setPreferredWidth(60);
        // The percentage field starts hidden unless the default content choice is
        // percentageOfGaps; the listener on the next lines keeps its visibility in step
        // afterwards.
        if (whatToStripOption.getValue() != whatToStripOption.getValueFromString("percentageOfGaps")) {
            percentageOfGapsOption.setVisible(false);
        }

        whatToStripOption.addDependent(percentageOfGapsOption, whatToStripOption.getValueFromString("percentageOfGaps"));
        whatToStripOption.addChangeListener(()-> percentageOfGapsOption.setVisible(whatToStripOption.getValueAsString().equals("percentageOfGaps")));
        whatToStripParentOptions.endAlignHorizontally();

        // Shows the content panel beside the "Sites containing" choice; the change listener also
        // enables it only while that choice is selected.
        stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(nucOptsIndex), whatToStripParentOptions, true);
        stripTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        stripTypeOption.addChangeListener(() ->
                whatToStripParentOptions.setEnabled(stripTypeOption.getValue() == ALL_CONTAINING_OPTION_VALUE));

        if (sequenceType == SequenceType.NUCLEOTIDE || sequenceType == null) {
            Options codonPositionOptions = new Options(this.getClass());
            codonPositionOptions.beginAlignHorizontally();
            firstCodonPositionOption = codonPositionOptions.addBooleanOption("firstCodonPosition", "<html>1<sup>st</sup><html>", false);
            secondCodonPositionOption = codonPositionOptions.addBooleanOption("secondCodonPosition", "<html>2<sup>nd</sup><html>", false);
            thirdCodonPositionOption = codonPositionOptions.addBooleanOption("thirdCodonPosition", "<html>3<sup>rd</sup><html>", false);
            codonPositionOptions.addLabel("").setFillHorizontalSpace(true);
            codonPositionOptions.endAlignHorizontally();
            // Keeps at most two positions selected. For example, with 2nd and 3rd ticked the 1st
            // box is disabled, and if all three become ticked the 1st is cleared.
            codonPositionOptions.addChangeListener(()-> {
                // If all three are somehow selected, deselect the first.
                if (firstCodonPositionOption.getValue() && secondCodonPositionOption.getValue() &&
                    thirdCodonPositionOption.getValue()) firstCodonPositionOption.setValue(false);

                firstCodonPositionOption.setEnabled(!secondCodonPositionOption.getValue() || !thirdCodonPositionOption.getValue());
                secondCodonPositionOption.setEnabled(!firstCodonPositionOption.getValue() || !thirdCodonPositionOption.getValue());
                thirdCodonPositionOption.setEnabled(!firstCodonPositionOption.getValue() || !secondCodonPositionOption.getValue());
            });
            addChildOptions("codonPositionOptions", "", "", codonPositionOptions);

            // The codon panel appears only while the codon-position choice is selected.
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(codOptsIndex), codonPositionOptions, true);
        }
        
        // One combo value per supplied track name, where the value name and label are both the
        // track name.
        List<OptionValue> maskedTrackVals = new ArrayList<OptionValue>();
        if (trackNamesWithMasks != null) {
            for (String trackName : trackNamesWithMasks) {
                maskedTrackVals.add(new OptionValue(trackName, trackName));
            }
        }
        // A placeholder keeps the combo non-empty: NOT_A_TRACK_NAME for a null list and "No Track"
        // for an empty one. NoMaskedValue labels both as "Masked sites".
        if (maskedTrackVals.isEmpty()) {
            String name = trackNamesWithMasks == null ? NOT_A_TRACK_NAME : "No Track";
            maskedTrackVals.add(new OptionValue(name, name));
        }
        Options maskedOptions = new Options(this.getClass());
        maskedOptions.beginAlignHorizontally();
        maskedTrackOption = maskedOptions.addComboBoxOption("maskedTrack", "", maskedTrackVals, maskedTrackVals.get(0));
        maskedTrackOption.setPreferredWidth(150);

        // Without a track list there is nothing to choose, so the combo is hidden.
        if (trackNamesWithMasks == null) maskedTrackOption.setVisible(false);

        // The listener above fires only on later changes, so the disabled state for the default
        // mask choice is applied here once.
        if (toStripOrMaskOption.getValue().equals(markValue)) {
            maskedTrackOption.setEnabled(false);
            stripTypeOption.getPossibleOptionValues().get(finalMaskedOptsIndex).setEnabled(false);
        }

        maskedOptions.addLabel("").setFillHorizontalSpace(true);
        maskedOptions.endAlignHorizontally();

        addChildOptions("maskOptions", "", "", maskedOptions);

        stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(finalMaskedOptsIndex), maskedOptions, true);

        // Anonymous Options subclass that only adds a left border of borderIndent to its panel.
        Options exSetOptions = new Options(this.getClass()) {
            @Override
            protected JPanel createPanel() {
                JPanel panel = super.createPanel();
                panel.setBorder(new EmptyBorder(0, borderIndent, 0, 0));
                return panel;
            }
        };

        exSetOptions.beginAlignHorizontally();
        // Five-row text area whose value is not saved between uses of the dialog.
        userMaskedStringOption = exSetOptions.addMultipleLineStringOption("userMaskedStringOption", "", "", 5, false);
        userMaskedStringOption.setShouldSaveValue(false);
        userMaskedStringOption.setFillHorizontalSpace(true);
        userMaskedStringOption.setPreferredWidth(GuiUtilities.getScaledValue(350));

        exSetOptions.endAlignHorizontally();

        // Registered as a child here; createPanel also puts its panel inside the strip-type radio
        // panel.
        addChildOptions("userMaskOptions", "", "", exSetOptions);


        // Lays out the cap checkbox and the count field on one row.
        beginAlignHorizontally("", false);

        this.enableMaximumExtractionsOption = addBooleanOption("enableMaximumExtractionsOption",
                "Don't preserve original numbering if stripping more than", true);
        this.enableMaximumExtractionsOption.setAdvanced(true);
        
        this.maximumExtractionsOption = addIntegerOption("maximumExtractionsOption", "",
                DEFAULT_MAXIMUM_EXTRACTIONS, 1, Integer.MAX_VALUE);
        this.maximumExtractionsOption.setUnits(" sequence regions");
        this.maximumExtractionsOption.setDescription("<html>Don't preserve original nucleotide/amino acid numbering in alignments when stripping more than this " +
                                                            "number of sequence regions.<br/><br/>Increasing this will result in a longer time being taken to strip sites, " +
                                                            "as well as increased memory to view and generate the document.</html>");
        
        // The count field is enabled only while the checkbox is ticked.
        this.enableMaximumExtractionsOption.addDependent(maximumExtractionsOption, true);
        maximumExtractionsOption.setAdvanced(true);
        
        endAlignHorizontally();
        
        // The cap controls are enabled only while stripping is chosen; like the other listeners,
        // this one runs only when the results choice changes.
        toStripOrMaskOption.addChangeListener(() -> {
            boolean enableMaxPanel = toStripOrMaskOption.getValue().equals(stripValue);
            enableMaximumExtractionsOption.setEnabled(enableMaxPanel);
            maximumExtractionsOption.setEnabled(enableMaxPanel);
        });

        keepOriginalNamesOption = addBooleanOption("keepOriginalNames", "Don't append 'Stripped' to sequence names", true);
        keepOriginalNamesOption.setAdvanced(true);
        // The naming checkbox is tied to the strip value, since only stripping makes a renamed
        // copy.
        toStripOrMaskOption.addDependent(stripValue, keepOriginalNamesOption, false);


        // Hidden and defaulting to false, so the dialog offers no control for it.
        keepOriginalAlignmentNameOption = addBooleanOption("keepOriginalAlignmentName", "Don't append 'Stripped' to alignment name",  false);
        keepOriginalAlignmentNameOption.setVisible(false);

    }

    @Override
    protected JPanel createPanel() {
        // Builds the standard panel first, then adds the group borders and moves the CHARSET area
        // under the strip-type choices.
        JPanel mainPanel = super.createPanel();

        JPanel whichDocPanel = (JPanel)toStripOrMaskOption.getComponent();
        whichDocPanel.setBorder(new OptionsPanel.RoundedLineBorder("Results", false));

        JPanel whichStripTypePanel = (JPanel)stripTypeOption.getComponent();
        whichStripTypePanel.setBorder(new OptionsPanel.RoundedLineBorder("What to mask or strip", false));

        // Reparents the CHARSET options panel into the radio's own panel so the text area sits
        // with the radio choices.
        whichStripTypePanel.add(getChildOptions().get("userMaskOptions").getPanel());
        
        // Fixed preferred width, a scaled 400 on Windows and 500 elsewhere; the existing preferred
        // height is kept.
        int prefWidth = SystemUtilities.isWindows() ? GuiUtilities.getScaledValue(400) : 500;

        whichStripTypePanel.setPreferredSize(new Dimension(prefWidth, whichStripTypePanel.getPreferredSize().height));

        JScrollPane scrollPane = (JScrollPane)userMaskedStringOption.getComponent();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Clicking the text area selects the CHARSET choice, so typing a mask does not need a
        // separate radio click.
        Component myPanel = scrollPane.getViewport().getView();
        myPanel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                stripTypeOption.setValueFromString("userMasked");
            }

        });

        // Request focus once the panel has been shown.
        SwingUtilities.invokeLater(scrollPane::requestFocusInWindow);

        return mainPanel;
    }

    /**
     * Checks the choices in a fixed order: codon position, masked sites, CHARSET, then gap
     * percentage. Any other "Sites containing" choice returns the combo value itself. Every branch
     * except the last creates a new value object on each call.
     */
    WhatToStripOptionValue getWhatToStrip() {
        if (stripTypeOption.getValueAsString().equals("codonPosition")) {
            return new ColumnOptionValue(
                    firstCodonPositionOption.getValue(),
                    secondCodonPositionOption.getValue(),
                    thirdCodonPositionOption.getValue()
            );
        }

        if (stripTypeOption.getValueAsString().equals("noMasked")) {
            return new NoMaskedValue(maskedTrackOption.getValueAsString());
        }

        if (stripTypeOption.getValueAsString().equals("userMasked")) {
            // Uses vectorStyle as set by the most recent validation, or true if validation has not
            // run.
            NexusCharsetOptionValue nexusCharsetOptionValue = new NexusCharsetOptionValue(userMaskedStringOption.getValueAsString(), vectorStyle);
            return nexusCharsetOptionValue;
        }

        // The percentage is read at call time. For example, 50 yields PercentageOfGaps(50).
        if (stripTypeOption.getValueAsString().equals("allContaining") && whatToStripOption.getValueAsString().equals("percentageOfGaps")) {
            int percentage = percentageOfGapsOption.getValue();
            WhatToStripOptionValue.PercentageOfGaps pctOption = new WhatToStripOptionValue.PercentageOfGaps(percentage);
            return pctOption;
        }

        return whatToStripOption.getValue();
    }

    Boolean getKeepOriginalNames() {

        return keepOriginalNamesOption.getValue();
    }
    
    Boolean getKeepOriginalAlignmentName() {
        return keepOriginalAlignmentNameOption.getValue();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // The codon choice requires at least one ticked position, or the dialog shows a message
        // and refuses to continue.
        if (!super.areValuesGoodEnoughToContinue()) return false;
        if (stripTypeOption.getValueAsString().equals("codonPosition") &&
                !firstCodonPositionOption.getValue() && !secondCodonPositionOption.getValue() && !thirdCodonPositionOption.getValue()) {
            Dialogs.showMessageDialog("You must select at least one codon position when masking or stripping by codon position.", "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        else if (stripTypeOption.getValueAsString().equals("userMasked")) {
            // Characters allowed in vector style (0 and 1) and in standard style (digits, '-',
            // '.', backslash); whitespace never reaches these checks because the loop skips it.
            Set<Character> vectorSet = new HashSet<Character>(Arrays.asList('0', '1', ' ', '\n'));
            Set<Character> exSet = new HashSet<Character>(Arrays.asList('-', '.', '\\', ' ', '\n'));
            for (char c='0'; c <= '9'; c++) exSet.add(c);
            String test = userMaskedStringOption.getValue();
            // The style is determined anew from the current string.
            vectorStyle = true;
            int length = 0;
            // Counts non-whitespace characters into length and skips whitespace. For example,
            // "0101 110000" gives a length of 10 and stays vector style.
            for (int i=0; i < test.length(); i++) {
                char c = test.charAt(i);
                if (!Character.isWhitespace(c)) length++;
                else continue;

                // The first character other than 0 or 1 switches to standard style for the rest of
                // the string, so a text made only of 0s and 1s, such as "10", is read as a
                // two-site vector.
                if (vectorStyle && !vectorSet.contains(c)) {
                    vectorStyle = false;
                }
                // In standard style any character outside exSet fails validation; the message is
                // shown only when not running under TestGeneious.
                if (!vectorStyle && !exSet.contains(c)) {
                    if (!TestGeneious.isRunningTest()) {
                        Dialogs.showMessageDialog("An invalid character was found while parsing user-defined mask: " + c,
                                "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                    }
                    return false;
                }
            }
            if (!vectorStyle) {
                // Splits on whitespace, '.', '-' and backslash, keeping only the numbers. For
                // example, "2 4-6" gives 2, 4 and 6; empty pieces from adjacent separators are
                // skipped.
                for (String index : test.split("[\\s\\.\\-\\\\]")) {
                    if (index.isEmpty()) continue;
                    int idx = Integer.parseInt(index);
                    // Every index must lie in 1..alignmentLength, for example 1..10 for a ten-site
                    // alignment.
                    if (idx <= 0 || idx > alignmentLength) {

                        if (!TestGeneious.isRunningTest()) {
                            Dialogs.showMessageDialog("NEXUS CHARSET includes a site index that's out of range: " +
                                    idx
                                    + ". Please use values between 1 and " + alignmentLength + ".", "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                        }
                        return false;
                    }
                }
            }
            else if (length != alignmentLength) { // Check that the string length is good.
                boolean dontContinue = false;
                // Shorter vectors prompt with a "don't show again" key; under TestGeneious no
                // dialog appears and validation fails.
                if (length < alignmentLength) {
                    if (!TestGeneious.isRunningTest()) {
                        dontContinue = !Dialogs.showContinueCancelDialogWithDontShowAgain("The CHARSET you've defined is shorter than the alignment. If you continue, remaining sites will be unmasked.",
                            "CHARSET String Too Short", null, Dialogs.DialogIcon.WARNING, "padExSetPref");
                    }
                    else dontContinue = true;
                        

                    if (!dontContinue) {
                        // Pads with '0' up to the alignment length. For example, with 10 sites
                        // "010111" becomes "0101110000". The padding is appended to the text as
                        // typed, whitespace included.
                        StringBuilder newTest = new StringBuilder(test);
                        char[] appendage = new char[alignmentLength - length];
                        Arrays.fill(appendage, '0');
                        newTest.append(appendage);

                        userMaskedStringOption.setValue(newTest.toString());
                    }
                }
                else {
                    if (!TestGeneious.isRunningTest()) {
                        dontContinue = !Dialogs.showContinueCancelDialogWithDontShowAgain("The CHARSET you've defined is longer than the alignment. If you " +
                                            "continue, only the first " + alignmentLength + " CHARSET characters will be used.", "CHARSET String Too Long",
                                null, Dialogs.DialogIcon.WARNING, "truncateExSetPref");
                    }
                    else dontContinue = true;

                    if (!dontContinue) {
                        // Removes whitespace, then keeps the first alignmentLength characters. For
                        // example, with 8 sites "0101 110000" becomes "01011100".
                        userMaskedStringOption.setValue(test.replaceAll("\\s", "").substring(0, alignmentLength));
                    }
                }
                // True only when the user chose to continue after the padding or truncation.
                return !dontContinue;
            }
        }

        // Reached for choices without extra checks, for valid standard CHARSETs, and for vectors
        // whose length already matches.
        return true;
    }

    /**
     * Builds HTML help text; the content options listed depend on which sequence type is inferred
     * below.
     */
    public String getOptionsHelp() {
        StringBuilder sb = new StringBuilder();
        // Nucleotide content options are listed only when the first codon checkbox exists and is
        // enabled; otherwise the amino-acid list is used, including when 2nd and 3rd are ticked
        // and the 1st box is disabled.
        SequenceType type = (firstCodonPositionOption != null && firstCodonPositionOption.isEnabled()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        String h = "<h4>";
        String ch = "</h4>";
        sb.append("<html>");
        sb.append("<h3>").append("Mask Alignment").append("</h3>");
        sb.append("This tool can be used to add Masked annotations to sites or to create a copy of your alignment with some sites removed. ");
        sb.append("Sites can be removed by sequence content (e.g., you can remove all gaps, or all constant sites), codon position, " +
                "existing Masked annotations, or using a NEXUS-style CHARSET.");

        sb.append(h).append("Mask sites by alignment content").append(ch);

        sb.append("Sites can be masked or stripped based on sequence content. When deciding whether " +
                        "or not to remove a site, regions annotated as Trimmed will not be considered.");
        sb.append("<ul style='list-style-type:none; margin-left:0; padding-left:20px; text-indent:-20px;'>");
        // Each content choice is listed with its label underlined, followed by its long
        // description.
        for (WhatToStripOptionValue v : WhatToStripOptionValue.createOptions(type)) {
            sb.append("<li><span style=\"text-decoration:underline;\">").append(v.getLabel()).append("</span>: ").
                    append(v.getLongDescription()).append("</li>");
        }
        sb.append("</ul>");

        sb.append(h).append("Mask sites by codon position").append(ch);
        sb.append("Sites can be masked or stripped based on codon position. Use this option to remove one or two out of every " +
                "three bases. Note that this option always takes the first base in your alignment to be codon position one, regardless " +
                "of any ORF or CDS annotations that may be on your sequences. Available for nucleotide sequences only.");
        sb.append(h).append("Remove Masked sites").append(ch);
        sb.append("If you have added Masked annotations to regions of your alignment, you can save a copy with these regions stripped.");
        sb.append(h).append("Mask sites defined by a NEXUS-style CHARSET:").append(ch);
        sb.append("Sites can be masked or stripped based on a NEXUS-style CHARSET entered into the text area. This must conform to the NEXUS " +
                "CHARSET specifications (see ");
        sb.append("<a href=\"http://sysbio.oxfordjournals.org/content/46/4/590.abstract\">Maddison, Swofford &amp; Maddison 1997</a>");
        sb.append("). Both &lsquo;standard&rsquo; or &lsquo;vector&rsquo; style CHARSETs can be used.<br><br>");
        sb.append("For example both of the following would mask or strip sites 2, 4, 5, and 6 from an alignment with 10 sites.<br><br>");
        sb.append("<table style=\"border-collapse:collapse;\"><tr><td style=\"padding: 0px 10px 0px 0px;\">Standard style:</td><td style=\"padding: 0px 10px 0px 0px;\"><tt>2 4-6</tt></td></tr>" +
                "<tr><td style=\"padding: 0px 10px 0px 0px;\">Vector style:</td><td style=\"padding: 0px 10px 0px 0px;\"><tt>0101110000</tt></td></tr></table>");

        sb.append("</html>");

        return sb.toString();
    }

    /**
     * Returns the internal name of the results choice, "maskAlignment" or "stripAlignment".
     */
    public String getStripOrMaskName() {
        return toStripOrMaskOption.getValue().getName();
    }

    /**
     * Returns null when the cap checkbox is unticked, meaning no limit; otherwise it returns the
     * count.
     */
    @Nullable
    Integer getMaximumExtractions() {
        if(!enableMaximumExtractionsOption.getValue()) {
            return null;
        } else {
            return maximumExtractionsOption.getValue();
        }
    }

    /**
     * Returns the style found by the last validation, or true if validation has not run.
     */
    public boolean isVectorStyle() {
        return vectorStyle;
    }

    /**
     * Filters sites by their position within each group of three, counting from the first
     * alignment column.
     */
    private static class ColumnOptionValue extends WhatToStripOptionValue {
        /**
         * Indexes 0, 1 and 2 hold the flags for the 1st, 2nd and 3rd codon positions.
         */
        private boolean[] codonPositionFlags;
        ColumnOptionValue(boolean maskFirst, boolean maskSecond, boolean maskThird) {
            super("column", "Codon position", "<html>Removes sites at specified codon positions.</html>");

            codonPositionFlags = new boolean[] {maskFirst, maskSecond, maskThird};
        }

        @Override
        public String describe(SequenceAlignmentDocument doc) {
            StringBuilder sb = new StringBuilder();
            if (codonPositionFlags[0]) {
                sb.append("1st");
                if (codonPositionFlags[1] || codonPositionFlags[2]) sb.append(" and ");
            }
            if (codonPositionFlags[1]) {
                sb.append("2nd");
                if (!codonPositionFlags[0] && codonPositionFlags[2]) sb.append(" and ");
            }
            if (codonPositionFlags[2]) {
                sb.append("3rd");
            }
            sb.append(" position in codon");

            return sb.toString();
        }

        @Override
        SiteFilter createFilter(SequenceAlignmentDocument doc, Cancelable cancelable) {
            return new SiteFilter("") {

                @Override
                boolean isStripped(int position) throws DocumentOperationException {
                    // Maps the zero-based position onto the three flags. For example, positions 0,
                    // 3 and 6 use the 1st flag, and position 7 gives 7 % 3 = 1, the 2nd flag.
                    return codonPositionFlags[position % 3];
                }
            };
        }
    }

    /**
     * Strips the sites covered by Masked annotations, taken either from the consensus or from a
     * named track.
     */
    private static class NoMaskedValue extends WhatToStripOptionValue {
        private String trackName;

        NoMaskedValue(String trackName) {
            // Both placeholders give the label "Masked sites"; a real track name gives "Sites
            // masked in track <name>".
            super("noMasked", trackName.equals("No Track") || trackName.equals(NOT_A_TRACK_NAME) ?
                    "Masked sites" : "Sites masked in track " + trackName,
                    "<html>Removes all columns with Masked annotations. Only masked annotations applied to the consensus sequence are used.</html>");
            this.trackName = trackName;
        }

        @Override
        public String describe(SequenceAlignmentDocument doc) {
            // A placeholder is resolved against the document to name the first track with masks;
            // otherwise the fixed label is returned.
            if (trackName.equals(NOT_A_TRACK_NAME) && doc != null) {
                String foundTrackName = findConsensusTrackName(doc);
                return foundTrackName.equals("No Track") || foundTrackName.equals(NOT_A_TRACK_NAME) ?
                "Masked sites" : "Sites masked in track " + foundTrackName;
            }
            else {
                return getLabel();
            }
        }

        /**
         * @return the first track name with masks in the document, or "No Track" if there is none.
         */
        private String findConsensusTrackName(SequenceAlignmentDocument doc) {
            // Takes the first name returned by MaskedTrackNames.getTrackNames, falling back to "No
            // Track" when the list is empty.
            List<String> myTrackNames = MaskedTrackNames.getTrackNames(doc);

            if (!myTrackNames.isEmpty()) return myTrackNames.get(0);
            return "No Track";
        }

        @Override
        SiteFilter createFilter(SequenceAlignmentDocument doc, Cancelable cancelable) throws DocumentOperationException {
            final SequenceAlignmentDocument document = doc;

            return new SiteFilter("masked sites on the consensus") {
                // Field initializers run in declaration order before the initializer block, so
                // seqLength (the length of the first sequence) and the array are ready when the
                // block fills it.
                private final int seqLength = document.getSequence(0).getSequenceLength();
                private boolean[] maskedSites = new boolean[seqLength];

                {
                    List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
                    // Overwrites the placeholder in the field, so later describe calls return the
                    // label set at construction.
                    if (trackName.equals(NOT_A_TRACK_NAME)) trackName = findConsensusTrackName(doc);

                    // "No Track", in any case, means the Masked annotations on the consensus are
                    // used.
                    if (trackName.equalsIgnoreCase("No Track")) {
                        annotations = SequenceUtilities.getAnnotationsOfType(document.getAnnotationsOnConsensus(), "Masked");
                    }
                    else {
                        // Casts the document to a track manager provider; a null manager leaves
                        // the annotation list empty.
                        SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider) document).getTrackManager(true);
                        if (trackManager != null) {
                            List<? extends SequenceTrack> tracks = trackManager.getTracks();

                            annotations = new ArrayList<SequenceAnnotation>();

                            // Every track whose name matches contributes its Masked annotations.
                            for (SequenceTrack s : tracks) {
                                if (s.getName().equals(trackName)) {
                                    annotations.addAll(SequenceUtilities.getAnnotationsOfType(s.getSequenceAnnotations(ProgressListener.forCancelable(cancelable)), "Masked"));
                                }
                            }
                        }
                    }

                    for (SequenceAnnotation annotation : annotations) {
                        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                            // Annotation intervals are 1-based and inclusive, so an interval 3..5
                            // marks array indexes 2, 3 and 4; indexes outside the sequence are
                            // skipped.
                            for (int index = interval.getMinimumIndex(); index <= interval.getMaximumIndex(); index++) {
                                int pos = index - 1;
                                if (pos < 0 || pos >= seqLength) continue;

                                maskedSites[pos] = true;
                            }
                        }
                    }


                }

                @Override
                boolean isStripped(int position) throws DocumentOperationException {
                    // The position is zero-based and must be below seqLength, the size of the
                    // table.
                    return maskedSites[position];
                }
            };
        }
    }

    /**
     * Strips the sites listed in a NEXUS CHARSET, in either vector or standard style.
     */
    private static class NexusCharsetOptionValue extends WhatToStripOptionValue {
        /**
         * Not final because a failed vector parse clears it on this value object.
         */
        boolean vectorStyleFlag;
        final String userMask;

        NexusCharsetOptionValue(String userMask, boolean vectorStyle) {
            super("userMasked", "NEXUS CHARSET", "");
            this.userMask = userMask;
            this.vectorStyleFlag = vectorStyle;
        }

        @Override
        SiteFilter createFilter(SequenceAlignmentDocument doc, Cancelable cancelable) throws DocumentOperationException {
            final SequenceAlignmentDocument document = doc;

            return new SiteFilter("nexus charset") {
                private final int seqLength = document.getSequence(0).getSequenceLength();
                // Parsed in a field initializer placed after seqLength so that standard parsing
                // receives the length; a parse failure surfaces from createFilter as a
                // DocumentOperationException.
                private final List<Interval> intervals = parseIntervals();
                private boolean[] maskedSites = new boolean[seqLength];

                {
                    for (Interval interval : intervals) {
                        // The interval's from and toExclusive are used directly as zero-based
                        // indexes, and indexes outside the sequence are skipped.
                        for (int index = interval.getFrom(); index < interval.getToExclusive(); index++) {
                            if (index < 0 || index >= seqLength) continue;

                            maskedSites[index] = true;
                        }
                    }
                }

                private List<Interval> parseIntervals() throws DocumentOperationException {
                    // A vector parse is tried first when flagged. If it fails, the flag is cleared
                    // for this value and the text is parsed as standard style.
                    if (vectorStyleFlag) {
                        try {
                            return NexusAssumptionsImporter.parseVectorCharSet(userMask);
                        }
                        catch (ImportException e) {
                            // Not valid vector style, so just try treating as standard style.
                            vectorStyleFlag = false;
                        }

                    }
                    try {
                        // Standard parsing is given the sequence length; a failure is rethrown as
                        // a DocumentOperationException that quotes the string.
                        return NexusAssumptionsImporter.parseCharSet(userMask, seqLength);
                    }
                    catch (ImportException e) {
                        throw new DocumentOperationException("Couldn't parse NEXUS CHARSET string: " + userMask);
                    }
                }

                @Override
                boolean isStripped(int position) throws DocumentOperationException {
                    // Reads the table built in the initializer; the position must lie in
                    // 0..seqLength-1.
                    return maskedSites[position];
                }
            };
        }
    }
}
