package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GTextField;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeListener;

/**
 * Utility functions that are not considered part of the public API.  They should not be used by plugin writers.
 *
 */
class PrivateUtilities {
    /**
     * Holds only static members, so the private constructor keeps instances from being created.
     */
    private PrivateUtilities(){}

    /**
     * Stays null until setImplementation runs. None of the static methods below checks it first.
     */
    private static Implementation implementation;

    /**
     * A separate flag is kept so that a second call is refused even when the first call stored
     * null.
     */
    private static boolean implementationSet = false;
    /**
     * Synchronized, so that two concurrent first calls cannot both pass the check and each store
     * an implementation.
     */
    static synchronized void setImplementation(Implementation setImplementation) {
        // A second call always throws IllegalStateException, whatever argument it passes.
        if(implementationSet) {
            throw new IllegalStateException("you cannot set the implementation more than once!");
        }
        // Null is accepted and stored. After that, every delegating method here throws a
        // NullPointerException.
        PrivateUtilities.implementation = setImplementation;
        // Set after the field is assigned, inside the same lock.
        implementationSet = true;
    }

    /**
     *
     * @param dialogTitle the title for the dialogue
     * @param defaultFilePaths a newline separated list of default file paths
     * @return a newline separated string containing all of the paths of actual files that exist on this machine
     */
    public static String showFindFileDialog(String dialogTitle, String defaultFilePaths){
        // Input and output are both newline-separated path lists. Per the documentation, the
        // output keeps only the paths that exist.
        return implementation.showFindFileDialog(dialogTitle, defaultFilePaths);
    }

    /**
     * This will pop up a file selection dialog though the Geneious front end.  This dialog is likely to be used for
     * loading files into Geneious.  GeneiousActionOptions on the other hand, allow the user to specify a file location
     * to be saved to.  The return values of all of these can be used by java.io classes.
     * @param dialogTitle the title for the dialogue
     * @param fileNameFiler An implementation of the FilenameFilter which will be used to pick the files shown to
     *                      the user.  If this is null, then no filenameFilter will be set.
     * @param fileSelectionMode one of FileDialog.FILE_DIALOG_SINGLE_CHOICE_SELECTION,
     * FileDialog.DIRECTORIES_ONLY or FileDialog.FILES_AND_DIRECTORIES
     * @param multiselect whether the return list should be a list of size > 0 
     * @return a list of the files the user selected.  If the user cancelled the dialog than a an empty list is returned
     */
    public static List<File> getLoadFiles(String dialogTitle, java.io.FilenameFilter fileNameFiler, int fileSelectionMode, boolean multiselect){
        // Per the documentation, an empty list rather than null means the user cancelled the
        // dialog.
        return implementation.getLoadFiles(dialogTitle, fileNameFiler, fileSelectionMode, multiselect);
    }

    public static AbstractButton createToolbarButton(String propertyName) {
        // Straight delegation with no check. It throws a NullPointerException if no implementation
        // has been set.
        return implementation.createToolbarButton(propertyName);
    }

    public static JCheckBox createProOnlyCheckBox(String text) {
        return implementation.createProOnlyCheckBox(text);
    }

    public static JLabel createProOnlyLabel(String text) {
        return implementation.createProOnlyLabel(text);
    }

    public static AbstractButton createAddButton(Action action) {
        return implementation.createAddButton(action);
    }

    public static AbstractButton createRemoveButton(Action action) {
        return implementation.createRemoveButton(action);
    }

    public static GTextField createHistoryTextField(String historyKey, String defaultValue) {
        // The historyKey identifies the stored history, and saveHistoryTextFieldValue records the
        // field's current value into it.
        return implementation.createHistoryTextField(historyKey, defaultValue);
    }

    public static void saveHistoryTextFieldValue(GTextField field) {
        implementation.saveHistoryTextFieldValue(field);
    }

    public static JComponent createDatePanel(Date date, ChangeListener changeListener) {
        // The returned component is the one that setDatePanelValue expects to receive later.
        return implementation.createDatePanel(date, changeListener);
    }

    public static void setDatePanelValue(JComponent dateComponent, Date date) {
        // Must be given a component created by createDatePanel.
        implementation.setDatePanelValue(dateComponent, date);
    }

    public static boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        // Unchecked delegation, so the implementation must be set first.
        return implementation.isMacOsVersionRequiringAdjustedButtonMargins();
    }

    /**
     * Interface that defines the behaviour etc of the Geneious backend
     */
    interface Implementation {
        /**
         * @see #showFindFileDialog(String, String)
         */
        String showFindFileDialog(String title, String fileNames);

        /**
         * @see #getLoadFiles(String, java.io.FilenameFilter, int, boolean)
         */
        List<File> getLoadFiles(String dialogTitle, java.io.FilenameFilter fileNameFiler, int fileSelectionMode, boolean multiselect);

        /**
         * Each method here backs the static method of the same name on the enclosing class.
         */
        AbstractButton createToolbarButton(String propertyName);

        JCheckBox createProOnlyCheckBox(String text);

        JLabel createProOnlyLabel(String text);


        AbstractButton createAddButton(Action action);

        AbstractButton createRemoveButton(Action action);

        GTextField createHistoryTextField(String historyKey, String defaultValue);

        void saveHistoryTextFieldValue(GTextField field);

        JComponent createDatePanel(Date date, ChangeListener changeListener);

        void setDatePanelValue(JComponent dateComponent, Date date);

        boolean isMacOsVersionRequiringAdjustedButtonMargins();
    }

}
