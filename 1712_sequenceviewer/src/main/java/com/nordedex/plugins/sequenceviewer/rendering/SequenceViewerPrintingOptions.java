/*
 * Builds the options shown when printing the sequence viewer or saving it as an image. The
 * constructor takes one of three paths. If the viewer has never been displayed, it adds only a
 * warning label. If the panel has a dedicated extension, it adds only that extension's own print
 * options. Otherwise it builds a radio choice between the graphical view and each extension that
 * can print, followed by the graphical-view settings and font sizes tied to that choice. Callers
 * then use getExtendedPrintable2 and getSelectedOptions to learn which component to print, and the
 * getters to read each setting. createPanel arranges the main options beside a "Fonts" panel.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerExtensions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Options for choosing what to print.
 */
public class SequenceViewerPrintingOptions extends Options {
    private final BooleanOption highResolutionGraphicsOption;
    private final BooleanOption previewOption;
    private final BooleanOption gradientPaintingOption;
    private BooleanOption highlightReferenceOption;
    private BooleanOption printFullNamesOption;
    private BooleanOption printSelectionOption;
    private BooleanOption shadedAnnotationsOption;
    private BooleanOption showBlackBoxesOption;
    private BooleanOption printVisibleRegionOption;
    private IntegerOption basesFontOption;
    private IntegerOption annotationFontOption;
    private IntegerOption sequenceNamesFontOption;
    private IntegerOption baseNumbersFontOption;
    private final boolean savingToFile;
    private final boolean showZoomOutHint;
    private RadioOption<OptionValue> componentRadioOption;
    private OptionValue graphicalViewValue = new OptionValue("graphicalView", "Graphical View");
    private SequenceViewerManager manager;
    private Options dedicatedOptions;

    /**
     * Re-checks the panel's current dedicated extension factory on every call rather than caching
     * the answer.
     */
    private boolean hasDedicatedExtension() {
        return manager.panel.getDedicatedExtensionFactory() != null;
    }

