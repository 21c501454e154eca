/*
 * Offers four ways to handle trimming before assembly: use the existing trim regions, remove them,
 * trim now with nested TrimOptions, or skip trimming. A single radio option holds these choices,
 * and an Options button ties into the trim-now choice. Change listeners on both the radio option
 * and the nested trim options, together with setAssemblerSupportsTrims, keep the warning labels
 * current. getSelectedMethod maps the selected value to Method, and isTrimmingEnabled derives from
 * that whether trim regions will be in effect. createPanel picks the radio buttons by index, so it
 * depends on the order of the list given to addRadioOption.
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

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Allows the user to choose how they want trims to be handled for assembly.
 *
 * Gives options for using existing trims, calculating new trims before assembly, or not trimming.
 * Depending on the value of some flags passed to the constructor, only a subset of these options
 * will be enabled.  For example, if there are no existing trims, then the 'use existing trims' option
 * will be disabled.
 */
public class TrimOptionsForAssembly extends Options {

    /**
     * One constant per radio value. getSelectedMethod returns null instead of any of these when
     * the method option is disabled.
     */
    public enum Method {
        TrimNow,
        UseExisting,
        None,
        UseExistingRemove,
    }

    private final RadioOption<Options.OptionValue> methodOption;

    private final Options.OptionValue noTrimValue;
    private final Options.OptionValue trimNowValue;
    private final Options.OptionValue useExistingTrimsValue;
    private final Options.OptionValue useExistingRemoveValue;

    private final boolean trimFlag;

    private TrimOptions trimOptions = null;

    private ButtonOption optionsButton;
    private LabelOption unsupportedTrimsLabel;
    private LabelOption removalWarningLabel;

    /**
     * Stays false until setAssemblerSupportsTrims(false) is called.
     */
    private boolean trimsIgnored = false;
    
