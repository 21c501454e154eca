/*
 * Builds the "Appearance and Behavior" preferences page as an OptionsPanel and moves values
 * between its controls and the stored settings. load() clears the panel, copies current values
 * from ViewPreferences, Utils and GuiUtils into the controls held in fields, and lays them out
 * under three labelled dividers. isValid() writes every control back through ViewPreferences
 * setters and the shared toolbar, then returns true. Both methods call
 * ViewPreferences.getToolbar() without a null check, so a toolbar must be registered before either
 * runs. The control fields live as long as the page, so each load() re-adds the same component
 * instances.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GSpinnerNumberModel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

public class AppearancePreferencesPage implements PreferencePane {
    /**
     * The single panel handed out by getComponent(); it is empty until load() fills it.
     */
    private OptionsPanel optionsPanel = new OptionsPanel();
    private JCheckBox smallRowsCheckBox = new GCheckBox("Small table rows", false);
    private GComboBox destinationCombo = new GComboBox();
    private JCheckBox selectNewDocsCheckBox = new GCheckBox("Select new documents when they are created", false);
    private JCheckBox storeHistoryCheckBox = new GCheckBox("Store history when documents are created and modified", false);
    private JCheckBox toolbarLabelsCheckBox = new GCheckBox("Show labels in the toolbar", false);
    private GButton customizeToolbarButton = new GButton(new GeneiousAction("Customize toolbar") {
        public void actionPerformed(ActionEvent e) {
            ComponentUtilitiesImplementation.getMainToolbar().displayCustomizeToolbarDialog();
        }
    });
    private JCheckBox largeIconsCheckBox = new GCheckBox("Show large icons in the toolbar", false);
    private JCheckBox activeLinksCheckBox = new GCheckBox("Create active parent/descendant links where possible", false);
    private JCheckBox memoryBarCheckBox = new GCheckBox("Show memory usage bar", false);
    private JCheckBox breadcrumbsCheckBox = new GCheckBox("Show folder path (breadcrumbs)", false);

    private JCheckBox foldOnAllCheckBox = new GCheckBox("Show DNA/RNA fold view on all sequence (not just oligos)");
    private JCheckBox dotplotSelfCheckBox = new GCheckBox("Show Dotplot view on single sequences (compare to self)");
    /**
     * Starts at 20, accepts 1 up to Integer.MAX_VALUE and steps by 10, so one click up from 20
     * gives 30; load() replaces the start value with the stored threshold.
     */
    private JSpinner lengthsThresholdSpinner = new JSpinner(new GSpinnerNumberModel(20, 1, Integer.MAX_VALUE, 10));
    private JCheckBox oldControlsCheckBox = new GCheckBox("Use old-style controls in Sequence View (expandable panels)");

    /**
     * The constructor puts these two radios in one ButtonGroup, so selecting one clears the other.
     */
    private JRadioButton savePerDocumentRadio = new JRadioButton("Save each document's view settings separately");
    private JRadioButton shareViewSettingsRadio = new JRadioButton("Share the same view settings across documents of the same type");

    /**
     * Sets up only what stays the same across loads: the tooltip and the radio grouping.
     * setOpaque(false) stops the radios from painting their own background, so the panel shows
     * behind them.
     */
    public AppearancePreferencesPage() {
        smallRowsCheckBox.setToolTipText("Display documents in the table as a single row of text or two rows of text.");
        ButtonGroup group = new ButtonGroup();
        group.add(savePerDocumentRadio);
        group.add(shareViewSettingsRadio);
        savePerDocumentRadio.setOpaque(false);
        shareViewSettingsRadio.setOpaque(false);
    }

    @Override
    public String getTitle() {
        return "Appearance and Behavior";
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public void load() {
        // Removing everything first makes load() repeatable: a second call rebuilds the layout
        // instead of appending a second copy of every row.
        optionsPanel.removeAll();
        optionsPanel.addDividerWithLabel("Appearance");

        smallRowsCheckBox.setSelected(ViewPreferences.isSmallDocumentTableRows());
        optionsPanel.addComponent(smallRowsCheckBox, true);

        // The toolbar is a static registered through ViewPreferences.setToolbar. These two
        // checkboxes mirror its live state rather than a stored key.
        GeneiousActionToolbar toolbar = ViewPreferences.getToolbar();
        toolbarLabelsCheckBox.setSelected(toolbar.isShowLabels());
        optionsPanel.addComponent(toolbarLabelsCheckBox, true);
        largeIconsCheckBox.setSelected(toolbar.isLargeIcons());
        optionsPanel.addComponent(largeIconsCheckBox, true);
        optionsPanel.addComponent(customizeToolbarButton, false);

        memoryBarCheckBox.setSelected(ViewPreferences.isShowMemoryMonitor());
        optionsPanel.addComponent(memoryBarCheckBox, true);

        breadcrumbsCheckBox.setSelected(ViewPreferences.isShowBreadcrumbsFolderPath());
        optionsPanel.addComponent(breadcrumbsCheckBox, true);
        breadcrumbsCheckBox.setToolTipText("Show the name and path to the currently selected folder above the contents of the folder. " +
                "Elements in the path are clickable to jump to that folder.");

        optionsPanel.addDividerWithLabel("Behavior");

        // Only two policies are offered. getEffectiveDestinationPolicy reports a stored
        // AlwaysToDefaultDestination as SelectedLocalFolderOtherwiseAsk, so that item is shown
        // selected, and saving the page then writes SelectedLocalFolderOtherwiseAsk back.
        // removeAllItems keeps repeat loads from duplicating the entries.
        ViewPreferences.GeneratedDocumentsDestinationPolicy policy = ViewPreferences.getEffectiveDestinationPolicy();
        destinationCombo.removeAllItems();
        destinationCombo.addItem(ViewPreferences.GeneratedDocumentsDestinationPolicy.AlwaysAsk);
        destinationCombo.addItem(ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk);
        destinationCombo.setSelectedItem(policy);
        optionsPanel.addComponentWithLabel("Save created documents", destinationCombo, false);

        selectNewDocsCheckBox.setSelected(ViewPreferences.isSelectGeneratedDocs());
        optionsPanel.addComponent(selectNewDocsCheckBox, true);

        // History and active-link flags are read from Utils, where ViewPreferences mirrors the
        // stored values. isValid writes them through ViewPreferences, so both the mirror and the
        // store change.
        storeHistoryCheckBox.setSelected(Utils.isStoreDocumentHistory());
        optionsPanel.addComponent(storeHistoryCheckBox, true);

        activeLinksCheckBox.setSelected(Utils.isShouldTryCreateActiveLinks());
        optionsPanel.addComponent(activeLinksCheckBox, true);

        GPanel resetPanel = new GPanel(new BorderLayout(5, 5));
        // Clears every remembered answer held by Dialogs, then confirms with a message parented to
        // this page's panel.
        AbstractAction action = new AbstractAction("Reset questions") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.resetAllDialogPreferences();
                Dialogs.showMessageDialog("All questions have been reset.", "Message", optionsPanel, Dialogs.DialogIcon.INFORMATION);
            }
        };
        GButton resetQuestionsButton = new GButton(action);
        resetQuestionsButton.setToolTipText("<html>When " + ProductInfo.getProductName() + " displays dialogs there is sometimes a checkbox to " +
                                            "remember your answer to the question.<br>This button resets this so that you will be " +
                                            "asked again next time.</html>");
        JLabel label = new JLabel("that have remembered my preference");
        resetPanel.add(resetQuestionsButton, BorderLayout.WEST);
        resetPanel.add(label, BorderLayout.CENTER);
        optionsPanel.addComponent(resetPanel, true);

        optionsPanel.addDividerWithLabel("Viewers");
        // Viewer flags are read from GuiUtils, which ViewPreferences fills from storage during its
        // class initialization and updates in each matching setter.
        dotplotSelfCheckBox.setSelected(GuiUtils.isShowDotplotSelf());
        optionsPanel.addComponent(dotplotSelfCheckBox, false);
        foldOnAllCheckBox.setSelected(GuiUtils.isShowDnaFoldOnAll());
        optionsPanel.addComponent(foldOnAllCheckBox, false);
        oldControlsCheckBox.setSelected(GuiUtils.isUseOldSequenceViewControls());
        optionsPanel.addComponent(oldControlsCheckBox, false);

        lengthsThresholdSpinner.setValue(GuiUtils.getLengthsGraphThreshold());
        // Keeps the height the spinner computed for itself but fixes its preferred width at 100
        // pixels.
        lengthsThresholdSpinner.setPreferredSize(new Dimension(100, lengthsThresholdSpinner.getPreferredSize().height));
        Box thresholdPanel = Box.createHorizontalBox();
        thresholdPanel.add(new GLabel("Show lengths graph when viewing "));
        thresholdPanel.add(lengthsThresholdSpinner);
        thresholdPanel.add(new GLabel(" or more sequences"));
        optionsPanel.addComponent(thresholdPanel, false);

        optionsPanel.addGap();
        final GLabel label1 = new GLabel("How to remember settings:");
        // setEnabled(false) draws this caption in the disabled style.
        label1.setEnabled(false);
        optionsPanel.addComponent(label1, false);
        // Because the radios share a ButtonGroup, selecting one here deselects the other, so
        // whichever branch runs, exactly one of the pair ends up selected.
        if(GuiUtils.isUsePerDocumentSequenceViewPrefs()) {
            savePerDocumentRadio.setSelected(true);
        } else {
            shareViewSettingsRadio.setSelected(true);
        }
        optionsPanel.addComponent(savePerDocumentRadio, false);
        optionsPanel.addComponent(shareViewSettingsRadio, false);
    }

    @Override
    public boolean isValid() {
        // This method saves the page. Every control is written through a setter that persists it.
        // Several setters return early when the value is unchanged, skipping both the write and
        // the listener event. The method always returns true.
        ViewPreferences.setSmallDocumentTableRows(smallRowsCheckBox.isSelected());
        // The cast holds because the combo contains only the enum constants added in load().
        ViewPreferences.setDestinationPolicy((ViewPreferences.GeneratedDocumentsDestinationPolicy)destinationCombo.getSelectedItem());
        ViewPreferences.setSelectGeneratedDocs(selectNewDocsCheckBox.isSelected());
        ViewPreferences.setStoreDocumentHistory(storeHistoryCheckBox.isSelected());
        ViewPreferences.setShouldTryCreateActiveLinks(activeLinksCheckBox.isSelected());
        ViewPreferences.setShowMemoryMonitor(memoryBarCheckBox.isSelected());
        ViewPreferences.setShowBreadcrumbsFolderPath(breadcrumbsCheckBox.isSelected());

        ViewPreferences.setUseOldSequenceViewControls(oldControlsCheckBox.isSelected());
        ViewPreferences.setUsePerDocumentSequenceViewPrefs(savePerDocumentRadio.isSelected());
        ViewPreferences.setShowDotplotSelf(dotplotSelfCheckBox.isSelected());
        ViewPreferences.setShowDnaFoldOnAll(foldOnAllCheckBox.isSelected());
        // The cast expects the spinner model to hold an Integer value.
        ViewPreferences.setLengthsGraphThreshold((Integer)lengthsThresholdSpinner.getValue());

        // Toolbar settings are applied directly to the toolbar object, not stored under a
        // ViewPreferences key.
        GeneiousActionToolbar toolbar = ViewPreferences.getToolbar();
        toolbar.setShowLabels(toolbarLabelsCheckBox.isSelected());
        toolbar.setLargeIcons(largeIconsCheckBox.isSelected());

        return true;
    }


}
