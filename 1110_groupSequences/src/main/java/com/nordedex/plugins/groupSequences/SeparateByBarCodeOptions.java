/*
 * Builds the settings panel for splitting multiplexed reads by barcode, and exposes the user's
 * choices to the splitting operation through typed getters and setters. The constructor lays out a
 * preset combo, a clickable diagram of the read layout, an adapter group, a barcode group, and two
 * trim groups (linker and end primer) built from the nested BarcodeRemoveSequenceOptions class.
 * Choosing a preset runs updateState, which rewrites field values and enables editing only under
 * Custom. Any change to the options refreshes the diagram through updateBoxes. On request, the
 * trim groups turn their sequence text into PrimerAndLinkerFinderSet objects, and the end group
 * expands the end-barcode token once per barcode in the chosen set.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.blast.PrimerAndLinkerFinder;
import com.nordedex.blast.PrimerAndLinkerFinderSet;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.virion.jam.util.SimpleListener;

/**
 * The fields keep hold of the controls so the getters can read them later. The OptionValue
 * constants serve as radio and combo choices, and the code compares them with equals to decide
 * which mode is active.
 */
public class SeparateByBarCodeOptions extends Options {

    /**
     * Sub-group holding the adapter method radio and its two inputs; removeAdapterOption shows or
     * hides it.
     */
    private Options adapterOptions;

    /**
     * Preset choices for quickSelectCombo; updateState maps each of them to a set of field values.
     */
    private final OptionValue mid454Option = new OptionValue("454mid", "454 Standard and Titanium MIDs", "Selects options appropriate for splitting 454 MID sequences");
    private final OptionValue mid454AdapterBOption = new OptionValue("454midAdapterB", "454 Standard and Titanium MIDs & Trim Adapter B", "Selects options appropriate for splitting 454 MID sequences and trimming Adapter B");
    private final OptionValue rapid454Option = new OptionValue("454Rapid", "454 Rapid MIDs", "Selects options appropriate for splitting 454 Rapid MID sequences");
    private final OptionValue solexaOption = new OptionValue("solexa", "Illumina Solexa Partial", "Partially selects options appropriate for splitting Illumina reads but linker needs to be specified");
    private final OptionValue customOption = new OptionValue("custom", "Custom", "Allows manually specifying sequence splitting options");

    /**
     * Choices for adapterMethodRadio; getAdapterSequence and getAdapterLength branch on which one
     * is selected.
     */
    private final OptionValue fixedLengthOption = new OptionValue("length", "Fixed Length", "Removes a fixed number of bases from the start of the sequence");
    private final OptionValue adapterSequenceOption = new OptionValue("sequence", "Sequence", "Removes bases that match this adapter from the start of the sequence");

    /**
     * Choices for barcodeMethodRadio, read back by isBarcodeSet, isSpecificBarcode and
     * getBarcodeLength.
     */
    private final OptionValue barcodeLengthOption = new OptionValue("length", "Length", "Splits reads into all commonly occurring barcodes of the specified length");
    private final OptionValue specificBarcodeOption = new OptionValue("sequence", "Specific Barcode", "Extracts just the sequences that have this barcode");
    private final OptionValue barcodeSetOption = new OptionValue("sequences", "Barcode Set", "Extracts just the sequences that match this set of barcodes");

    /**
     * Choices for minimumReadsMethodRadio; isAutomaticMinimumReads is true only for the automatic
     * one.
     */
    private final OptionValue automaticOption = new OptionValue("minimumReadsAutomatic", "Automatic", "<html>Automatically picks an appropriate number of minimum reads by analyzing the number of occurrences of each barcode.<br> " +
            "If the most common barcodes belong to the set of 151 MID barcodes for 454 sequencing then barcodes will be limited to this set.</html>");
    private final OptionValue percentageOption = new OptionValue("minimumReadsSpecified", "Percentage of reads", "Specifies a minimum percentage of reads that must have a barcode before considering it as a real barcode rather than just a read error");

    /**
     * Choices for barcodeOnMatesRadio, read by isBarcodeOnFirstMate.
     */
    private final OptionValue firstMateOption = new OptionValue("barcodeOnFirstSequenceInPair", "First sequence in mate-pair", "Looks for the barcode on first sequence in mate pairs. " +
            "The second sequence will remain unmodified.");
    private final OptionValue secondMateOption = new OptionValue("barcodeOnSecondSequenceInPair", "Second sequence in mate-pair", "Looks for the barcode on second sequence in mate pairs. " +
            "The first sequence will remain unmodified.");

    private RadioOption<OptionValue> barcodeOnMatesRadio;
    private BooleanOption removeAdapterOption;
    private RadioOption<OptionValue> adapterMethodRadio;
    private IntegerOption adapterLengthOption;
    private StringOption adapterSequenceTextOption;

    private Options barcodeOptions;
    private RadioOption<OptionValue> barcodeMethodRadio;
    private IntegerOption barcodeLengthIntOption;
    private DoubleOption minimumReadsPercentOption;
    private StringOption barcodeSequenceOption;
    private BooleanOption allowMismatchOption;
    private RadioOption<OptionValue> minimumReadsMethodRadio;

