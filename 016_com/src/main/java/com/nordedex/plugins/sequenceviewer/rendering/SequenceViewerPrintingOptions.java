/*
 * Builds the option set for printing or saving the sequence viewer, seeding labels, enabled states
 * and font sizes from the controller's current zoom, layout, selection, names and fonts. The
 * constructor reads all controller state once and keeps only two flags from it. createPanel later
 * lays the ordinary options beside a Fonts panel built from the options marked advanced, and adds
 * a zoom-out hint when the view is zoomed in on a circular layout. The getters unbox the chosen
 * values for the printing code.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SequenceViewerPrintingOptions extends Options {
    private BooleanOption printFullNames;
    private BooleanOption printSelection;
    private BooleanOption showUglyBlackBoxes;
    private BooleanOption printVisibleRegionOnly;

    private IntegerOption residuesAt100ZoomFont;
    private IntegerOption annotationLabelFont;
    private IntegerOption sequenceNamesFont;
    private IntegerOption baseNumbersFont;

    /**
     * Both flags are captured in the constructor because the controller is not stored, and
     * createPanel needs showWarningLabel later.
     */
    private final boolean savingToFile;
    private final boolean showWarningLabel;

    public SequenceViewerPrintingOptions(SequenceViewerController controller, boolean savingToFile, boolean showOutlineAroundResiduesOption) {
        showWarningLabel = controller.viewport.zoom > 1 && controller.viewerSettings.layout.isShowCircular();
        this.savingToFile = savingToFile;
        printVisibleRegionOnly = addBooleanOption("printVisibleRegionOnly", savingToFile ? "Save visible region only" : "Print visible region only, reducing size if necessary", true);
        printVisibleRegionOnly.setProOnly(true);
        // When saving, the visible-region choice is offered only if the viewport can scroll in
        // either direction, and setDisabledValue(false) supplies its value while it is disabled.
        printVisibleRegionOnly.setEnabled(!savingToFile || controller.viewport.isHorizontallyScrollable() || controller.viewport.isVerticallyScrollable());
        printVisibleRegionOnly.setDisabledValue(false);

        // The outline option exists only when requested. Otherwise showUglyBlackBoxes stays null,
        // which isShowUglyBlackBoxesAroundResidues treats as false.
        if(showOutlineAroundResiduesOption) {
            String bases = controller.isNucleotideSequence() ? "bases" : "residues";
            showUglyBlackBoxes = addBooleanOption("showUglyBlackBoxesAroundResidues", "Outline " + bases, true);
        }
        printSelection = addBooleanOption("printSelection", controller.selection.isRectangleSelection() ?
                "Print the selection rectangle" :
                "Print the selection cursor", false);
        // Offered only when the current selection can be printed, with a label that names a
        // rectangle or a cursor to match the selection.
        printSelection.setEnabled(controller.selection.isSelectionPrintable());
        printSelection.setDisabledValue(false);

        printFullNames = addBooleanOption("printFullNames", "Don't contract sequence names when printing", false);
        printFullNames.setDisabledValue(false);

        // With no sequence names there is nothing to contract, so the option is disabled.
        if(controller.sequenceNames.getNameCount() == 0) {
            printFullNames.setEnabled(false);
        }

        // Full names and each font size below are registered as dependents of
        // printVisibleRegionOnly with the value false, which ties them to that option being off.
        printVisibleRegionOnly.addDependent(printFullNames, false);

        // Each font option is declared with a default of 12 and a range of 2 to 99. It is then set
        // straight away to the viewer's current size and marked advanced, so it appears in the
        // Fonts panel rather than the main one.
        residuesAt100ZoomFont = addIntegerOption("basesAt100ZoomFont", "Bases/Residues at 100% zoom", 12, 2, 99);
        residuesAt100ZoomFont.setAdvanced(true);
        residuesAt100ZoomFont.setValue(controller.viewerSettings.fonts.residueFontSize.getValue());
        printVisibleRegionOnly.addDependent(residuesAt100ZoomFont, false);

        annotationLabelFont = addIntegerOption("annotationLabelFont", "Annotation labels", 12, 2, 99);
        annotationLabelFont.setAdvanced(true);
        annotationLabelFont.setValue(controller.viewerSettings.fonts.annotationFontSize.getValue());
        printVisibleRegionOnly.addDependent(annotationLabelFont, false);

        sequenceNamesFont = addIntegerOption("sequenceNamesFont", "Sequence names", 12, 2, 99);
        sequenceNamesFont.setAdvanced(true);
        sequenceNamesFont.setValue(controller.viewerSettings.fonts.sequenceNameFontSize.getValue());
        printVisibleRegionOnly.addDependent(sequenceNamesFont, false);

        baseNumbersFont = addIntegerOption("baseNumbersFont", "Base numbers", 12, 2, 99);
        baseNumbersFont.setAdvanced(true);
        baseNumbersFont.setValue(controller.viewerSettings.fonts.positionLabelFontSize.getValue());
        printVisibleRegionOnly.addDependent(baseNumbersFont, false);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Calls the superclass directly because this class's own createAdvancedPanel returns null;
        // the result becomes the Fonts panel on the east side.
        JPanel advancedPanel = super.createAdvancedPanel();
        advancedPanel.setBorder(new OptionsPanel.RoundedLineBorder("Fonts", false));
        JPanel container = new JPanel(new BorderLayout());
        container.setOpaque(false);
        container.add(panel, BorderLayout.CENTER);
        container.add(advancedPanel, BorderLayout.EAST);

        if(showWarningLabel) {
            JPanel warningLabelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JLabel warningLabel = new JLabel("Your print may look better if you zoom out in the sequence viewer first");
            warningLabel.setIcon(IconUtilities.getIcons("star16.png").getIcon16());
            warningLabelPanel.add(warningLabel);
            container.add(warningLabelPanel, BorderLayout.NORTH);
        }
        return container;
    }

    @Override
    protected JPanel createAdvancedPanel() {
        return null;
    }

    public boolean isShowUglyBlackBoxesAroundResidues() {
        return showUglyBlackBoxes != null && (Boolean)showUglyBlackBoxes.getValue();
    }

    public boolean isPrintFullNames() {
        return (Boolean)printFullNames.getValue();
    }

    public boolean isPrintSelection() {
        return (Boolean)printSelection.getValue();
    }

    public boolean isPrintVisibleRegionOnly() {
        return (Boolean)printVisibleRegionOnly.getValue();
    }

    public boolean isSavingToFile() {
        return savingToFile;
    }

    /**
     * The font getters return the user's choice, which starts as the viewer's current size.
     */
    public int getResiduesAt100ZoomFontSize() {
        return residuesAt100ZoomFont.getValue();
    }

    public int getAnnotationLabelFontSize() {
        return annotationLabelFont.getValue();
    }

    public int getSequenceNamesFontSize() {
        return sequenceNamesFont.getValue();
    }

    public int getbaseNumbersFontSize() {
        return baseNumbersFont.getValue();
    }
}
