/*
 * Holds the settings for collapsing reads that share a UMI. These cover the read layout (adapter,
 * barcode, UMI, TSO, and which ends carry them), barcode separation, quality and length filters,
 * and the optional extra outputs. The constructor builds top-level controls plus a nested barcode
 * group that is shown only when separation is ticked. Two buttons overwrite many controls with
 * preset values. Length controls report fixed values when their checkbox is off, so getters and
 * verifyOptionsAreValid see 0 for a disabled UMI or barcode length. Setters used from code tick
 * the related checkbox or radio as well, so a value set by code does not stay hidden behind a
 * disabled control.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

/**
 * The options for RemoveDuplicateUmis
 *
 */
public class NextgenBiologicsRemoveDuplicateUmisOptions extends Options {
    /**
     * Initial TSO text, and the value the first preset writes back. It is not checked here.
     */
    private static final String DEFAULT_TSO = "TTTCTTATATGGG";

    private final IntegerOption discardLengthOption;
    private final IntegerOption startLengthOption;
    private final BooleanOption allowUmiMismatchOption;
    private final IntegerOption lowQualityPercentOption;
    private final BooleanOption saveUnclusterableOption;
    private final BooleanOption saveSingleMismatchOption;
    private final IntegerOption dontClusterPercentOption;
    private final BooleanOption discardShortOption;
    private final BooleanOption discardLowQualityOption;
    private final BooleanOption savePairedUnpairedOption;
    private final BooleanOption saveReportOption;
    private final IntegerOption barcodeLengthOption;
    private final BooleanOption separateByBarcodeOption;
    private final BooleanOption hasTsoOption;
    private final StringOption tsoOption;
    private final BooleanOption trimOption;
    private final BooleanOption hasAdapterOption;
    private final IntegerOption adapterLengthOption;
    private final IntegerOption minSequencesOption;
    private final DoubleOption minDominantPercentOption;
    private final BooleanOption useStartOption;
    private final BooleanOption onlyKeepNamedOption;
    private final IntegerOption maxBarcodesOption;
    private final MultipleLineStringOption barcodeNamesOption;
    private final BooleanOption singleOutputOption;
    private final BooleanOption hasStartPropertiesOption;
    private final BooleanOption hasEndPropertiesOption;
    /**
     * Instance values for the barcode radio. getBarcodeLength, getBarcodeNames and the barcode
     * setters compare against these same objects.
     */
    private final OptionValue barcodeByLengthValue = new OptionValue("barcodeByLength", "Barcode Length:");
    private final OptionValue barcodeByNameValue = new OptionValue("barcodeByName", "Barcode Names:");
    private final RadioOption<OptionValue> barcodeTypeOption;
    private final BooleanOption saveDebugSampleOption;

    /**
     * Preset bound to the first button. It sets a 16 base barcode, a 10 base UMI, the default TSO,
     * a 150 bp minimum length and 1000 sequences per barcode. It does not touch the barcode radio,
     * so the barcode length only applies while the length choice is selected. Controls it does not
     * name keep their current values, including the 5' end setting and every save option.
     */
    private void apply10xDefaults() {
        hasAdapterOption.setValue(false);

        separateByBarcodeOption.setValue(true);
        barcodeLengthOption.setValue(16);
        barcodeNamesOption.setValue("");
        onlyKeepNamedOption.setValue(false);
        minSequencesOption.setValue(1000);
        minDominantPercentOption.setValue(5.0);


        useStartOption.setValue(true);
        startLengthOption.setValue(10);

        hasTsoOption.setValue(true);
        tsoOption.setValue(DEFAULT_TSO);

        hasEndPropertiesOption.setValue(false);
        allowUmiMismatchOption.setValue(true);
        trimOption.setValue(true);
        discardShortOption.setValue(true);
        discardLengthOption.setValue(150);
        discardLowQualityOption.setValue(true);
        lowQualityPercentOption.setValue(20);
        dontClusterPercentOption.setValue(97);
    }

    /**
     * Preset bound to the second button: a 4 base adapter, a 6 base barcode, no UMI length or TSO,
     * a 300 bp minimum length and 100 sequences per barcode. Unlike the first preset it leaves the
     * barcode names, named-only flag and TSO text as they are.
     */
    private void applyKymabDefaults() {
        hasAdapterOption.setValue(true);
        adapterLengthOption.setValue(4);

        separateByBarcodeOption.setValue(true);
        barcodeLengthOption.setValue(6);
        minSequencesOption.setValue(100);
        minDominantPercentOption.setValue(5.0);

        useStartOption.setValue(false);


        hasEndPropertiesOption.setValue(false);
        hasTsoOption.setValue(false);
        allowUmiMismatchOption.setValue(true);

        trimOption.setValue(true);
        discardShortOption.setValue(true);
        discardLengthOption.setValue(300);
        discardLowQualityOption.setValue(true);
        lowQualityPercentOption.setValue(20);

        dontClusterPercentOption.setValue(97);
    }

