/*
 * Connects the FileUtilities facade to application classes. setImplementation installs a new
 * instance as FileUtilities' implementation, and from then on each call is forwarded to
 * FileChooser, UserDataDirectory or TalkbackClient.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.UserDataDirectory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

/**
 * Implementation of FileUtilities
 */
public class FileUtilitiesImplementation implements FileUtilities.Implementation{
    public static void setImplementation() {
        FileUtilities.setImplementation(new FileUtilitiesImplementation());
    }
    
    public File getUserSelectedFile(final String chooserText, final FilenameFilter filter, final int selectionMode) {
        return FileChooser.selectFile(chooserText, filter, selectionMode);
    }

    /**
     * @return the temporary folder inside the Geneious user data directory
     */
    public File getGeneiousUserDataDirectoryTempFolder() {
        return UserDataDirectory.getTempFolder();
    }


    public File getUserSelectedSaveFile(String chooserText, String suggestedFileName, String suggestedExtension, String extensionDescription) {
        FileChooser.FileSelection sel = FileChooser.selectSaveFiles(Collections.emptyList(), false, extensionDescription, chooserText, suggestedFileName, suggestedExtension);
        // Returns null when the chooser gives no selection or an empty file array; otherwise only
        // the first chosen file is returned and any others are ignored.
        return sel != null && sel.getFiles().length > 0 ? sel.getFiles()[0] : null;
    }

    public void addMaskedError(String messageToShow) {
        TalkbackClient.addMaskedError(messageToShow);
    }
}
