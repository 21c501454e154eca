/*
 * Builds the assembly trim settings: one radio choice between using existing trim regions,
 * removing them, trimming anew or not trimming, plus a button that opens the trim options.
 * getMethod maps the selected value to the Method enum, and shouldReattachTrimmedEnds derives from
 * that whether trimmed ends stay with the sequences. getTrimOptions lazily loads the trim options
 * saved under the assembly preferences suffix. The constructor's flags decide the labels, which
 * choices are available and the default.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.trimannotations.TrimOptions;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"HardCodedStringLiteral"})
public class TrimOptionsForAssembly extends Options {
    // One constant per radio value; getMethod holds the mapping between them.
    public enum Method {
        TrimNow,
        UseExisting,
        None,
        UseExistingRemove;
    }

    private final RadioOption<Options.OptionValue> trimType;
    private final Options.OptionValue noTrim;
    private final Options.OptionValue trimNow;
    private final Options.OptionValue useExisting;
    private final Options.OptionValue useExistingRemove;
    private final boolean hasAtLeastOneSequenceWithQualities;
    // Created and restored from preferences on the first getTrimOptions call, then reused.
    private TrimOptions trimOptions = null;
    private static final String preferencesSuffix = "assembly";

    public TrimOptionsForAssembly(boolean hasAtLeastOneSequenceWithQualities, boolean allowNoTrim, boolean hasTrimAnnotations) throws DocumentOperationException {
        super(TrimOptionsForAssembly.class);
        this.hasAtLeastOneSequenceWithQualities = hasAtLeastOneSequenceWithQualities;

        // The trailing hasTrimAnnotations ties both existing-trim choices to whether the input
        // already has trim annotations; noTrim is tied to allowNoTrim the same way.
        useExisting = new Options.OptionValue("useExistingTrims", "Use existing trim regions", "Assembly algorithm will ignore regions annotated as trimmed", hasTrimAnnotations);

        useExistingRemove = new Options.OptionValue("useExistingRemove", "Remove existing trim regions from sequences", "<html>Delete regions already annotated as trimmed from the sequence(s) before assembly<br><strong>Warning: Removal is permanent and cannot be undone</strong></html>", hasTrimAnnotations);

        // The label becomes Re-trim when trim annotations already exist.
        trimNow = new Options.OptionValue("trimNow", (hasTrimAnnotations ? "Re-trim" : "Trim") + " sequences", "Calculate new trimmed regions according to the options specified before assembly");

        noTrim = new Options.OptionValue("noTrim", hasTrimAnnotations ? "Do not trim (discard trim annotations)" : "Do not trim", (hasTrimAnnotations ? "Assemble un-trimmed sequences; deletes all trim annotations from the sequences" : "Do not trim the sequences before assembly"), allowNoTrim);

        // The default is useExisting when trim annotations exist, otherwise trimNow; the list
        // order fixes the radio button indices 0 to 3 that createPanel uses.
        trimType = addRadioOption("method", "Method:", Arrays.asList(useExisting, useExistingRemove, trimNow, noTrim), hasTrimAnnotations ? useExisting : trimNow, Alignment.VERTICAL_ALIGN);
    }

    // The button is enabled only while trimNow is selected; calling the listener once right away
    // sets the starting state before any change event fires.
    private JButton getTrimNowOptionsButton() {
        final JButton button = new JButton("Options");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //trim options stored under the assembly-specific preferences suffix
                TrimOptions clone = new TrimOptions(hasAtLeastOneSequenceWithQualities, false, preferencesSuffix);
                Dialogs.showOptionsDialog(clone, "Trim Options", true);
            }
        });
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                button.setEnabled(trimType.getValue() == trimNow);
            }
        };
        trimType.addChangeListener(listener);
        listener.objectChanged();
        return button;
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        // Buttons are placed by index in the order given to addRadioOption: useExisting,
        // useExistingRemove, then trimNow beside its Options button, then noTrim.
        panel.addTwoComponents((JComponent) trimType.getRadioButtons().get(0), new JLabel(), true, false);
        panel.addTwoComponents((JComponent) trimType.getRadioButtons().get(1), new JLabel(), true, false);
        GPanel retrimPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        retrimPanel.add((Component) trimType.getRadioButtons().get(2));
        retrimPanel.add(getTrimNowOptionsButton());
        panel.addTwoComponents(retrimPanel,  new JLabel(), true, false);
        panel.addTwoComponents((JComponent) trimType.getRadioButtons().get(3), new JLabel(), true, false);
        
        return panel;
    }

    Method getMethod() {
        // Returns null after disable(), meaning no trim method applies.
        if(!trimType.isEnabled()) {
            return null;
        }
        OptionValue value = trimType.getValue();
        if(value.equals(useExisting)) return Method.UseExisting;
        if(value.equals(useExistingRemove)) return Method.UseExistingRemove;
        if(value.equals(trimNow)) return Method.TrimNow;
        assert value.equals(noTrim);
        return Method.None;
    }

    boolean shouldReattachTrimmedEnds() {
        // Switching on the null that getMethod returns after disable() throws
        // NullPointerException, so call this only while the option is enabled.
        switch(getMethod()) {
            case UseExisting:
                return true;
            case UseExistingRemove:
                return false;
            case None:
                return false;
            case TrimNow:
                // TrimNow reattaches only when the trim action is TrimOptions.annotate; any other
                // action gives false.
                return getTrimOptions().getTrimAction() == TrimOptions.annotate;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    public void disable() {
        trimType.setEnabled(false);
    }

    public TrimOptions getTrimOptions() {
        if(trimOptions == null) {
            // Preferences are restored only on first creation; later changes to stored preferences
            // are not re-read into this instance.
            trimOptions = new TrimOptions(hasAtLeastOneSequenceWithQualities, false, preferencesSuffix);
            trimOptions.restorePreferences();
        }
        return trimOptions;
    }
}