    public NextgenBiologicsRemoveDuplicateUmisOptions() {

        // The label row shows the read layout the other controls describe, mirrored on both ends.
        beginAlignHorizontally();
        addLabel("[Adapter]-[Barcode]-[UMI]-[TSO]-[Sequence]-[TSO]-[UMI]-[Barcode]-[Adapter]");
        endAlignHorizontally();

        beginAlignHorizontally();
        // Each button only overwrites values when clicked. Nothing is applied while the options
        // are being built.
        addButtonOption("10X", "", "Set 10X Options").addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                apply10xDefaults();
            }
        });
        addButtonOption("kymab", "", "Set Kymab Options").addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyKymabDefaults();
            }
        });
        endAlignHorizontally();

        // Each checkbox-plus-value pair follows one pattern: the checkbox governs its value
        // control, and setDisabledValue fixes what the value reads as while that control is off.
        hasAdapterOption = addBooleanOption("hasAdapater", "Adapter Length", false);
        adapterLengthOption = addIntegerOption("adapterLength", "", 4, 0, 9999);
        hasAdapterOption.addDependent(adapterLengthOption, true, true);
        // With the box unchecked, getAdapterLength reads 0 instead of the last typed length.
        adapterLengthOption.setDisabledValue(0);

        //separate by barcode
        Options options = new Options(getClass());
        separateByBarcodeOption  = addBooleanOption("separateByBarcode", "Barcode (for separation)", false);

        // The radio decides whether barcodes are split by a fixed length or by a list of names.
        // Each choice enables only its own dependent controls.
        barcodeTypeOption = options.addRadioOption("barcodeType", "", Arrays.asList(barcodeByLengthValue, barcodeByNameValue), barcodeByLengthValue, Options.Alignment.VERTICAL_ALIGN);
        barcodeTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        barcodeLengthOption = options.addIntegerOption("barcodeLength", "", 16, 0, 999);
        // A barcode length reads 0 when its radio choice is not selected, which
        // verifyOptionsAreValid relies on.
        barcodeLengthOption.setDisabledValue(0);
        barcodeTypeOption.addDependent(barcodeByLengthValue, barcodeLengthOption, true);

        // A five-line text box for barcode names, whose accepted format is given by BarcodeSet's
        // help text.
        barcodeNamesOption = options.addMultipleLineStringOption("barcodeNames", "", "", 5, false);
        barcodeNamesOption.setHelp(BarcodeSet.getHelpText());
        onlyKeepNamedOption = options.addBooleanOption("onlyKeepNamedBarcodes", "Only keep named barcodes", false);
        barcodeTypeOption.addDependent(barcodeByNameValue, barcodeNamesOption, false);
        barcodeTypeOption.addDependent(barcodeByNameValue, onlyKeepNamedOption, false);

        options.beginAlignHorizontally();
        // The count and the percentage sit on one row. The label describes the larger of the two
        // as the threshold, for example 100 sequences or 5% of a 4000-read dominant barcode (200),
        // which gives 200.
        minSequencesOption = options.addIntegerOption("minimumSequencesPerBarcode",
                "Minimum number of sequences in barcodes to keep:", 100, 1, 1000000);
        minSequencesOption.setPreferredWidthForNumberOfDigits(5);
        minDominantPercentOption = options.addDoubleOption("minimumSequencesPerBarcodeDominantPercentage",
                "or ", 5.0, 0.0, 100.0);
        minDominantPercentOption.setUnits("% of dominant barcode (whichever is higher)");
        minDominantPercentOption.setIncrement(0.5);
        minDominantPercentOption.setPreferredWidth(50);
        options.endAlignHorizontally();

        maxBarcodesOption = options.addIntegerOption("maximumBarcodesToSave", "Maximum barcodes to save", 10000, 1, 2000000000);
        
        // Registers the nested group under the key "barcodes", then makes it depend on the
        // separation checkbox.
        addChildOptions("barcodes", "Barcodes", "", options);
        separateByBarcodeOption.addChildOptionsDependent(options, true, true);

        // UMI length, default 14. When unchecked it reads 0, which counts as having no UMI in
        // verifyOptionsAreValid.
        useStartOption  = addBooleanOption("useStart", "UMI Length", true);
        startLengthOption = addIntegerOption("startLength", "", 14, 0, 9999);
        startLengthOption.setDisabledValue(0);
        useStartOption.addDependent(startLengthOption, true, true);

        hasTsoOption  = addBooleanOption("hasTSO", "TSO:", false);
        tsoOption = addStringOption("TSO", "", DEFAULT_TSO);
        hasTsoOption.addDependent(tsoOption, true, true);
        // A disabled TSO reads as an empty string.
        tsoOption.setDisabledValue("");

        //has start and has end options
        hasStartPropertiesOption = addBooleanOption("hasStartProperties", "Adapter/Barcode/UMI/TSO are present on 5' end", true);
        hasEndPropertiesOption = addBooleanOption("hasEndProperties", "Adapter/Barcode/UMI/TSO are present on 3' end", false);

        allowUmiMismatchOption = addBooleanOption("allowUMIMismatch", "Allow single mismatch in UMI, barcode, TSO", true);
        trimOption = addBooleanOption("trimBarcodeUmiTso", "Trim adapter, barcode, UMI, and TSO from results", false);
        discardShortOption = addBooleanOption("discardShortSequences", "Discard sequences shorter than", true);
        // Range 1 to 9999999 bp. When discarding is off it reads 1, so no sequence is shorter than
        // the reported limit.
        discardLengthOption = addIntegerOption("discardSequencesShorterThan", "Discard sequences shorter than", 300, 1, 9999999);
        discardLengthOption.setUnits("bp");
        discardShortOption.addDependent(discardLengthOption, true, true);
        discardLengthOption.setDisabledValue(1);


        // The percentage is a threshold on the chance that any base in the read or pair is wrong.
        // It reads 100, the top of its range, while discarding is off.
        discardLowQualityOption = addBooleanOption("discardLowQualitySequences", "Discard sequences with over a", true);
        lowQualityPercentOption = addIntegerOption("discardLowQualitySequencesPercent", "", 20, 0, 100);
        lowQualityPercentOption.setUnits("% chance of an error");
        discardLowQualityOption.addDependent(lowQualityPercentOption, true, true);
        lowQualityPercentOption.setDisabledValue(100);
        discardLowQualityOption.setDescription("Discards a sequence (or both sequences in a pair) if there is at least " +
                "this chance that one or more nucleotides in the sequence (or pair) are incorrect");
        // Percent identity from 1 to 100. According to its label, reads that share a UMI but fall
        // below this identity are not merged.
        dontClusterPercentOption = addIntegerOption("dontClusterPercent", "Don't cluster sequences with the same UMI if they are under ", 97, 1, 100);
        dontClusterPercentOption.setUnits("% identical");

        // These three checkboxes only request extra outputs of sets that were set aside; they do
        // not change the main result.
        saveUnclusterableOption = addBooleanOption("saveGroupsOfSequencesWhichCantBeAssembledIntoSingleContig", "Save groups of sequences which can't be assembled into single contig", false);
        saveSingleMismatchOption = addBooleanOption("saveGroupsOfSequencesWhichAreIdenticalApartFromSingleUMIMismatch", "Save groups of sequences which are identical apart from a single bp UMI mismatch", false);
        savePairedUnpairedOption = addBooleanOption("savePairedAndUnpairedUmiSets", "Save groups of paired and unpaired sequencecs which share a UMI", false);

        singleOutputOption = addBooleanOption("createSingleOutputListForAllBarcodes", "Create single output list for all barcodes" , true);

        // The description tells users that the report is a separate document with statistics on
        // UMI sets.
        saveReportOption = addBooleanOption("saveReport", "Save JSON report", false);
        saveReportOption.setDescription("Save a separate document that records the contains statistics on UMI sets generated.");
        // Restoring defaults leaves this checkbox as it is.
        saveReportOption.setRestoreDefaultApplies(false);
        
        saveDebugSampleOption = addBooleanOption("saveSampleOfUMISetsForDebugging", "Save sample of UMI sets (for debugging)", false);
    }
    
    public boolean isSaveDebugSample() {
        return (Boolean)saveDebugSampleOption.getValue();
    }

    public int getDontClusterPercent() {
        return (Integer)dontClusterPercentOption.getValue();
    }

    public int getStartLength() {
        return (Integer)startLengthOption.getValue();
    }

    public int getLowQualityPercent() {
        return (Integer)lowQualityPercentOption.getValue();
    }

    public boolean isSaveUnclusterable() {
        return (Boolean)saveUnclusterableOption.getValue();
    }

    public boolean isSaveSingleMismatch() {
        return (Boolean)saveSingleMismatchOption.getValue();
    }

    public boolean isSavePairedUnpaired() {
        return (Boolean)savePairedUnpairedOption.getValue();
    }

    public int getDiscardLength() {
        return (Integer)discardLengthOption.getValue();
    }

    public boolean isAllowUmiMismatch() {
        return (Boolean)allowUmiMismatchOption.getValue();
    }

    public boolean isSaveReport() {
        return (Boolean)saveReportOption.getValue();
    }

    public void setSaveReport(boolean saveReport) {
        saveReportOption.setValue(saveReport);
    }

    /**
     * Returns the first problem as a message, or null when the options can be used. For example,
     * with the UMI box unchecked (reads 0) and the names choice selected with no names,
     * getBarcodeLength gives 0 and getBarcodeNames gives "", so the first message is returned.
     */
    public String verifyOptionsAreValid() {
        if (getStartLength() == 0 && getBarcodeLength() == 0 && getBarcodeNames().isEmpty()) {
            return "A UMI length or barcode length or barcode names must be specified";
        }
        if (!isHasStartProperties() && !isHasEndProperties()) {
            return "Adapter/Barcode/UMI option must be on for either the 3' or 5' or both ends";
        }
        return null;
    }

    /**
     * Also ticks or unticks the discard checkbox: any positive length turns discarding on, while 0
     * or less turns it off.
     */
    public void setDiscardLength(int length) {
        discardLengthOption.setValue(length);
        discardShortOption.setValue(length > 0);
    }

    public void setDiscardLowQuality(boolean set) {
        discardLowQualityOption.setValue(set);
    }

    /**
     * Sets the UMI length without ticking the UMI checkbox, so the value only takes effect if that
     * box is already on.
     */
    public void setStartOptions(int length, boolean hasStartProperties, boolean hasEndProperties, boolean allowUmiMismatch) {
        startLengthOption.setValue(length);
        hasStartPropertiesOption.setValue(hasStartProperties);
        hasEndPropertiesOption.setValue(hasEndProperties);
        allowUmiMismatchOption.setValue(allowUmiMismatch);
    }

    /**
     * Ticks the TSO checkbox first so that the value is enabled and getTso returns it.
     */
    public void setTso(String tso) {
        hasTsoOption.setValue(true);
        tsoOption.setValue(tso);
    }

    public void setDontClusterPercent(int percent) {
        dontClusterPercentOption.setValue(percent);
    }

    public String getTso() {
        return (String)tsoOption.getValue();
    }

    /**
     * Returns 0 whenever the names choice is selected, whatever the length control holds. It does
     * not check the separation checkbox.
     */
    public int getBarcodeLength() {
        return barcodeTypeOption.getValue().equals(barcodeByLengthValue) ? (Integer)barcodeLengthOption.getValue() : 0;
    }

    public boolean isTrimAdapter() {
        return (Boolean)trimOption.getValue();
    }

    public void setTrim(boolean trim) {
        trimOption.setValue(trim);
    }

    public boolean isHasStartProperties() {
        return (Boolean)hasStartPropertiesOption.getValue();
    }

    public boolean isHasEndProperties() {
        return (Boolean)hasEndPropertiesOption.getValue();
    }

    /**
     * Turns on separation and switches the radio to names, so getBarcodeNames then returns the
     * given text.
     */
    public void setBarcodeNames(String names) {
        separateByBarcodeOption.setValue(true);
        barcodeTypeOption.setValue(barcodeByNameValue);
        barcodeNamesOption.setValue(names);
    }

    /**
     * Turns on separation and switches the radio to length, so getBarcodeLength then returns the
     * given length and getBarcodeNames returns "".
     */
    public void setBarcodeLength(int length) {
        separateByBarcodeOption.setValue(true);
        barcodeTypeOption.setValue(barcodeByLengthValue);
        barcodeLengthOption.setValue(length);
    }

    public void setMinSequencesPerBarcode(int min) {
        minSequencesOption.setValue(min);
    }

    public int getAdapterLength() {
        return (Integer)adapterLengthOption.getValue();
    }

    public int getMinSequencesPerBarcode() {
        return (Integer)minSequencesOption.getValue();
    }

    public double getMinDominantPercent() {
        return (Double)minDominantPercentOption.getValue();
    }

    public boolean isOnlyKeepNamed() {
        return (Boolean)onlyKeepNamedOption.getValue();
    }

    public void setOnlyKeepNamed(boolean toogle) {
        onlyKeepNamedOption.setValue(toogle);
    }

    /**
     * Returns the names only when separation is ticked and the names choice is selected; every
     * other combination gives an empty string.
     */
    public String getBarcodeNames() {
        return (Boolean)separateByBarcodeOption.getValue() && barcodeTypeOption.getValue().equals(barcodeByNameValue) ? (String)barcodeNamesOption.getValue() : "";
    }

    public int getMaxBarcodes() {
        return (Integer)maxBarcodesOption.getValue();
    }

    public boolean isUseSingleOutput() {
        return (Boolean)singleOutputOption.getValue();
    }
}
