/*
 * Builds and validates the options dialog for masking alignment sites with Masked annotations or
 * saving a stripped copy, then turns the user's choices into a WhatToStripOptionValue. The
 * constructor lays out radio, combo and child option groups and wires listeners so that only the
 * controls relevant to the chosen mode are enabled or visible. createPanel adds bordered groups
 * and embeds the CHARSET text area inside the strip-type panel. Before running,
 * areValuesGoodEnoughToContinue must be called: it checks codon and CHARSET input, pads or
 * truncates vector CHARSETs, and sets vectorMask, which getWhatToStrip then passes on. The nested
 * value classes each build a SiteMask that answers per-site (0-based) whether a column is masked.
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
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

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

/**
 * Allows the user to select how they would like to trim their alignment.
 */
public class StripAlignmentColumnsOptions extends Options {

    /**
     * Only assigned for nucleotide (or null) sequence types, so these three stay null for proteins
     * and must only be read when the codonPosition strip type exists.
     */
    private BooleanOption firstCodonPositionOption;
    private BooleanOption secondCodonPositionOption;
    private BooleanOption thirdCodonPositionOption;
    /**
     * Chooses between content-based, codon-position, Masked-annotation and user CHARSET selection;
     * the codon value is absent for proteins, so list indexes differ by sequence type.
     */
    private final RadioOption<OptionValue> stripTypeOption;
    private final IntegerOption percentageOfGapsOption;
    private final ComboBoxOption<WhatToStripOptionValue> whatToStripOption;
    private final RadioOption<OptionValue> toStripOrMaskOption;
    private final ComboBoxOption<OptionValue> maskedTrackOption;
    private final MultipleLineStringOption userMaskedStringOption;
    private final BooleanOption enableMaximumExtractionsOption;
    private final IntegerOption maximumExtractionsOption;
    /**
     * Shared static instance, so listeners and getOptionsHelp can compare against it by identity.
     */
    private static final OptionValue ALL_CONTAINING = new OptionValue("allContaining", "Sites containing:", "Masks or strips sites according to sequence content.");

    private static final int DEFAULT_MAX_EXTRACTIONS = 100000;

    private final BooleanOption keepOriginalNamesOption;
    private final BooleanOption keepOriginalAlignmentNameOption;

    /**
     * Upper bound for CHARSET site numbers and the expected vector CHARSET length; 0 when built
     * through the single-argument constructor.
     */
    private final int alignmentLength;

    /**
     * Set by areValuesGoodEnoughToContinue to whether the current CHARSET text uses only 0/1
     * characters, and read afterwards by getWhatToStrip and isVectorMask.
     */
    private boolean vectorMask = true;
    /**
     * Sentinel track name meaning no track list was supplied; NoMaskedValue resolves it to the
     * alignment's first masked track when the mask is built.
     */
    private static final String NOT_A_TRACK = "NotATrack_GeneralOptions";

    private final int borderIndent = SystemUtilities.isWindows() ? 13 : 20;

    /**
     * With no track list and zero length, the masked-track combo is hidden and holds only the
     * sentinel value.
     */
    StripAlignmentColumnsOptions(SequenceType sequenceType) {
        this(null, sequenceType, 0);
    }

