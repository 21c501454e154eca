/*
 * Options for how reads are trimmed before assembly. A four-way radio choice selects: use existing
 * trim annotations, remove them, trim now with the nested TrimOptions, or do not trim. Change
 * listeners on the radio option and on the nested TrimOptions keep the warning labels and the
 * status text in step. setAssemblerSupportsTrims is how the caller reports whether the chosen
 * assembler accepts trim annotations. createPanel places radio buttons by index, so it depends on
 * the order of the values list.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.trimannotations.TrimOptions;

import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TrimOptionsForAssembly extends Options {

    private final RadioOption<OptionValue> methodOption;
    private final static String ASSEMBLY_CONTEXT = "assembly";

    private final OptionValue noTrimValue;
    private final OptionValue trimNowValue;
    private final OptionValue useExistingValue;
    private final OptionValue useExistingRemoveValue;
    private final boolean hasQualities;

    public enum Method {
        TrimNow,
        UseExisting,
        None,
        UseExistingRemove
    }

    private TrimOptions trimOptions = null;
    private ButtonOption trimOptionsButton;
    private Option trimStatusLabel;
    private LabelOption unsupportedTrimLabel;
    private LabelOption recommendTrimLabel;
    private LabelOption trimRegionsWarning;
    private boolean assemblerRejectsTrims = false;

    public TrimOptionsForAssembly(boolean hasAtLeastOneSequenceWithQualities, boolean allowNoTrim, final boolean hasTrimAnnotations, boolean isSanger, long numberOfSequences, boolean recommendTrimming) throws DocumentOperationException {
        super(TrimOptionsForAssembly.class, isSanger ? (hasTrimAnnotations ? "trimmed" : null) : "nonSanger");
        this.hasQualities = hasAtLeastOneSequenceWithQualities;

        // The last argument enables the two use-existing choices only when the sequences already
        // carry trim annotations.
        useExistingValue = new OptionValue("useExistingTrims",
                "Use existing trim regions",
                "<html>Assembly will ignore regions annotated as trimmed<br>" +
                        "Sequence can be trimmed before assembly using <b>Trim Ends</b> in the Sequence menu</html>", hasTrimAnnotations);
        useExistingRemoveValue = new OptionValue("useExistingRemove",
                "Remove existing trim regions from sequences",
                "<html>Delete regions already annotated as trimmed from the sequence(s) before assembly" +
                        "<br><strong>Warning: Removal is permanent and cannot be undone</strong></html>", hasTrimAnnotations);
        trimNowValue = new OptionValue("trimNow",
                (hasTrimAnnotations ? "Re-trim" : "Trim") + " sequences",
                "Calculate new trimmed regions according to the options specified before assembly");
        noTrimValue = new OptionValue("noTrim", hasTrimAnnotations ? "Do not trim (discard trim annotations)" : "Do not trim",
                hasTrimAnnotations ? "Assemble un-trimmed sequences; deletes all trim annotations from the sequences" :
                "Do not trim the sequences before assembly",
                allowNoTrim);

        // This order fixes the radio button indices used by createPanel: 0 use existing, 1 remove,
        // 2 trim now, 3 no trim.
        List<OptionValue> values = Arrays.asList(useExistingValue, useExistingRemoveValue, trimNowValue,noTrimValue);
        // Existing trims are used by default when present. Otherwise Sanger data defaults to
        // trimming now and other data to no trimming.
        OptionValue defaultValue = hasTrimAnnotations ? useExistingValue : (isSanger ? trimNowValue : noTrimValue);
        methodOption = addRadioOption("method", "Method:", values, defaultValue, Alignment.VERTICAL_ALIGN);
        // Only this warning is always created; the other labels may stay null, which the null
        // checks in updateWarnings and createPanel allow for.
        unsupportedTrimLabel = addLabelWithIcon("<html>Trim annotations are not supported by the selected<br> assembler. Try removing the trim regions instead.</html>", StandardIcons.warning.getIcons());
        if(recommendTrimming) {
            recommendTrimLabel = addLabelWithIcon("<html>You may get better results if you trim this data</html>", StandardIcons.warning.getIcons());
        }

        trimOptionsButton = addButtonOption("trimOptionsButton", "", "Options");
        trimOptions = new TrimOptions(hasAtLeastOneSequenceWithQualities, false, ASSEMBLY_CONTEXT, numberOfSequences);
        addChildOptions("trimOptions", "", "", trimOptions);
        trimOptionsButton.addDependentChildOptions(trimOptions, "Trim Options");
        // Shows the initial trim state next to the Options button and is greyed out because it is
        // informational only.
        trimStatusLabel = addCustomComponent(new JLabel(describeTrimState()));
        trimStatusLabel.setEnabled(false);

        // The Options button is enabled only while the trim-now choice is selected.
        methodOption.addDependent(trimNowValue, trimOptionsButton, true);

        // Both the method choice and the nested trim settings can change whether trimming stays as
        // annotations, so both trigger a refresh of the warnings.
        trimOptions.addChangeListener(this::updateWarnings);
        methodOption.addChangeListener(this::updateWarnings);

        trimOptions.addChangeListener(this::updateTrimLabel);
    }

    /**
     * Any action other than annotating gives " (hard trim)", and annotating with non-default
     * settings gives " (modified)". Otherwise the text is a single space.
     */
    private String describeTrimState() {
        if(!trimOptions.getSelectedAction().equals(TrimOptions.annotateOption)) {
            return " (hard trim)";
        }
        else if(trimOptions.canRestoreDefaults()) {
            return " (modified)";
        }
        return " ";
    }

    private void updateTrimLabel() {
        ((JLabel)trimStatusLabel.getComponent()).setText(describeTrimState());
    }

    /**
     * Stores the inverse so updateWarnings can test for rejection directly, then refreshes the
     * labels at once.
     */
    public void setAssemblerSupportsTrims(boolean assemblerSupportsTrims) {
        this.assemblerRejectsTrims = !assemblerSupportsTrims;
        updateWarnings();
    }

    /**
     * The unsupported warning shows only when the assembler rejects trims and trims stay as
     * annotations. The recommendation shows only for the no-trim choice, and it stays hidden once
     * the method is disabled, because getMethod then returns null.
     */
    private void updateWarnings() {
        if(unsupportedTrimLabel != null) {
            unsupportedTrimLabel.setVisible(assemblerRejectsTrims && isTrimmingApplied());
        }
        if(trimRegionsWarning != null) {
            trimRegionsWarning.setVisible(!assemblerRejectsTrims && isTrimmingApplied());
        }
        if(recommendTrimLabel != null) {
            recommendTrimLabel.setVisible(getMethod() == Method.None);
        }
    }

    /**
     * Lays out buttons 0 and 1 on their own rows and puts button 2 on one row with the Options
     * button and status label. Button 3 follows, then any warning labels that exist.
     */
    @Override
    protected JPanel createPanel() {
        OptionsPanel p = new OptionsPanel(false, true);
        p.addSpanningComponent(methodOption.getRadioButtons().get(0));
        p.addSpanningComponent(methodOption.getRadioButtons().get(1));
        JPanel trimOptionsPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        trimOptionsPanel.add(methodOption.getRadioButtons().get(2));
        trimOptionsPanel.add(trimOptionsButton.getComponent());
        trimOptionsPanel.add(trimStatusLabel.getComponent());
        p.addSpanningComponent(trimOptionsPanel);

        p.addSpanningComponent(methodOption.getRadioButtons().get(3));
        if(trimRegionsWarning != null) {
            p.addSpanningComponent(trimRegionsWarning.getComponent());
        }
        if(unsupportedTrimLabel != null) {
            p.addSpanningComponent(unsupportedTrimLabel.getComponent());
        }
        if(recommendTrimLabel != null) {
            p.addSpanningComponent(recommendTrimLabel.getComponent());
        }
        return p;
    }

    void setMethod(Method method) {
        switch (method) {
            case UseExisting:
                methodOption.setValue(useExistingValue);
                break;
            case UseExistingRemove:
                methodOption.setValue(useExistingRemoveValue);
                break;
            case None:
                methodOption.setValue(noTrimValue);
                break;
            case TrimNow:
                methodOption.setValue(trimNowValue);
                break;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    /**
     * Returns null once disableMethod has run, so callers must handle the absence of a method.
     * Otherwise the selected value is mapped back to its enum constant by equality.
     */
    Method getMethod() {
        if(!methodOption.isEnabled()) {
            return null;
        }

        OptionValue value = methodOption.getValue();
        if(value.equals(useExistingValue)) {
            return Method.UseExisting;
        }
        else if(value.equals(useExistingRemoveValue)) {
            return Method.UseExistingRemove;
        }
        else if(value.equals(trimNowValue)) {
            return Method.TrimNow;
        }
        assert value.equals(noTrimValue);
        return Method.None;
    }

    /**
     * True only when trim regions stay on the sequences as annotations for the assembler to
     * honour: existing trims, or trimming now with the annotate action. Removing regions, hard
     * trimming and no trimming all give false, and a disabled method also gives false.
     */
    boolean isTrimmingApplied() {
        Method method = getMethod();
        if(method == null) {
            return false;
        }
        switch (method) {
            case UseExisting:
                return true;
            case UseExistingRemove:
                return false;
            case None:
                return false;
            case TrimNow:
                return getTrimOptions().getSelectedAction() == TrimOptions.annotateOption;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    public void disableMethod() {
        methodOption.setEnabled(false);
    }

    public TrimOptions getTrimOptions() {
        return trimOptions;
    }

}
