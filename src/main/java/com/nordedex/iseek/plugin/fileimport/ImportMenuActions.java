/*
 * Registers the import menu actions when constructed: a multi-file and a single-file "From File"
 * action plus a "From Clipboard" action. The same clipboard routine is handed to
 * DocumentTransferHandler as its paste-import action. Subclasses decide how a file selection is
 * obtained and how it is imported, and those methods are only called when an action fires, never
 * during construction.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ListenerRegistry;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

abstract class ImportMenuActions {
    protected abstract void importFiles(FileChooser.FileSelection selection, WritableDatabaseService homeFolder);

    protected abstract FileChooser.FileSelection createImportSource(boolean multiSelect);

    ImportMenuActions() {
        // On Mac the multi-file action gets its own label, no icon and no shortcut, while the
        // single-file action carries the icon and shortcut; elsewhere the multi-file action is
        // labelled "From File..." and takes both.
        String fromFilesLabel = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";
        final Icons icon = IconUtilities.getIcons("import_16.png", "import_24.png");
        // In headless mode the shortcut is Ctrl+I; otherwise it uses the platform's menu shortcut
        // modifier with I.
        KeyStroke shortcutKey = KeyStroke.getKeyStroke(KeyEvent.VK_I, Geneious.isHeadless() ? KeyEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        GeneiousAction fromMultipleFiles = new GeneiousAction(new GeneiousActionOptions(fromFilesLabel, "Import documents into Geneious from files on your computer", SystemUtilities.isMac() ? null : icon).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11).
                setShortcutKey(SystemUtilities.isMac() ? null : shortcutKey).
                setToolbarName("Import").setInMainToolbar(false, 0.09)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importFiles(createImportSource(true), null);
            }
        };

        GeneiousAction fromFile = new GeneiousAction(new GeneiousActionOptions("From File...",
                "Import documents into Geneious from a file on your computer", SystemUtilities.isMac() ? icon : null).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1).
                setShortcutKey(SystemUtilities.isMac() ? shortcutKey : null).
                setToolbarName("Import").setInMainToolbar(false, 0.09)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importFiles(createImportSource(false), null);
            }
        };

        GeneiousAction fromClipboard = new GeneiousAction(new GeneiousActionOptions("From Clipboard",
                "Import documents into Geneious from the system clipboard (copy/paste system)").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.12)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importFromClipboard();
            }
        };

        // The single-file action is registered only on Mac; on other platforms only the multi-file
        // action appears, under the same label.
        if (SystemUtilities.isMac()) {
            fromMultipleFiles.getOptions().setToolbarName("Import Multiple Files");
            ListenerRegistry.fireActionAdded(fromFile);
        }

        ListenerRegistry.fireActionAdded(fromMultipleFiles);
        ListenerRegistry.fireActionAdded(fromClipboard);

        // Lets the document transfer handler trigger the same clipboard import as the menu action.
        DocumentTransferHandler.setImportFromClipboardAction(new Runnable() {
            public void run() {
                importFromClipboard();
            }
        });
    }

    /**
     * Files on the clipboard are imported as they are; with no files, clipboard text is written to
     * a new temporary ".tmp" file and that file is imported, and with neither a message is shown.
     */
    private void importFromClipboard() {
        List<File> fileList = SettingsFlusher.getClipboardFiles();
        try {
            if (fileList == null || fileList.isEmpty()) {
                String data = SettingsFlusher.getClipboardText();
                if (data == null) {
                    Dialogs.showMessageDialog("There is no text or file on the clipboard to import.");
                    return;
                }
                fileList = Collections.singletonList(FileUtilities.createTempFile("Clipboard Text ", ".tmp", true));
                FileUtilities.writeTextToFile(fileList.get(0), data);
            }
        } catch (IOException e2) {
            // A failure while creating or writing the temporary file is reported and the import is
            // abandoned.
            ErrorReporter.reportException(e2, true);
            return;
        }
        final List<File> files = fileList;
        importFiles(new FileChooser.FileSelection() {
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            public int getIndex() {
                return -1;
            }
        }, null);
    }
}
