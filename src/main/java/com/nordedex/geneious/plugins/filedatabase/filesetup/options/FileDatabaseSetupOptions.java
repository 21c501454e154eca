/*
 * Options page for setting up a file database: where it lives, whether Geneious should fetch its
 * files, and a status line. When the options are shown in preferences, a directory option is
 * added, and its change listener picks one of four status messages and enables or disables the
 * setup choices. applyOptions creates the chosen folder if it is missing, then hands it to the
 * database, and the database's callback starts setup. Setup runs in a SetupFrame only when
 * automatic setup is ticked and the database is not fully set up. The status pane is created in
 * createPanel and is written through setSetUpState.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup.options;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupInternalPanel;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupOwner;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Options that configure a file database and own its setup panel; subclasses supply the
 * do-it-yourself instructions.
 */
public abstract class FileDatabaseSetupOptions extends Options implements FileSetupOwner {

    private FileDatabase fileDatabase;
    /**
     * Present only when the options are visible in preferences; verifyOptionsAreValid and
     * applyOptions check for null.
     */
    private DirectorySelectionOption directorySelectionOption;
    private Options.BooleanOption automaticSetupOption;
    private FileSetupOptionsPanel fileSetupPanel;
    private JTextPane setUpStatePane;
    private Option tellMeOption;

    public FileDatabaseSetupOptions(final FileDatabase fileDatabase, Class optionsClass, boolean shouldbeVisibleInPreferences) {
        super(optionsClass);
        this.fileDatabase = fileDatabase;

        if(shouldbeVisibleInPreferences) {
            directorySelectionOption = addCustomOption(new DirectorySelectionOption("directory", "Database Location:", fileDatabase));
            directorySelectionOption.setValue(fileDatabase.getPath());
            directorySelectionOption.addChangeListener(new SimpleListener(){
                // Two yes/no checks pick one of four messages: for example, a folder that is
                // already set up but differs from the current path gives the
                // set-up-at-new-location message.
                public void objectChanged() {
                    if(allSetUpAtDirectoryLocation()) {
                        if(locationUnchanged(fileDatabase)) {
                            setSetUpState(getSetUpMessage());
                        }
                        else {
                            setSetUpState(getSetUpAtNewLocationMessage());
                        }
                    }
                    else {
                        if(locationUnchanged(fileDatabase)) {
                            setSetUpState(getNotSetUpMessage());
                        }
                        else {
                            setSetUpState(getNotSetUpAtNewLocationMessage());
                        }
                    }
                    // Called after every path change, because whether setup is still needed
                    // depends on the chosen path.
                    enableSetupOptions();
                }
            });
        }

        automaticSetupOption = addBooleanOption("automaticSetup", "Let Geneious do the setup (click OK to start)", true);
        tellMeOption = addCustomOption(new ButtonOption("button", new AbstractAction("Tell me how to set it up myself") {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(getDoItYourselfInstructions());
            }
        }));

        enableSetupOptions();

