package com.nordedex.utilities;

import java.io.File;
import java.util.List;

/**
 * Open dialogs for choosing files, built on {@link FileUtils#promptForLoadFile(List, int, boolean, boolean, FileUtils.FileSelectionType, String, String)}.
 */
public class FileChooserUtilities {

    private FileChooserUtilities() {
    }

    /**
     * What may be chosen in the dialog.
     */
    public enum FileSelectionType {
        FILES_AND_FOLDERS,
        FILES_ONLY,
        FOLDERS_ONLY
    }

    /**
     * The files the user chose.
     */
    public interface Selection {
        File[] getFiles();

        /**
         * @return the index in the list of filters of the file type chosen, or -1 for auto-detect
         */
        int getFormatIndex();
    }

    /**
     * Asks the user to choose files to open. Must be called on the event dispatch thread.
     *
     * @param filters                  the file types to offer
     * @param defaultFilterIndex       the filter initially selected, or -1 for none
     * @param multiSelect              whether several files may be chosen
     * @param addFormatDetectionFilter whether to offer auto-detection of the format
     * @param directory                the folder the dialog starts in, or null for the last one used
     * @return the choice, or null if the user canceled or a chosen file does not exist
     */
    public static Selection showFileChooser(List<FileUtils.LoadFileNameFilter> filters, int defaultFilterIndex, boolean multiSelect,
                                            boolean addFormatDetectionFilter, FileSelectionType selectionType,
                                            String title, String buttonText, String directory) {
        FileChooser.setStartDirectory(directory);
        final FileUtils.UserSelectedFiles selected = FileUtils.promptForLoadFile(filters, defaultFilterIndex, multiSelect,
                addFormatDetectionFilter, FileUtils.FileSelectionType.valueOf(selectionType.name()), title, buttonText);
        if (selected == null) {
            return null;
        }
        return new Selection() {
            public File[] getFiles() {
                return selected.getFiles();
            }

            public int getFormatIndex() {
                return selected.fileType();
            }
        };
    }
}
