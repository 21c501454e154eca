/*
 * Lets the user choose how sequences are trimmed before assembly: keep the existing trim
 * annotations, delete those regions, trim again now, or skip trimming. getMethod maps the selected
 * radio value to a Method, and shouldReattachTrimmedEnds decides from that Method. For TrimNow it
 * reads the TrimOptions restored under the "assembly" preference suffix. The Options button builds
 * its TrimOptions with the same suffix, so both share stored preferences.
 */
package com.nordedex.plugins.alignment;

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

class TrimOptionsForAssembly extends Options{

    public enum Method {
        TrimNow, UseExisting, None, UseExistingRemove
    }

    private final OptionValue trimNow, useExisting, useExistingRemove, noTrim;

    private final RadioOption<OptionValue> trimType;
    private final boolean hasAtLeastOneSequenceWithQualities;

    public TrimOptionsForAssembly(boolean hasAtLeastOneSequenceWithQualities, boolean allowNoTrim, boolean hasTrimAnnotations) throws DocumentOperationException {
        super(TrimOptionsForAssembly.class);
        this.hasAtLeastOneSequenceWithQualities = hasAtLeastOneSequenceWithQualities;
        // The two existing-trim values get hasTrimAnnotations as their last argument and noTrim
        // gets allowNoTrim, while trimNow is built without such a flag.
        useExisting = new OptionValue("useExistingTrims", "Use existing trim regions", "Assembly algorithm will ignore regions annotated as trimmed", hasTrimAnnotations);
        useExistingRemove = new OptionValue("useExistingRemove", "Remove existing trim regions from sequences", "<html>Delete regions already annotated as trimmed from the sequence(s) before assembly<br><strong>Warning: Removal is permanent and cannot be undone</strong></html>", hasTrimAnnotations);
        // The labels change with hasTrimAnnotations, for example "Re-trim sequences" instead of
        // "Trim sequences".
        trimNow = new OptionValue("trimNow", (hasTrimAnnotations ? "Re-trim" : "Trim") +" sequences", "Calculate new trimmed regions according to the options specified before assembly");
        noTrim = new OptionValue("noTrim", hasTrimAnnotations ? "Do not trim (discard trim annotations)" : "Do not trim", hasTrimAnnotations ? "Assemble un-trimmed sequences; deletes all trim annotations from the sequences" : "Do not trim the sequences before assembly", allowNoTrim);

        
        // The list order matters, because createPanel fetches the radio buttons by index 0 to 3 in
        // this order. The default is useExisting when trim annotations exist, otherwise trimNow.
        trimType = addRadioOption("method", "Method:", Arrays.asList(useExisting, useExistingRemove, trimNow, noTrim), hasTrimAnnotations ? useExisting : trimNow, Alignment.VERTICAL_ALIGN);

        
    }

    private JButton getTrimNowOptionsButton() {
        final JButton optionsButton = new JButton("Options");
        optionsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new TrimOptions is built on each click, using the same suffix that
                // getTrimOptions restores from.
                Options options = new TrimOptions(hasAtLeastOneSequenceWithQualities, false, preferencesSuffix);
                Dialogs.showOptionsDialog(options, "Trim Options", true);
            }
        });
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The Options button is enabled only while trimNow is selected.
                optionsButton.setEnabled(trimType.getValue() == trimNow);
            }
        };
        trimType.addChangeListener(listener);
        // This is called once directly so the button starts in the right state before any change
        // event arrives.
        listener.objectChanged();//set initial state
        return optionsButton;
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        // Index 0 is useExisting and index 1 is useExistingRemove; the empty JLabels fill the
        // right-hand column.
        panel.addTwoComponents(trimType.getRadioButtons().get(0), new JLabel(), true, false);
        panel.addTwoComponents(trimType.getRadioButtons().get(1), new JLabel(), true, false);
        GPanel retrimPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The trim-now radio button shares a left-aligned row with its Options button.
        retrimPanel.add(trimType.getRadioButtons().get(2));
        retrimPanel.add(getTrimNowOptionsButton());

        panel.addTwoComponents(retrimPanel, new JLabel(), true, false);
        panel.addTwoComponents(trimType.getRadioButtons().get(3), new JLabel(), true, false);
        return panel;
    }

    Method getMethod() {
        // After disable() has run, this returns null instead of a Method.
        if(!trimType.isEnabled()) {
            return null;
        }
        OptionValue value = trimType.getValue();
        if(value.equals(useExisting)) {
            return Method.UseExisting;
        }
        if(value.equals(useExistingRemove)) {
            return Method.UseExistingRemove;
        }
        if(value.equals(trimNow)) {
            return Method.TrimNow;
        }
        // Only noTrim remains once the other three values are ruled out.
        assert(value.equals(noTrim));
        return Method.None;
    }

    /**
     * Returns true if the trimmed ends should be reattached to the sequences: when existing trim regions are used,
     * or when trimming now only annotates the trimmed regions.
     *
     * @return True if the trimmed ends should be reattached.
     */
    boolean shouldReattachTrimmedEnds() {
        // This needs getMethod to return a value, so call it only while the method option is
        // enabled, not after disable().
        switch(getMethod()) {
            case UseExisting:
                return true;
            case UseExistingRemove:
                return false;
            case None:
                return false;
            case TrimNow:
                TrimOptions options = getTrimOptions();
                // TrimNow reattaches the ends only when the saved trim action is annotate.
                return options.getTrimAction() == TrimOptions.annotate;

        }
        throw new IllegalStateException("Enum only has four values!");
    }

    public void disable() {
        trimType.setEnabled(false);
    }

    private static final String preferencesSuffix = "assembly";
    TrimOptions getTrimOptions() {
        TrimOptions trimOptions = new TrimOptions(hasAtLeastOneSequenceWithQualities, false, preferencesSuffix);
        // The returned options reflect the stored preferences for the assembly suffix rather than
        // the defaults.
        trimOptions.restorePreferences();
        return trimOptions;
    }
}
