/*
 * Builds the Import menu actions when an instance is constructed and registers them, leaving file
 * and directory choosing to subclasses through selectFiles and selectDirectory. The file and
 * directory actions pass the user's choice to FileImporterManager for asynchronous import.
 * Clipboard import can be started from its menu action or from the runnable given to
 * DocumentTransferHandler. It tries clipboard files first, then a URL downloaded on its own
 * thread, then plain text written to a temp file, and each successful branch ends in a
 * DropImportHandler import.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ListenerRegistry;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.TransferUtils;
import com.nordedex.utilities.Utils;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

/**
 * All the actions relating to importing files from anywhere (file system, downloaded, system clipboard etc)
 */
abstract class FileImportActions {

    /**
     * multipleFiles says whether several files may be picked; callers pass the result to
     * importFilesAsync without a null check, unlike the result of selectDirectory.
     */
    protected abstract FileUtils.UserSelectedFiles selectFiles(boolean multipleFiles);

    /**
     * A null result cancels the directory import, and only the first entry of getFiles() is used.
     */
    protected abstract FileUtils.UserSelectedFiles selectDirectory(boolean multipleFiles);

    FileImportActions() {
        String importName = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";
        Icons importIcons = IconUtilities.getIcons("import_16.png", "import_24.png");
        KeyStroke importKey = KeyStroke.getKeyStroke(KeyEvent.VK_I, GuiUtilities.MENU_MASK);
        GeneiousAction importAction = new GeneiousAction(new GeneiousActionOptions(importName, "Import documents into Geneious from files on your computer",
                SystemUtilities.isMac() ? null : importIcons).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11).setShortcutKey(SystemUtilities.isMac() ? null : importKey).
                setToolbarName("Import").setInMainToolbar(false, 0.09)) {
            @Override
            public void actionPerformed(ActionEvent event) {
                FileImporterManager.importFilesAsync(selectFiles(true), null);
            }
        };

        // Registered only on Mac (see the isMac branch below), where it takes the icons and
        // shortcut that the multi-file action gives up there.
        GeneiousAction importAction2 = new GeneiousAction(new GeneiousActionOptions("From File...", "Import documents into Geneious from a file on your computer",
                SystemUtilities.isMac() ? importIcons : null).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1).setShortcutKey(SystemUtilities.isMac() ? importKey : null).
                setToolbarName("Import").setInMainToolbar(false, 0.09)) {
            @Override
            public void actionPerformed(ActionEvent event) {
                FileImporterManager.importFilesAsync(selectFiles(false), null);
            }
        };

        GeneiousAction importAction3 = new GeneiousAction(new GeneiousActionOptions("From Directory...", "Import documents into Geneious from directory on your computer",
                SystemUtilities.isMac() ? null : importIcons).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.12).
                setToolbarName("Import Directory").setInMainToolbar(false, 0.09).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK))) {
            @Override
            public void actionPerformed(ActionEvent event) {
                FileUtils.UserSelectedFiles f = selectDirectory(true);
                if (f != null) {
                    FileImporterManager.importDirectoryAsync(f.getFiles()[0], null, f.fileType());
                }
            }
        };

        GeneiousAction fromClipboard = new GeneiousAction(new GeneiousActionOptions("From Clipboard", "Import documents into Geneious from the system clipboard (copy/paste system)").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.12).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importClipboard();
            }
        };

        // The multi-file action gets its own toolbar name on Mac, so it does not share "Import"
        // with importAction2.
        if (SystemUtilities.isMac()) {
            importAction.getOptions().setToolbarName("Import Multiple Files");
            ListenerRegistry.fireActionAdded(importAction2);
        }
        ListenerRegistry.fireActionAdded(importAction);
        ListenerRegistry.fireActionAdded(fromClipboard);
        ListenerRegistry.fireActionAdded(importAction3);


        // The same clipboard import can then be started through DocumentTransferHandler as well as
        // from the menu.
        DocumentTransferHandler.setImportFromClipboardAction(new Runnable() {
            public void run() {
                importClipboard();
            }
        });
    }

    /**
     * Static, so numbering is shared by every instance and starts at 1: the first text paste is
     * named "Clipboard Contents" and the third "Clipboard Contents 3".
     */
    private static AtomicInteger clipboardCounter = new AtomicInteger(1);
    private void importClipboard() {
        List<File> clipboardFiles = getClipboardFiles();
        // Clipboard files take priority; a URL is tried only when they fail this check, and plain
        // text only when there is no URL.
        if (DropImportHandler.isNotUrlShortcutList(clipboardFiles)) {
            importFiles(clipboardFiles);
        }else {
            URL url = getClipboardUrl();
            if (url == null) {
                String text = Utils.getClipboardText();
                try {
                    if (text != null) {
                        // The counter advances only when there is text to import, so an empty
                        // clipboard does not use up a number.
                        int n = clipboardCounter.getAndAdd(1);
                        String clipboardContents = "Clipboard Contents";
                        if (n > 1) {
                            clipboardContents += " " + n;
                        }
                        clipboardFiles = Collections.singletonList(FileUtilities.createTempFile(clipboardContents, true));
                        // The text goes to a temp file, so it is imported through the same file
                        // path as copied files.
                        FileUtilities.writeTextToFile(clipboardFiles.get(0), text);
                        importFiles(clipboardFiles);
                    }
                }catch (IOException e1) {
                    // A failure to create or write the temp file is reported and nothing is
                    // imported.
                    ErrorUtilities.handleException(e1);
                }

            }else {
                // The download runs on its own thread; onDownloaded imports the downloaded file
                // once it has arrived.
                new UrlImportThread(null, url) {
                    @Override
                    protected void onDownloaded(File destination) {
                        importFiles(Collections.singletonList(destination));
                    }
                }.start();
            }
        }
    }

    private void importFiles(List<File> files) {
        // Each import uses a new DropImportHandler with the same arguments.
        new DropImportHandler(null, true, true).importFiles(files, false);
    }

    /**
     * Returns null when the clipboard is empty or offers no supported flavor.
     */
    private static List<File> getClipboardFiles() {
        Transferable clipboardTransferable = GuiUtilities.getClipboardTransferable();
        return clipboardTransferable != null && TransferUtils.hasSupportedFlavor(clipboardTransferable) ?
                new TransferableReader(clipboardTransferable).getFiles() : null;
    }

    private static URL getClipboardUrl() {
        Transferable clipboardTransferable = GuiUtilities.getClipboardTransferable();
        // The clipboard is read again here, not reused from getClipboardFiles.
        return clipboardTransferable != null && TransferUtils.hasSupportedFlavor(clipboardTransferable) ?
                new TransferableReader(clipboardTransferable).getUrl() : null;
    }
}
