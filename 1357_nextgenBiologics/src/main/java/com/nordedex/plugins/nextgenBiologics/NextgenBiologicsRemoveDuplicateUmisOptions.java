/*
 * Builds the option panel for removing duplicate UMI reads and gives its values to the caller
 * through typed getters and setters. The constructor creates the options in display order and ties
 * value fields to their checkboxes, so a field is active only while its checkbox is ticked.
 * Barcode settings sit in a child panel that the barcode-separation checkbox switches on, and a
 * radio choice inside it picks barcode length or barcode names. Two preset buttons overwrite
 * groups of values at once. Some getters combine checkbox and radio state instead of returning a
 * raw field, and verifyOptionsAreValid requires at least one way of grouping reads.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

@SuppressWarnings("FieldCanBeLocal")
public class NextgenBiologicsRemoveDuplicateUmisOptions extends Options {
    /**
     * Default TSO, shown in the string field and restored by the first preset button.
     */
    private static final String defaultTsoSequence = "TTTCTTATATGGG";
    private final IntegerOption discardShortAt;
    private final IntegerOption startLength;
    private final BooleanOption allowUmiMismatch;
    private final IntegerOption discardLowQualityPercent;
    private final BooleanOption saveUnassembledGroups;
    private final BooleanOption saveIdenticalUmiMismatchResults;
    private final IntegerOption dontClusterPercent;
    private final BooleanOption discardShortEnabled;
    private final BooleanOption discardLowQualityEnabled;
    private final BooleanOption saveSameUmiResults;
    private final BooleanOption saveJsonReport;
    private final IntegerOption barcodeLength;
    private final BooleanOption separateByBarcode;
    private final BooleanOption hasTsoOption;
    private final StringOption tsoSequence;
    private final BooleanOption trimBarcodeUmiTso;
    private final BooleanOption hasAdapterOption;
    private final IntegerOption adapterLength;
    private final IntegerOption minimumSequencesPerBarcode;
    private final IntegerOption minimumDominantPercentage;
    private final BooleanOption useStart;
    private final BooleanOption onlyKeepNamedBarcodes;
    private final IntegerOption maximumBarcodesToSave;
    private final MultipleLineStringOption barcodeNames;
    private final BooleanOption createSingleOutputList;
    private final BooleanOption hasEndPropertiesOption;
    /**
     * The two radio values are kept as fields because the getters compare barcodeOption's current
     * value with them, using equals, to decide which barcode mode is active.
     */
    private final OptionValue bylength = new OptionValue("barcodeByLength", "Barcode Length:");
    private final OptionValue byname = new OptionValue("barcodeByName", "Barcode Names:");
    private final RadioOption<OptionValue> barcodeOption;

    /**
     * Preset for the first button: it turns on barcode separation with a 16 bp barcode, clears
     * barcode names, sets a 10 bp UMI and the default TSO, and filters at 150 bp and 20% error
     * chance. It changes only the options it names, so the radio choice between length and names
     * stays as it is.
     */
    private void applyTenXDefaults() {
        hasAdapterOption.setValue(false);
        separateByBarcode.setValue(true);
        barcodeLength.setValue(16);
        barcodeNames.setValue("");
        onlyKeepNamedBarcodes.setValue(false);
        minimumSequencesPerBarcode.setValue(1000);
        minimumDominantPercentage.setValue(5);
        useStart.setValue(true);
        startLength.setValue(10);
        hasTsoOption.setValue(true);
        tsoSequence.setValue(defaultTsoSequence);
        hasEndPropertiesOption.setValue(false);
        allowUmiMismatch.setValue(true);
        trimBarcodeUmiTso.setValue(true);
        discardShortEnabled.setValue(true);
        discardShortAt.setValue(150);
        discardLowQualityEnabled.setValue(true);
        discardLowQualityPercent.setValue(20);
        dontClusterPercent.setValue(97);
    }

    /**
     * Preset for the second button: a 4 bp adapter, a 6 bp barcode, UMI and TSO checkboxes off,
     * and a 300 bp length filter. It leaves barcode names, named-barcode filtering, UMI length and
     * TSO text untouched, so values set earlier survive a switch from the other preset.
     */
    private void applyAdapterBarcodeDefaults() {
        hasAdapterOption.setValue(true);
        adapterLength.setValue(4);
        separateByBarcode.setValue(true);
        barcodeLength.setValue(6);
        minimumSequencesPerBarcode.setValue(100);
        minimumDominantPercentage.setValue(5);
        useStart.setValue(false);
        hasEndPropertiesOption.setValue(false);
        hasTsoOption.setValue(false);
        allowUmiMismatch.setValue(true);
        trimBarcodeUmiTso.setValue(true);
        discardShortEnabled.setValue(true);
        discardShortAt.setValue(300);
        discardLowQualityEnabled.setValue(true);
        discardLowQualityPercent.setValue(20);
        dontClusterPercent.setValue(97);
    }

    public NextgenBiologicsRemoveDuplicateUmisOptions() {
        // The label row shows the read layout these options describe: from the outer adapter
        // inward to the sequence, mirrored on the other end.
        beginAlignHorizontally();
        addLabel("[Adapter]-[Barcode]-[UMI]-[TSO]-[Sequence]-[TSO]-[UMI]-[Barcode]-[Adapter]");
        endAlignHorizontally();
        beginAlignHorizontally();
        // The listeners run only when a button is clicked, after the constructor has assigned
        // every final field the presets write to.
        addButtonOption("10X", "", "Set 10X Options").
                addActionListener(e -> applyTenXDefaults());
        addButtonOption("kymab", "", "Set Acme Options").
                addActionListener(e -> applyAdapterBarcodeDefaults());
        endAlignHorizontally();

        hasAdapterOption = addBooleanOption("hasAdapater", "Adapter Length", false);
        adapterLength = addIntegerOption("adapterLength", "", 4, 0, 9999);
        // The length field is enabled only while the adapter checkbox is ticked; when unticked it
        // reports its disabled value of 0.
        hasAdapterOption.addDependent(adapterLength, true, true);
        adapterLength.setDisabledValue(0);

        // Barcode settings go into a separate Options group so the whole group can be added as one
        // child panel and switched on and off together.
        final Options barcodeOptions = new Options(this.getClass());
        separateByBarcode = addBooleanOption("separateByBarcode", "Barcode (for separation)", false);
        barcodeOption =
                barcodeOptions.addRadioOption("barcodeType", "", Arrays.asList(
                        bylength,
                        byname),
                        bylength,
                        Alignment.VERTICAL_ALIGN);
        // Dependents are laid out to the right of their radio button, so the length field sits
        // beside the by-length choice and the names box beside the by-name choice.
        barcodeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        barcodeLength = barcodeOptions.addIntegerOption("barcodeLength", "", 16, 0, 999);
        barcodeLength.setDisabledValue(0);
        barcodeOption.addDependent(bylength, barcodeLength, true);
        barcodeNames = barcodeOptions.addMultipleLineStringOption("barcodeNames", "", "", 5, false);
        barcodeNames.setHelp(BarcodeConfig.getUsageText());
        onlyKeepNamedBarcodes = barcodeOptions.addBooleanOption("onlyKeepNamedBarcodes", "Only keep named barcodes", false);
        barcodeOption.addDependent(byname, barcodeNames, false);
        barcodeOption.addDependent(byname, onlyKeepNamedBarcodes, false);
        barcodeOptions.beginAlignHorizontally();
        // The two minimums share one row, and the labels describe the kept threshold as the higher
        // of the absolute count and the percentage of the dominant barcode. This class only
        // returns both values.
        minimumSequencesPerBarcode = barcodeOptions.addIntegerOption("minimumSequencesPerBarcode", "Minimum number of sequences in barcodes to keep:", 100, 1, 1000000);
        minimumSequencesPerBarcode.setPreferredWidthForNumberOfDigits(5);
        minimumDominantPercentage = barcodeOptions.addIntegerOption("minimumSequencesPerBarcodeDominantPercentage", "or ", 5, 0, 100);
        minimumDominantPercentage.setUnits("% of dominant barcode (whichever is higher)");
        minimumDominantPercentage.setPreferredWidthForNumberOfDigits(5);
        barcodeOptions.endAlignHorizontally();
        maximumBarcodesToSave = barcodeOptions.addIntegerOption("maximumBarcodesToSave", "Maximum barcodes to save", 10000, 1, 2000000000);
        this.addChildOptions("barcodes", "Barcodes", "", barcodeOptions);

        // The child panel is attached first and then made dependent on the checkbox, so barcode
        // settings are enabled only while separation is ticked.
        separateByBarcode.addChildOptionsDependent(barcodeOptions, true, true);

        useStart = addBooleanOption("useStart", "UMI Length", true);
        // The default UMI length here is 14, while the first preset sets 10. The disabled value 0
        // is what lets verifyOptionsAreValid treat an unticked UMI as absent.
        startLength = addIntegerOption("startLength", "", 14, 0, 9999);
        startLength.setDisabledValue(0);
        useStart.addDependent(startLength, true, true);

        hasTsoOption = addBooleanOption("hasTSO", "TSO:", false);
        tsoSequence = addStringOption("TSO", "", defaultTsoSequence);
        hasTsoOption.addDependent(tsoSequence, true, true);
        tsoSequence.setDisabledValue("");

        hasEndPropertiesOption = addBooleanOption("hasEndProperties", "Adapter/Barcode/UMI/TSO are also present on 3' end of unpaired" +
                " reads and 5' end of paired reads", false);
        allowUmiMismatch = addBooleanOption("allowUMIMismatch", "Allow single mismatch in UMI, barcode, TSO", true);
        trimBarcodeUmiTso = addBooleanOption("trimBarcodeUmiTso", "Trim adapter, barcode, UMI, and TSO from results", false);

        discardShortEnabled = addBooleanOption("discardShortSequences", "Discard sequences shorter than", true);
        discardShortAt = addIntegerOption("discardSequencesShorterThan", "Discard sequences shorter than", 300, 1, 9999999);
        discardShortAt.setUnits("bp");
        discardShortEnabled.addDependent(discardShortAt, true, true);
        // While the filter is off, the threshold reports 1 bp, the lowest value the field accepts.
        discardShortAt.setDisabledValue(1);

        discardLowQualityEnabled = addBooleanOption("discardLowQualitySequences", "Discard sequences with over a", true);
        discardLowQualityPercent = addIntegerOption("discardLowQualitySequencesPercent", "", 20, 0, 100);
        discardLowQualityPercent.setUnits("% chance of an error");
        discardLowQualityEnabled.addDependent(discardLowQualityPercent, true, true);
        // While the filter is off, the threshold reports 100%, the top of its 0 to 100 range.
        discardLowQualityPercent.setDisabledValue(100);
        discardLowQualityEnabled.setDescription("Discards a sequence (or both sequences in a pair) if there is at least this " +
                "chance that one or more nucleotides in the sequence (or pair) are incorrect");

        // Range 1 to 100. At 100, sequences with the same UMI that are anything less than fully
        // identical fall under the threshold.
        dontClusterPercent = addIntegerOption("dontClusterPercent", "Don't cluster sequences with the same UMI if they are under ", 97, 1, 100);
        dontClusterPercent.setUnits("% identical");

        saveUnassembledGroups = addBooleanOption("saveGroupsOfSequencesWhichCantBeAssembledIntoSingleContig", "Save groups of sequences which can't be assembled into single contig", false);
        saveIdenticalUmiMismatchResults = addBooleanOption("saveGroupsOfSequencesWhichAreIdenticalApartFromSingleUMIMismatch", "Save groups of sequences which are identical apart from a single bp UMI mismatch", false);
        saveSameUmiResults = addBooleanOption("savePairedAndUnpairedUmiSets", "Save groups of paired and unpaired sequencecs which share a UMI", false);

        createSingleOutputList = addBooleanOption("createSingleOutputListForAllBarcodes", "Create single output list for all barcodes", true);

        saveJsonReport = addBooleanOption("saveReport", "Save JSON report", false);
        saveJsonReport.setDescription("Save a separate document that records the " +
                "contains statistics on UMI sets generated.");
        // Restoring defaults leaves the report checkbox at its current value.
        saveJsonReport.setRestoreDefaultApplies(false);
    }

    public int getDontClusterPercent() {
        return dontClusterPercent.getValue();
    }

    public int getUmiLength() {
        // Returns the raw length field. With the UMI checkbox off this is the disabled value 0,
        // not the last length typed.
        return this.startLength.getValue();
    }

    public int getLowQualityPercent() {
        return discardLowQualityPercent.getValue();
    }

    public boolean getSaveUnassembled() {
        return saveUnassembledGroups.getValue();
    }

    public boolean getSaveIdenticalUmiMismatch() {
        return saveIdenticalUmiMismatchResults.getValue();
    }

    public boolean getSavePairedUnpairedUmiSets() {
         return saveSameUmiResults.getValue();
    }

    public int getDiscardShortLength() {
        return discardShortAt.getValue();
    }

    public boolean getAllowUmiMismatch() {
        return allowUmiMismatch.getValue();
    }

    public boolean getSaveReport() {
        return saveJsonReport.getValue();
    }

    public void setSaveReport(boolean value) {
        saveJsonReport.setValue(value);
    }

    public String verifyOptionsAreValid() {
        // Returns null when at least one grouping key is set, otherwise a message. Example: UMI
        // off (0), barcode mode by names with an empty box gives 0, 0 and "", so the message is
        // returned. Separation on, by length, with 16 passes.
        if(getUmiLength() == 0 && getBarcodeLength() == 0 && getBarcodeNames().isEmpty()) {
            return "A UMI length or barcode length or barcode names must be specified";
        }

        return null;
    }

    public void setDiscardShortLength(int value) {
        // Sets the length and ticks or clears the checkbox from it: 300 enables the filter at 300
        // bp, and 0 turns it off.
        discardShortAt.setValue(value);
        discardShortEnabled.setValue(value>0);
    }

    public void setDiscardLowQuality(boolean value) {
        discardLowQualityEnabled.setValue(value);
    }

    public void setUmiOptions(int umiLength, boolean hasEndProperties, boolean allowUmiMismatch) {
        // Only the length is written here. The UMI checkbox keeps its state, so getUmiLength
        // reports 0 while that checkbox is unticked.
        this.startLength.setValue(umiLength);
        this.hasEndPropertiesOption.setValue(hasEndProperties);
        this.allowUmiMismatch.setValue(allowUmiMismatch);
    }

    public void setTsoSequence(String tso) {
        // The checkbox is ticked first so the field is enabled and getTsoSequence returns the new
        // text instead of the empty disabled value.
        this.hasTsoOption.setValue(true);
        this.tsoSequence.setValue(tso);
    }

    public void setDontClusterPercent(int percent) {
        dontClusterPercent.setValue(percent);
    }

    public String getTsoSequence() {
        return tsoSequence.getValue();
    }

    public int getBarcodeLength() {
        // Reports the length only in by-length mode and 0 in by-name mode, so callers can test for
        // a non-zero result instead of reading the radio state.
        return barcodeOption.getValue().equals(bylength) ? barcodeLength.getValue() : 0;
    }

    public boolean getTrimBarcodeUmiTso() {
        return trimBarcodeUmiTso.getValue();
    }

    public void setTrimBarcodeUmiTso(boolean value) {
        trimBarcodeUmiTso.setValue(value);
    }

    public boolean getHasEndProperties() {
        return hasEndPropertiesOption.getValue();
    }

    public void setBarcodeNames(String names) {
        // Separation is ticked and the radio switched to names before the text is stored, since
        // getBarcodeNames returns an empty string unless both hold.
        separateByBarcode.setValue(true);
        barcodeOption.setValue(byname);
        barcodeNames.setValue(names);
    }

    public void setBarcodeLength(int barcodeLength) {
        // Mirrors setBarcodeNames: choosing by-length mode is what makes getBarcodeLength return
        // this value rather than 0.
        separateByBarcode.setValue(true);
        barcodeOption.setValue(bylength);
        this.barcodeLength.setValue(barcodeLength);
    }

    public void setMinimumSequencesPerBarcode(int minimumSequencesPerBarcode) {
        this.minimumSequencesPerBarcode.setValue(minimumSequencesPerBarcode);
    }

    public int getAdapterLength() {
        return adapterLength.getValue();
    }

    public int getMinimumSequencesPerBarcode() {
        return minimumSequencesPerBarcode.getValue();
    }

    public int getMinimumDominantPercentage() {
        return minimumDominantPercentage.getValue();
    }

    public boolean getOnlyKeepNamedBarcodes() {
        return onlyKeepNamedBarcodes.getValue();
    }

    public String getBarcodeNames() {
        // Empty unless separation is on and names mode is chosen, so text left in the box from an
        // earlier by-name setup is ignored after switching to length.
        return ((separateByBarcode.getValue()) && (barcodeOption.getValue().equals(byname))) ? barcodeNames.getValue() : "";
    }

    public int getMaximumBarcodesToSave() {
        return maximumBarcodesToSave.getValue();
    }

    public boolean getCreateSingleOutputList() {
        return createSingleOutputList.getValue();
    }
}
