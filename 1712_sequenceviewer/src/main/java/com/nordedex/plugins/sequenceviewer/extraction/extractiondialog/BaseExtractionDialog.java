/*
 * Builds the Swing options dialog shared by the extract, reverse-complement and translate
 * operations, and afterwards answers the ExtractionOptions queries that the extraction code makes.
 * create picks a concrete subclass from the viewer mode and the extract type, and
 * confirmExtraction then shows whatever createDialogComponent returns. createDialogComponent runs
 * in a fixed order: it builds the append-name checkbox, then the subclass component, and only then
 * wires the concatenation listener. Checkbox states are saved in user Preferences through
 * bindCheckBox, and the concatenation state decides whether the active-link and append-name
 * checkboxes are enabled. buildExtractionOptions caches one
 * SequenceExtractionUtilities.ExtractionOptions and updates it in place on later calls.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.HyperlinkButton;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractedNameGenerator;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract.ExtractAsAlignmentDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract.SimpleExtractDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement.ReverseComplementAlignmentDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement.SimpleReverseComplementDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation.TranslationPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionNameBuilder;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.MultiAnnotationExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.MultipleAnnotationExtractionOptions;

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

public abstract class BaseExtractionDialog implements ExtractionOptions {

    protected final SequenceViewerManager viewer;
    protected final ExtractType extractType;

    protected final Dialogs.DialogOptions dialogOptions;
    protected final NamePanel namePanel;

    private final boolean extractionOnly;
    private final ConcatenateCheckbox concatenateCheckbox;

    /**
     * Null when optionData cannot extract in place; every use below checks for null first.
     */
    private final JCheckBox activeLinkCheckbox;
    /**
     * Not final: updateAppendNameCheckbox rebuilds it on each createDialogComponent call and
     * leaves it null when no name change applies.
     */
    private JCheckBox appendNameCheckbox;

    protected final ExtractionNameBuilder settings;
    private final ExtractedNameGenerator extractionSink;
    protected final ExtractionOptionData optionData;

    /**
     * Set by confirmExtraction; packWindow and isComponentCreated read it, so it is null before
     * the dialog is built.
     */
    private Component optionsComponent;
    /**
     * Created on the first buildExtractionOptions call and reused afterwards.
     */
    private SequenceExtractionUtilities.ExtractionOptions sequenceOptions;

    /**
     * The node is keyed by this class's package, so subclasses in other packages read and write
     * the same preference keys.
     */
    protected static Preferences preferences() {
        return Preferences.userNodeForPackage(BaseExtractionDialog.class);
    }

    protected BaseExtractionDialog(ExtractionOptionData optionData, ExtractType extractType) {
        this.optionData = optionData;

        viewer = optionData.getManager();
        this.extractType = extractType;

        extractionSink = optionData.getResultStore();

        dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, extractType.getName(), null, Dialogs.DialogIcon.NO_ICON);
        // Allows the dialog to grow 200 pixels wider than its default maximum.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 200);
        settings = optionData.getNameBuilder();
        namePanel = new NamePanel(getOptionData().getDefaultName());
        concatenateCheckbox = new ConcatenateCheckbox(optionData.getSelectionType());
        // Must run after concatenateCheckbox is assigned, because createActiveLinkCheckbox
        // registers a listener on it.
        activeLinkCheckbox = createActiveLinkCheckbox();
        bindCheckBox("activeLink", activeLinkCheckbox, false);
        extractionOnly = optionData.hasMultipleItems();
        // Sets the initial enabled state of the active-link checkbox from the concatenation state
        // built above.
        updateActiveLinkEnabled();
    }

    @Override
    public ExtractedNameGenerator getSourceFactory() {
        return extractionSink;
    }

    /**
     * Restores the saved value for key, or defaultValue if none is saved, before the listener is
     * attached, so restoring does not write back. Every later change is stored at once; a null
     * checkbox is ignored.
     */
    static void bindCheckBox(final String key, final JCheckBox checkBox, boolean defaultValue) {
        if (checkBox != null) {
            checkBox.setSelected(preferences().getBoolean(key, defaultValue));
            checkBox.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    preferences().putBoolean(key, checkBox.isSelected());
                }
            });
        }
    }

    /**
     * Example: with a partial selection, an interval count of 3 and the extract type, the text is
     * "Modify partial sequence and document names to indicate that they represent an extraction".
     */
    private void updateAppendNameCheckbox(ExtractType type) {
        if (isSelectionEmpty() || isSingleSequence()) {
            // Leaves no checkbox, so later steps such as linkConcatenationListener,
            // addAppendCheckbox and isCircular see null.
            appendNameCheckbox = null;
            return;
        }
        String typeDescription = describeType(type);
        String selectionNotice = optionData.isSelectionOnly() ? " partial" : "";
        String intervals = optionData.getIntervalCount() > 1 ? " and document" : "";
        String text = "Modify" + selectionNotice +
                " sequence" + intervals +
                " names to indicate that they represent " + typeDescription;

        appendNameCheckbox = new GCheckBox(text, true);

        bindCheckBox("appendExtraction", appendNameCheckbox, true);
    }


    /**
     * Depends on updateAppendNameCheckbox having run first. Calling the listener once with null
     * syncs the enabled state before any concatenation change happens.
     */
    private void linkConcatenationListener() {
        if (appendNameCheckbox == null) {
            return;
        }
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                appendNameCheckbox.setEnabled(isNotConcatenated());
            }
        };
        listener.stateChanged(null);
        concatenateCheckbox.addChangeListener(listener);
    }

    /**
     * Excludes only the On state, while isConcatenating excludes only Off; the two are not simple
     * negations of each other.
     */
    protected boolean isNotConcatenated() {
        return concatenateCheckbox.getState() != ConcatenateCheckbox.ConcatenationState.On;
    }

    protected boolean isSelectionEmpty() {
        return optionData.hasSequenceSource();
    }

    @Override
    public boolean isSingleSequence() {
        return extractionOnly;
    }

    /**
     * The assert only runs when assertions are enabled; otherwise any type other than extract or
     * reverseComplement yields "a translation".
     */
    private static String describeType(ExtractType type) {
        if (type == ExtractType.extract) {
            return "an extraction";
        }else if (type == ExtractType.reverseComplement) {
            return "a reverse complement";
        }
        assert type == ExtractType.translate;
        return "a translation";

    }

    private JCheckBox createActiveLinkCheckbox() {
        if (!optionData.canExtractInPlace()) {
            return null;
        }
        GCheckBox box = new GCheckBox("Actively link source and extracted documents", false);
        box.setToolTipText("Actively links the source and extracted documents so that if changes are " +
                "later made to the source document they are optionally propagated to the extracted document");
        // Re-evaluates the checkbox's enabled state whenever the concatenate control fires an
        // action.
        concatenateCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateActiveLinkEnabled();
            }
        });
        return box;
    }

    protected void updateActiveLinkEnabled() {
        if (activeLinkCheckbox != null) {
            // Active linking can only be chosen while concatenating.
            activeLinkCheckbox.setEnabled(isConcatenating());
        }
    }

    public boolean isConcatenating() {
        return concatenateCheckbox.getState() != ConcatenateCheckbox.ConcatenationState.Off;
    }

    /**
     * Alignment view and plain view differ only in the extract and reverse-complement dialogs;
     * translate always gets a TranslationPanel. The default branch cannot be reached while the
     * enum has these three constants.
     */
    public static BaseExtractionDialog create(ExtractionOptionData optionData) {
        if (optionData.getManager().isAlignmentView()) {
            switch (optionData.getExtractType()) {
                case extract:
                    return new ExtractAsAlignmentDialog(optionData);
                case reverseComplement:
                    return new ReverseComplementAlignmentDialog(optionData);
                case translate:
                    return new TranslationPanel(optionData);
                default:
                    throw new IllegalStateException("enum only has 3 values");
            }
        } else {
            switch (optionData.getExtractType()) {
                case extract:
                    return new SimpleExtractDialog(optionData);
                case reverseComplement:
                    return new SimpleReverseComplementDialog(optionData);
                case translate:
                    return new TranslationPanel(optionData);
                default:
                    throw new IllegalStateException("enum only has 3 values");
            }
        }
    }

    protected String getExtractionLabel(boolean addExtraction) {
        return optionData.getAlignmentName(addExtraction);
    }

    /**
     * Defaults from here on suit the non-translating dialogs; subclasses override them as needed,
     * for example isIncludingAnnotations in ExtractAsAlignmentDialog.
     */
    public boolean isPartial() {
        return false;
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        // Uses the first entry of the frame option list; the cast is needed because VALUES yields
        // a wider type.
        return (TranslationOptions.FrameOptionValue) TranslationOptions.FrameOptionValue.VALUES.get(0);
    }

    @Override
    public GeneticCode getGeneticCode() {
        return null;
    }

    @Override
    public boolean isIncludingAnnotations() {
        return false;
    }

    @Override
    public ExtractionNameBuilder getOptionData() {
        return settings;
    }

    @Override
    public String getName() {
        return namePanel.getText();
    }

    @Override
    public ConcatenationMethod getConcatenationMethod() {
        return concatenateCheckbox.getConcatenationMethod();
    }

    @Override
    public boolean isAligned() {
        // True only when the active-link row exists and its checkbox is ticked.
        return activeLinkCheckbox != null && activeLinkCheckbox.isSelected();
    }

    @Override
    public void setFrameOption(TranslationOptions.FrameOptionValue frameOption) {
        // Setters from the interface are not supported by these dialogs and always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSelectionOnly(boolean isSelectionOnly) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCircular() {
        // True only when isSingleSequence is false and the append-name checkbox exists, is enabled
        // (the concatenation state is not On) and is ticked.
        return !isSingleSequence() && appendNameCheckbox != null && appendNameCheckbox.isEnabled() && appendNameCheckbox.isSelected();
    }

    /**
     * Show the final confirm dialog
     * @return true if we want to extract
     *         false if we don't want to extract or can't extract
     */
    public boolean confirmExtraction() {
        // A null component means there is nothing to ask, so the method returns true without
        // showing a dialog. A DocumentOperationException is shown as an information message and
        // yields false.
        try {
            optionsComponent = createDialogComponent();
            return optionsComponent == null || Dialogs.showDialog(dialogOptions, optionsComponent).equals(Dialogs.OK);
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Can't Extract", viewer.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
            return false;
        }
    }

    protected void packWindow() {
        // The window ancestor is null until the component is shown in a dialog, and then no
        // packing happens.
        Window w = SwingUtilities.getWindowAncestor(optionsComponent);
        if (w != null) {
            w.pack();
        }

    }

    /**
     * The order matters: createComponent may add the append-name checkbox, so it must exist first,
     * and linkConcatenationListener must see the final checkbox.
     */
    public Component createDialogComponent() throws DocumentOperationException {
        updateAppendNameCheckbox(extractType);
        Component component = createComponent();
        linkConcatenationListener();
        return component;
    }

    protected boolean isComponentCreated() {
        return optionsComponent != null;
    }



    /**
     * May return null to confirm without showing a dialog; see confirmExtraction.
     */
    protected abstract Component createComponent() throws DocumentOperationException;

    public void setConcatenationMethod(ConcatenationMethod method) {
        // Sets the field directly, without firing the checkbox listeners.
        concatenateCheckbox.concatenationMethod = method;
    }

    public JCheckBox getConcatenateBox() {
        return concatenateCheckbox.getEachCheckBox();
    }

    public JCheckBox getAltConcatenateBox() {
        return concatenateCheckbox.getAllCheckBox();
    }

    public JCheckBox getAppendNameCheckbox() {
        return appendNameCheckbox;
    }

    public JPanel getNamePanel() {
        return namePanel;
    }

    protected void addAppendCheckbox(OptionsPanel optionsPanel) {
        if (appendNameCheckbox != null) {
            optionsPanel.addSpanningComponent(appendNameCheckbox);
            // Sets the initial enabled state when the checkbox is added, ahead of any
            // concatenation change.
            appendNameCheckbox.setEnabled(isNotConcatenated());
        }
    }

    protected void updateChildrenEnabled() {
        namePanel.setChildrenEnabled(isChildrenEnabled());
    }
    protected abstract boolean isChildrenEnabled();

    protected void bindRadioButton(OptionsPanel optionsPanel, final JRadioButton alignRadioButton) {
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateChildrenEnabled();
            }
        };
        // When addToPanel returns false and a radio button is given, the listener is attached to
        // that button and run once so the name panel starts in the right state.
        if (!concatenateCheckbox.addToPanel(optionsPanel, alignRadioButton, changeListener) && alignRadioButton != null) {
            alignRadioButton.addChangeListener(changeListener);
            changeListener.stateChanged(null);
        }
    }

    /**
     * Adds a spanning row with the checkbox on the left and a help link on the right, or nothing
     * when the checkbox is absent.
     */
    public void addActiveLinkRow(OptionsPanel optionsPanel) {
        if (activeLinkCheckbox != null) {
            JPanel alignPanel = new JPanel(new BorderLayout());
            alignPanel.add(activeLinkCheckbox, BorderLayout.WEST);
            HyperlinkButton linkButton = new HyperlinkButton("What are active links?", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ActiveLinksHelp.showActiveLinksHelpDialog();
                }
            }, false);
            alignPanel.add(linkButton, BorderLayout.EAST);
            optionsPanel.addSpanningComponent(alignPanel);
        }
    }

    @Override
    public boolean isLinked() {
        // Sequence list documents, alignment view and alignment lists all count as linked.
        return viewer.isSequenceListDocument(true) || viewer.isAlignmentView() || viewer.isAlignmentList();
    }

    @Override
    public boolean isReversed() {
        return false;
    }

    @Override
    public boolean isSelectionOnly() {
        // True only while the viewer is not editing and has no pending edits.
        return !viewer.editing.isEditing() && !viewer.editing.hasPendingEdits();
    }

    @Override
    public MultipleAnnotationExtractionOptions forIndex(int i) {
        // Requires optionData to be a MultiAnnotationExtractionOptionData; otherwise the cast
        // throws ClassCastException.
        return ((MultiAnnotationExtractionOptionData)optionData).getExtraction(i, this);
    }

    @Override
    public ExtractType getExtractType() {
        return extractType;
    }

    @Override
    public SequenceExtractionUtilities.ExtractionOptions buildExtractionOptions(ExtractionOptions extractionOptions, String overrideName, List<SequenceAnnotationInterval> annotations, boolean removeGaps) {
        // Later calls overwrite the name, intervals, gap removal and translation settings on the
        // same object, so a result returned earlier changes too.
        if(sequenceOptions == null) {
            sequenceOptions = createSequenceOptions(extractionOptions, overrideName, annotations, removeGaps);
        }
        else {
            sequenceOptions.setOverrideName(overrideName);
            sequenceOptions.setIntervals(annotations);
            sequenceOptions.setRemoveGaps(removeGaps);
            sequenceOptions.setTranslation(extractionOptions.getGeneticCode(), extractionOptions.getFrameOption().getFrame(),
                    extractionOptions.isReversed(), extractionOptions.isTranslated());
        }
        return sequenceOptions;
    }

    /**
     * Builds fresh options; the frame comes from extractionOptions.getFrameOption().getFrame().
     */
    public static SequenceExtractionUtilities.ExtractionOptions createSequenceOptions(ExtractionOptions extractionOptions, String overrideName, List<SequenceAnnotationInterval> annotations, boolean removeGaps) {
        return new SequenceExtractionUtilities.ExtractionOptions(annotations).
                setTranslation(extractionOptions.getGeneticCode(), extractionOptions.getFrameOption().getFrame(),
                        extractionOptions.isReversed(), extractionOptions.isTranslated()).
                setOverrideName(overrideName).
                setRemoveGaps(removeGaps);
    }

    @Override
    public boolean isTranslated() {
        return true;
    }
}//end class BaseExtractionDialog
