package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;

/**
 * Used to link up the logic of a file set up to {@link com.nordedex.geneious.plugins.filedatabase.filedatabase.FileDatabase}
 * So that file set ups may be provided by the {@link com.nordedex.geneious.plugins.filedatabase.FileDatabaseGeniousPlugin}.
 */
public interface FileSetupOwner {

    /**
     * Called so that the {@link com.nordedex.geneious.plugins.filedatabase.FileDatabaseGeniousPlugin} may have changes in
     * file presence and have
     * {@link com.nordedex.geneious.plugins.filedatabase.filedatabase.FileDatabase}s update
     */
    void presenceNotification(final FileDatabaseFile fileDatabaseFile, final boolean setupMethodsPresent);

    /**
     * @return the name of the file set up. e.g. FTP download, rsync download, etc.
     */
    String getName();

    /**
     * @return a description of the approach in file setup
     */
    String getDescription();

    /**
     * A file set up can have two panels, one panel to say what to do when the file setup is not completed
     * and one panel to display the information on the completed file set up.
     *
     * @param setupPanel the big panel into which all this information is placed
     * @param userId the user id to use
     * @return the {@link FileSetupInternalPanel} to be used to list which files are set up and how they are set up
     */
    FileSetupInternalPanel getCompletedPanel(FileSetupPanel setupPanel, String userId);

    /**
     * @return the instructions to set up the file by hand
     */
    String getDoItYourselfInstructions();

    /**
     * A hook method so that when Geneious gains focus the file set up owner can do something.
     * Since Geneious must be in focus when a background thread goes off to popup some user interaction for setting up files.
     */
    void doWhenGeneiousGainsFocus();
}
