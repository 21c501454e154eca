package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

/**
 * File dialogs and file writing for import, export and backup, built on {@link FileUtils}.
 */
public class FileChooser {

    /** The key under which {@link FileUtils} remembers the folder its dialogs were last in. */
    private static final String CURRENT_DIRECTORY_KEY = "currentDirectoryPath";

    private FileChooser() {
    }

    /**
     * Files chosen by the user, or otherwise given, for import.
     */
    public interface FileSelection {
        File[] getFiles();

        /**
         * @return the index of the file type the user picked in the dialog, or -1 for none (auto-detect)
         */
        int getIndex();
    }

    /**
     * A file type offered in a save dialog.
     */
    public interface ExtensionFilter {
        /**
         * @return the extension files of this type end in, added to a chosen name that lacks it (e.g. ".zip")
         */
        String getExtension();

        /**
         * @return the text shown for this type in the dialog, naming the recommended extension (e.g. "Zip archive (*.zip)")
         */
        String getRecommendedExtension();

        boolean accept(File directory, String fileName);
    }

    /**
     * Writes the exported data to a file.
     */
    public interface FileExportCallback {
        /**
         * @return true if the file was written completely
         */
        boolean exportify(File file);
    }

    /**
     * @return the folder the file dialogs were last in, or the user's home folder
     */
    public static String getDefaultDirectory() {
        return preferences().get(CURRENT_DIRECTORY_KEY, System.getProperty("user.home"));
    }

    static void setStartDirectory(String directory) {
        if (directory != null) {
            preferences().put(CURRENT_DIRECTORY_KEY, directory);
        }
    }

    /** The same node as FileUtils uses, since both classes are in this package. */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(FileChooser.class);
    }

    /**
     * Asks the user where to save a file. Must be called on the event dispatch thread.
     *
     * @param filters                the file types to offer; the first is the default
     * @param rememberSelectedFormat whether the type chosen is offered first next time
     * @param directory              the folder the dialog starts in, or null for the last one used
     * @param saveButtonText         the label of the save button
     * @param title                  the dialog title
     * @param fileName               the file name initially offered
     * @return the chosen file, or null if the user canceled
     */
    public static FileSelection chooseFiles(List<ExtensionFilter> filters, boolean rememberSelectedFormat, String directory,
                                            String saveButtonText, String title, String fileName) {
        List<FileUtils.SaveFileNameFilter> saveFilters = new ArrayList<FileUtils.SaveFileNameFilter>();
        for (final ExtensionFilter filter : filters) {
            saveFilters.add(new FileUtils.SaveFileNameFilter() {
                public String getDefaultExtension() {
                    return filter.getExtension();
                }

                public String getDescription() {
                    return filter.getRecommendedExtension();
                }

                public boolean accept(File dir, String name) {
                    return filter.accept(dir, name);
                }
            });
        }
        setStartDirectory(directory);
        String defaultExtension = saveFilters.isEmpty() ? null : saveFilters.get(0).getDefaultExtension();
        final FileUtils.UserSelectedFiles selected = FileUtils.promptForSaveFile(saveFilters, rememberSelectedFormat, defaultExtension, saveButtonText, title, fileName);
        if (selected == null) {
            return null;
        }
        return new FileSelection() {
            public File[] getFiles() {
                return selected.getFiles();
            }

            public int getIndex() {
                return selected.fileType();
            }
        };
    }

    /**
     * Exports to file through a temporary file beside it, so that a failed or canceled export leaves
     * any existing file untouched.
     *
     * @return file if the export completed, null if it failed or was canceled
     */
    public static File exportFile(FileExportCallback callback, File file, ProgressListener progress) {
        File temporaryFile = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".part");
        boolean written = callback.exportify(temporaryFile) && !progress.isCanceled();
        if (written) {
            file.delete();
            written = temporaryFile.renameTo(file);
        }
        if (!written) {
            temporaryFile.delete();
            return null;
        }
        return file;
    }

    /**
     * @return true if the file starts with the gzip signature
     */
    public static boolean isGzipFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 0x1f && in.read() == 0x8b;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return name, or "name 2", "name 3" ... if a folder of that name exists in parent, made legal as a file name
     */
    public static String getUniqueFolderName(String name, WritableDatabaseService parent) {
        return FileUtils.getLegalSubFolderName(name, parent);
    }
}