    /**
     * Both trim groups are built by addRemoveSequenceOptions. Their enabled checkboxes live on
     * this outer panel, while the sequence and mismatch fields live in the child group.
     */
    private BarcodeRemoveSequenceOptions linkerOptions;
    private BarcodeRemoveSequenceOptions endPrimerOptions;
    /**
     * Diagram labels; updateBoxes colours each one by whether its part of the read is in use.
     */
    private BoxedText adapterBox;
    private BoxedText barcodeBox;
    private BoxedText linkerBox;
    private BoxedText sequenceBox;
    private BoxedText endPrimerBox;
    private ComboBoxOption<OptionValue> quickSelectCombo;
    private BooleanOption trimPrimerAnywhereOption;
    private IntegerOption anywhereMismatchesOption;
    private ComboBoxOption<BarcodeSetValue> barcodeSetCombo;
    /**
     * Placeholder in the end-primer sequence that createFinder replaces with each barcode's end
     * barcode. It is upper case, so it still matches after getSequence upper-cases the user's
     * text.
     */
    private static final String END_BARCODE_TOKEN = "[END_BARCODE]";
    private IntegerOption minimumReadsOption;


    /**
     * Returns fixed HTML help text describing the two ways of splitting and the optional end
     * trimming.
     */
    public String getOptionsHelp() {
        return "<html>Use this operation to separate multiplexed sequencing data.<br><br>" +
                "There are 2 main approaches you can take.<br><br>" +
                "1) Separate using a list of barcodes/MIDs. These can be either one of the lists bundled with Geneious or you can supply your own list.<br><br>" +
                "2) Just tell Geneious the length of your barcodes and Geneious will automatically identify what the barcodes are.<br><br>" +
                "An advantage to using a list is that the barcodes can be assigned names and the documents produced will use those names.<br><br>" +
                "In addition to separating by barcode, primers/adapters/barcodes from the other end of the sequence can be trimmed off along with all the remaining " +
                "sequence to the right of them. Barcode trimming requires the use of a list of barcodes where the associated barcode to trim is specified along with " +
                "each barcode in the list. For primer trimming, rather than trimming as part of the separate by barcode process, you can instead trim primers later " +
                "using 'Tools->Annotate & Predict->Trim Ends'.</html>";
    }

    /**
     * Re-entry guard. updateState sets option values itself, including the quick-select combo,
     * whose listener would otherwise call updateState again before the first call returns.
     */
    private boolean updatingState = false;
    /**
     * Applies the selected preset, then enables the editable groups only when Custom is chosen.
     * With initial true the loaded values are kept and only the enabled state is set; the
     * constructor uses it that way.
     */
    private void updateState(boolean initial) {
        if(updatingState) {
            return;
        }
        updatingState = true;
        OptionValue value = quickSelectCombo.getValue();

        if(!initial) {
            // The defaults already describe the 454 MID preset (the combo's default value), so
            // restoring them is the whole preset.
            if(mid454Option.equals(value)) {
                restoreDefaults();
            } else if(mid454AdapterBOption.equals(value)) {
                restoreDefaults();
                quickSelectCombo.setValue(mid454AdapterBOption);
                endPrimerOptions.enabledOption.setValue(true);
                endPrimerOptions.sequenceOption.setValue("CTGAGACTGCCAAGGCACACAGGGGATAGG");
            } else if(rapid454Option.equals(value)) {
                restoreDefaults();
                quickSelectCombo.setValue(rapid454Option);

                barcodeLengthIntOption.setValue(11);
                endPrimerOptions.enabledOption.setValue(true);
                adapterSequenceTextOption.setValue("GACT");
                // Picks the set by position, so this depends on the order of the combo's possible
                // values.
                barcodeSetCombo.setValue(barcodeSetCombo.getPossibleOptionValues().get(1));
                endPrimerOptions.enabledOption.setValue(true);
                endPrimerOptions.sequenceOption.setValue(END_BARCODE_TOKEN);
                endPrimerOptions.mismatchesOption.setValue(2);
                anywhereMismatchesOption.setValue(1);
            } else if(solexaOption.equals(value)) {
                removeAdapterOption.setValue(false);
                adapterMethodRadio.setValue(fixedLengthOption);
                adapterLengthOption.setValue(4);
                adapterSequenceTextOption.setValue("");

                barcodeMethodRadio.setValue(barcodeLengthOption);
                barcodeLengthIntOption.setValue(4);
                minimumReadsPercentOption.setValue(1.0);
                barcodeSequenceOption.setValue("");
                allowMismatchOption.setValue(false);
                minimumReadsMethodRadio.setValue(automaticOption);

                linkerOptions.enabledOption.setValue(true);
                linkerOptions.sequenceOption.setValue("");
                linkerOptions.allowMismatchesOption.setValue(true);
                linkerOptions.mismatchesOption.setValue(1);

                endPrimerOptions.enabledOption.setValue(false);
                endPrimerOptions.sequenceOption.setValue("");
                endPrimerOptions.allowMismatchesOption.setValue(true);
                endPrimerOptions.mismatchesOption.setValue(1);
            }
        }
        // Under any preset other than Custom these groups are disabled, so preset values cannot be
        // edited until the user switches to Custom.
        boolean enabled = isCustomSelected();
        linkerOptions.setEnabled(enabled);
        endPrimerOptions.setEnabled(enabled);
        barcodeOptions.setEnabled(enabled);
        adapterOptions.setEnabled(enabled);
        removeAdapterOption.setEnabled(enabled);
        linkerOptions.enabledOption.setEnabled(enabled);
        endPrimerOptions.enabledOption.setEnabled(enabled);
        updatingState = false;
    }

