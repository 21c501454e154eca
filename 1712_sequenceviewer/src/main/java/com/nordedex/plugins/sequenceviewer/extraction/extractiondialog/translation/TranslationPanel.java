/*
 * Builds the translation options: translate the selected region or the entire sequence(s), a name
 * field, frame and genetic-code settings, and a frame-fit warning. The constructor reads the frame
 * option, the selection measure and the name source from the option data. createOptionsComponent
 * then wires the buttons, so choosing entire updates the entireSequence field, reruns the
 * FrameWarning and refreshes the name through NameTextCache. The reverse-complement value here
 * only switches between None and SelectionExtracted via setSelectionOnly, and the warning reads it
 * to choose the discard direction. Methods that read the radio buttons need createOptionsComponent
 * to have run first.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.PreferenceRememberingButtonGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class TranslationPanel extends BaseExtractionDialog {
    // extraction options //////////////////////////////////////////////////////////////////////////////////////////
    private ExtractionOptions.ReverseComplement reverseComplement = ExtractionOptions.ReverseComplement.None;

    // UI components /////////////////////////////////////////////////////////////////////////////////////////////
    protected final TranslationOptions translationOptions;
    /**
     * Ungapped whole and selected lengths from the option data, used for the too-short check, the
     * button label and the warning.
     */
    private final FrameOffset frameOffset;
    protected final FrameWarning frameWarning;

    /**
     * Indices into radioButtons, which createOptionsComponent fills.
     */
    static final int selectedIndex = 0;
    static final int entireIndex = 1;
    private JRadioButton[] radioButtons = new JRadioButton[2];
    private final NameTextCache nameCache;
    /**
     * Frame option taken from the option data at construction. When it is null, no initial frame
     * is applied from it.
     */
    private final              TranslationOptions.FrameOptionValue frameOption;

    JRadioButton[] getRadioButtons() {
        return radioButtons;
    }

    @Override
    protected boolean isChildrenEnabled() {
        return true; //translation always allows options to be changed.
    }

    // sequence fields /////////////////////////////////////////////////////////////////////////////////////////////
    private boolean entireSequence = false;

    public TranslationPanel(final ExtractionOptionData nd) {
        super(nd, ExtractType.translate);

        GeneticCode code = nd.getGeneticCode();

        frameOption = nd.getFrameOption();
        // Frame choices are offered only for a single annotation. Otherwise the list is empty, and
        // getFrameOption takes the frame from the option data.
        List<TranslationOptions.FrameOptionValue> fov = nd.isSingleAnnotation() ?
                TranslationOptions.FrameOptionValue.a(true, true, usesAllFrames(nd))
                : Collections.<TranslationOptions.FrameOptionValue>emptyList();
        translationOptions = new TranslationOptions(code, fov, true);

        frameOffset = nd.getSelection();
        // The warning is skipped when the concatenate box that is present is unchecked. At most
        // one of the two boxes is expected, and when neither exists the warning is never skipped.
        frameWarning = new FrameWarning(frameOffset, this, () -> {
            JCheckBox concatenateBox = getConcatenateBox();
            JCheckBox altConcatenateBox = getAltConcatenateBox();
            assert concatenateBox == null || altConcatenateBox == null;
            if (concatenateBox != null) {
                return !concatenateBox.isSelected();
            }
            if (altConcatenateBox != null) {
                return !altConcatenateBox.isSelected();
            }
            return false;
        });

        // The option data also serves as the name source.
        nameCache = new NameTextCache(namePanel, nd);
    }

    private boolean usesAllFrames(ExtractionOptionData nd) {
        // Example: with no stored frame option, a multi extraction over two or more sequences
        // defers to ExtractionUtils' frame option; a single sequence gives false.
        if (frameOption == TranslationOptions.FrameOptionValue.b) {
            return true;
        } else if (nd.isMulti() && nd.getManager().getSequenceCount(true) > 1) {
            return ExtractionUtils.getFrameOption(nd.getManager(), false) == TranslationOptions.FrameOptionValue.b;
        } else {
            return false;
        }
    }

    @Override
    protected Component createOptionsComponent() throws DocumentOperationException {
        // When translationOptions.a() is non-null, a default from FrameOptionValue.a_3 is applied
        // first. The stored frame option then replaces it and also sets selection-only mode. The
        // frame listener is attached last, after these calls.
        if (translationOptions.a() != null) {
            translationOptions.a((TranslationOptions.FrameOptionValue) TranslationOptions.FrameOptionValue.a_3.get(0));
            if (frameOption != null) {
                translationOptions.a(frameOption);
                setSelectionOnly(frameOption.a());
            }

            translationOptions.a(createFrameListener());
        }

        // Fails before any buttons are built when the whole sequence has fewer than 3 bases.
        if (frameOffset.isStartShort()) {
            throw new DocumentOperationException("This sequence is too short to be translated.  The sequence must be at least 3 bases in length.");
        }

        final JRadioButton selectedRegion = new JRadioButton(getTranslateLabel(), true);
        radioButtons[selectedIndex] = selectedRegion;
        final JRadioButton entireSequence = new JRadioButton("Translate entire sequence" + (viewer.getSequenceCount() != 1 ? "s" : ""));
        // Keeps the entireSequence field and the warning in step with this button; the warning
        // also reads this button directly through setSelectionButton.
        entireSequence.addChangeListener(e -> {
            setEntireSequence(entireSequence.isSelected());
            frameWarning.run();
        });
        radioButtons[entireIndex] = entireSequence;
        frameWarning.setSelectionButton(entireSequence);

        // Restores the remembered choice under whatToInclude, with the selected region as the
        // default.
        new PreferenceRememberingButtonGroup(Arrays.asList(selectedRegion, entireSequence), "whatToInclude", preferences(), selectedRegion);

        // With no selection, or a selection under 3 bases, only the entire option is usable. This
        // runs after the preference group, so it overrides a remembered choice.
        if (frameOffset.isEndShort() || optionData.getIntervalCount() <= 0) {
            selectedRegion.setEnabled(false);
            entireSequence.setSelected(true);
        }

        // The local button named entireSequence shadows the boolean field, so this.entireSequence
        // below is the field set by the other listener. Both buttons share this listener, which
        // updates the append-name checkbox, the enabled state of FrameOptionValue.b and the name.
        ChangeListener l = e -> {
            if (getAppendNameCheckbox() != null) {
                getAppendNameCheckbox().setEnabled(isNotConcatenated());
            }
            TranslationOptions.FrameOptionValue.b.setEnabled(entireSequence.isSelected());
            nameCache.refresh(this.entireSequence);

            if (translationOptions.a() != null)
                translationOptions.a().setVisible(!entireSequence.isSelected());
        };

        selectedRegion.addChangeListener(l);
        entireSequence.addChangeListener(l);

        // Run once so the dependent controls match the initial selection.
        l.stateChanged(null);

        final OptionsPanel op = new OptionsPanel();
        op.addSpanningComponent(selectedRegion);
        bindRadioButton(op, selectedRegion);
        op.addSpanningComponent(entireSequence);
        namePanel.addFieldOnlyToPanel(op);
        op.addGap();
        op.addSpanningComponent(translationOptions.getPanel());
        frameWarning.addWarningTo(op);

        addAppendCheckbox(op);
        addActiveLinkRow(op);

        return op;
    }

    @Override
    protected void addAppendCheckbox(OptionsPanel op) {
        super.addAppendCheckbox(op);
    }

    @Override
    protected boolean isNotConcatenated() {
        // Requires createOptionsComponent to have filled radioButtons. Translating entire
        // sequences counts as not concatenated only when there is more than one sequence;
        // translating the selection needs no sequence source and NoConcatenation.
        if (radioButtons[entireIndex].isSelected()) {
            return viewer.getSequenceCount() > 1; //if there is only one sequence, no point.
        } else {
            return !optionData.hasSequenceSource() && getConcatenationMethod() == ExtractionOptions.ConcatenationMethod.NoConcatenation;
        }
    }

    private String getTranslateLabel() {
        // Example: "Translate selected <kind> (12 bases)", or "(too short)" in place of the
        // length.
        return "Translate selected " + optionData.getKindName() + " " + frameOffset.describe();
    }

    private SimpleListener createFrameListener() {
        return () -> {
            TranslationOptions.FrameOptionValue fv = translationOptions.a();
            // Selection-only mode is off for FrameOptionValue.a and otherwise follows fv.a(). The
            // window is repacked because the warning labels may appear or disappear.
            setSelectionOnly(fv != TranslationOptions.FrameOptionValue.a && fv.a());
            frameWarning.run();
            if (shouldPackWindow()) {
                packWindow();
            }
        };
    }

    public void setEntireSequence(boolean entireSequence) {
        this.entireSequence = entireSequence;
    }

    @Override
    public boolean isPartial() {
        // Returns the entire-sequence state kept by setEntireSequence.
        return entireSequence;
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        // A single annotation uses the panel's choice; otherwise the frame comes from the option
        // data.
        if (optionData.isSingleAnnotation()) {
            return translationOptions.a();
        } else {
            return optionData.getFrameOption();
        }
    }

    @Override
    public boolean isReversed() {
        return translationOptions.a();
    }

    @Override
    public boolean isTranslated() {
        return translationOptions.b();
    }

    @Override
    public GeneticCode getGeneticCode() {
        return translationOptions.a();
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    @Override
    public void setFrameOption(TranslationOptions.FrameOptionValue value) {
        translationOptions.a(value);
    }

    @Override
    public void setSelectionOnly(boolean selectionOnly) {
        // FrameWarning reads this value: SelectionExtracted gives the left end and None gives the
        // right end.
        this.reverseComplement = selectionOnly ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None;
    }

    @Override
    protected boolean isSelectionEmpty() {
        // Counts as empty only when exactly one sequence is shown and the superclass also finds no
        // selection.
        return viewer.getSequenceCount() == 1 && super.isSelectionEmpty();
    }

}
