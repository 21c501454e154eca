/*
 * An action that writes a length-count map to a two-column CSV file chosen through a save dialog.
 * The map, document count and first document name are fixed at construction, and the count and
 * name only shape the suggested file name.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SequenceLengthsExportCsvAction extends GeneiousAction {
    /**
     * Maps length to count; it is iterated in ascending length order when written.
     */
    private final TreeMap<Integer, Integer> lengthCountsSorted;
    private final int numberOfDocuments;
    private final String firstDocumentName;

    public SequenceLengthsExportCsvAction(TreeMap<Integer, Integer> lengthCountsSorted,
                                          int numberOfDocuments,
                                          String firstDocumentName) {
        super("Export CSV", "Exports a CSV of the underlying length data used to generate the graph",
                IconUtilities.getIcons(new String[] { "export16.png", "export24.png", "export32.png", "export48.png", "export64.png" }));
        this.lengthCountsSorted = lengthCountsSorted;
        this.numberOfDocuments = numberOfDocuments;
        this.firstDocumentName = firstDocumentName;
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e) {
        // The suggested name is, for example, "3 documents lengths graph" for several documents;
        // otherwise it is the first document's name followed by " lengths graph".
        FileUtils.FileChoice selection = FileUtils.showSaveDialog(List.<FileUtils.DescribedFileFilter>of(
                new FileUtils.DescribedFileFilter() {
                    public String getDefaultExtension() {
                        return ".csv";
                    }
                    public String getDescription() {
                        return "Comma Separated Values (*.csv)";
                    }
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".csv");
                    }
                }
        ), ".csv", "Export", "Export Lengths", numberOfDocuments > 1 ? numberOfDocuments + " documents lengths graph" : firstDocumentName + " lengths graph", "lengths-graph-csv");
        // A null choice means the dialog was dismissed, so nothing is written.
        if (selection == null) {
            return;
        }
        // Only the first chosen file is written.
        final File file = selection.getFiles()[0];
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(file))){
            writer.write("Sequence Length,Number of Sequences");
            for (Map.Entry<Integer, Integer> entry : lengthCountsSorted.entrySet()) {
                Integer timesFound = entry.getValue();
                Integer length = entry.getKey();
                // Writing the line break before each row leaves no newline after the last row; a
                // map of 100 to 2 and 150 to 5 gives the header, then "100,2" and "150,5".
                writer.newLine();
                writer.write(length + "," + timesFound);
            }
        } catch (Exception e1) {
            ErrorUtilities.handleException(e1);
        }
    }
}