    /**
     * Calls equals on the combo's current value, so the combo is expected to hold a value whenever
     * this runs.
     */
    private boolean isCustomSelected() {
        return quickSelectCombo.getValue().equals(customOption);
    }

    /**
     * Builds the groups in display order. buildBoxes must run before buildAdapterOptions, which
     * sets the adapter box tooltip, and the linker and end-primer boxes get their tooltips only
     * after their groups exist. hasPairedReads only decides whether the mate choice is enabled.
     */
    public SeparateByBarCodeOptions(boolean hasPairedReads) {
        buildQuickSelect();
        buildBoxes();

        buildAdapterOptions();

        buildBarcodeOptions( hasPairedReads );

        // The default sequence is empty, so the linker group starts unchecked; its mismatch count
        // defaults to 1.
        linkerOptions = addRemoveSequenceOptions("Linker", "linker", "", "", 1);
        linkerOptions.enabledOption.setDescription("Removes a linker sequence that occurs between the barcode and the sequence data");
        linkerBox.setToolTipText(linkerOptions.enabledOption.getDescription());
        linkerOptions.sequenceOption.setDescription("The linker sequence to be removed");
        linkerOptions.allowMismatchesOption.setDescription("Allows mismatches when finding the linker. Mismatches may be either substitutions, deletions or insertions");
        linkerOptions.mismatchesOption.setDescription("Allows mismatches when finding the linker. Mismatches may be either substitutions, deletions or insertions");

        // End-primer group with 5 default mismatches; the suffix text is appended to its mismatch
        // units.
        endPrimerOptions = addRemoveSequenceOptions("Trim End Adapter/Primer/Barcode", "endPrimer", "", " when finding near end of sequence", 5);
        endPrimerOptions.enabledOption.setDescription("<html>Removes an adapter/primer/barcode on the end of the sequence if present. When using predefined barcodes,<br>" +
                "this may contain the special text " + END_BARCODE_TOKEN + " which will be replaced by the second barcode.<br>Unlike other settings, if the adapter/primer/barcode " +
                "is not found, it does not cause barcoding to fail<br>For more advanced primer trimming options, instead run the 'trim ends' operation after barcode splitting.</html>");
        endPrimerBox.setToolTipText(endPrimerOptions.enabledOption.getDescription());
        // Shared text that goes into the sequence description, then is wrapped again for both
        // mismatch descriptions.
        String descriptionSuffix = "'Near end' means there are at most twice the maximum number of mismatches to non-ambiguous bases between the primer and the end of the sequence";
        endPrimerOptions.sequenceOption.setDescription("<html>The adapter/primer/barcode sequence to be removed if present near the end of the sequence.<br>" +
                descriptionSuffix + "<br>" +
                "When using predefined barcodes, this may contain the special text " + END_BARCODE_TOKEN + " which will be replaced by the second barcode.</html>");
        descriptionSuffix = "<html>Allows mismatches when finding the adapter/primer/barcode. Mismatches may be either substitutions, deletions or insertions<br>" +
                descriptionSuffix + "</html>";
        endPrimerOptions.allowMismatchesOption.setDescription(descriptionSuffix);
        endPrimerOptions.mismatchesOption.setDescription(descriptionSuffix);
        // This extra row is appended to the end-primer child group after its constructor ran, so
        // these controls show inside that group rather than on the outer panel.
        endPrimerOptions.beginAlignHorizontally(null, false);
        trimPrimerAnywhereOption = endPrimerOptions.addBooleanOption("trimPrimerAnywhere", "Find adapter/primer/barcode anywhere in sequence with up to ", true);
        trimPrimerAnywhereOption.setDescription("<html>Normally the primer/adapter/barcode is only trimmed if it occurs within the (maximum number of mismatches)*2 of the end of the sequence.<br>" +
        "This trims from the adapter/primer/barcode position onwards even if it occurs in the middle of the sequence</html>");
        anywhereMismatchesOption = endPrimerOptions.addIntegerOption("anywhereMismatches", "", 2, 0, 99);
        anywhereMismatchesOption.setDescription("Limits the number of mismatches allowed when removing adapters/primers that are not near the end of the sequence");
        anywhereMismatchesOption.setUnits(" mismatches");
        anywhereMismatchesOption.setPreferredWidth(50);
        // The anywhere-mismatch count is enabled only while the anywhere checkbox is checked.
        trimPrimerAnywhereOption.addDependent(anywhereMismatchesOption, true);

        endPrimerOptions.addLabel("").setFillHorizontalSpace(true);
        endPrimerOptions.endAlignHorizontally();

        // Keeps the diagram in step with option changes.
        this.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateBoxes();
            }
        });
        // First diagram refresh and enable pass. initial=true, so values loaded at construction
        // are not overwritten by a preset.
        updateBoxes();
        updateState(true);
    }

    /**
     * Two blank fill labels centre the preset combo on its row.
     */
    private void buildQuickSelect() {
        beginAlignHorizontally(null, false);
        addLabel("").setFillHorizontalSpace(true);
        quickSelectCombo = addComboBoxOption("quickSelect", "Use default settings for", Arrays.asList(mid454Option, mid454AdapterBOption, rapid454Option, customOption), mid454Option);
        // The Solexa preset is added as a possible value only when TestGeneious reports a test
        // run.
        if(TestGeneious.isRunningTest()) {
            quickSelectCombo.addPossibleValue(solexaOption);
        }
        // Each preset change rewrites the fields through updateState(false).
        quickSelectCombo.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateState(false);
            }
        });
        quickSelectCombo.setDescription("Either selects settings appropriate for a specific type of sequencing or allows you to choose custom settings");
        addLabel("").setFillHorizontalSpace(true);
        endAlignHorizontally();
    }

    // Diagram of the read layout; clicking a removable part toggles it when custom settings are selected
    private void buildBoxes() {
        // FlowLayout with zero horizontal gap, so boxes and Line connectors sit edge to edge.
        JPanel panel = new JPanel();
        FlowLayout layout = new FlowLayout();
        layout.setHgap(0);
        panel.setLayout(layout);
        Color removableColor = new Color(250, 130, 130);
        Color barcodeColor = new Color(210, 210, 110);
        Color sequenceColor = new Color(110, 210, 110);
        // A click toggles the matching checkbox only under Custom, mirroring the disabled state
        // set by updateState; under a preset it does nothing.
        adapterBox = new BoxedText("Adapter", removableColor, new SimpleListener() {
            @Override
            public void objectChanged() {
                if(isCustomSelected()) {
                    removeAdapterOption.setValue(!removeAdapterOption.getValue());
                }
            }
        });
        panel.add(adapterBox);
        panel.add(new Line());
        // Barcode and sequence boxes get a null listener, so clicking them has no effect.
        barcodeBox = new BoxedText("Barcode", barcodeColor, null);
        panel.add(barcodeBox);
        panel.add(new Line());
        linkerBox = new BoxedText("Linker", removableColor, new SimpleListener() {
            @Override
            public void objectChanged() {
                if(isCustomSelected()) {
                    linkerOptions.enabledOption.setValue(!linkerOptions.enabledOption.getValue());
                }
            }
        });
        panel.add(linkerBox);
        panel.add(new Line());
        // The padding spaces make the sequence box wider than the others.
        sequenceBox = new BoxedText("        Sequence Data        ", sequenceColor, null);
        panel.add(sequenceBox);
        panel.add(new Line());
        endPrimerBox = new BoxedText("End Adapter/Primer/Barcode", removableColor, new SimpleListener() {
            @Override
            public void objectChanged() {
                if(isCustomSelected()) {
                    endPrimerOptions.enabledOption.setValue(!endPrimerOptions.enabledOption.getValue());
                }
            }
        });
        panel.add(endPrimerBox);
        addCustomComponent(panel);
    }

    /**
     * A JLabel that paints a rounded background, in its active colour or light grey, then lets
     * JLabel draw the text on top. JLabel is non-opaque by default, so its own painting does not
     * cover the fill.
     */
    private static class BoxedText extends JLabel {
        private boolean active = false;
        private Color activeColor;
        private BoxedText(final String label, Color activeColor, final SimpleListener clickListener) {
            // Spaces pad the text away from the rounded border.
            super(" " + label + " ");
            this.activeColor = activeColor;
            if(clickListener != null) {
                addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        clickListener.objectChanged();
                    }
                });
            }
        }

        /**
         * Repaints only when the state actually changes.
         */
        public void setActive(boolean active) {
            if(this.active == active) {
                return;
            }
            this.active = active;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(active ? activeColor : Color.LIGHT_GRAY.brighter());
            // Using width and height minus one keeps the fill and outline inside the component's
            // bounds.
            g.fillRoundRect(0,0,getWidth() - 1, getHeight() - 1, 5, 5);

            g.setColor(Color.GRAY);
            g.drawRoundRect(0,0,getWidth() - 1, getHeight() - 1, 5, 5);
            
            // The text colour is set during painting, so it always matches the current active
            // state.
            setForeground(active ? Color.BLACK : Color.GRAY);
     
            super.paintComponent(g);
        }
    }

    /**
     * A short grey bar, 6 by 2 pixels, joining neighbouring boxes in the diagram.
     */
    private static class Line extends JPanel {
        private Line() {
            setBorder(new LineBorder(Color.GRAY));
            setPreferredSize(new Dimension(6, 2));
        }
    }
    /**
     * The sequence box is always active. The barcode box is active when getBarcodeLength is
     * positive: for example, length mode with 10 makes it active and 0 makes it grey. In the other
     * modes it measures the specific-barcode text.
     */
    private void updateBoxes() {
        adapterBox.setActive(removeAdapterOption.getValue());
        linkerBox.setActive(linkerOptions.enabledOption.getValue());
        endPrimerBox.setActive(endPrimerOptions.enabledOption.getValue());
        barcodeBox.setActive(getBarcodeLength() > 0);
        sequenceBox.setActive(true);
    }

    /**
     * The adapter checkbox on the outer panel shows or hides the adapterOptions child. The method
     * radio then shows either the length input or the sequence input to its right.
     */
    private void buildAdapterOptions() {

        removeAdapterOption = addBooleanOption("removeAdapter", "Adapter", true);
        removeAdapterOption.setDescription("Removes an adapter sequence from the start of each read");
        adapterBox.setToolTipText(removeAdapterOption.getDescription());

        adapterOptions = new Options(this.getClass());
        // Sequence is the default method, with text TCAG. Fixed length defaults to 4 bases, range
        // 1 to 99.
        adapterMethodRadio = adapterOptions.addRadioOption("adapterMethod", "", Arrays.asList(fixedLengthOption, adapterSequenceOption), adapterSequenceOption, Alignment.VERTICAL_ALIGN);
        adapterMethodRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        adapterLengthOption = adapterOptions.addIntegerOption("adapterLength", "", 4, 1, 99);
        adapterLengthOption.setUnits(" BP");
        adapterLengthOption.setPreferredWidth(50);
        adapterMethodRadio.addDependent(fixedLengthOption, adapterLengthOption, true);

        adapterSequenceTextOption = adapterOptions.addStringOption("adapterSequence", "", "TCAG");
        adapterMethodRadio.addDependent(adapterSequenceOption, adapterSequenceTextOption, true);

        adapterOptions.beginAlignHorizontally(null, false);
        adapterOptions.addLabel("").setFillHorizontalSpace(true);
        adapterOptions.endAlignHorizontally();


        addChildOptions("adapter", "Adapter", "", adapterOptions);
        removeAdapterOption.addChildOptionsDependent(adapterOptions, true, true);
    }

    /**
     * Barcode group: a mismatch checkbox, the three barcode methods with their inputs, the
     * minimum-reads controls, and the mate choice.
     */
    private void buildBarcodeOptions(boolean hasPairedReads) {

        barcodeOptions = new Options(this.getClass());

        barcodeOptions.beginAlignHorizontally(null, false);
        this.allowMismatchOption = barcodeOptions.addBooleanOption("allowMismatch", "Allow single mismatch in barcode or adapter", true);
        allowMismatchOption.setDescription("Allows a single mismatch in either the barcode or the adapter, but not both");
        barcodeOptions.addLabel("").setFillHorizontalSpace(true);
        barcodeOptions.endAlignHorizontally();

        // Barcode set is the default method.
        barcodeMethodRadio = barcodeOptions.addRadioOption("barcodeMethod", "", Arrays.asList(barcodeSetOption, specificBarcodeOption, barcodeLengthOption), barcodeSetOption, Alignment.VERTICAL_ALIGN);
        barcodeMethodRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Range 0 to 99. A value of 0 makes getBarcodeLength 0, which leaves the diagram's barcode
        // box inactive.
        barcodeLengthIntOption = barcodeOptions.addIntegerOption("barcodeLength", "", 10, 0, 99);
        barcodeLengthIntOption.setUnits(" BP");
        barcodeLengthIntOption.setPreferredWidth(50);
        barcodeLengthIntOption.setDescription(barcodeLengthOption.getDescription());
        barcodeMethodRadio.addDependent(barcodeLengthOption, barcodeLengthIntOption, true);

        barcodeSequenceOption = barcodeOptions.addStringOption("barcodeSequence", "", "");
        barcodeSequenceOption.setDescription(specificBarcodeOption.getDescription());
        barcodeMethodRadio.addDependent(specificBarcodeOption, barcodeSequenceOption, true);

        // The combo comes from BarcodeSetEditor along with an extra entry labelled for editing
        // barcode sets. getBarcodeSetEntries reads the selected BarcodeSetValue.
        barcodeSetCombo = new BarcodeSetEditor().createComboBoxOption(barcodeOptions, new BarcodeSetValue("addCustomBarcodeSet", "<html><i>Edit Barcode Sets</i></html>", ""));
        // Integer threshold shown with the barcode-set method; range 0 to 9999, default 2.
        minimumReadsOption = barcodeOptions.addIntegerOption("excludeBarcodes", " Minimum Reads Per Barcode", 2, 0, 9999);
        minimumReadsOption.setDescription("<html>A pre-splitting step is performed and only those barcodes which have at least this many perfect<br>" +
                "matches will be considered during the barcode splitting stage. This is intended for use with data<br>" +
                "sets where only a subset of the full MID list is used.</html>");
        barcodeMethodRadio.addDependent(barcodeSetOption, barcodeSetCombo, true);
        barcodeMethodRadio.addDependent(barcodeSetOption, minimumReadsOption, true);

        barcodeOptions.beginAlignHorizontally(null, false);
        minimumReadsMethodRadio = barcodeOptions.addRadioOption("minimumReadsMethod", "  Minimum Reads Per Barcode", Arrays.asList(automaticOption, percentageOption), automaticOption, Alignment.VERTICAL_ALIGN);
        minimumReadsMethodRadio.setDescription("Barcodes that only occur in a small number of reads are assumed to be read errors. This setting determines how the threshold is calculated");
        // Percentage from 0.1 to 100 in 0.1 steps, shown only for the percentage choice.
        minimumReadsPercentOption = barcodeOptions.addDoubleOption("minimumReadsPerBarcode", "", 1.0, 0.1, 100.0);
        minimumReadsPercentOption.setIncrement(0.1);
        minimumReadsPercentOption.setUnits("%");
        minimumReadsPercentOption.setPreferredWidth(50);
        minimumReadsMethodRadio.addDependent(percentageOption, minimumReadsPercentOption, true);
        minimumReadsMethodRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        barcodeOptions.addLabel("").setFillHorizontalSpace(true);
        barcodeOptions.endAlignHorizontally();

        // The minimum-reads radio and percentage field are also made dependents of the Length
        // method.
        barcodeMethodRadio.addDependent(barcodeLengthOption, minimumReadsMethodRadio, false);
        barcodeMethodRadio.addDependent(barcodeLengthOption, minimumReadsPercentOption, false);
        
        barcodeOptions.beginAlignHorizontally(null, false);
        barcodeOnMatesRadio = barcodeOptions.addRadioOption("barcodeSequenceForMates", "  Barcode is on", Arrays.asList(firstMateOption, secondMateOption), firstMateOption,
                Alignment.VERTICAL_ALIGN);
        barcodeOnMatesRadio.setDescription("When reads have already been paired, this specifies which of the reads to look for the barcode in");
        barcodeOptions.addLabel("").setFillHorizontalSpace(true);
        barcodeOptions.endAlignHorizontally();
        // Enabled only when the constructor was told the input has paired reads.
        barcodeOnMatesRadio.setEnabled(hasPairedReads);

        addChildOptions("barcode", "Barcode", "", barcodeOptions);
    }

    /**
     * Child group for one removable sequence: its text, a mismatch checkbox and a count. Its
     * enabledOption is created on the outer panel by addRemoveSequenceOptions and assigned after
     * construction, so nothing in the constructor may read it.
     */
    private static class BarcodeRemoveSequenceOptions extends Options {

        private BooleanOption enabledOption;
        private StringOption sequenceOption;
        private BooleanOption allowMismatchesOption;
        private IntegerOption mismatchesOption;

        private final String label;

        private BarcodeRemoveSequenceOptions(String label, String prefPrefix, String defaultValue, String dependentSuffix, int defaultMismatches) {
            // The linker and end-primer groups share this class and its option names; only the
            // second argument differs between them.
            super(BarcodeRemoveSequenceOptions.class, prefPrefix);
            this.label = label;
            beginAlignHorizontally(null, false);
            sequenceOption = addStringOption("primer", "Sequence", defaultValue);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            allowMismatchesOption = addBooleanOption("allowMismatches", "Allow up to", true);
            // Count range 1 to 9; the checkbox decides whether it is used.
            mismatchesOption = addIntegerOption("mismatches", "", defaultMismatches, 1, 9);
            mismatchesOption.setPreferredWidth(50);
            mismatchesOption.setUnits(" mismatches" + dependentSuffix);

            allowMismatchesOption.addDependent(mismatchesOption, true);

            addLabel("").setFillHorizontalSpace(true);
            endAlignHorizontally();
        }

        /**
         * Returns null when the group is unchecked or its sequence is empty. Mismatches are the
         * entered count when allowed, else 0. Without the token a single finder is wrapped; with
         * it there is one finder per barcode, keyed by barcode name.
         */
        PrimerAndLinkerFinderSet createFinder(boolean addHashCharacter, boolean allowReverseComplement, List<Barcode> barcodes) throws DocumentOperationException {
            if (!enabledOption.getValue()) {
                return null;
            }
            String bases = getSequence();
            if(bases.equals("")) {
                return null;
            }
            int mismatches = allowMismatchesOption.getValue() ? mismatchesOption.getValue() : 0;

            // Only the first token is replaced. For example, AC[END_BARCODE]GT with end barcode
            // TTTT gives ACTTTTGT.
            int index = bases.indexOf(END_BARCODE_TOKEN);
            if(index >= 0) {
                // The token needs a barcode list. getLinkerFinder, and getEndPrimerFinder outside
                // barcode-set mode, pass null, so the token fails in those cases.
                if(barcodes == null) {
                    throw new DocumentOperationException("'" + END_BARCODE_TOKEN + "' can only be used with a barcode set that contains an end barcode");
                }

                Map<String, PrimerAndLinkerFinder> endPrimers = new HashMap<String, PrimerAndLinkerFinder>();
                for (Barcode barcode : barcodes) {
                    // Every barcode must carry an end barcode; one without it fails the whole call
                    // instead of being skipped.
                    if(barcode.getEndBarcode().isEmpty()) {
                        throw new DocumentOperationException("'" + END_BARCODE_TOKEN + "' can only be used with a barcode set that contains an end barcode");
                    }
                    String barcodeString = bases.substring(0, index) + barcode.getEndBarcode() + bases.substring(index + END_BARCODE_TOKEN.length());
                    // Barcodes with the same name share one map key, so the later one replaces the
                    // earlier.
                    endPrimers.put(barcode.getName(), new PrimerAndLinkerFinder(barcodeString, mismatches, addHashCharacter, allowReverseComplement));
                }

                return new PrimerAndLinkerFinderSet(endPrimers);
            }

            PrimerAndLinkerFinder finder = new PrimerAndLinkerFinder(
                    bases, mismatches, addHashCharacter, allowReverseComplement
            );
            return new PrimerAndLinkerFinderSet(finder);
        }

        public String getSequence() {
            // Trimmed and upper-cased, so a lower-case token typed by the user still matches
            // END_BARCODE_TOKEN.
            return sequenceOption.getValue().trim().toUpperCase();
        }

        /**
         * Checks only enabled groups. Length is measured with the token still present, so the
         * token alone (13 characters) passes. The token is then removed before the residue check
         * so its brackets are not reported as invalid.
         */
        @Override
        public String verifyOptionsAreValid() {
            if(enabledOption.getValue()) {
                String sequence = getSequence();
                if(sequence.length() < 4) {
                    return label + " is too short. Minimum length is " + 4;
                }
                String invalidLetters = SequenceUtilities.containsInvalidResidues(sequence.replace(END_BARCODE_TOKEN, ""), SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
                if(invalidLetters != null) {
                    return label + ": " + invalidLetters;
                }
            }
            return null;
        }
    }

    /**
     * Creates the child group and puts its checkbox on the outer panel, checked only when
     * defaultValue is non-empty. The checkbox shows or hides the child. The label names both the
     * checkbox and the validation messages.
     */
    private BarcodeRemoveSequenceOptions addRemoveSequenceOptions(String label, String prefSuffix, String defaultValue, String dependentSuffix, int defaultMismatches) {
        BarcodeRemoveSequenceOptions options = new BarcodeRemoveSequenceOptions(label, prefSuffix, defaultValue, dependentSuffix, defaultMismatches);
        options.enabledOption = this.addBooleanOption("remove" + prefSuffix, label, defaultValue.length() > 0);
        this.addChildOptions(prefSuffix, label, "", options);
        options.enabledOption.addChildOptionsDependent(options, true, true);
        return options;
    }

    public boolean allowsMismatch() {
        return allowMismatchOption.getValue();
    }

    /**
     * Returns empty when adapter removal is off or the fixed-length method is chosen; otherwise
     * returns the trimmed, upper-cased adapter text.
     */
    public String getAdapterSequence() {
        if(!removeAdapterOption.getValue()) {
            return "";
        }
        return adapterMethodRadio.getValue().equals(fixedLengthOption) ? "" : adapterSequenceTextOption.getValue().trim().toUpperCase();
    }

    private void selectCustom() {
        quickSelectCombo.setValue(customOption);
    }

    /**
     * Picks the Solexa preset first so updateState fills in its fields, then switches to Custom so
     * they stay editable, and finally sets the linker text.
     */
    public void setSolexaLinker(String sequence) {
        quickSelectCombo.setValue(solexaOption);
        selectCustom();
        linkerOptions.sequenceOption.setValue(sequence);
    }

    /**
     * Same pattern as setSolexaLinker: the preset enables end trimming, Custom unlocks it, and the
     * caller's adapter text replaces the preset's sequence.
     */
    public void setMid454AdapterB(String adapterB) {
        quickSelectCombo.setValue(mid454AdapterBOption);
        selectCustom();
        endPrimerOptions.sequenceOption.setValue(adapterB);
    }

    /**
     * Leaves the Rapid preset selected, so its groups stay disabled.
     */
    public void set454Rapid() {
        quickSelectCombo.setValue(rapid454Option);
    }

    public boolean isBarcodeSet() {
        return barcodeMethodRadio.getValue().equals(barcodeSetOption);
    }

    /**
     * Barcodes of the selected set; getEndPrimerFinder reads this only when isBarcodeSet is true.
     */
    public List<Barcode> getBarcodeSetEntries() {
        return barcodeSetCombo.getValue().getBarcodes();

    }

    public boolean isSpecificBarcode() {
        return barcodeMethodRadio.getValue().equals(specificBarcodeOption);
    }

    public String getBarcodeSequence() {
        return barcodeSequenceOption.getValue().trim().toUpperCase();
    }

    /**
     * Length mode returns the entered number. Any other mode returns the length of the trimmed
     * specific-barcode text; for example, " acgt " gives 4.
     */
    public int getBarcodeLength() {
        return barcodeMethodRadio.getValue().equals(barcodeLengthOption) ? barcodeLengthIntOption.getValue() : getBarcodeSequence().length();
    }

    /**
     * Returns 0 when removal is off. Otherwise returns the fixed count, or the trimmed adapter
     * text length; for example, " TCAG " gives 4.
     */
    public int getAdapterLength() {
        if(!removeAdapterOption.getValue()) {
            return 0;
        }
        if(adapterMethodRadio.getValue().equals(fixedLengthOption)) {
            return adapterLengthOption.getValue();
        } else {
            return adapterSequenceTextOption.getValue().trim().length();
        }
    }

    public boolean isAutomaticMinimumReads() {
        return minimumReadsMethodRadio.getValue().equals(automaticOption);
    }

    public double getMinimumReadsPercent() {
        return minimumReadsPercentOption.getValue();
    }

    /**
     * No barcode list is passed, so a token in the linker makes createFinder throw. Otherwise the
     * result is null when the linker is off or empty, or else the set's single finder.
     */
    public PrimerAndLinkerFinder getLinkerFinder() throws DocumentOperationException {
        PrimerAndLinkerFinderSet d = linkerOptions.createFinder(false, false, null);
        return d != null ? d.getFinder() : null;
    }

    /**
     * Allows reverse-complement matches for the end sequence. The barcode list is passed only in
     * barcode-set mode, so the token can expand only there.
     */
    public PrimerAndLinkerFinderSet getEndPrimerFinder() throws DocumentOperationException {
        return endPrimerOptions.createFinder(false, true, isBarcodeSet() ? getBarcodeSetEntries() : null);
    }

    public boolean trimPrimerAnywhere() {
        return trimPrimerAnywhereOption.getValue();
    }

    /**
     * Checks the adapter text first, then the specific-barcode text even when another barcode
     * method is selected, and returns the first problem found. Only when both pass does it return
     * the superclass result.
     */
    @Override
    public String verifyOptionsAreValid() {
        String invalidLetters = SequenceUtilities.containsInvalidResidues(getAdapterSequence(), SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
        if(invalidLetters != null) {
            return "Adapter Sequence: " + invalidLetters;
        }
        invalidLetters = SequenceUtilities.containsInvalidResidues(getBarcodeSequence(), SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
        if(invalidLetters != null) {
            return "Barcode Sequence: " + invalidLetters;
        }
        return super.verifyOptionsAreValid();
    }

    public int getAnywhereMismatches() {
        return anywhereMismatchesOption.getValue();
    }

    public boolean isBarcodeOnFirstMate() {
        return barcodeOnMatesRadio.getValue().equals(firstMateOption);
    }

    public int getMinimumReadsPerBarcode() {
        return minimumReadsOption.getValue();
    }

    /**
     * Switches to Custom first so a preset cannot lock the values. The linker is enabled only for
     * non-empty text, and mismatches are allowed only when the count is above zero.
     */
    public void setLinker(String linkerSequence, int mismatches) {
        selectCustom();
        linkerOptions.enabledOption.setValue(linkerSequence.length() > 0);
        linkerOptions.sequenceOption.setValue(linkerSequence);
        linkerOptions.allowMismatchesOption.setValue(mismatches > 0);
        linkerOptions.mismatchesOption.setValue(mismatches);
    }

    /**
     * Selects the sequence method and sets its text; the remove-adapter checkbox is left as it is.
     */
    public void setAdapter(String adapterSequence) {
        selectCustom();
        adapterMethodRadio.setValue(adapterSequenceOption);
        adapterSequenceTextOption.setValue(adapterSequence);
    }

    /**
     * Switches to Custom and length mode, so getBarcodeLength returns this value.
     */
    public void setBarcodeLength(int length) {
        selectCustom();
        barcodeMethodRadio.setValue(barcodeLengthOption);
        barcodeLengthIntOption.setValue(length);
    }

    /**
     * Switches to Custom and specific-barcode mode; getBarcodeSequence returns this text trimmed
     * and upper-cased.
     */
    public void setBarcodeSequence(String seq) {
        selectCustom();
        barcodeMethodRadio.setValue(specificBarcodeOption);
        barcodeSequenceOption.setValue(seq);
    }

    /**
     * Switches to Custom; end trimming is enabled only for a non-empty primer.
     */
    public void setEndPrimer(String primer) {
        selectCustom();
        endPrimerOptions.enabledOption.setValue(primer.length() > 0);
        endPrimerOptions.sequenceOption.setValue(primer);
    }
}
