/*
 * Offers a radio choice between results without variants and results with variants; choosing with
 * variants reveals a nested include/exclude silent mutations choice. The selection becomes a
 * variants filter on the results view. createPanel builds all components once, then contentPanel's
 * children are rebuilt whenever the with-variants button changes state, and each rebuild calls
 * updateLayout and onFilterChanged. applyFilter installs a VariantCountFilter or a
 * VariantTypeFilter, and clearFilter passes null. When the panel is shown with hasVariants false,
 * the with-variants option is disabled and an info alert appears.
 */
package com.nordedex.plugins.cloningvalidation.results.filters;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsPanel;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VariantsFilterPanel extends FilterPanel {
    private JRadioButton withoutVariantsButton;
    private JRadioButton withVariantsButton;
    private JPanel contentPanel;
    private JLabel headingLabel;
    private JRadioButton includeSilentButton;
    private JRadioButton excludeSilentButton;
    private JPanel silentOptionsPanel;
    /**
     * Fixed at construction and read only in onComponentShown.
     */
    private boolean hasVariants;
    private AlertPanel alertPanel;

    public VariantsFilterPanel(CloningValidationResultsPanel resultsPanel, boolean hasVariants) {
        super(resultsPanel);

        this.hasVariants = hasVariants;
    }

    @Override
    protected JPanel createPanel() {
        headingLabel = new JLabel("VARIANTS");
        headingLabel.setForeground(UI.General.getTextSecondaryColor());
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        // Two separate ButtonGroups keep each pair mutually exclusive but independent. The
        // defaults are without variants and include silent mutations.
        ButtonGroup variantsButtonGroup = new ButtonGroup();
        withoutVariantsButton = new JRadioButton("Without variants");
        withVariantsButton = new JRadioButton("With variants");
        variantsButtonGroup.add(withoutVariantsButton);
        variantsButtonGroup.add(withVariantsButton);
        withoutVariantsButton.setSelected(true);
        includeSilentButton = new JRadioButton("Include silent mutations");
        excludeSilentButton = new JRadioButton("Exclude silent mutations");
        ButtonGroup geneButtonGroup = new ButtonGroup();
        geneButtonGroup.add(includeSilentButton);
        geneButtonGroup.add(excludeSilentButton);
        includeSilentButton.setSelected(true);
        silentOptionsPanel = new JPanel();
        silentOptionsPanel.setLayout(new BoxLayout(silentOptionsPanel, BoxLayout.X_AXIS));
        includeSilentButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        excludeSilentButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel radioPanel = new JPanel();
        radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
        radioPanel.add(includeSilentButton);
        radioPanel.add(excludeSilentButton);
        // The 10-pixel rigid area indents the silent-mutation options under the with-variants
        // button.
        silentOptionsPanel.add(Box.createRigidArea(new Dimension(10,0)));
        silentOptionsPanel.add(radioPanel);
        silentOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Selecting with variants appends the silent options. Its deselection, which happens when
        // without variants is picked, rebuilds the list without them.
        withVariantsButton.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED) {
                showVariantsControls();
            } else {
                showNoVariantsControls();
            }
        });
        // Only SELECTED events notify here; the layout change comes from the with-variants
        // listener above.
        withoutVariantsButton.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED) {
                onFilterChanged();
            }
        });
        withoutVariantsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        withVariantsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        headingLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        alertPanel = new AlertPanel();
        alertPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The initial build uses the without-variants layout, matching the default selection.
        showNoVariantsControls();

        return contentPanel;
    }

    @Override
    protected boolean isValid() {
        // Every combination of the radio buttons is accepted.
        return true;
    }

    private void showNoVariantsControls() {
        // Clearing first lets repeated calls rebuild the list without duplicating children.
        contentPanel.removeAll();
        contentPanel.add(headingLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        contentPanel.add(withoutVariantsButton);
        contentPanel.add(withVariantsButton);
        contentPanel.add(alertPanel);
        updateLayout();
        onFilterChanged();
    }

    private void showVariantsControls() {
        contentPanel.removeAll();
        // showNoVariantsControls rebuilds the base list, so the silent options end up last, below
        // the alert panel.
        showNoVariantsControls();
        contentPanel.add(silentOptionsPanel);
        updateLayout();
        onFilterChanged();
    }

    @Override
    protected void applyFilter(CloningValidationResultsView resultsView) {
        if(withoutVariantsButton.isSelected()) {
            resultsView.setVariantsFilter(new CloningValidationResultsView.VariantCountFilter());
        } else {
            // The silent-mutation choice is read only in this branch; true means include silent
            // mutations.
            resultsView.setVariantsFilter(new CloningValidationResultsView.VariantTypeFilter(includeSilentButton.isSelected()));
        }
    }

    @Override
    protected void clearFilter(CloningValidationResultsView resultsView) {
        resultsView.setVariantsFilter(null);
    }

    @Override
    public void onComponentShown(JComponent filterContentComponent) {
        // The button is disabled only when hasVariants is false, and the alert explains why.
        if(!hasVariants) {
            withVariantsButton.setEnabled(false);
            alertPanel.showAlert("0 variants detected", null, AlertPanel.AlertLevel.INFO);
        }

        super.onComponentShown(filterContentComponent);
    }
}
