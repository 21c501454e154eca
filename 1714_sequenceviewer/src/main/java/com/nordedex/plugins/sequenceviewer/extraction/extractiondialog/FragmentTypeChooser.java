/*
 * Builds an optional pair of radio buttons for the extraction dialog. The first button extracts
 * the whole PCR product or digested fragment, and the second extracts only the selected primers,
 * annotations or region. The constructor reads the extraction data once and decides whether any
 * buttons exist. addOptions lays them out beside an "Extract:" label, and isDigestSelected and
 * isPcrSelected later report the user's choice. When the data is neither a PCR product nor a
 * digested fragment, both buttons stay null, addOptions adds nothing, and both queries
 * short-circuit to false before touching a button.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Implements UI for choosing whether a cut site selection is a digested fragment or a PCR product.
 */
public class FragmentTypeChooser  {
    private final boolean pcrProduct;
    private final boolean digestedFragment;
    private JRadioButton firstButton;
    private JRadioButton secondButton;

    public FragmentTypeChooser(ExtractionOptionData extractionOptionData) {
        pcrProduct = extractionOptionData.isPcrProduct();
        // The same query is made again with false for digested fragments, and that second result
        // decides whether the first button stays enabled.
        digestedFragment = extractionOptionData.isDigestedFragment(true);
        boolean haveAnnotationsOrRegions = !extractionOptionData.getAnnotationOrRegionSelectionType().equals(ExtractionOptionData.AnnotationOrRegionSelectionType.OtherNonAnnotation);
        // PCR product takes priority: if both flags are true, the digested-fragment branch and its
        // updateSelection call are skipped, so PCR buttons are never disabled.
        if (pcrProduct) {
            this.firstButton = new JRadioButton("PCR product", true);
            this.secondButton = new JRadioButton(haveAnnotationsOrRegions ? "Selected primers" : "Selected region", false);
        }
        else if (digestedFragment) {
            this.firstButton = new JRadioButton("Digested fragment", true);
            this.secondButton = new JRadioButton(haveAnnotationsOrRegions ? "Selected annotations" : "Selected region", false);
            updateSelection(extractionOptionData.isDigestedFragment(false));
        }
        else {
            this.firstButton = null;
            this.secondButton = null;
        }
    }

    /**
     * When single is false, the first button is disabled and the selection is moved to the second
     * button through ThreadUtilities.invokeLater instead of immediately. Both buttons are set
     * explicitly because no ButtonGroup links them until addOptions runs.
     */
    private void updateSelection(boolean single) {
        firstButton.setEnabled(single);
        if(!single) {
            ThreadUtilities.invokeLater(new Runnable() {
                public void run() {
                        firstButton.setSelected(false);
                        secondButton.setSelected(true);
                    }
                });
        }
    }

    /**
     * Reads live button state, so the answer reflects the user's current choice; false whenever
     * the chooser was not built for a digested fragment.
     */
    public boolean isDigestSelected() {
        return digestedFragment && firstButton.isSelected();
    }

    public boolean isPcrSelected() {
        return pcrProduct && firstButton.isSelected();
    }

    /**
     *
     * @param panel The panel to add the components to.
     */
    public void addOptions(OptionsPanel panel) {
        // No buttons were built for this selection type, so the chooser contributes nothing to the
        // panel.
        if(firstButton == null) {
            return;
        }
        JPanel subPanel = new GPanel();
        subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.LINE_AXIS));
        JPanel radioPanel = new GPanel();
        radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.PAGE_AXIS));

        // The group makes the two buttons mutually exclusive only from here on; before addOptions,
        // selecting one does not clear the other.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(firstButton);
        radioPanel.add(firstButton);
        buttonGroup.add(secondButton);
        radioPanel.add(secondButton);

        // The left indent is a fixed 83 on Mac, otherwise a scaled 67 on Windows or a scaled 89
        // elsewhere.
        subPanel.add(Box.createHorizontalStrut(SystemUtilities.isMac() ? 83 : GuiUtilities.getScaledValue(SystemUtilities.isWindows() ? 67 : 89)));
        Box lContainer = Box.createVerticalBox();
        lContainer.add(Box.createRigidArea(new Dimension(0, GuiUtilities.getScaledValue(4))));
        lContainer.add(new GLabel("Extract:"));
        lContainer.add(Box.createVerticalGlue());

        subPanel.add(lContainer);
        subPanel.add(radioPanel);

        // The note only appears when updateSelection disabled the first button, which happens only
        // for a digested fragment whose isDigestedFragment(false) query returned false.
        if (!firstButton.isEnabled()) {
            Box container = Box.createVerticalBox();
            container.add(Box.createRigidArea(new Dimension(0, GuiUtilities.getScaledValue(4))));

            GLabel infoLabel = new GLabel("<html> <i>(additional cut site within selection)</i></html>");
            infoLabel.setEnabled(false);
            container.add(infoLabel);
            container.add(Box.createVerticalGlue());

            subPanel.add(container);
        }
        panel.addSpanningComponent(subPanel);
    }
}