        fileSetupPanel = new FileSetupOptionsPanel(this, fileDatabase);

    }

    protected boolean isSetUp() {
        return fileDatabase.allSetUp();
    }

    private void enableSetupOptions() {
        // Both setup choices are disabled once the chosen location is fully set up.
        automaticSetupOption.setEnabled(geneiousCanSetUp());
        tellMeOption.setEnabled(geneiousCanSetUp());
    }

    /**
     * @return true to enable the geneious set up and do it yourself buttons
     */
    protected boolean geneiousCanSetUp() {
        return !allSetUpAtDirectoryLocation();
    }

    private boolean locationUnchanged(FileDatabase fileDatabase) {
        return directorySelectionOption.getValue().equals(fileDatabase.getPath());
    }

    @Override
    public String verifyOptionsAreValid() {
        if(directorySelectionOption != null) {
            String newDirectoryPath = directorySelectionOption.getValue();
            File newLocation = new File(newDirectoryPath);
            if(newLocation.exists() && !newLocation.isDirectory()) {
                return "\"" + newDirectoryPath + "\" cannot be used as your database location because it refers to a file rather than a folder";
            }
            else {
                return super.verifyOptionsAreValid();
            }
        }
        else {
            return super.verifyOptionsAreValid();
        }
    }

    private boolean allSetUpAtDirectoryLocation() {
        return fileDatabase.allSetUpAtLocation(directorySelectionOption.getValue());
    }

    public FileSetupInternalPanel getCompletedPanel(FileSetupPanel fileSetupPanel, String s) {
        // Builds a setup-complete panel tied to these options' own setup panel and the database's
        // current path.
        return new FileSetupInternalPanel(this.fileSetupPanel, fileDatabase.getPath()) {{
            add(HtmlTextPaneUtils.createHtmlPaneWithBody("<html>" + GuiUtilities.getHtmlHead() +"<h1>Setup complete</h1><center></html>"));
        }};
    }

    public String getNotSetUpMessage() {
        return getName() + " is not set up.";
    }

    public String getSetUpMessage() {
        return getName() + " is set up.";
    }

    public String getSetUpAtNewLocationMessage() {
        return getName() + " is set up at the location below. Click OK to use this location.";
    }

    public String getNotSetUpAtNewLocationMessage() {
        return getName() + " is not set up at the location below.";
    }

    public abstract String getDoItYourselfInstructions();

    public void applyOptions(ProgressListener progress) throws DatabaseServiceException {
        if(directorySelectionOption != null) {
            String directoryPath = directorySelectionOption.getValue();
            File newLocation = new File(directoryPath);
            // The folder and any missing parents are created first; if creation fails, an
            // exception is thrown and the location is not changed.
            if(!newLocation.exists()) {
                if(!newLocation.mkdirs()) {
                    throw new DatabaseServiceException("Could not create database location " + directoryPath + ". " +
                            "check that you have the correct permissions to create a folder in this location", false);
                }
            }

            // Setup starts only from the callback, after the database has taken the new location
            // and the panel has been told about it.
            fileDatabase.setDatabaseLocation(directoryPath, new SimpleListener() {
                public void objectChanged() {
                    fileSetupPanel.locationChanged();
                    startSetup();
                }
            }, progress);

        }
        else {
            startSetup();
        }
    }

    /**
     * Synchronized, so setup start checks on this object do not interleave.
     */
    private synchronized void startSetup() {
        // Opens the setup frame only if automatic setup is ticked and the database is not yet
        // fully set up; otherwise it does nothing.
        boolean runSetup = (Boolean)automaticSetupOption.getValue();
        if(runSetup && !fileDatabase.allSetUp()) {
            SetupFrame.showSetupFrame(getClass(), fileSetupPanel, fileDatabase);
        }
    }

    @Override
    protected JPanel createPanel() {
        // Setup panel on top, status in the middle, and the standard options below.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(fileSetupPanel, BorderLayout.NORTH);
        addSetUpStatePane(panel);
        panel.add(super.createPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private void addSetUpStatePane(JPanel panel) {
        // setUpStatePane exists only from here on; the first message is chosen from the database's
        // current path rather than from the directory option.
        setUpStatePane = HtmlTextPaneUtils.createHtmlPane();
        setSetUpState(fileDatabase.allSetUp() ? getSetUpMessage() : getNotSetUpMessage());
        panel.add(setUpStatePane, BorderLayout.CENTER);
    }

    private void setSetUpState(String message) {
        HtmlTextPaneUtils.setHtmlBody(setUpStatePane, "<b>" + message + "</b>");
    }

    /**
     * Option that only carries a button; it keeps no value, so parsing gives "" and setting a
     * value does nothing.
     */
    private class ButtonOption extends Option<String, JButton> {

        JButton button;

        protected ButtonOption(String id, Action action) {
            super(id, "", "");
            button = new JButton(action);
        }

        @Override
        public String getValueFromString(String valueAsString) {
            return "";
        }

        protected void setValueOnComponent(JButton component, String value) {

        }

        @Override
        protected JButton createComponent() {
            return button;
        }
    }
}
