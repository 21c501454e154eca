/*
 * Shows the user's appearance and behaviour settings as check boxes and one combo box, and writes
 * them back. build() clears the panel, loads each control from ViewPreferences, GuiUtils or the
 * shared action toolbar, and lays them out under two headers. save() then reads the same controls
 * and pushes every value back through those same classes. build() has to run before save(),
 * because save() reads whatever state build() gave the controls.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GCheckBox;
import com.nordedex.components.GeneiousActionToolbar;
import com.nordedex.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.iseek.standard.preferences.ViewPreferences.GeneratedDocumentsDestinationPolicy;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class ViewPreferencePane implements PreferencePane {
    private OptionsPanel optionsPanel = new OptionsPanel();
    private JCheckBox smallRowsCheckBox = new GCheckBox("Small table rows", false, false);
    private JComboBox destinationComboBox = new GComboBox();
    private JCheckBox selectNewDocsCheckBox = new GCheckBox("Select new documents when they are created", false, false);
    private JCheckBox showToolbarLabelsCheckBox = new GCheckBox("Show labels in the toolbar", false, false);
    private JCheckBox largeToolbarIconsCheckBox = new GCheckBox("Show large icons in the toolbar", false, false);
    private JCheckBox bringChatWindowsCheckBox = new GCheckBox("Bring chat windows to the front when a message is received", false, false);
    private JCheckBox showTipsCheckBox = new GCheckBox("Show tips when no documents selected", false, false);

    public ViewPreferencePane() {
        smallRowsCheckBox.setToolTipText("Display documents in the table as a single row of text or two rows of text.");
    }

    public String getTitle() {
        return "Appearance and Behavior";
    }

    public Component getComponent() {
        return optionsPanel;
    }

    public Icon getIcon() {
        return null;
    }

    public void build() {
        // Clearing first means that calling build() again rebuilds the panel instead of adding a
        // second copy of every row.
        optionsPanel.removeAll();

        optionsPanel.addHeader("Appearance");

        smallRowsCheckBox.setSelected(ViewPreferences.isSmallTableRows());
        optionsPanel.addComponent(smallRowsCheckBox, true);

        // The toolbar is dereferenced without a check, so ViewPreferences.setActionToolbar must
        // already have been called.
        GeneiousActionToolbar toolbar = ViewPreferences.getActionToolbar();

        showToolbarLabelsCheckBox.setSelected(toolbar.isShowLabels());
        optionsPanel.addComponent(showToolbarLabelsCheckBox, true);

        largeToolbarIconsCheckBox.setSelected(toolbar.isLargeIcons());
        optionsPanel.addComponent(largeToolbarIconsCheckBox, true);

        showTipsCheckBox.setSelected(ViewPreferences.isShowTips());
        optionsPanel.addComponent(showTipsCheckBox, true);

        optionsPanel.addHeader("Behavior");

        GeneratedDocumentsDestinationPolicy policy = ViewPreferences.getDestinationPolicy();
        // The combo offers all three policies only when AlwaysToDefaultDestination is already in
        // effect. Otherwise it offers just AlwaysAsk and SelectedLocalFolderOtherwiseAsk. For
        // example, a user on AlwaysAsk sees two entries and cannot switch to the default-folder
        // option from this pane.
        if (policy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination) {
            destinationComboBox.setModel(new DefaultComboBoxModel(GeneratedDocumentsDestinationPolicy.values()));
        }
        else {
            destinationComboBox.setModel(new DefaultComboBoxModel( new Object[] {
                    GeneratedDocumentsDestinationPolicy.AlwaysAsk, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk
            }));
        }
        // The current policy is always in the chosen model, so selecting it here always matches an
        // entry.
        destinationComboBox.setSelectedItem(policy);
        // The combo shows each policy's toString() label, not its constant name.
        optionsPanel.addComponentWithLabel("Save created documents", destinationComboBox, false);

        selectNewDocsCheckBox.setSelected(ViewPreferences.isSelectGeneratedDocs());
        optionsPanel.addComponent(selectNewDocsCheckBox, true);

        bringChatWindowsCheckBox.setSelected(GuiUtils.isBringToFront());
        optionsPanel.addComponent(bringChatWindowsCheckBox, true);
    }

    public boolean save() {
        ViewPreferences.setSmallTableRows(smallRowsCheckBox.isSelected());
        // The cast holds because build() fills the combo model only with
        // GeneratedDocumentsDestinationPolicy values.
        ViewPreferences.setDestinationPolicy((GeneratedDocumentsDestinationPolicy) destinationComboBox.getSelectedItem());
        ViewPreferences.setSelectGeneratedDocs(selectNewDocsCheckBox.isSelected());
        ViewPreferences.setShowTips(showTipsCheckBox.isSelected());
        GuiUtils.setBringToFront(bringChatWindowsCheckBox.isSelected());
        // The toolbar settings are applied straight to the live toolbar object rather than stored
        // through ViewPreferences setters.
        GeneiousActionToolbar toolbar = ViewPreferences.getActionToolbar();
        toolbar.setShowLabels(showToolbarLabelsCheckBox.isSelected());
        toolbar.setLargeIcons(largeToolbarIconsCheckBox.isSelected());
        // Every value is written unconditionally and true is returned, with no validation.
        return true;
    }
}
