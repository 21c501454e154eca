/*
 * Builds the Appearance and Behavior preferences page as a single OptionsPanel and moves values
 * between its controls and the stored settings. refresh clears the panel and re-adds every control
 * with values read from ViewPreferences, the shared toolbar and GuiUtils; build and load both just
 * call it. save writes each control back, and isValid calls save, so validating the page also
 * applies it. The control fields live as long as the pane, so their states carry over between
 * refreshes until they are overwritten.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Pane for configuring View related preferences
 *
 */
public class ViewPreferencePane implements PreferencePane {
    private OptionsPanel optionsPanel = new OptionsPanel();
    private JCheckBox smallRowsCheckBox = new GCheckBox("Small table rows", false, false);
    private JComboBox destinationCombo = new GComboBox();
    private JCheckBox selectNewCheckBox = new GCheckBox("Select new documents when they are created" , false, false);
    private JCheckBox showLabelsCheckBox = new GCheckBox("Show labels in the toolbar", false, false);
    private JCheckBox largeIconsCheckBox = new GCheckBox("Show large icons in the toolbar", false, false);
    private JCheckBox bringToFrontCheckBox = new GCheckBox("Bring chat windows to the front when a message is received", false, false);
    private JCheckBox showTipsCheckBox = new GCheckBox("Show tips when no documents selected", false, false);
    private JCheckBox memoryBarCheckBox = new GCheckBox("Show memory usage bar", false, false);


    /**
     * The tooltip is set once here because every refresh reuses the same check box.
     */
    public ViewPreferencePane() {
        smallRowsCheckBox.setToolTipText("Display documents in the table as a single row of text or two rows of text.");
    }

    public String getTitle() {
        return "Appearance and Behavior";
    }

    public Component getComponent() {
        return optionsPanel;
    }

    /**
     * Returns null, so the pane has no icon.
     */
    public Icon getIcon() {
        return null;
    }

    public void build() {
        refresh();
    }

    /**
     * Reloads every control from the stored settings.
     */
    public void load() {
        refresh();
    }

    /**
     * Applies the settings; they cannot be invalid.
     */
    public boolean isValid() {
        // Always true, because save always returns true; the page has no input it can reject.
        return save();
    }

    public void refresh() {
        // Removing everything first keeps repeated refreshes from adding each control twice.
        optionsPanel.removeAll();

        optionsPanel.addDividerWithLabel("Appearance");

        smallRowsCheckBox.setSelected(ViewPreferences.isSmallDocumentTableRows());
        optionsPanel.addComponent(smallRowsCheckBox, true);

        // ViewPreferences.setToolbar must have been called earlier, since methods are called on
        // this toolbar both here and in save.
        GeneiousActionToolbar toolbar = ViewPreferences.getToolbar();

        showLabelsCheckBox.setSelected(toolbar.isShowLabels());
        optionsPanel.addComponent(showLabelsCheckBox, true);

        largeIconsCheckBox.setSelected(toolbar.isLargeIcons());
        optionsPanel.addComponent(largeIconsCheckBox, true);

        showTipsCheckBox.setSelected(ViewPreferences.getShowTips());
        optionsPanel.addComponent(showTipsCheckBox, true);

        memoryBarCheckBox.setSelected(ViewPreferences.isShowMemoryMonitor());
        optionsPanel.addComponent(memoryBarCheckBox, true);

        optionsPanel.addDividerWithLabel("Behavior");

        ViewPreferences.GeneratedDocumentsDestinationPolicy policy = ViewPreferences.getEffectiveDestinationPolicy();
        // Each refresh builds a new model holding only two of the three policy constants. The
        // labels the user sees come from the constants' toString.
        destinationCombo.setModel(new DefaultComboBoxModel(new Object[] {ViewPreferences.GeneratedDocumentsDestinationPolicy.AlwaysAsk, ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk} ));
        destinationCombo.setSelectedItem(policy);
        optionsPanel.addComponentWithLabel("Save created documents", destinationCombo, false);

        selectNewCheckBox.setSelected(ViewPreferences.isSelectGeneratedDocs());
        optionsPanel.addComponent(selectNewCheckBox, true);

        bringToFrontCheckBox.setSelected(GuiUtils.isBringToFront());
        optionsPanel.addComponent(bringToFrontCheckBox, true);

        GPanel questionsPanel = new GPanel(new BorderLayout(5, 5));
        // Each refresh creates a fresh button. Clicking it clears every remembered dialog answer
        // and reports this in a message anchored on this panel.
        GButton resetQuestionsButton = new GButton(new AbstractAction("Reset questions") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.resetAllDialogPreferences();
                Dialogs.showMessageDialog("All questions have been reset.", "Message", optionsPanel, Dialogs.DialogIcon.INFORMATION);
            }
        });
        resetQuestionsButton.setToolTipText("<html>When "+Program.name()+" displays dialogs there is sometimes a checkbox to remember your answer to the question.<br>This button resets this so that you will be asked again next time.</html>");
        JLabel label = new JLabel("that have remembered my preference");
        questionsPanel.add(resetQuestionsButton, BorderLayout.WEST);
        questionsPanel.add(label, BorderLayout.CENTER);
        optionsPanel.addComponent(questionsPanel, true);
    }

    public boolean save() {
        ViewPreferences.setSmallDocumentTableRows(smallRowsCheckBox.isSelected());
        // The cast holds because the combo model contains only policy constants.
        ViewPreferences.setDestinationPolicy((ViewPreferences.GeneratedDocumentsDestinationPolicy)destinationCombo.getSelectedItem());
        ViewPreferences.setSelectGeneratedDocs(selectNewCheckBox.isSelected());
        ViewPreferences.setShowTips(showTipsCheckBox.isSelected());
        ViewPreferences.setShowMemoryMonitor(memoryBarCheckBox.isSelected());
        GuiUtils.setBringToFront(bringToFrontCheckBox.isSelected());

        // The toolbar options are applied through the shared toolbar object itself rather than
        // through a ViewPreferences setter.
        GeneiousActionToolbar toolbar = ViewPreferences.getToolbar();
        toolbar.setShowLabels(showLabelsCheckBox.isSelected());
        toolbar.setLargeIcons(largeIconsCheckBox.isSelected());
        return true;
    }
}
