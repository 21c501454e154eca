/*
 * Exports the numeric values of the viewer's graphs to a CSV or WIG file. actionPerformed splits
 * graph groups by whether they have values, shows ExportGraphsOptions, asks for a target file,
 * then runs the write as a cancellable task on the manager's task runner. Graphs that are not
 * precalculated are computed first, using half of the progress bar. The chosen writer then walks
 * the columns, optionally skipping columns that are gaps in the reference or consensus. A failed
 * or cancelled write closes the file, and a cancelled one also deletes it.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.GraphItem;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ExportGraphsAction extends GeneiousAction {
    private final SequenceViewerManager manager;

    public ExportGraphsAction(SequenceViewerManager manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ExportGraphsOptions exportGraphsOptions = getExportGraphsOptions();
        // A null options object means no graph has values; the user has already been told so, and
        // nothing else is shown.
        if (exportGraphsOptions == null) {
            return;
        }
        boolean optionsOk = Dialogs.showOptionsDialog(exportGraphsOptions, "Export Graph(s)", true, manager.getDialogParent());
        if (optionsOk) {
            doExport(exportGraphsOptions);
        }
    }

    ExportGraphsOptions getExportGraphsOptions() {
        // Called twice with opposite flags: the first list feeds the checkboxes, and the second
        // only adds disabled entries and an explanatory note to the dialog.
        List<List<GraphItem>> exportableGraphs = getExportableGraphs(manager, false);
        List<List<GraphItem>> nonExportableGraphs = getExportableGraphs(manager, true);
        if (exportableGraphs.isEmpty()) {
            Dialogs.showMessageDialog("None of the graphs on " +
                (manager.getDocumentCount() == 1 ? "this document" : "these documents") + " are exportable.");
            return null;
        }
        return new ExportGraphsOptions(manager, exportableGraphs, nonExportableGraphs);
    }


    void doExport(ExportGraphsOptions options) {
        List<List<GraphItem>> selectedGraphs = options.getSelectedGraphs();
        // The name seeds both the save dialog title and the default file name: a single group
        // named Coverage gives "Coverage", and three groups give "3 graphs".
        String name = selectedGraphs.size() == 1 ? selectedGraphs.get(0).get(0).getName() : selectedGraphs.size() + " graphs";
        // getFormatName returns the option's internal name, which is the extension with its dot,
        // such as ".csv".
        File file = FileUtilities.getUserSelectedSaveFile("Export", "Export " + name, name, options.formatOption.getValue().getFormatName());
        // A null file means the save dialog was dismissed, so nothing is written.
        if (file != null) {
            doExport(options, file);
        }
    }

    void doExport(final ExportGraphsOptions options, final File fileToExportTo) {
        manager.taskRunner.runWithProgress("Exporting", true, true, new RunnableWithProgress<Object>() {
            @Override
            public Object run(ProgressListener mainProgressListener) {
                ExportGraphFormat value = options.formatOption.getValue();
                Map<String, GraphItem> graphsByName = options.getGraphsByName();
                BufferedWriter out = null;
                try {
                    int accuracy = options.decimalPlacesOption.getValue();
                    SequenceCharSequence refSeqToSkipGapsIn = null;
                    // Reference gaps are honoured only when the option is on and a reference
                    // exists; a null here tells the writers not to skip on reference gaps.
                    if (options.isReferenceGapsExcluded() && manager.referenceSequence.hasReference()) {
                        refSeqToSkipGapsIn = manager.sequenceInfo.getCharSequence(manager.referenceSequence.getReferenceIndex());
                    }
                    SequenceCharSequence consensusToSkipGapsIn = null;

                    ProgressListener listener = mainProgressListener;

                    // When consensus gaps are excluded, the listener is wrapped by the consensus
                    // component before the consensus is requested, and later stages report to the
                    // wrapped listener.
                    if (options.isConsensusGapsExcluded()) {
                        listener = manager.consensus.wrapProgress(listener);
                        consensusToSkipGapsIn = manager.consensus.getConsensusSequence(true);
                    }

                    out = new BufferedWriter(new FileWriter(fileToExportTo));

                    // Counts graphs that are not precalculated, so the background phase can split
                    // its half of the progress evenly among them.
                    int backgroundCalculations = 0;
                    for (GraphItem graph : graphsByName.values()) {
                        if (!graph.isPrecalculated()) {
                            backgroundCalculations++;
                        }
                    }
                    CompositeProgressListener subProgress;
                    if (backgroundCalculations > 0) {
                        //handle any graphs needing to calculate in the background giving them 50%
                        subProgress = new CompositeProgressListener(listener, 2);
                        // With three such graphs, each gets a third of the first half, so each one
                        // moves the bar by about 16.7%.
                        CompositeProgressListener currentGraphSubtask = new CompositeProgressListener(subProgress, backgroundCalculations);
                        for (GraphItem graph : graphsByName.values()) {
                            if (!graph.isPrecalculated()) {
                                currentGraphSubtask.beginSubtask();
                                graph.getGraph().performBackgroundCalculations(currentGraphSubtask);
                                // Cancelling during a background calculation becomes an
                                // IOException, so it shares the same close-and-delete path as a
                                // cancel during writing.
                                if (currentGraphSubtask.isCanceled()) {
                                    throw new IOException("Cancelled");
                                }
                            }
                        }
                        // After the calculations, the writer gets the second half of progress
                        // through subProgress; without background work it reports over the full
                        // range instead.
                        subProgress.beginNextSubtask();
                        listener = subProgress;
                    } else {
                        subProgress = null;
                    }

                    // Only the two shared format instances are handled; any other value reaches
                    // IllegalStateException.
                    if (value.equals(csvFormat)) {
                        exportCsv(graphsByName, accuracy, out, listener, refSeqToSkipGapsIn, consensusToSkipGapsIn);
                    } else if (value.equals(wigFormat)) {
                        exportWig(graphsByName, accuracy, out, listener, refSeqToSkipGapsIn, consensusToSkipGapsIn);
                    } else {
                        throw new IllegalStateException();
                    }

                    // Closing flushes the buffered output; on success the file stays on disk.
                    out.close();
                } catch (IOException e) {
                    GeneralUtilities.attemptClose(out);
                    mainProgressListener.setProgress(1.0);
                    // Cancellation is read from the main listener: a cancelled run deletes the
                    // partial file, and any other failure is reported with the title Failed to
                    // Export.
                    if (mainProgressListener.isCanceled()) {
                        fileToExportTo.delete(); //the user cancelled halfway through, don't save the partial output to disk
                    } else {
                        ErrorUtilities.a(e, "Failed to Export", Dialogs.DialogIcon.ERROR);
                    }

                } finally {
                    // Progress ends at 1.0 whether the export succeeded, failed or was cancelled.
                    mainProgressListener.setProgress(1.0);
                }
                return null;
            }
        });
    }

    /**
     * Writes a header row (Position, then each map key), then one row per kept column. Cells
     * follow the map's order, and a cell is left blank where a graph has no value.
     */
    private void exportCsv(Map<String, GraphItem> graphsByName, int accuracy, BufferedWriter out, ProgressListener listener, SequenceCharSequence refSeqToSkipGapsIn, SequenceCharSequence consensusToSkipGapsIn) throws IOException {
        //Write column headers
        out.write("Position");
        for (Map.Entry<String, GraphItem> entry : graphsByName.entrySet()) {
            out.write("," + entry.getKey());
        }
        out.write("\n");
        // position starts at -1 and counts only columns that are not gaps in the reference, so the
        // first such column becomes 0.
        int position = -1;
        int columnCount = manager.getColumnCount();
        for (int column=0; column < columnCount; column++) {
            // Progress is reported every 1000 columns; a true return from setProgress means the
            // user cancelled.
            if (column%1000 == 0) {
                if (listener.setProgress(column, columnCount)) {
                    throw new IOException("Cancelled");
                }
            }

            // For reference "A-C", column 0 prints 1, column 1 is skipped as a gap, and column 2
            // prints 2; without a reference, the raw column plus 1 is printed.
            boolean skip = false;
            if (refSeqToSkipGapsIn != null && refSeqToSkipGapsIn.isGap(column)) {
                skip = true;
            } else {
                position++;
            }
            // A consensus gap skips the row but does not roll back position, so reference
            // numbering stays correct for later rows.
            if (consensusToSkipGapsIn != null && consensusToSkipGapsIn.isGap(column)) {
                skip = true;
            }
            if (skip) {
                continue;
            }
            out.write("" + ((refSeqToSkipGapsIn != null ? position : column) + 1)); //+1 so the numbers start at 1.
            for (Map.Entry<String, GraphItem> entry : graphsByName.entrySet()) {
                GraphItem item = entry.getValue();
                SequenceGraph graph = item.getGraph();
                int sequenceIndex = item.getSequenceIndex();
                // A negative sequence index marks a graph that is not tied to one sequence, so it
                // spans every column. A sequence graph of length 100 in a 120-column view leaves
                // blank cells for columns 100 to 119.
                int length = sequenceIndex < 0 ? columnCount : manager.sequenceInfo.getLength(sequenceIndex);

                out.write(",");
                Double value = column < length ? graph.getValue(column) : null;
                if (value != null) {
                    // accuracy is the number of decimal places: with 2, the value 0.5 is written
                    // as "0.50".
                    out.write(String.format("%1." + accuracy + "f", value));
                }
            }
            out.write("\n");
        }
    }

    private void exportWig(Map<String, GraphItem> graphsByName, int accuracy, BufferedWriter out, ProgressListener listener, SequenceCharSequence refSeqToSkipGapsIn, SequenceCharSequence consensusToSkipGapsIn) throws IOException {
        // verifyOptionsAreValid already rejects WIG with more than one graph, so reaching this
        // with another count means the dialog's check was bypassed.
        if (graphsByName.size() != 1) {
            throw new IllegalStateException();
        }

        GraphItem item = graphsByName.entrySet().iterator().next().getValue();
        // The header is a fixedStep line with start=1 and step=1, so each following line is the
        // next position's value.
        int toPrintChromStart = 1;
        int referenceIndex = manager.referenceSequence.getReferenceIndex();
        // The chrom name is taken from the reference sequence if there is one, else from the
        // graph's own sequence, else from the graph's name.
        String chromosome = referenceIndex >= 0 ? manager.sequenceNames.getSequenceName(referenceIndex) : item.getSequenceIndex() >= 0 ? manager.sequenceNames.getSequenceName(item.getSequenceIndex()) : item.getName();
        out.write("fixedStep" + "  chrom=" + chromosome + "  start=" + toPrintChromStart + "  step=1\n");

        SequenceGraph graph = item.getGraph();
        int sequenceIndex = item.getSequenceIndex();
        int length;
        if (sequenceIndex < 0) {
            length = manager.getColumnCount();
        } else {
            // A graph tied to a sequence stops at the shorter of its sequence length and the
            // column count.
            length = Math.min(manager.sequenceInfo.getLength(sequenceIndex), manager.getColumnCount());
        }

        for (int column = 0; column < length; column++) {
            if (column % 1000 == 0) {
                if (listener.setProgress(column, length)) {
                    throw new IOException("Cancelled");
                }
            }

            // Skipped gap columns write no line at all, while a null value still writes an empty
            // line.
            if (refSeqToSkipGapsIn != null && refSeqToSkipGapsIn.isGap(column)) {
                continue;
            }

            boolean skip = false;
            if (consensusToSkipGapsIn != null && consensusToSkipGapsIn.isGap(column)) {
                skip = true;
            }
            if (skip) {
                continue;
            }

            Double value = graph.getValue(column);
            if (value != null) {
                out.write(String.format("%1." + accuracy + "f", value));
            }
            out.write("\n");
        }
    }

    public static GeneiousActionOptions getActionOptions() {
        // Appears both in the Export menu and in the export toolbar popup, with a separate search
        // name and toolbar name.
        return new GeneiousActionOptions("Graphs...", "Export Graph(s)...")
                .setSearchName("Export Graphs...")
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.Export, GeneiousActionOptions.MainMenu.ToolBar_Export_Other), 0.5)
                .setToolbarName("Export Graphs")
                .setToolbarPopupName("Graphs...")
                .setToolbarPopupPosition(0.3);
    }

    /**
     * Keeps each non-empty group whose first item's hasValues() is the opposite of the flag. The
     * result is sorted case-insensitively by the first item's name, which fixes the checkbox order
     * and so the index mapping in getSelectedGraphs.
     */
    private List<List<GraphItem>> getExportableGraphs(SequenceViewerManager manager, boolean getNonExportableGraphsInstead) {
        List<List<GraphItem>> exportableGraphs = new ArrayList<List<GraphItem>>();
        for (List<GraphItem> itemsForTrack : manager.graphGroups.getGroups()) {
            GraphItem item = itemsForTrack.size() > 0 ? itemsForTrack.get(0) : null;
            if (item != null) {
                SequenceGraph graph = item.getGraph();
                boolean isDesiredGraphType = graph.hasValues() != getNonExportableGraphsInstead;
                if (isDesiredGraphType) {
                    exportableGraphs.add(itemsForTrack);
                }
            }
        }
        Collections.sort(exportableGraphs, new Comparator() {
            public int compareByName(List<GraphItem> o1, List<GraphItem> o2) {
                return o1.get(0).getName().compareToIgnoreCase(o2.get(0).getName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((List<GraphItem>) o1, (List<GraphItem>) o2);
            }
        });

        return exportableGraphs;
    }

    /**
     * The name passed to the superclass is the file extension with its dot, which getFormatName
     * hands to the save dialog.
     */
    private static class ExportGraphFormat extends Options.OptionValue {
        private ExportGraphFormat(String extensionWithDot, String label, String description) {
            super(extensionWithDot, label, description);
        }

        public String getFormatName() {
            return this.getName();
        }
    }

    /**
     * Shared instances that doExport and verifyOptionsAreValid compare against the combo box value
     * with equals.
     */
    private final static ExportGraphFormat csvFormat = new ExportGraphFormat(".csv", "CSV", "Comma separated values");
    private final static ExportGraphFormat wigFormat = new ExportGraphFormat(".wig", "WIG", "Wiggle Track Format");

    /**
     * Dialog model for the export. Graph checkbox keys are "export_" plus the graph name; the
     * reference and consensus gap options stay null when the document lacks them.
     */
    static class ExportGraphsOptions extends Options {
        public static final String KEY_PREFIX = "export_";
        private final SequenceViewerManager manager;
        private final List<List<GraphItem>> exportableGraphs;
        final IntegerOption decimalPlacesOption;
        private final ComboBoxOption<ExportGraphFormat> formatOption;
        BooleanOption referenceGapsOption;
        BooleanOption consensusGapsOption;

        /**
         * Holds the exportable checkboxes first, in exportableGraphs order, then the disabled
         * ones; getSelectedGraphs relies on that order.
         */
        private List<BooleanOption> graphOptions = new ArrayList<BooleanOption>();

        private ExportGraphsOptions(SequenceViewerManager manager, List<List<GraphItem>> exportableGraphs, List<List<GraphItem>> nonExportableGraphs) {
            this.manager = manager;
            this.exportableGraphs = exportableGraphs;

            String info = "<html>Export numerical values of graphs to CSV or WIG format.";

            if(!nonExportableGraphs.isEmpty()) {
                info+="<br><br>Graphs which do not have a numerical value associated with each position are" +
                        "<br>" +
                        "not numerically exportable, but can be saved as an image from the File menu.";
            }

            info += "</html>";

            addLabel(info).setSpanningComponent(true);

            addDivider("Graphs To Export");
            for( List<GraphItem> graph : exportableGraphs) {
                GraphItem firstGraph = graph.get(0);
                String graphName = firstGraph.getName();
                BooleanOption option = addBooleanOption(KEY_PREFIX + graphName, graphName, firstGraph.isSelectedByDefault());
                option.setValue(firstGraph.isSelectedByDefault());
                graphOptions.add(option);
            }

            for( List<GraphItem> graph : nonExportableGraphs) {
                 String graphName = graph.get(0).getName();
                 BooleanOption option = addBooleanOption(KEY_PREFIX + graphName, graphName + " (not numerically exportable)", false);
                 option.setValue(false);
                 // Non-exportable boxes are forced off and disabled, so they never count as
                 // selected.
                 option.setEnabled(false);
                 graphOptions.add(option);
            }

            addDivider("Export Options");

            beginAlignHorizontally(null, false);
            // Decimal places range from 0 to 99, with 2 as the default.
            decimalPlacesOption = addIntegerOption("decimalPlaces", "Accuracy (decimal places):", 2, 0, 99);
            endAlignHorizontally();
            decimalPlacesOption.setDescription("The number of decimal places of accuracy to include in the exported value");

            beginAlignHorizontally(null, false);
            formatOption = addComboBoxOption("format", "Format:", Arrays.asList(csvFormat, wigFormat), csvFormat);
            endAlignHorizontally();

            // These options exist only with a reference or consensus; otherwise the fields stay
            // null, and the matching isXGapsExcluded method returns false.
            if (manager.referenceSequence.hasReference()) {
                beginAlignHorizontally(null, false);
                referenceGapsOption = addBooleanOption("nonGapsInReferenceOnly", "Exclude columns where the reference sequence is a gap", false);
                referenceGapsOption.setDescription("<html>Exclude columns in the "+(manager.isContig() ? "contig" : "alignment")+" that are a gap in the reference sequence."
                        +"<br>For csv format, this means the values will also be numbered according to the reference sequence position."
                        +"</html>");
                endAlignHorizontally();
            }
            if (manager.hasConsensus()) {
                beginAlignHorizontally(null, false);
                consensusGapsOption = addBooleanOption("nonGapsInConsensusOnly", "Exclude columns where the consensus sequence is a gap", false);
                consensusGapsOption.setDescription("Exclude columns in the "+(manager.isContig() ? "contig" : "alignment")+" that are a gap in the consensus sequence.");
                endAlignHorizontally();
            }
        }

        @Override
        public String verifyOptionsAreValid() {
            // A null return means the options are valid; a string is the message shown to the
            // user.
            if(getGraphsByName().isEmpty()) {
                return "You must select at least one graph to export";
            }
            if(getGraphsByName().size() > 1 && formatOption.getValue().equals(wigFormat)) {
                return "Wig format only supports exporting a single graph on a single sequence at a time";
            }
            return null;
        }

        /**
         * Returns a List of graphs to export.
         * <p/>
         * A graph might be a composite graph made up of several sequence graphs:
         * E.g. if there are two selected sequences then their statistics graphs will have the same graph name.
         *
         * @return a List of graphs to export.
         */
        public List<List<GraphItem>> getSelectedGraphs() {
            List<List<GraphItem>> selectedGraphs = new ArrayList<List<GraphItem>>();
            // A checked box at index i maps to exportableGraphs.get(i).
            for(int i = 0;i < graphOptions.size();i++) {
                if(graphOptions.get(i).getValue()) {
                    selectedGraphs.add(exportableGraphs.get(i));
                }
            }
            return selectedGraphs;
        }

        /**
         * Returns a map of graph name to the associated GraphItem to export
         *
         * @return a map of graph name to the associated GraphItem to export
         */
        public Map<String, GraphItem> getGraphsByName() {
            // LinkedHashMap keeps the selection order, which becomes the CSV column order.
            Map<String, GraphItem> graphItemsByName = new LinkedHashMap<String, GraphItem>();
            List<List<GraphItem>> selectedGraphs = getSelectedGraphs();
            for (List<GraphItem> selectedGraphAllSequences : selectedGraphs) {
                // A single-item group is keyed by its graph name. A multi-sequence group gets one
                // entry per sequence, such as "Coverage - seqA", and items whose index is not
                // below the sequence count are left out.
                if(selectedGraphAllSequences.size() == 1) {
                    graphItemsByName.put(selectedGraphAllSequences.get(0).getName(), selectedGraphAllSequences.get(0));
                }
                else {
                    for(GraphItem graphSingleSequence : selectedGraphAllSequences) {
                        if(graphSingleSequence.getSequenceIndex() < manager.getSequenceCount()) {
                            graphItemsByName.put(graphSingleSequence.getName() + " - " + manager.sequenceNames.getSequenceName(graphSingleSequence.getSequenceIndex()), graphSingleSequence);
                        }
                    }
                }
            }

            return graphItemsByName;
        }

        public boolean isConsensusGapsExcluded() {
            return consensusGapsOption != null && consensusGapsOption.getValue();
        }

        public boolean isReferenceGapsExcluded() {
            return referenceGapsOption != null && referenceGapsOption.getValue();
        }

        public void selectWigFormat() {
            // After this, validation rejects more than one selected graph.
            formatOption.setValue(wigFormat);
        }
    }
}