    public TrimOptionsForAssembly(boolean includeTrimming, boolean allowDoNotTrim, boolean hasExistingTrims, boolean isSanger, long maxNumberOfSequencesToTrim) throws DocumentOperationException {
        // The second argument varies by case: "trimmed" for Sanger data with existing trims, null
        // for Sanger data without them, and "nonSanger" for everything else.
        super(TrimOptionsForAssembly.class, isSanger ? (hasExistingTrims ? "trimmed" : null) : "nonSanger");
        this.trimFlag = includeTrimming;

        // The final flag passed to these values follows hasExistingTrims for the two existing-trim
        // choices and allowDoNotTrim for the no-trim choice. Their labels and tooltips also change
        // with hasExistingTrims.
        useExistingTrimsValue = new OptionValue("useExistingTrims", "Use existing trim regions", "<html>Assembly will ignore regions annotated as trimmed<br>Sequence can be trimmed before assembly using <b>Trim Ends</b> in the Sequence menu</html>", hasExistingTrims);
        useExistingRemoveValue = new OptionValue("useExistingRemove", "Remove existing trim regions from sequences", "<html>Delete regions already annotated as trimmed from the sequence(s) before assembly<br><strong>Warning: Removal is permanent and cannot be undone</strong></html>", hasExistingTrims);
        trimNowValue = new OptionValue("trimNow", (hasExistingTrims ? "Re-trim" : "Trim") + " sequences", "Calculate new trimmed regions according to the options specified before assembly");
        noTrimValue = new OptionValue("noTrim", hasExistingTrims ? "Do not trim (discard trim annotations)" : "Do not trim", hasExistingTrims ? "Assemble un-trimmed sequences; deletes all trim annotations from the sequences" : "Do not trim the sequences before assembly", allowDoNotTrim);

        // This is the default option.
        OptionValue defaultValue = hasExistingTrims ? useExistingTrimsValue : (isSanger ? trimNowValue : noTrimValue);

        //noinspection unchecked
        methodOption = addRadioOption("method",
                "Method:",
                Arrays.asList(useExistingTrimsValue, useExistingRemoveValue, trimNowValue, noTrimValue),
                defaultValue,
                Alignment.VERTICAL_ALIGN);
        // The unsupported-trims label is added with no visibility set here;
        // updateWarningVisibility controls it.
        unsupportedTrimsLabel = addLabelWithIcon("<html>Trim annotations are not supported by the selected<br> assembler. Try removing the trim regions instead.</html>", StandardIcons.warning.getIcons());

        optionsButton = addButtonOption("trimOptionsButton", "", "Options");
        // The nested TrimOptions are registered as child options and opened from the Options
        // button under the title "Trim Options".
        trimOptions = new TrimOptions(includeTrimming, false, "assembly");
        addChildOptions("trimOptions", "", "", trimOptions);
        optionsButton.addDependentChildOptions(trimOptions, "Trim Options");

        // Links the Options button to the trim-now value, so its state follows whether that value
        // is selected.
        methodOption.addDependent(trimNowValue, optionsButton, true);

        // Both listeners are needed because isTrimmingEnabled depends on the selected method and,
        // for trim-now, on the nested trim mode.
        trimOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateWarningVisibility();
            }
        });
        methodOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateWarningVisibility();
            }
        });
    }

    public void setAssemblerSupportsTrims(boolean assemblerSupportsTrims) {
        this.trimsIgnored = !assemblerSupportsTrims;
        updateWarningVisibility();
    }

    /**
     * The unsupported-trims label is shown only when the assembler ignores trims and trimming
     * would be in effect. For example, "Use existing trim regions" with an assembler that lacks
     * trim support shows it.
     */
    private void updateWarningVisibility() {
        if (unsupportedTrimsLabel != null) {
            unsupportedTrimsLabel.setVisible(trimsIgnored && isTrimmingEnabled());
        }
        if (removalWarningLabel != null) {
            removalWarningLabel.setVisible(!trimsIgnored && isTrimmingEnabled());
        }
    }

    @Override
    protected JPanel createPanel() {
        // Indices 0 to 3 match the order given to addRadioOption. The trim-now button shares a row
        // with the Options button, and each empty JLabel fills the second column.
        final OptionsPanel panel = new OptionsPanel(false, true);
        panel.addTwoComponents(methodOption.getRadioButtons().get(0), new JLabel(), true, false);
        panel.addTwoComponents(methodOption.getRadioButtons().get(1), new JLabel(), true, false);

        GPanel trimNowPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        trimNowPanel.add(methodOption.getRadioButtons().get(2));
        trimNowPanel.add(optionsButton.getComponent());
        panel.addTwoComponents(trimNowPanel, new JLabel(), true, false);
        panel.addTwoComponents(methodOption.getRadioButtons().get(3), new JLabel(), true, false);

        if (removalWarningLabel != null) {
            panel.addTwoComponents(removalWarningLabel.getComponent(), new JLabel(), true, false);
        }

        if (unsupportedTrimsLabel != null) {
            panel.addTwoComponents(unsupportedTrimsLabel.getComponent(), new JLabel(), true, false);
        }
        return panel;
    }

    /**
     * Returns null when the whole radio option is disabled, which isTrimmingEnabled treats as no
     * trimming.
     */
    Method getSelectedMethod() {
        if(!methodOption.isEnabled()) {
            return null;
        }
        OptionValue value = methodOption.getValue();
        if(value.equals(useExistingTrimsValue)) {
            return Method.UseExisting;
        }
        else if(value.equals(useExistingRemoveValue)) {
            return Method.UseExistingRemove;
        }
        else if(value.equals(trimNowValue)) {
            return Method.TrimNow;
        }
        else {
            // Any remaining value is expected to be the no-trim value, and the assert checks this
            // only when assertions are enabled.
            assert value.equals(noTrimValue);
            return Method.None;
        }
    }

    /**
     * Whether sequences should be trimmed or not before assembly. This will return true if either existing trims were to be used or
     * the sequences re-trimmed before assembly.
     * 
     * @return true if sequences should be trimmed before assembly, false otherwise
     */
    boolean isTrimmingEnabled() {
        // Removing the trim regions counts as not trimming here, so choosing it never shows the
        // unsupported-trims warning.
        Method method = getSelectedMethod();
        if(method == null) {
            return false;
        }
        switch (method) {
            case UseExisting:
                return true;
            case None:
                return false;
            case UseExistingRemove:
                return false;
            case TrimNow:
                // Trim-now counts as trimming only when the nested options report
                // TRIM_MODE_ENABLED.
                return getTrimOptions().getTrimMode() == TrimOptions.TRIM_MODE_ENABLED;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    public TrimOptions getTrimOptions() {
        return trimOptions;
    }
}
