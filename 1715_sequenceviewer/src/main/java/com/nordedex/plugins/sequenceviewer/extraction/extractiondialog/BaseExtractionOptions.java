/*
 * Builds and runs the options dialog used to extract, reverse complement or translate sequences.
 * It holds the controls that every variant shares: the name field, the concatenation choice, the
 * active-link and name-append check boxes, and the source choice. Subclasses lay these out in
 * buildComponent. The static create picks a subclass from the extract type and from whether the
 * viewer uses alternate dialogs. showDialog calls prepareComponent, which creates the append check
 * box before buildComponent and wires its concatenation listener afterwards. The chosen settings
 * are read back through the ExtractionOptions getters and turned into one cached
 * SequenceExtractionUtilities.ExtractionOptions per instance.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.components.HyperlinkButton;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.sequences.ExtractionSource;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract.AlternateExtractOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract.ExtractOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translate.TranslateOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionHelper;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.FrameOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.FrameExtractionOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

public abstract class BaseExtractionOptions implements ExtractionOptions {

    protected final SequenceViewerManager viewer;
    protected final ExtractType extractType;
    protected final Dialogs.DialogOptions dialogOptions;
    protected final NamePanel namePanel;

    /**
     * Read once from the option data in the constructor. When true, isAppendSkipped returns true,
     * so the append check box is never created.
     */
    private final boolean concatenated;
    private final ConcatenateCheckbox concatenateCheckbox;
    private final JCheckBox activeLinkCheckbox;

    private final CalculationResults sourceOptions;
    /**
     * Created in prepareComponent rather than the constructor. It stays null when the extraction
     * is partial or single, or when appending is skipped.
     */
    private JCheckBox appendExtractionCheckbox;
    protected final ExtractionOptionHelper annotationOptions;

    private final ExtractionSource extractionOptions;
    protected final ExtractionOptionData optionData;
    private Component dialogComponent;

    /**
     * Null until the first getOrCreateExtractionOptions call. After that the same object is reused
     * and updated.
     */
    private SequenceExtractionUtilities.ExtractionOptions extractionOptionsCache;

    protected static Preferences getPreferences() {
        return Preferences.userNodeForPackage(BaseExtractionOptions.class);
    }

    protected BaseExtractionOptions(ExtractionOptionData optionData, ExtractType extractType) {
        this.optionData = optionData;
        this.viewer = optionData.getViewer();
        this.extractType = extractType;

        extractionOptions = optionData.getSource();

        // The dialog offers OK and Cancel, is titled with the extract type's name and is parented
        // to the viewer component.
        dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, extractType.getName(), viewer.viewerComponent, Dialogs.DialogIcon.NO_ICON);
        // Lets the dialog grow 200 pixels wider than its default maximum width.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 200);

        annotationOptions = optionData.getOptionHelper();
        namePanel = new NamePanel(getAnnotationOptions().getDefaultName());
        // Must be created before createActiveLinkCheckbox runs on the next lines, because that
        // method registers a listener on this control.
        concatenateCheckbox = new ConcatenateCheckbox(optionData.getConcatenationDefault());
        sourceOptions = new CalculationResults(optionData);
        activeLinkCheckbox = createActiveLinkCheckbox();
        // Restores the saved active-link choice, defaulting to unchecked. When linking is
        // unavailable the box is null and bindCheckBox does nothing.
        bindCheckBox("activeLink", activeLinkCheckbox, false);
        concatenated = optionData.isConcatenated();
        // Sets the initial enabled state of the active-link box from the starting concatenation
        // state, since its listener only reacts to later actions.
        updateActiveLinkState();
    }

    @Override
    public ExtractionSource getExtractionOptions() {
        return extractionOptions;
    }

    // Restores the check box state from the preferences and stores every change back
    static void bindCheckBox(final String name, final JCheckBox checkBox, boolean defaultState) {
        if(checkBox != null) {
            // The preference key is the given name under this package's user node, so the choice
            // carries over between dialogs.
            checkBox.setSelected(getPreferences().getBoolean(name, defaultState));
            checkBox.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // A ChangeListener fires for any button-model change, such as press or
                    // rollover, not only selection, so the same value may be written more than
                    // once.
                    getPreferences().putBoolean(name, checkBox.isSelected());
                }
            });
        }
    }

    private void addAppendExtractionCheckbox(ExtractType extractType) {
        // Example: a partial extraction over two documents gives "Modify partial sequence and
        // document names to indicate that they represent an extraction". With one document the "
        // and document" part is dropped.
        if(!isPartialOrSingle() && !isAppendSkipped()) {
            String label = "Modify" + (optionData.isPartial() ? " partial" : "") + " sequence" + (optionData.getDocumentCount() > 1 ? " and document" : "") + " names to indicate that they represent " + describeExtractType(extractType);
            appendExtractionCheckbox = new GCheckBox(label, true);
            // The append choice defaults to checked when no preference has been saved yet.
            bindCheckBox("appendExtraction", appendExtractionCheckbox, true);
        } else {
            appendExtractionCheckbox = null;
        }
    }

    private void bindConcatenationListener() {
        if(appendExtractionCheckbox != null) {
            // The append box is enabled only while concatenation is not On. Joined output gets a
            // single name, so appending to each name does not apply.
            ChangeListener listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    appendExtractionCheckbox.setEnabled(isConcatenationNotOn());
                }
            };
            // Runs once with a null event so the starting enablement matches the current
            // concatenation state before any change fires.
            listener.stateChanged(null);
            concatenateCheckbox.addChangeListener(listener);
        }
    }

    protected boolean isConcatenationNotOn() {
        return concatenateCheckbox.getState() != ConcatenateCheckbox.ConcatenationState.On;
    }

    protected boolean isPartialOrSingle() {
        return optionData.isPartialOrSingle();
    }

    @Override
    public boolean isAppendSkipped() {
        return concatenated;
    }

    private static String describeExtractType(ExtractType extractType) {
        if (extractType == ExtractType.extract) {
            return "an extraction";
        } else if (extractType == ExtractType.reverseComplement) {
            return "a reverse complement";
        } else {
            // Any type other than extract or reverse complement is treated as translate. With
            // assertions disabled, an unexpected value still yields "a translation".
            assert extractType == ExtractType.translate;
            return "a translation";
        }
    }

    private JCheckBox createActiveLinkCheckbox() {
        if(!optionData.isActiveLinkingAvailable()) {
            return null;
        }
        GCheckBox checkBox = new GCheckBox("Actively link source and extracted documents", false);
        checkBox.setToolTipText("Actively links the source and extracted documents so that if changes are later made to the source document " +
                "they are optionally propagated to the extracted document");

        // Keeps the active-link box's enablement in step with the concatenation control whenever
        // the user acts on it.
        concatenateCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateActiveLinkState();
            }
        });

        return checkBox;
    }

    protected void updateActiveLinkState() {
        if(activeLinkCheckbox != null) {
            // Active linking is allowed unless concatenation is Off. This differs from the append
            // box, which is disabled when concatenation is On.
            activeLinkCheckbox.setEnabled(isConcatenationNotOff());
        }
    }

    public boolean isConcatenationNotOff() {
        return concatenateCheckbox.getState() != ConcatenateCheckbox.ConcatenationState.Off;
    }

    public static BaseExtractionOptions create(ExtractionOptionData optionData) {
        // Alternate dialogs use their own extract and reverse-complement options. Translation uses
        // TranslateOptions in both modes.
        if (optionData.getViewer().usesAlternateDialogs()) {
            switch (optionData.getExtractType()) {
                case extract: return new AlternateExtractOptions(optionData);
                case reverseComplement: return new com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement.AlternateReverseComplementOptions(optionData);
                case translate: return new TranslateOptions(optionData);
                default: throw new IllegalStateException("enum only has 3 values");
            }
        }
        switch(optionData.getExtractType()) {
            case extract: return new ExtractOptions(optionData);
            case reverseComplement: return new com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement.ReverseComplementOptions(optionData);
            case translate: return new TranslateOptions(optionData);
            default: throw new IllegalStateException("enum only has 3 values");
        }
    }

    protected String getNameSuffix(boolean isMultipleExtractionsPerformed) {
        return optionData.getNameSuffix(isMultipleExtractionsPerformed);
    }

    public boolean isOverridden() {
        return false;
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOptionValue() {
        // The default frame value is the first entry of FrameOptionValue.VALUES. Subclasses with
        // frame choices override this.
        return (TranslationOptions.FrameOptionValue) TranslationOptions.FrameOptionValue.VALUES.get(0);
    } // no frame options by default

    @Override
    public GeneticCode getGeneticCode() {
        return null;
    }// no genetic code by default

    @Override
    public boolean isFrameInverted() {
        return false;
    }// no frame options by default

    @Override
    public ExtractionOptionHelper getAnnotationOptions() {
        return annotationOptions;
    }

    @Override
    public String getNameText() {
        return namePanel.getText();
    }


    @Override
    public ExtractionOptions.ConcatenationMethod getConcatenationMethod() {
        return concatenateCheckbox.getConcatenationMethod();
    }

    @Override
    public boolean isActiveLinkSelected() {
        // Returns false when linking is unavailable, because the box was never created in that
        // case.
        return activeLinkCheckbox != null && activeLinkCheckbox.isSelected();
    }

    @Override
    public void setFrameOptionValue(TranslationOptions.FrameOptionValue frame) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUnused(boolean unused) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAppendExtractionSelected() {
        // All four conditions must hold. A box that is checked but disabled because concatenation
        // is On counts as not selected.
        return !isAppendSkipped() && appendExtractionCheckbox != null && appendExtractionCheckbox.isEnabled() && appendExtractionCheckbox.isSelected();
    }

    public boolean showDialog() {
        try {
            dialogComponent = prepareComponent();
            // A null component means there is nothing to ask. This counts as confirmed, and no
            // dialog is shown.
            if(dialogComponent == null) {
                return true;
            }
            return Dialogs.showDialog(dialogOptions, dialogComponent).equals(Dialogs.OK);
        } catch (DocumentOperationException e1) {
            // A DocumentOperationException from building the component is shown as an information
            // message, and the method then reports cancellation by returning false.
            Dialogs.showMessageDialog(e1.getMessage(), "Can't Extract", viewer.getOwnerComponent(), Dialogs.DialogIcon.INFORMATION);
        }
        return false;
    }

    protected void packWindow() {
        // Resizes the dialog window to fit after its contents change. It does nothing until the
        // component has been placed in a window.
        Window window = SwingUtilities.getWindowAncestor(dialogComponent);
        if(window != null) {
            window.pack();
        }
    }

    public Component prepareComponent() throws DocumentOperationException {
        // The order matters. buildComponent may place the append box through
        // addAppendExtractionPanel, and bindConcatenationListener needs that box to exist already.
        addAppendExtractionCheckbox(extractType);
        Component component = buildComponent();
        bindConcatenationListener();
        return  component;
    }

    protected boolean hasComponent() {
        return dialogComponent != null;
    }

    protected abstract Component buildComponent() throws DocumentOperationException;

    public void setConcatenationMethod(ExtractionOptions.ConcatenationMethod concatenationMethod) {
        // Sets the method directly on the concatenation control. getConcatenationMethod then
        // returns the value held there.
        this.concatenateCheckbox.concatenationMethod = concatenationMethod;
    }

    public JCheckBox getConcatenateCheckbox() {
        return concatenateCheckbox.getConcatenateCheckBox();
    }

    public JCheckBox getConcatenateOption() {
        return concatenateCheckbox.getOptionCheckBox();
    }

    public JCheckBox getAppendExtractionCheckbox() {
        return appendExtractionCheckbox;
    }

    public JPanel getNamePanel() {
        return namePanel;
    }

    protected void addAppendExtractionPanel(OptionsPanel panel) {
        if(appendExtractionCheckbox != null) {
            panel.addSpanningComponent(appendExtractionCheckbox);
            // Applies the current concatenation state at once, because the listener that tracks
            // later changes is only bound after buildComponent.
            appendExtractionCheckbox.setEnabled(isConcatenationNotOn());
        }
    }

    protected void updateChildrenEnabled() {
        namePanel.setChildrenEnabled(isChildrenEnabledNeeded());
    }

    protected abstract boolean isChildrenEnabledNeeded();

    protected void bindRadioButton(OptionsPanel panel, JRadioButton radioButton) {
        final ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                updateChildrenEnabled();
            }
        };
        // If the concatenation control does not take over the radio button (addToPanel returns
        // false), the listener is attached to the button directly and run once. This lets the name
        // panel start in the right enabled state.
        if(!concatenateCheckbox.addToPanel(panel, radioButton, listener) && radioButton != null) {
            radioButton.addChangeListener(listener);
            listener.stateChanged(null);
        }
    }

    protected void addSourcePanel(OptionsPanel panel) {
        sourceOptions.addTo(panel);
    }

    public void addActiveLinkPanel(OptionsPanel panel) {
        if(activeLinkCheckbox != null) {
            JPanel linkPanel = new JPanel(new BorderLayout());
            linkPanel.add(activeLinkCheckbox, BorderLayout.WEST);

            HyperlinkButton button = new HyperlinkButton("What are active links?", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ActiveLinksHelp.showActiveLinksHelpDialog();
                }
            }, false, true);

            linkPanel.add(button, BorderLayout.EAST);

            panel.addSpanningComponent(linkPanel);
        }
    }

    @Override
    public boolean isSequenceDataAvailable() {
        // Sequence data counts as available when the viewer reports a restriction, uses alternate
        // dialogs, or shows a restricted view.
        return viewer.hasRestriction(true) || viewer.usesAlternateDialogs() || viewer.isRestrictedView();
    }

    @Override
    public boolean isTranslationUsed() {
        return false;
    }

    @Override
    public boolean isAnnotationFilterUsed() {
        // The filter counts as used only when it is enabled and not showing every annotation.
        return !(viewer.annotationFilter.isDisabled() || viewer.annotationFilter.isShowingAll());
    }

    public FrameExtractionOptions getFrameOptions(int frameNumber) {
        // This assumes the option data is a FrameOptionData. Any other kind makes the cast throw
        // ClassCastException.
        return ((FrameOptionData)optionData).createFrameOptions(frameNumber, this);
    }

    @Override
    public ExtractType getExtractType() {
        return extractType;
    }

    // Reuses the cached options object, only updating its settings on later calls
    @Override
    public SequenceExtractionUtilities.ExtractionOptions getOrCreateExtractionOptions(ExtractionOptions options, String overrideName, List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
        // Only the first call builds a new object. Later calls change that same object, so a
        // reference kept from an earlier call sees the new intervals and settings.
        if(extractionOptionsCache == null) {
            extractionOptionsCache = buildExtractionOptions(options, overrideName, intervals, removeGaps);
        } else {
            extractionOptionsCache.setOverrideName(overrideName);
            extractionOptionsCache.setIntervals(intervals);
            extractionOptionsCache.setRemoveGaps(removeGaps);
            // The translation settings are taken from the options passed in, not from this
            // instance. A caller can therefore apply per-frame options to the shared cached
            // object.
            extractionOptionsCache.setTranslation(options.getGeneticCode(), options.getFrameOptionValue().getFrame(),
                    options.isTranslationUsed(), options.isCopyingAllowed());
            // Truncation is set again on every reuse, matching what buildExtractionOptions sets on
            // a new object.
            extractionOptionsCache.setTruncateAnnotationsIfNecessary(true);
        }

        return extractionOptionsCache;
    }

    public static SequenceExtractionUtilities.ExtractionOptions buildExtractionOptions(ExtractionOptions options, String overrideName, List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
        // Builds a new object through the setters' chaining. The fields set match those updated on
        // the cached path in getOrCreateExtractionOptions.
        return new SequenceExtractionUtilities.ExtractionOptions(intervals).setTranslation(options.getGeneticCode(), options.getFrameOptionValue().getFrame(),
                options.isTranslationUsed(), options.isCopyingAllowed())
                .setOverrideName(overrideName)
                .setRemoveGaps(removeGaps)
                .setTruncateAnnotationsIfNecessary(true);
    }

    @Override
    public boolean isCopyingAllowed() {
        return true;
    }

    @Override
    public boolean isSourceOptionOne() {
        return sourceOptions.isFirstOptionSelected();
    }

    @Override
    public boolean isSourceOptionTwo() {
        return sourceOptions.isSecondOptionSelected();
    }

    @Override
    public ExtractionOptions getOptionsAt(int position) {
        // The position is used as a frame number, so each position maps to a per-frame options
        // object.
        return getFrameOptions(position);
    }

}
