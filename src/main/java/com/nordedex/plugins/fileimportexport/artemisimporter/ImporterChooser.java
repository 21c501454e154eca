/*
 * Decides which format importer handles a file, in three stages. A single top-ranked
 * auto-detection result wins outright. Failing that, the file extension is matched against every
 * importer. As a last resort the user picks among the tied top-ranked importers. Ranking re-reads
 * the start of the file through each importer's detectFileStatus and compares the results with
 * StatusComparator. The dialog runs on the Swing event thread while the importing thread blocks,
 * and it needs a window reached through the progress listener.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ImporterChooser {
    static DocumentFileImporter chooseImporter(File file, ProgressListener progress, List<ArtemisImporter> importers) throws IOException, DocumentImportException {
        List<ArtemisImporter> detected = detectAll(file, importers);
        if(detected.size() == 1) {
            return detected.get(0);
        }
        // Extension lookup scans all importers, not just the tied ones, so it also settles a tie
        // where every importer rejected, e.g. "data.embl" with three REJECT_FILE results picks the
        // EMBL importer.
        ArtemisImporter importer = findByExtension(file.getName(), importers);
        if(importer != null) {
            return importer;
        }
        return chooseByUser(file, progress, detected);
    }

    private static ArtemisImporter findByExtension(String fileName, List<ArtemisImporter> importers) {
        int dotPos = fileName.lastIndexOf(".");
        if(dotPos != -1) {
            String extension = fileName.substring(dotPos);
            for(ArtemisImporter importer : importers) {
                // The extension keeps its dot and is lowercased, so "Data.GB" becomes ".gb" and
                // matches the GenBank list.
                if(Arrays.asList(importer.getPermissibleExtensions()).contains(extension.toLowerCase())) {
                    return importer;
                }
            }
        }
        return null;
    }

    private static ArtemisImporter chooseByUser(final File file, ProgressListener progress, List<ArtemisImporter> importers) throws DocumentImportException {
        // Short pause before asking the user to pick a format
        if(!TestGeneious.isRunningTest()) {
            ThreadUtilities.sleep(1000);
        }
        final String[] names = getImporterNames(importers);
        final Window window = getWindow2(progress);
        if(window == null) {
            // Without a window to parent the dialog, the first tied importer in list order is
            // used.
            return importers.get(0);
        }
        return importers.get(askForImporterIndex(file, window, names));
    }

    private static int askForImporterIndex(final File file, final Window window, final String[] names) throws DocumentImportException {
        // A final holder the Runnable can write; invokeAndWait returns only after run has
        // finished, so get() sees the selection.
        final AtomicInteger result = new AtomicInteger();
        try {
            // Must run off the event dispatch thread, since invokeAndWait throws an Error when
            // called from it.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    result.set(showSelectionDialog(names, file, window));
                }
            });
        } catch (Exception e) {
            // Interruption, or an exception thrown inside the dialog, becomes an import failure.
            throw new DocumentImportException("Could not identify file type");
        }
        return result.get();
    }

    private static int showSelectionDialog(String[] names, File file, Window window) {
        JComboBox box = new JComboBox(names);
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(new JLabel("Select the format of " + file.getName()));
        panel.add(box);
        // OK_ONLY gives no cancel button, so the result is whatever the combo box shows when the
        // dialog closes; it starts on the first entry.
        com.nordedex.geneious.publicapi.components.Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Select Importer", window), panel);
        return box.getSelectedIndex();
    }

    private static String[] getImporterNames(List<ArtemisImporter> importers) {
        // Names line up index for index with the importers, so the combo index maps straight back
        // to an importer.
        String[] names = new String[importers.size()];
        for (int i = 0; i < importers.size(); i++) {
            names[i] = importers.get(i).getFormatName();
        }
        return names;
    }

    private static Window getWindow2(ProgressListener progress) {
        // Unwraps nested composite listeners down to their root; only a ProgressFrame supplies a
        // window.
        if(progress instanceof CompositeProgressListener) {
            return getWindow2(((CompositeProgressListener) progress).getRootProgressListener());
        }
        if(progress instanceof ProgressFrame) {
            return ((ProgressFrame)progress).getWindow();
        }
        return null;
    }

    private static List<ArtemisImporter> detectAll(File file, List<ArtemisImporter> importers) throws IOException {
        // Starting from REJECT_FILE means that when every importer rejects, all of them tie and
        // are returned.
        DocumentFileImporter.AutoDetectStatus bestRank = DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        List<ArtemisImporter> importer = new ArrayList<ArtemisImporter>();
        for(ArtemisImporter i : importers) {
            DocumentFileImporter.AutoDetectStatus importerRank = i.detectFileStatus(file);
            int compare = statusComparator.compare(importerRank, bestRank);
            // A higher rank replaces the list and an equal rank joins it: MAYBE, REJECT, MAYBE
            // gives the GenBank and FASTA importers.
            if(compare > 0) {
                importer.clear();
                importer.add(i);
                bestRank = importerRank;
            } else if(compare == 0) {
                importer.add(i);
            }
        }
        return importer;
    }

    private static Comparator<DocumentFileImporter.AutoDetectStatus> statusComparator = new StatusComparator();
}
