/*
 * Gives PrivateUtilities a concrete implementation built from the shared component library, once
 * setImplementation has registered an instance. Each method creates or drives one Swing control:
 * file dialogs, a toolbar toggle button, pro-only controls, a spinner model, add/remove buttons, a
 * history search field and a date panel. saveHistoryTextFieldValue and setDatePanelValue cast
 * their argument back to the concrete class. They therefore accept only a component made by the
 * matching create method here.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.AddButton;
import com.nordedex.components.DateSpinnerPanel;
import com.nordedex.components.FindFileDialog;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.ModifiedSpinnerNumberModel;
import com.nordedex.components.RemoveButton;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements those parts of PrivateUtilities that use com.nordedex.components.
 *
 * @see com.nordedex.geneious.publicapi.plugin.PrivateUtilities
 */
public class PrivateUtilitiesImplementation implements PrivateUtilities.Implementation {
    public static void setImplementation() {
        PrivateUtilities.setImplementation(new PrivateUtilitiesImplementation());
    }

    public String showFindFileDialog(String title, String extension) {
        FindFileDialog dialog = new FindFileDialog(title, extension);
        dialog.show();
        return dialog.getFileLocation();
    }

    public File getLoadFile(String label, FilenameFilter filter, int state){
    	return FileUtils.promptForLoadFile(label, filter, state);
    }

    public java.util.List<File> getLoadFiles(String dialogTitle, final FilenameFilter fileNameFilter, int fileSelectionMode, boolean multiselect) {
        // Offers the filter under one description, as getLoadFile does; a cancelled dialog gives an empty list.
        java.util.List<FileUtils.LoadFileNameFilter> filters = fileNameFilter == null ? java.util.Collections.<FileUtils.LoadFileNameFilter>emptyList() :
                java.util.Collections.<FileUtils.LoadFileNameFilter>singletonList(new FileUtils.LoadFileNameFilter() {
                    public String getDescription() {
                        return "Supported files only";
                    }

                    public boolean accept(File dir, String name) {
                        return fileNameFilter.accept(dir, name);
                    }
                });
        // fileSelectionMode is converted with FileSelectionType.valueOf, so it must be a value
        // that method maps. The dialog opens on the first filter in the list.
        FileUtils.UserSelectedFiles result = FileUtils.promptForLoadFile(filters, 0, multiselect, true,
                FileUtils.FileSelectionType.valueOf(fileSelectionMode), dialogTitle, "Select");
        // Arrays.asList returns a fixed-size list backed by the selected files, so callers cannot
        // add to it.
        return result == null ? java.util.Collections.<File>emptyList() : java.util.Arrays.asList(result.getFiles());
    }

    /**
     * The button comes from a toggle action whose toggle handler does nothing. Only the name is
     * filled in among the action options.
     */
    public AbstractButton createToolbarButton(String name) {
        return new GeneiousAction.ToggleAction (
                new NordedexActionOptions(name,"", null, null, null, false, false, null, false, 0.0))
        {
            public void actionToggled(ActionEvent e, boolean state) {

            }
        }.asToolbarButton();
    }

    public JCheckBox createProOnlyCheckBox(String label) {
        return new ProOnlyComponents.CheckBox(label);
    }


    public JLabel createProOnlyLabel(String labelText) {
        return new ProOnlyComponents.Label(labelText);
    }

    public SpinnerNumberModel createModifiedSpinnerNumberModel(Number value,
            Comparable minimum, Comparable maximum, Number stepSize) {
        return new ModifiedSpinnerNumberModel(value,minimum,maximum,stepSize);
    }

    public AbstractButton createAddButton(Action action) {
        return new AddButton(action);
    }

    public AbstractButton createRemoveButton(Action action) {
        return new RemoveButton(action);
    }

    public GTextField createHistoryTextField(String defaultKeyword, final String filePrefix) {
        return new HistorySearchField(defaultKeyword, filePrefix);
    }

    /**
     * The field must have been made by createHistoryTextField, or the cast fails. The field's
     * current text is saved as a history word.
     */
    public void saveHistoryTextFieldValue(GTextField field) {
        ((HistorySearchField)field).saveDictionaryWord(field.getText());
    }

    /**
     * Both the panel's date listener and its change listener forward to changeListener. Each one
     * skips null dates.
     */
    public JComponent createDatePanel(Date initialValue, final ChangeListener changeListener) {
        final DateSpinnerPanel spinnerPanel = new DateSpinnerPanel(initialValue, null, new DateSpinnerPanel.DateChangeListener() {
            public void dateChanged(Date date) {
                if(date != null) {
                    // Rebuilding the Date from year, month and day in the local time zone drops
                    // the time. For example, 14:30 on a given day becomes midnight of that day.
                    Date dateOnly = new Date(date.getYear(), date.getMonth(), date.getDate());  //ignore time
                    changeListener.stateChanged(new ChangeEvent(dateOnly));
                }
            }
        }, false);
        spinnerPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Date date = spinnerPanel.getDate();
                if(date != null) {
                    Date dateOnly = new Date(date.getYear(), date.getMonth(), date.getDate());  //ignore time
                    changeListener.stateChanged(new ChangeEvent(dateOnly));
                }
            }
        });
        return spinnerPanel;
    }

    /**
     * The component must be the panel returned by createDatePanel, or the cast fails.
     */
    public void setDatePanelValue(JComponent component, Date date) {
        ((DateSpinnerPanel)component).setDate(date);
    }

    public boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        return com.nordedex.utilities.GuiUtils.isMacOsVersionRequiringAdjustedButtonMargins();
    }
}