    public SequenceViewerPrintingOptions(SequenceViewerManager manager, boolean savingToFile, boolean showBlackBoxesOption) {
        this.manager = manager;
        this.savingToFile = savingToFile;

        // These three hidden options exist only without a dedicated extension and are null
        // otherwise, so their getters check for null. Their defaults are false, true and false.
        highResolutionGraphicsOption = hasDedicatedExtension() ? null : addBooleanOption("isHighResolutionGraphics", "", false);
        if (highResolutionGraphicsOption != null) {
            highResolutionGraphicsOption.setVisible(false);
        }

        gradientPaintingOption = hasDedicatedExtension() ? null : addBooleanOption("isGradientPaintingSupported", "", true);
        if (gradientPaintingOption != null) {
            gradientPaintingOption.setVisible(false);
        }

        previewOption = hasDedicatedExtension() ? null : addBooleanOption("isPreview", "", false);
        if (previewOption != null) {
            previewOption.setVisible(false);
        }

        // The early return leaves every later option null. Only isShowingBlackBoxes,
        // isHighlightReferenceSequence, isPrintVisibleRegionOnly, isHighResolutionGraphics and
        // isPreview check for null, so the other getters must not be used on this path.
        // showZoomOutHint is final, so it must be assigned before each return.
        if(!manager.hasExtendedPrintable()) {
            addLabelWithIcon("Can't print or save image before the viewer has been displayed", StandardIcons.warning.getIcons());
            showZoomOutHint = false;
            return;
        }

        ArrayList<SequenceViewerExtensions.ExtensionEntry> components = manager.extensions.getComponents();
        List<OptionValue> componentValues = new ArrayList<OptionValue>();
        // A dedicated extension is taken to be the first component entry. Only its options are
        // added, under the same key getSelectedOptions looks up, and no radio is created.
        if(hasDedicatedExtension()) {
            showZoomOutHint = false;
            SequenceViewerExtension extension = components.get(0).getExtension();
            dedicatedOptions = extension.getExtendedPrintable().getOptions(isSavingToFile());
            if(dedicatedOptions != null) {
                addChildOptions(extensionOptionsKey(extension), "", "", dedicatedOptions);
            }
            return;
        } else {
            // The graphical view is added first so that it becomes the radio's default
            // (componentValues.get(0)). Each extension value is named after the extension, which
            // is what findExtension matches on.
            componentValues.add(graphicalViewValue);
            for(SequenceViewerExtensions.ExtensionEntry extensionEntry : components) {
                SequenceViewerExtension extension = extensionEntry.getExtension();
                if(extension.getExtendedPrintable() != null) {
                    String name = extension.getName();
                    componentValues.add(new OptionValue(name, name));
                }
            }
        }
        // The radio appears only if at least one extension can print. For example, one printable
        // extension gives size 2 and shows the radio; none gives size 1 and leaves
        // componentRadioOption null.
        if(componentValues.size() > 1) {
            this.componentRadioOption = addRadioOption("componentToPrint", "", componentValues, componentValues.get(0), Alignment.VERTICAL_ALIGN);
            for(OptionValue value : componentValues) {
                if(graphicalViewValue.equals(value)) {
                    continue;
                }
                // For each extension that returns options, those options are stored as child
                // options and reached through a button. The button is tied to that extension's
                // radio value.
                SequenceViewerExtension extension = findExtension(value);
                Options options = extension.getExtendedPrintable().getOptions(isSavingToFile());
                if(options != null) {
                    addChildOptions(extensionOptionsKey(extension), "Options", "", options);
                    ButtonOption buttonOption = addButtonOption("optionsButtonFor" + extension.getName(), "", extension.getName() + " Options");
                    buttonOption.addDependentChildOptions(options, extension.getName() + " Options");
                    componentRadioOption.addDependent(value, buttonOption, false);
                }
            }
        }

        // The hint is shown only when the zoom level is above 1 and the viewer is currently
        // displayed.
        showZoomOutHint = manager.layout.zoomLevel > 1 &&  manager.controls.viewer.isDisplayed();

        printVisibleRegionOption = addBooleanOption(
                "printVisibleRegionOnly",
                savingToFile ? "Save visible region only" : "Print visible region only, reducing size if necessary",
                true
        );
        
        // When saving to a file, the option is enabled only for zoomable or fit-to-window layouts.
        // Because the disabled value is false, a disabled option reads as false.
        printVisibleRegionOption.setEnabled(!savingToFile || manager.layout.isZoomable() || manager.layout.isFitToWindow());
        printVisibleRegionOption.setDisabledValue(false);

        // The outline option exists only when the caller asks for it, and its label says "bases"
        // for nucleotide sequences and "residues" otherwise.
        if(showBlackBoxesOption) {
            String units = manager.isNucleotide() ? "bases" : "residues";
            this.showBlackBoxesOption = addBooleanOption("showUglyBlackBoxesAroundResidues", "Outline " + units, true);
        }

        // The label depends on the selection kind, and the option is enabled only while something
        // is selected.
        printSelectionOption = addBooleanOption("printSelection", manager.selectionManager.isRectangleSelection() ? "Print the selection rectangle" : "Print the selection cursor", false);
        printSelectionOption.setEnabled(manager.selectionManager.hasSelection());
        printSelectionOption.setDisabledValue(false);

        shadedAnnotationsOption = addBooleanOption("shadedAnnotations", "Shaded annotations", false);
        // The option is enabled only when the shaded-annotations button is on and annotations
        // exist. When gradientPaintingOption exists, this enablement is replaced further down by
        // that option's value.
        shadedAnnotationsOption.setEnabled((Boolean)manager.controls.annotationControls.shadedAnnotationsButton.getValue() && manager.annotations.getAnnotationCount() > 0);
        shadedAnnotationsOption.setDisabledValue(false);

        // This option exists only when there is a reference sequence; isHighlightReferenceSequence
        // returns true when it is absent.
        if (manager.referenceSequence.hasReference()) {
            highlightReferenceOption = addBooleanOption("highlightReferenceSequence", "Highlight reference sequence", true);
        }

        printFullNamesOption = addBooleanOption("printFullNames", "Don't contract sequence names when printing", false);
        printFullNamesOption.setDisabledValue(false);
        // A contracted name width of 0 leaves nothing to expand, so the full-names option is
        // disabled and reads false.
        if (manager.names.getContractedNameWidth() == 0) {
            printFullNamesOption.setEnabled(false);
        }
        printVisibleRegionOption.addDependent(printFullNamesOption, false);

        // Each font size defaults to 12 within a range of 2 to 99 and is first set to the viewer's
        // current font size. Marking it advanced places it in the advanced panel, which
        // createPanel shows on the east side under "Fonts".
        basesFontOption = addIntegerOption("basesAt100ZoomFont", "Bases/Residues at 100% zoom", 12, 2, 99);
        basesFontOption.setAdvanced(true);
        basesFontOption.setValue(manager.controls.fontSizes.basesFont.getSize());
        printVisibleRegionOption.addDependent(basesFontOption, false);

        annotationFontOption = addIntegerOption("annotationLabelFont", "Annotation labels", 12, 2, 99);
        annotationFontOption.setAdvanced(true);
        annotationFontOption.setValue(manager.controls.fontSizes.annotationFont.getSize());
        printVisibleRegionOption.addDependent(annotationFontOption, false);

        sequenceNamesFontOption = addIntegerOption("sequenceNamesFont", "Sequence names", 12, 2, 99);
        sequenceNamesFontOption.setAdvanced(true);
        sequenceNamesFontOption.setValue(manager.controls.fontSizes.sequenceNamesFont.getSize());
        printVisibleRegionOption.addDependent(sequenceNamesFontOption, false);

        baseNumbersFontOption = addIntegerOption("baseNumbersFont", "Base numbers", 12, 2, 99);
        baseNumbersFontOption.setAdvanced(true);
        baseNumbersFontOption.setValue(manager.controls.fontSizes.baseNumbersFont.getSize());
        printVisibleRegionOption.addDependent(baseNumbersFontOption, false);

        // When the radio exists, each graphical-view setting is registered as a dependent of
        // graphicalViewValue, tying it to that choice.
        if(this.componentRadioOption != null) {
            this.componentRadioOption.addDependent(printSelectionOption, graphicalViewValue);
            this.componentRadioOption.addDependent(printVisibleRegionOption, graphicalViewValue);
            if (this.showBlackBoxesOption != null) {
                this.componentRadioOption.addDependent(this.showBlackBoxesOption, graphicalViewValue);
            }
            this.componentRadioOption.addDependent(printFullNamesOption, graphicalViewValue);

            this.componentRadioOption.addDependent(sequenceNamesFontOption, graphicalViewValue);
            this.componentRadioOption.addDependent(baseNumbersFontOption, graphicalViewValue);
            this.componentRadioOption.addDependent(basesFontOption, graphicalViewValue);
            this.componentRadioOption.addDependent(annotationFontOption, graphicalViewValue);
            this.componentRadioOption.addDependent(shadedAnnotationsOption, graphicalViewValue);
        }

        // The listener keeps the shaded-annotations option enabled in step with the hidden
        // gradient-painting value whenever that value changes.
        if(gradientPaintingOption != null) {
            this.shadedAnnotationsOption.setEnabled(gradientPaintingOption.getValue());
            gradientPaintingOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    shadedAnnotationsOption.setEnabled(gradientPaintingOption.getValue());
                }
            });
        }
    }

    /**
     * Both the constructor and getSelectedOptions build this key, so the two must produce the same
     * string for a given extension name.
     */
    private String extensionOptionsKey(SequenceViewerExtension extension) {
        return "extensionOptionsFor" + extension.getName();
    }

    /**
     * A null result means the graphical view is printed. That covers the case with no radio and
     * the case where the graphical view is selected. Otherwise it returns the printable of the
     * dedicated extension or of the selected extension.
     */
    public ExtendedPrintable getExtendedPrintable2() {
        if(hasDedicatedExtension()) {
            return manager.extensions.getComponents().get(0).getExtension().getExtendedPrintable();
        }
        if(componentRadioOption == null) {
            return null;
        }
        OptionValue optionValue = componentRadioOption.getValue();
        if(optionValue.equals(graphicalViewValue)) {
            // Printing graphical view
            return null;
        }
        SequenceViewerExtension extension = findExtension(optionValue);
        return extension.getExtendedPrintable();
    }

    /**
     * Searches the current components linearly and returns the first extension whose name equals
     * the value's name. It throws if no extension has that name.
     */
    private SequenceViewerExtension findExtension(OptionValue optionValue) {
        for(SequenceViewerExtensions.ExtensionEntry entry : manager.extensions.getComponents()) {
            if(entry.getExtension().getName().equals(optionValue.getName())) {
                return entry.getExtension();
            }
        }
        throw new IllegalStateException("Didn't find " + optionValue);
    }

    /**
     * On the non-dedicated path this needs a radio whose selected value names an extension, so
     * call it only after getExtendedPrintable2 returned non-null. The result is null if that
     * extension supplied no options.
     */
    public Options getSelectedOptions() {
        if(hasDedicatedExtension()) {
            return dedicatedOptions;
        }
        SequenceViewerExtension extension = findExtension(componentRadioOption.getValue());
        return getChildOptions().get(extensionOptionsKey(extension));
    }

    @Override
    protected JPanel createPanel() {
        // The composed layout is used only on the radio path; the warning and dedicated paths use
        // the default panel.
        if(manager.hasExtendedPrintable() && !hasDedicatedExtension()) {
            JPanel mainPanel = super.createPanel();
            // The base implementation is called directly because this class's createAdvancedPanel
            // override returns null.
            JPanel advancedPanel = super.createAdvancedPanel();
            advancedPanel.setBorder(new OptionsPanel.RoundedLineBorder("Fonts", false));
            JPanel overallPanel = new JPanel(new BorderLayout());
            overallPanel.setOpaque(false);
            overallPanel.add(mainPanel, BorderLayout.CENTER);
            overallPanel.add(advancedPanel, BorderLayout.EAST);
            if(showZoomOutHint) {
                JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                JLabel label = new JLabel("Your print may look better if you zoom out in the sequence viewer first");
                label.setIcon(IconUtilities.getIcons("star16.png").getIcon16());
                northPanel.add(label);
                overallPanel.add(northPanel, BorderLayout.NORTH);
            }
            return overallPanel;
        }
        else {
            return super.createPanel();
        }
    }

    @Override
    protected JPanel createAdvancedPanel() {
        //return null so we don't have two advanced panels
        return null;
    }

    public boolean isShowingBlackBoxes() {
        return showBlackBoxesOption != null && (Boolean)showBlackBoxesOption.getValue();
    }

    public boolean isPrintFullNames() {
        return (Boolean)printFullNamesOption.getValue();
    }

    public boolean isPrintSelection() {
        return (Boolean)printSelectionOption.getValue();
    }

    public boolean isShadedAnnotations() {
        return (Boolean)shadedAnnotationsOption.getValue();
    }

    public boolean isHighlightReferenceSequence() {
        // Defaults to true when no reference sequence exists and so the option was never created.
        return highlightReferenceOption == null || (Boolean)highlightReferenceOption.getValue();
    }

    public boolean isPrintVisibleRegionOnly() {
        // This option is null on the warning and dedicated-extension paths, which then read as
        // false.
        return printVisibleRegionOption != null && (Boolean)printVisibleRegionOption.getValue();
    }

    public boolean isSavingToFile() {
        return savingToFile;
    }

    public int getBasesFontSize() {
        return (Integer)basesFontOption.getValue();
    }

    public int getAnnotationFontSize() {
        return (Integer)annotationFontOption.getValue();
    }

    public int getSequenceNamesFontSize() {
        return (Integer)sequenceNamesFontOption.getValue();
    }

    public int getBaseNumbersFontSize() {
        return (Integer)baseNumbersFontOption.getValue();
    }

    public boolean isHighResolutionGraphics() {
        return highResolutionGraphicsOption != null && (Boolean)highResolutionGraphicsOption.getValue();
    }

    public boolean isPreview() {
        return previewOption != null && (Boolean)previewOption.getValue();
    }
}