    /**
     * trackNamesWithMasks may be null (no track info) or empty (no masked tracks); the two cases
     * get different placeholder values below.
     */
    StripAlignmentColumnsOptions(List<String> trackNamesWithMasks, SequenceType sequenceType, int alignmentLength) {
        super(StripAlignmentColumnsOptions.class);

        this.alignmentLength = alignmentLength;

        OptionValue maskAlignmentOption = new OptionValue("maskAlignment", "Annotate sites as Masked");
        OptionValue saveReducedAlignmentValue = new OptionValue("stripAlignment", "Save a copy with sites stripped");
        List<OptionValue> stripOrMaskValues = Arrays.asList(maskAlignmentOption, saveReducedAlignmentValue);
        this.toStripOrMaskOption = addRadioOption("toStripOrMask", "", stripOrMaskValues, stripOrMaskValues.get(0), Alignment.VERTICAL_ALIGN);
        toStripOrMaskOption.setSpanningComponent(true);
        toStripOrMaskOption.setFillHorizontalSpace(true);

        // combo box options
        Options whatToStripOptions = new Options(this.getClass());


        String maskedLabel = trackNamesWithMasks == null ? "Masked sites" : "Masked sites:";
        OptionValue removeMaskedValue = new OptionValue("noMasked", maskedLabel, "Masks or strips all sites with Masked annotations. Only masks applied to the consensus sequence are used for stripping.");
        // Disabled only when a track list was given and it is empty, i.e. there are no masked
        // tracks to strip by.
        removeMaskedValue.setEnabled(trackNamesWithMasks == null || !trackNamesWithMasks.isEmpty());
        addChildOptions("whatToStripParentOptions", "", "", whatToStripOptions);

        OptionValue userEnteredSequenceMaskValue = new OptionValue("userMasked", "NEXUS-style CHARSET:", "<html>Masks or strips all sites defined by a user-defined string that conforms to the NEXUS CHARSET specification. Both &lsquo;vector&rsquo; and &lsquo;standard&rsquo; CHARSETs are supported.</html>");

        List<OptionValue> stripTypes;
        // Positions within stripTypes: 0 is ALL_CONTAINING, stripTypeIndex is the codon value, and
        // userMaskIndex as assigned points at removeMaskedValue (2 for nucleotides, 1 for
        // proteins).
        int maskedSitesIndex = 0;
        int stripTypeIndex = 1;
        int userMaskIndex = 2;
        // Any non-null type other than nucleotide counts as protein; a null type falls through to
        // the nucleotide layout with codon positions.
        boolean isProtein = sequenceType != SequenceType.NUCLEOTIDE && sequenceType != null;
        if(isProtein) {
            stripTypes = Arrays.asList(ALL_CONTAINING, removeMaskedValue, userEnteredSequenceMaskValue);
            // No codon value exists in the protein list, so this index is unused; the codon block
            // below only runs for nucleotides.
            stripTypeIndex = -1;
            userMaskIndex = 1;
        } else {
            OptionValue codonPositionValue = new OptionValue("codonPosition", "Codon position:", "Masks or strips one or two codon positions (i.e., one or two of every three sites).");
            stripTypes = Arrays.asList(ALL_CONTAINING, codonPositionValue, removeMaskedValue, userEnteredSequenceMaskValue);
        }

        stripTypeOption = addRadioOption("stripType", "", stripTypes, stripTypes.get(0), Alignment.VERTICAL_ALIGN);

        // Copied to a final local so the anonymous listener can capture it.
        final int listenerMaskIndex = userMaskIndex;
        // When Annotate-as-Masked is chosen, the value at listenerMaskIndex and the track combo
        // are disabled; otherwise the combo is enabled only if it offers more than one track.
        toStripOrMaskOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (toStripOrMaskOption.getValue().equals(maskAlignmentOption)) {
                    stripTypeOption.getPossibleOptionValues().get(listenerMaskIndex).setEnabled(false);
                    // maskedTrackOption is assigned further down, but this callback only runs
                    // after construction when the radio value changes, so the field is set by
                    // then.
                    maskedTrackOption.setEnabled(false);
                } else {

                    stripTypeOption.getPossibleOptionValues().get(listenerMaskIndex).setEnabled(true);
                    maskedTrackOption.setEnabled(maskedTrackOption.getPossibleOptionValues().size() > 1);
                }
            }
        });
        List<WhatToStripOptionValue> stripSiteOptions = WhatToStripOptionValue.optionsFor(sequenceType);

        whatToStripOptions.beginAlignHorizontally();
        whatToStripOption = whatToStripOptions.addComboBoxOption("whatToStrip", "", stripSiteOptions, stripSiteOptions.get(0));



        percentageOfGapsOption = whatToStripOptions.addIntegerOption("percentageOfGapsIntegerOption","",50,0,100);
        percentageOfGapsOption.setUnits("%");
        percentageOfGapsOption.setPreferredWidth(60);
        // Hides the percentage field unless the combo's initial (possibly restored) value is the
        // percentage choice; the listener below keeps it in step on later changes.
        if(whatToStripOption.getValue() != whatToStripOption.getValueFromString("percentageOfGaps")){
            percentageOfGapsOption.setVisible(false);
        }

        whatToStripOption.addDependent(percentageOfGapsOption,whatToStripOption.getValueFromString("percentageOfGaps"));
        whatToStripOption.addChangeListener(()-> this.percentageOfGapsOption.setVisible(whatToStripOption.getValueAsString().equals("percentageOfGaps")));

        whatToStripOptions.endAlignHorizontally();
        // Index 0 is ALL_CONTAINING, so the content combo panel is attached to that radio value.
        stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(maskedSitesIndex), whatToStripOptions, true);

        stripTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        // Greys the content group out whenever a strip type other than ALL_CONTAINING is selected.
        stripTypeOption.addChangeListener(()-> whatToStripOptions.setEnabled(stripTypeOption.getValue() == ALL_CONTAINING));

        // codon position options
        if (!isProtein) {
            Options codonPositionOptions = new Options(this.getClass());
            codonPositionOptions.beginAlignHorizontally();
            firstCodonPositionOption = codonPositionOptions.addBooleanOption("firstCodonPosition", "<html>1<sup>st</sup><html>", false);
            secondCodonPositionOption = codonPositionOptions.addBooleanOption("secondCodonPosition", "<html>2<sup>nd</sup><html>", false);
            thirdCodonPositionOption = codonPositionOptions.addBooleanOption("thirdCodonPosition", "<html>3<sup>rd</sup><html>", false);
            LabelOption spacer = codonPositionOptions.addLabel("");
            spacer.setFillHorizontalSpace(true);
            codonPositionOptions.endAlignHorizontally();

            // Keeps at most two codon positions selected: if all three end up ticked, the first is
            // cleared, and each box is disabled while the other two are ticked. Example: ticking
            // 2nd and 3rd disables 1st.
            codonPositionOptions.addChangeListener(() -> {
                if (firstCodonPositionOption.getValue() && secondCodonPositionOption.getValue() && thirdCodonPositionOption.getValue()) {
                    firstCodonPositionOption.setValue(false);
                }
                firstCodonPositionOption.setEnabled(!(secondCodonPositionOption.getValue() && thirdCodonPositionOption.getValue()));
                secondCodonPositionOption.setEnabled(!(firstCodonPositionOption.getValue() && thirdCodonPositionOption.getValue()));
                thirdCodonPositionOption.setEnabled(!(firstCodonPositionOption.getValue() && secondCodonPositionOption.getValue()));
            });

            addChildOptions("codonPositionOptions", "", "", codonPositionOptions);
            stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(stripTypeIndex), codonPositionOptions, true);
        }

        // One combo entry per track name that has masks, in the order supplied.
        List<OptionValue> maskOptions = new ArrayList<>();

        if (trackNamesWithMasks != null) {
            for (String trackName : trackNamesWithMasks) {
                maskOptions.add(new OptionValue(trackName, trackName));
            }
        }

        // A placeholder keeps the combo non-empty: NOT_A_TRACK when no list was given, "No Track"
        // when the list was empty; NoMaskedValue matches on both strings.
        if (maskOptions.isEmpty()) {
            String name = trackNamesWithMasks == null ? NOT_A_TRACK : "No Track";
            maskOptions.add(new OptionValue(name, name));
        }

        Options maskOptionsChild = new Options(this.getClass());
        maskOptionsChild.beginAlignHorizontally();
        maskedTrackOption = maskOptionsChild.addComboBoxOption("maskedTrack", "", maskOptions, maskOptions.get(0));
        maskedTrackOption.setPreferredWidth(150);
        // Without track info there is nothing meaningful to choose, so the combo is hidden rather
        // than just disabled.
        if (trackNamesWithMasks == null) {
            maskedTrackOption.setVisible(false);
        }

        // Listeners only react to later changes, so the initial mask mode is applied here by hand,
        // mirroring the first listener.
        if (toStripOrMaskOption.getValue().equals(maskAlignmentOption)) {
            maskedTrackOption.setEnabled(false);
            stripTypeOption.getPossibleOptionValues().get(userMaskIndex).setEnabled(false);
        }
        LabelOption spacer = maskOptionsChild.addLabel("");
        spacer.setFillHorizontalSpace(true);
        maskOptionsChild.endAlignHorizontally();
        addChildOptions("maskOptions", "", "", maskOptionsChild);
        // The track combo panel belongs to the value at userMaskIndex, which is the Masked-sites
        // value in both layouts.
        stripTypeOption.addDependent(stripTypeOption.getPossibleOptionValues().get(userMaskIndex), maskOptionsChild, true);

        // Overrides panel creation to add a left inset of borderIndent (13 on Windows, 20
        // elsewhere); this panel is placed inside the strip-type panel in createPanel.
        Options userMaskOptions = new Options(this.getClass()) {
            @Override
            protected JPanel createPanel() {
                JPanel panel = super.createPanel();
                panel.setBorder(new EmptyBorder(0, borderIndent, 0, 0));
                return panel;
            }
        };
        userMaskOptions.beginAlignHorizontally();
        userMaskedStringOption = userMaskOptions.addMultipleLineStringOption("userMaskedStringOption", "", "", 5, false);
        // The CHARSET text is not persisted, so each dialog opens with an empty text area.
        userMaskedStringOption.setShouldSaveValue(false);
        userMaskedStringOption.setFillHorizontalSpace(true);
        userMaskedStringOption.setPreferredWidth(350);
        userMaskOptions.endAlignHorizontally();
        addChildOptions("userMaskOptions", "", "", userMaskOptions);

        beginAlignHorizontally("", false);
        enableMaximumExtractionsOption = addBooleanOption("enableMaximumExtractionsOption", "Don't preserve original numbering if stripping more than", true);
        enableMaximumExtractionsOption.setAdvanced(true);
        // Accepts 1 to Integer.MAX_VALUE regions and is only active while the checkbox above is
        // ticked.
        maximumExtractionsOption = addIntegerOption("maximumExtractionsOption", "", DEFAULT_MAX_EXTRACTIONS, 1, Integer.MAX_VALUE);
        maximumExtractionsOption.setUnits(" sequence regions");
        maximumExtractionsOption.setDescription("<html>Don't preserve original nucleotide/amino acid numbering in alignments when stripping more than this number of sequence regions.<br/><br/>" +
                "Increasing this will result in a longer time being taken to strip sites, as well as increased memory to view and generate the document.</html>");
        enableMaximumExtractionsOption.addDependent(maximumExtractionsOption, true);
        maximumExtractionsOption.setAdvanced(true);
        endAlignHorizontally();

        // The extraction limit only matters when a stripped copy is saved, so both controls follow
        // the Save-a-copy choice.
        toStripOrMaskOption.addChangeListener(() -> {
            boolean stripSelected = toStripOrMaskOption.getValue().equals(saveReducedAlignmentValue);
            enableMaximumExtractionsOption.setEnabled(stripSelected);
            maximumExtractionsOption.setEnabled(stripSelected);
        });

        keepOriginalNamesOption = addBooleanOption("keepOriginalNames", "Don't append 'Stripped' to sequence names", true);
        keepOriginalNamesOption.setAdvanced(true);

        // Shown only while Save-a-copy is selected, since mask mode creates no renamed sequences.
        toStripOrMaskOption.addDependent(saveReducedAlignmentValue, keepOriginalNamesOption, false);

        keepOriginalAlignmentNameOption = addBooleanOption("keepOriginalAlignmentName", "Don't append 'Stripped' to alignment name", false);
        // Hidden, so its value stays at the default false unless restored from saved settings.
        keepOriginalAlignmentNameOption.setVisible(false);
    }

    @Override
    protected JPanel createPanel() {
        // The superclass panel is built first so that the option components retrieved below
        // already exist.
        JPanel panel = super.createPanel();
        JPanel toStripPanel = (JPanel) toStripOrMaskOption.getComponent();
        final OptionsPanel.RoundedLineBorder roundedLineBorder = new OptionsPanel.RoundedLineBorder("Results", false);

        toStripPanel.setBorder(roundedLineBorder);

        JPanel stripPanel = (JPanel) stripTypeOption.getComponent();

        final OptionsPanel.RoundedLineBorder border = new OptionsPanel.RoundedLineBorder("What to mask or strip", false);
        stripPanel.setBorder(border);

        // Embeds the CHARSET text area inside the bordered strip-type group instead of leaving it
        // as a separate child panel.
        stripPanel.add(getChildOptions().get("userMaskOptions").getPanel());
        // Fixes the width at 450 pixels while keeping the computed height.
        stripPanel.setPreferredSize(new Dimension(450, stripPanel.getPreferredSize().height));

        JScrollPane pane = (JScrollPane) userMaskedStringOption.getComponent();
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Clicking in the text area selects the CHARSET radio value, so typing a mask needs no
        // separate radio click.
        pane.getViewport().getView().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                stripTypeOption.setValueFromString("userMasked");
            }
        });

        // Deferred to the event queue so focus is requested once the panel is displayed.
        SwingUtilities.invokeLater(pane::requestFocusInWindow);

        return panel;
    }

    /**
     * Checks the strip-type radio first; content-based selection with the percentage choice is
     * rebuilt with the current percentage, and any other content choice returns the combo value as
     * is. The codon branch relies on the nucleotide-only checkboxes existing.
     */
    WhatToStripOptionValue getWhatToStrip() {

        if(stripTypeOption.getValueAsString().equals("codonPosition")) {
            return new ColumnOptionValue(firstCodonPositionOption.getValue(), secondCodonPositionOption.getValue(), thirdCodonPositionOption.getValue());
        } else if(stripTypeOption.getValueAsString().equals("noMasked")){
            return new NoMaskedValue(maskedTrackOption.getValueAsString());
        } else if(stripTypeOption.getValueAsString().equals("userMasked")) {
            // Uses the vectorMask style detected by the last validation pass; after padding or
            // truncation the text area holds the adjusted string read here.
            return new NexusCharsetOptionValue(stripCharsetPrefix(userMaskedStringOption.getValueAsString()), vectorMask);
        } else if(stripTypeOption.getValueAsString().equals("allContaining") && whatToStripOption.getValueAsString().equals("percentageOfGaps")){
            int percentageValue = percentageOfGapsOption.getValue();
            return new WhatToStripOptionValue.PercentageOfGaps(percentageValue);
        } else {
            return whatToStripOption.getValue();
        }

    }

    Boolean keepOriginalNames() {
        return keepOriginalNamesOption.getValue();
    }

    Boolean keepOriginalAlignmentName() {
        return keepOriginalAlignmentNameOption.getValue();
    }

    /**
     * Returns false on invalid input; in vector mode it may rewrite the CHARSET text before
     * returning true.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {

        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }

        // A codon-position strip with no position ticked would mask nothing, so it is rejected
        // with a message.
        if (stripTypeOption.getValueAsString().equals("codonPosition") && !firstCodonPositionOption.getValue() &&
                !secondCodonPositionOption.getValue() && !thirdCodonPositionOption.getValue()) {
            Dialogs.showMessageDialog("You must select at least one codon position when masking or stripping by codon position.", "Invalid Input",
                    null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        if(stripTypeOption.getValueAsString().equals("userMasked")) {
            // Vector CHARSETs consist only of 0 and 1; standard ones of site numbers with '-', '.'
            // and '\\' separators. Space and newline appear in both, but whitespace is skipped in
            // the loop anyway.
            Set<Character> vectorChars =
                    new HashSet<>(Arrays.asList('0', '1', ' ', '\n'));

            Set<Character> standardChars =
                    new HashSet<>(Arrays.asList('-', '.', '\\', ' ', '\n'));

            for(char i = '0'; i <= '9'; ++i) {
                standardChars.add(i);
            }

            String charsetString = stripCharsetPrefix(userMaskedStringOption.getValue());
            // Null means several CHARSETs were entered; stripCharsetPrefix has already shown its
            // message.
            if(charsetString == null) {
                return false;
            }
            // detect the CHARSET style afresh for the current input
            vectorMask = true;
            int sitesFound = 0;
            for(int i = 0; i < charsetString.length(); ++i) {
                char c = charsetString.charAt(i);
                if(Character.isWhitespace(c)) {
                    continue;
                }

                sitesFound++;

                // Once a character outside 0/1 is seen the string is treated as standard for the
                // rest of the scan; so "0101110000" stays vector while "2 4-6" turns standard at
                // its first character.
                if(vectorMask && !vectorChars.contains(c)) {
                    vectorMask = false;
                }

                // In standard mode every remaining non-whitespace character must be a digit or
                // separator; the character that failed is reported.
                if(!vectorMask && !standardChars.contains(c)) {
                    if(!TestGeneious.isRunningTest()) {
                        Dialogs.showMessageDialog("An invalid character was found while parsing user-defined mask: " + c, "Invalid Input",
                                null, Dialogs.DialogIcon.INFORMATION);
                    }
                    return false;
                }
            }

            if(!vectorMask) {
                // Splitting on whitespace, '.', '-' and backslash leaves the bare numbers, each
                // checked against 1..alignmentLength. Example with length 10: "2 4-6" gives 2, 4
                // and 6, all valid, while "1-12" fails on 12.
                for (String site : charsetString.split("[\\s\\.\\-\\\\]")) {
                    if (!site.isEmpty()) {
                        int siteNumber = Integer.parseInt(site);
                        if(siteNumber <= 0 || siteNumber > this.alignmentLength) {
                            if(!TestGeneious.isRunningTest()) {
                                Dialogs.showMessageDialog("NEXUS CHARSET includes a site index that's out of range: " + siteNumber + ". " +
                                        "Please use values between 1 and " + this.alignmentLength + ".", "Invalid Input",
                                        null, Dialogs.DialogIcon.INFORMATION);
                            }
                            return false;
                        }
                    }
                }
            } else if(sitesFound != this.alignmentLength) {

                // Stays false during tests because the dialogs are skipped, so a length mismatch
                // then fails validation.
                boolean shouldContinue = false;
                /* show dialog */
                if(sitesFound < this.alignmentLength) {

                    if(!TestGeneious.isRunningTest()) {
                        shouldContinue = Dialogs.showContinueCancelDialogWithDontShowAgain(
                          "The CHARSET you've defined is shorter than the alignment. If you continue, remaining sites will be unmasked.",
                          "CHARSET String Too Short",
                          null,
                          Dialogs.DialogIcon.WARNING,
                          "padExSetPref");
                    }

                    // Pads with '0' (unmasked) up to the alignment length. Example with length 10
                    // and input "0101": 4 sites found, 6 zeros appended, giving "0101000000".
                    if(shouldContinue) {
                        StringBuilder builder = new StringBuilder(charsetString);
                        char[] zeros = new char[this.alignmentLength - sitesFound];
                        Arrays.fill(zeros, '0');
                        builder.append(zeros);
                        userMaskedStringOption.setValue(builder.toString());
                    }

                } else {
                    if(!TestGeneious.isRunningTest()) {
                        shouldContinue = Dialogs.showContinueCancelDialogWithDontShowAgain(
                          "The CHARSET you've defined is longer than the alignment. If you continue, only the first " + this.alignmentLength + " CHARSET characters will be used.",
                          "CHARSET String Too Long",
                          null,
                          Dialogs.DialogIcon.WARNING,
                          "truncateExSetPref"
                        );
                    }

                    if(shouldContinue) {
                        // Removes all whitespace before cutting, so the result is exactly
                        // alignmentLength characters. Example with length 10: "0101110000 11"
                        // becomes "0101110000".
                        userMaskedStringOption.setValue(charsetString.replaceAll("\\s", "").substring(0, alignmentLength));
                    }
                }

                return shouldContinue;

            }


        }

        return true;
    }

    /**
     * Example: "CHARSET mask = 2 4-6;" has the prefix "charset mask", so the result is "2 4-6".
     * Without '=' the input is returned trimmed; with a prefix that starts with neither keyword it
     * is returned unchanged.
     */
    private String stripCharsetPrefix(String userCharsetString) {
        int assignmentIndex = userCharsetString.indexOf("=");

        // assume its already formatted correctly
        if(assignmentIndex == -1) {
            return userCharsetString.trim();
        }

        String prefix = userCharsetString.substring(0, assignmentIndex).trim().toLowerCase();
        if(prefix.startsWith("charset") || prefix.startsWith("exset")) {
            // The remainder is lowercased as well as trimmed, which is harmless for digits and
            // separators.
            userCharsetString = userCharsetString.substring(assignmentIndex + 1).trim().toLowerCase();

            // A second keyword after the first '=' means several CHARSETs were pasted; null
            // signals this to both callers.
            if(userCharsetString.contains("charset") || userCharsetString.contains("exset")) {
                if(!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog("<html>" +
                            "<b>Multiple CHARSETs have been entered.</b><br><br>" +
                            "Masks created from NEXUS-style CHARSETs must be added one at a time.<br><br>" +
                            "Alternatively, if you import a NEXUS alignment with multiple masks defined as EXSETs in an Assumptions block, " +
                            "each mask will be imported as a separate track." +
                            "</html>", "Multiple CHARSETs Entered", null, Dialogs.DialogIcon.INFORMATION);
                }

                return null;
            }

            // get rid of the trailing semicolon
            if(userCharsetString.endsWith(";")) {
                userCharsetString = userCharsetString.substring(0, userCharsetString.length() - 1).trim();
            }
        }

        return userCharsetString;
    }

    /**
     * Builds HTML help text; the content-based section lists each WhatToStripOptionValue label and
     * description for the sequence type inferred here.
     */
    public String getOptionsHelp() {
        StringBuilder html = new StringBuilder();

        // Treats the dialog as nucleotide when the codon checkboxes exist and the first is
        // enabled, otherwise as amino acid.
        SequenceType sequenceType = (this.firstCodonPositionOption != null && this.firstCodonPositionOption.isEnabled())
                ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;

        String h4 = "<h4>";
        String _h4 = "</h4>";

        html.append("<html>");

        html.append("<h3>").append("Mask Alignment").append("</h3>");

        html.append("This tool can be used to add Masked annotations to sites or to create a copy of your alignment with some sites removed. ");
        html.append("Sites can be removed by sequence content (e.g., you can remove all gaps, or all constant sites), codon position, existing Masked annotations, or using a NEXUS-style CHARSET.");

        html.append(h4).append("Mask sites by alignment content").append(_h4);

        html.append("Sites can be masked or stripped based on sequence content. " +
                "When deciding whether or not to remove a site, " +
                "regions annotated as Trimmed will not be considered.");
        html.append("<ul style='list-style-type:none; margin-left:0; padding-left:20px; text-indent:-20px;'>");
        WhatToStripOptionValue.optionsFor(sequenceType).forEach(o ->
                html.append("<li><span style=\"text-decoration:underline;\">").append(o.getLabel()).append("</span>: ").append(o.describe()).append("</li>")
        );
        html.append("</ul>");

        html.append(h4).append("Mask sites by codon position").append(_h4);
        html.append("Sites can be masked or stripped based on codon position. Use this option to remove one or two out of every three bases. ");
        html.append("Note that this option always takes the first base in your alignment to be codon position one, regardless of any ORF or CDS annotations that may be on your sequences. ");
        html.append("Available for nucleotide sequences only.");

        html.append(h4).append("Remove Masked sites").append(_h4);
        html.append("If you have added Masked annotations to regions of your alignment, you can save a copy with these regions stripped.");

        html.append(h4).append("Mask sites defined by a NEXUS-style CHARSET:").append(_h4);
        html.append("Sites can be masked or stripped based on a NEXUS-style CHARSET entered into the text area. This must conform to the NEXUS CHARSET specifications (see ");
        html.append("<a href=\"http://sysbio.oxfordjournals.org/content/46/4/590.abstract\">Maddison, Swofford &amp; Maddison 1997</a>");
        html.append("). Both &lsquo;standard&rsquo; or &lsquo;vector&rsquo; style CHARSETs can be used.<br><br>");
        html.append("For example both of the following would mask or strip sites 2, 4, 5, and 6 from an alignment with 10 sites.<br><br>")
                .append("<table style=\"border-collapse:collapse;\"><tr>" +
                        "<td style=\"padding: 0px 10px 0px 0px;\">Standard style:</td><td style=\"padding: 0px 10px 0px 0px;\"><tt>2 4-6</tt></td></tr>" +
                        "<tr><td style=\"padding: 0px 10px 0px 0px;\">Vector style:</td><td style=\"padding: 0px 10px 0px 0px;\"><tt>0101110000</tt></td></tr></table>");

        html.append("</html>");
        return html.toString();
    }

    /**
     * Returns the internal value name, "maskAlignment" or "stripAlignment", not the displayed
     * label.
     */
    public String getToStripOrMaskName() {
        return this.toStripOrMaskOption.getValue().getName();
    }

    /**
     * Null means no limit was requested because the checkbox is unticked.
     */
    @Nullable
    Integer getMaxExtractions() {
        return !enableMaximumExtractionsOption.getValue() ? null : maximumExtractionsOption.getValue();
    }

    public boolean isVectorMask() { return vectorMask;    }

    // Masks every site at one of the selected codon positions
    private static class ColumnOptionValue extends WhatToStripOptionValue {
        /**
         * Indexed by codon position minus one, so element 0 is the 1st position.
         */
        private boolean[] maskedPositions;

        ColumnOptionValue(boolean first, boolean second, boolean third) {
            super("column", "Codon position", "<html>Removes sites at specified codon positions.</html>");
            this.maskedPositions = new boolean[] {first, second, third};
        }

        @Override
        public String describe(SequenceAlignmentDocument alignment) {
            StringBuilder builder = new StringBuilder();
            if(maskedPositions[0]) {
                builder.append("1st");
                if (maskedPositions[1] || maskedPositions[2]) {
                    builder.append(" and ");
                }
            }
            if(maskedPositions[1]) {
                builder.append("2nd");
                if(!maskedPositions[0] && maskedPositions[2]){
                    builder.append(" and ");
                }
            }
            if(maskedPositions[2]) {
                builder.append("3rd");
            }

            builder.append(" position in codon");

            return builder.toString();
        }

        @Override
        SiteMask createMask(SequenceAlignmentDocument alignment, Cancelable cancelable) {
            return new SiteMask("") {
                @Override
                boolean isMasked(int index) throws DocumentOperationException {
                    // Site indexes are 0-based, and the first alignment column is always codon
                    // position one; index 5 gives 5 % 3 = 2, the 3rd position.
                    return maskedPositions[index % 3];
                }
            };
        }
    }

    private static class NoMaskedValue extends WhatToStripOptionValue {

        /**
         * Not final: createMask replaces NOT_A_TRACK with the resolved track name, so later calls
         * see the real name.
         */
        private String trackName;
        NoMaskedValue(String trackName) {
            // The label names the track only when a real track was chosen; both placeholder names
            // fall back to "Masked sites".
            super("noMasked", !trackName.equals("No Track") && !trackName.equals(NOT_A_TRACK) ? "Sites masked in track " + trackName : "Masked sites",
                    "<html>Removes all columns with Masked annotations. Only masked annotations applied to the consensus sequence are used.</html>");
            this.trackName = trackName;
        }

        @Override
        public String describe(SequenceAlignmentDocument alignment){
            // With the sentinel name the label cannot name a track, so the first masked track of
            // the given alignment is looked up instead.
            if(trackName.equals(NOT_A_TRACK) && alignment != null) {
                String tempTrackName = findFirstMaskedTrack(alignment);
                return !tempTrackName.equals("No Track") && !tempTrackName.equals(NOT_A_TRACK) ? "Sites masked in track " + tempTrackName : "Masked sites";
            }
            return getLabel();
        }


        /**
         * Returns the first name from MaskedTracks.getTrackNames, or "No Track" when the alignment
         * has none, which routes mask building to the consensus annotations.
         */
        private String findFirstMaskedTrack(SequenceAlignmentDocument alignment) {
            List<String> masks = MaskedTracks.getTrackNames(alignment);
            if(!masks.isEmpty()) {
                return masks.get(0);
            }
            return "No Track";

        }

        @Override
        SiteMask createMask(SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException {
            return new SiteMask("masked sites on the consensus") {
                // The column count is taken from the first sequence; field initializers run in
                // textual order before the instance block, so length is set before mask is sized.
                private final int length = alignment.getSequence(0).getSequenceLength();
                private boolean[] mask = new boolean[length];
                {
                    if(trackName.equals(NOT_A_TRACK)){
                        trackName = findFirstMaskedTrack(alignment);
                    }

                    List<SequenceAnnotation> maskedAnnotations;

                    // "No Track" (any case) means Masked annotations on the consensus; any other
                    // name collects Masked annotations from every track with exactly that name.
                    if(trackName.equalsIgnoreCase("No Track")) {
                        maskedAnnotations = SequenceUtilities.getAnnotationsOfType(alignment.getAnnotationsOnConsensus(), "Masked");
                    } else {
                        maskedAnnotations = new ArrayList<>();
                        // The cast assumes the alignment also implements
                        // SequenceTrack.Manager.Provider; a null manager leaves the list empty and
                        // nothing is masked.
                        SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)alignment).getTrackManager(true);
                        if(trackManager != null) {
                            for(SequenceTrack track : trackManager.getTracks()) {
                                if(track.getName().equals(trackName)) {
                                    maskedAnnotations.addAll(SequenceUtilities.getAnnotationsOfType(track.getSequenceAnnotations(ProgressListener.forCancelable(cancelable)), "Masked"));
                                }
                            }
                        }
                    }

                    for(SequenceAnnotation annotation : maskedAnnotations) {
                        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                            for(int i = interval.getMinimumIndex(); i <= interval.getMaximumIndex(); ++i) {
                                // Annotation intervals are 1-based and inclusive, so they are
                                // shifted to 0-based indexes, and positions outside the alignment
                                // are skipped.
                                int pos = i - 1;
                                if(pos < 0 || pos >= length) continue;
                                mask[pos] = true;
                            }
                        }
                    }
                }

                @Override
                boolean isMasked(int index) throws DocumentOperationException {
                    return mask[index];
                }
            };
        }
    }

    /**
     * Holds the CHARSET text from stripCharsetPrefix (null when several were entered) and the
     * style detected during validation.
     */
    static class NexusCharsetOptionValue extends WhatToStripOptionValue {
        /**
         * Not final: parseCharset clears it if vector parsing fails, so later masks from this
         * value parse the text as standard.
         */
        boolean vectorCharset;
        final String userMask;
        final static String MULTIPLE_CHARSETS_MESSAGE = "Multiple CHARSETs entered";

        NexusCharsetOptionValue(String userMask, boolean vectorCharset) {
            super("userMasked", "NEXUS CHARSET", "");
            this.userMask = userMask;
            this.vectorCharset = vectorCharset;
        }

        @Override
        SiteMask createMask(SequenceAlignmentDocument alignment, Cancelable cancelable) throws DocumentOperationException {
            return new SiteMask("nexus charset") {
                // length must be declared before intervals because parseCharset, called from the
                // next initializer, passes it to the standard parser.
                private final int length = alignment.getSequence(0).getSequenceLength();
                private final List<Interval> intervals = parseCharset();
                private boolean[] mask = new boolean[length];

                {
                    // Each interval is read as a half-open range from getFrom to getToExclusive;
                    // indexes outside the alignment are ignored.
                    for(Interval interval : intervals) {
                        for(int i = interval.getFrom(); i < interval.getToExclusive(); ++i) {
                            if(i >= 0 && i < length) {
                                mask[i] = true;
                            }
                        }
                    }
                }

                private List<Interval> parseCharset() throws DocumentOperationException {
                    List<Interval> intervals = null;

                    // A null mask can only come from the multiple-CHARSET case, so that message is
                    // raised here as an operation error.
                    if(userMask == null) {
                        throw new DocumentOperationException(MULTIPLE_CHARSETS_MESSAGE);
                    }

                    // A string of 0s and 1s could also be standard site numbers, so a vector parse
                    // failure retries the same text as a standard CHARSET.
                    if(vectorCharset) {
                        try {
                            intervals = NexusAssumptionsImporter.parseVectorCharSet(userMask);
                        } catch(ImportException e) {
                            // fall back to parsing as a standard CHARSET
                            vectorCharset = false;
                            intervals = null;
                        }
                    }

                    if(!vectorCharset) {
                        try {
                            // Standard parsing gets the alignment length, and a failure here is
                            // reported with the offending string.
                            intervals = NexusAssumptionsImporter.parseCharSet(userMask, length);
                        } catch(ImportException e) {
                            throw new DocumentOperationException("Couldn't parse NEXUS CHARSET string: " + userMask);
                        }
                    }

                    return intervals;
                }

                @Override
                boolean isMasked(int index) throws DocumentOperationException {
                    // index is 0-based and must be below length, as the mask array has exactly one
                    // entry per alignment column.
                    return mask[index];
                }
            };
        }
    }
}
