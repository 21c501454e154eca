/*
 * Exports the numeric values of the viewer's graphs to a CSV or WIG file. The manager's graph
 * groups are split into exportable groups (first entry has values) and non-exportable ones, and
 * both are shown in an options dialog. After a save file is chosen, the export runs as a
 * background task through the manager's task runner. That task first calculates any graphs not yet
 * calculated, then writes one row per alignment column, optionally skipping columns that are gaps
 * in the reference or consensus. Cancellation is signalled by throwing an IOException, which makes
 * the task delete the partly written file.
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
import com.nordedex.plugins.sequenceviewer.GraphEntry;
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

        // A null result means there are no exportable graphs, and the user has already been told
        // so.
        if (exportGraphsOptions == null) return;

        if (Dialogs.showOptionsDialog(exportGraphsOptions, "Export Graph(s)", true, manager.getDialogParent())) {
            doExport(exportGraphsOptions);
        }
    }

    ExportGraphsOptions getExportGraphsOptions() {
        // The same scan runs twice, once for each partition, so every non-empty group ends up in
        // exactly one of the two lists.
        List<List<GraphEntry>> exportableGraphs = getExportableGraphs(this.manager, false);
        List<List<GraphEntry>> nonExportableGraphs = getExportableGraphs(this.manager, true);

        if (exportableGraphs.isEmpty()) {
            Dialogs.showMessageDialog("None of the graphs on " + (this.manager.getDocumentCount() == 1 ? "this document" : "these documents") + " are exportable.");

            return null;
        }

        return new ExportGraphsOptions(this.manager, exportableGraphs, nonExportableGraphs);
    }

    void doExport(ExportGraphsOptions options) {
        List<List<GraphEntry>> selectedGraphs = options.getSelectedGraphs();

        // The summary is the default file name. One group uses its first entry's name; for
        // example, three groups give "3 graphs".
        final String summary = selectedGraphs.size() == 1 ? selectedGraphs.get(0).get(0).getName() : selectedGraphs.size()+" graphs";

        // A null file means the user cancelled the chooser, so nothing is exported.
        File userSelectedSaveFile = FileUtilities.getUserSelectedSaveFile("Export", "Export " + summary, summary, options.format.getValue().getFormatName());

        if (userSelectedSaveFile != null) {
            doExport(options, userSelectedSaveFile);
        }
    }

    /**
     * This overload writes straight to the given file without asking the user, running inside the
     * manager's task runner.
     */
    void doExport(final ExportGraphsOptions options, final File fileToExportTo) {
        manager.taskRunner.runWithProgress("Exporting", true, true, new RunnableWithProgress<Object>() {
            @Override
            public Object run(ProgressListener mainProgressListener) {
                ExportGraphFormat exportGraphFormat = options.format.getValue();
                Map<String,GraphEntry> graphs = options.getGraphsByName();

                BufferedWriter writer = null;
                try {
                    // The option is an integer option limited to 0–99, so the cast is to Integer.
                    int decimalPlaces = (Integer) options.decimalPlaces.getValue();

                    SequenceCharSequence skipGapsIn = null;
                    // Reference-gap skipping needs both the ticked option and a reference that
                    // still exists when the task runs.
                    if (options.isNonGapsInReferenceOnly() && manager.referenceSelection.hasReference()) {
                        skipGapsIn = manager.sequences.getCharSequence(manager.referenceSelection.getReferenceIndex());
                    }

                    SequenceCharSequence skipConsensusGapsIn = null;
                    ProgressListener selectedRegionProgressListener = mainProgressListener;
                    // When consensus gaps are skipped, later progress is reported through a
                    // listener derived by the consensus object from the main one.
                    if (options.isNonGapsInConsensusOnly()) {
                        selectedRegionProgressListener = manager.consensus.createProgressListener(mainProgressListener);
                        skipConsensusGapsIn = manager.consensus.getConsensusSequence(true);
                    }

                    writer = new BufferedWriter(new FileWriter(fileToExportTo));

                    // Uncalculated graphs are counted first so the composite listener can give
                    // each an equal share.
                    int graphsToCalculate = 0;
                    for (GraphEntry entry : graphs.values()) {
                        if (!entry.isCalculated()) {
                            graphsToCalculate++;
                        }
                    }
                    if (graphsToCalculate > 0) {
                        // Progress is split into two halves, calculation then writing. For
                        // example, with 4 uncalculated graphs each gets a quarter of the first
                        // half.
                        CompositeProgressListener graphCalculateProgress = new CompositeProgressListener(selectedRegionProgressListener, 2);

                        CompositeProgressListener progressListener = new CompositeProgressListener(graphCalculateProgress, graphsToCalculate);
                        for (GraphEntry entry : graphs.values()) {
                            if (!entry.isCalculated()) {
                                progressListener.beginSubtask();
                                entry.getGraph().performBackgroundCalculations(progressListener);
                                // Cancellation becomes an IOException so the catch block deletes
                                // the partial file.
                                if (progressListener.isCanceled()) {
                                    throw new IOException("Cancelled");
                                }
                            }
                        }
                        // Moves into the second half; the writer methods report their progress
                        // into it.
                        graphCalculateProgress.beginNextSubtask();
                        selectedRegionProgressListener = graphCalculateProgress;
                    }

                    if (exportGraphFormat.equals(csvFormat)) {
                        exportCsv(graphs, decimalPlaces, writer, selectedRegionProgressListener, skipGapsIn, skipConsensusGapsIn);
                    }
                    else if (exportGraphFormat.equals(wigFormat)) {
                        exportWig(graphs, decimalPlaces, writer, selectedRegionProgressListener, skipGapsIn, skipConsensusGapsIn);
                    }
                    else {
                        // The format combo offers only the CSV and WIG values, so any other value
                        // reaching here is unexpected.
                        throw new IllegalStateException();
                    }
                    // Closing inside the try block sends flush failures to the same error handling
                    // as write failures.
                    writer.close();
                }
                catch(IOException ex) {
                    // The writer is closed before any delete, so the file is no longer held open.
                    GeneralUtilities.attemptClose(writer);

                    mainProgressListener.setProgress(1.0);
                    // On cancellation the partial file is removed silently; any other failure is
                    // reported through ErrorUtilities.a with an error icon.
                    if (mainProgressListener.isCanceled()) {
                        fileToExportTo.delete();
                    } else {
                        ErrorUtilities.a(ex, "Failed to Export", Dialogs.DialogIcon.ERROR);
                    }
                }
                finally {
                    // Progress is always marked complete, whether the export succeeded, failed or
                    // was cancelled.
                    mainProgressListener.setProgress(1.0);
                }

                return null;
            }
        });
    }

    private void exportCsv(Map<String, GraphEntry> graphs, int decimalPlaces, BufferedWriter out, final ProgressListener progressListener, SequenceCharSequence refSeqToSkipGapsIn, SequenceCharSequence consensusToSkipGapsIn) throws IOException {
        // The header has "Position" and then one column per map key, in the LinkedHashMap's
        // insertion order from getGraphsByName.
        out.write("Position");
        for (Map.Entry<String, GraphEntry> graphEntry : graphs.entrySet()) {
            out.write("," + graphEntry.getKey());
        }
        out.write("\n");
        // Starting at -1 makes the first non-gap reference column position 0, which is printed as
        // 1.
        int referencePosition = -1;
        int numberOfColumns = manager.getColumnCount();
        for (int column=0; column < numberOfColumns; column++) {
            // Checking every 1000 columns keeps progress calls cheap; setProgress returning true
            // means the user cancelled.
            if (column % 1000 == 0) {
                if (progressListener.setProgress(column, numberOfColumns)) {
                    throw new IOException("Cancelled");
                }
            }

            // The reference position advances on every non-gap reference column, even one the
            // consensus check later skips. For reference "A-CG", columns 0, 2 and 3 are numbered
            // 1, 2 and 3.
            boolean isGap = refSeqToSkipGapsIn != null && refSeqToSkipGapsIn.isGap(column);
            if (isGap) {
                isGap = true;
            }
            else
            {
                referencePosition++;
            }
            if (consensusToSkipGapsIn != null && consensusToSkipGapsIn.isGap(column)) {
                isGap = true;
            }
            if (!isGap)
            {
                // Positions are 1-based: the reference position when reference gaps are skipped,
                // otherwise the column index.
                out.write("" + ((refSeqToSkipGapsIn != null ? referencePosition : column) + 1));
                for (Map.Entry<String, GraphEntry> graphEntry : graphs.entrySet()) {
                    GraphEntry entry = graphEntry.getValue();
                    SequenceGraph graph = entry.getGraph();

                    int length;
                    int graphSourceId = entry.getSequenceIndex();
                    // A negative sequence index marks a graph that spans all columns; otherwise
                    // its length is its own sequence's length.
                    if(graphSourceId < 0)
                    {
                        length = numberOfColumns;
                    }
                    else
                    {
                        length = manager.sequences.getLength(graphSourceId);
                    }

                    out.write(",");
                    // Columns past the graph's length, or with a null value, leave an empty field
                    // after the comma, which keeps later columns aligned.
                    Double value = column < length ? graph.getValue(column) : null;
                    if(value != null)
                    {
                        // The format pattern is built from the precision; 2 decimal places gives
                        // "%1.2f".
                        out.write(String.format("%1." + decimalPlaces + "f", value));
                    }
                }
                out.write("\n");
            }
        }
    }

    private void exportWig(Map<String, GraphEntry> graphs, int decimalPlaces, BufferedWriter out, final ProgressListener progressListener, SequenceCharSequence refSeqToSkipGapsIn, SequenceCharSequence consensusToSkipGapsIn) throws IOException {
        // WIG holds a single track; verifyOptionsAreValid rejects WIG when more than one graph is
        // selected.
        if (graphs.size() != 1) {
            throw new IllegalStateException();
        }
        GraphEntry graphEntry = graphs.entrySet().iterator().next().getValue();
        
        int selectedRef = manager.referenceSelection.getReferenceIndex();
        
        // The chrom name is the selected reference's name if there is one, otherwise the graph's
        // sequence name, otherwise the graph's own name. With fixedStep, start=1 and step=1, each
        // following line is the next position.
        out.write("fixedStep  chrom=" + (selectedRef >= 0 ? manager.sequenceNames.getName(selectedRef) : (graphEntry.getSequenceIndex() >= 0 ? manager.sequenceNames.getName(graphEntry.getSequenceIndex()) : graphEntry.getName())) + "  start=1  step=1\n");

        SequenceGraph graph = graphEntry.getGraph();

        int length;
        int graphSourceId = graphEntry.getSequenceIndex();
        if(graphSourceId < 0)
        {
            length = manager.getColumnCount();
        }
        else
        {
            // The length is clipped so no column beyond the alignment is read.
            length = Math.min(manager.sequences.getLength(graphSourceId), manager.getColumnCount());
        }

        for (int index=0; index < length; index++) {
            if (index % 1000 == 0) {
                if (progressListener.setProgress(index, length)) {
                    throw new IOException("Cancelled");
                }
            }
            boolean skip = refSeqToSkipGapsIn != null && refSeqToSkipGapsIn.isGap(index);
            if (!skip && consensusToSkipGapsIn != null && consensusToSkipGapsIn.isGap(index)) {
                skip = true;
            }
            // Skipped columns produce no line at all.
            if (!skip) {
                Double value = graph.getValue(index);
                // A null value still writes an empty line, keeping one line for each unskipped
                // position.
                if(value != null)
                {
                    out.write(String.format("%1." + decimalPlaces + "f", value));
                }
                out.write("\n");
            }
        }
    }

    public static GeneiousActionOptions getActionOptions() {
        // The action appears both in the Export main menu and in the toolbar's export popup.
        return new GeneiousActionOptions("Graphs...", "Export Graph(s)...").setSearchName("Export Graphs...").setMainMenuLocations(
                Arrays.asList(GeneiousActionOptions.MainMenu.Export, GeneiousActionOptions.MainMenu.ToolBar_Export_Other), 0.5).setToolbarName("Export Graphs")
                .setToolbarPopupName("Graphs...").setToolbarPopupPosition(0.3);
    }

    //Returns all exportableGraphs for the manager when returnNonExportableGraphsInstead is false, and non-exportable graphs when true
    private List<List<GraphEntry>> getExportableGraphs(SequenceViewerManager manager, boolean returnNonExportableGraphsInstead) {
        List<List<GraphEntry>> exportableGraphs = new ArrayList<List<GraphEntry>>();
        for (List<GraphEntry> graphList : manager.graphs.getGraphGroups()) {
            // Empty groups are dropped from both partitions. Only the first entry's hasValues
            // decides which partition a group joins.
            if (graphList.size() > 0 && (graphList.get(0).getGraph().hasValues() != returnNonExportableGraphsInstead)) {
                exportableGraphs.add(graphList);
            }
        }
        //sort by name
        Collections.sort(exportableGraphs, new Comparator<List<GraphEntry>>() {
            @Override
            public int compare(List<GraphEntry> entries, List<GraphEntry> entries2) {
                // Groups are sorted case-insensitively by their first entry's name, which sets the
                // checkbox order in the dialog.
                return entries.get(0).getName().compareToIgnoreCase(entries2.get(0).getName());
            }
        });
        return exportableGraphs;
    }

    /**
     * An option value whose name is the file extension passed to the save dialog, for example
     * ".csv".
     */
    private static class ExportGraphFormat extends Options.OptionValue {
        private ExportGraphFormat(String name, String label, String description) {
            super(name, label, description);
        }

        public String getFormatName() {
            return getName();
        }
    }

    private static final ExportGraphFormat csvFormat = new ExportGraphFormat(".csv", "CSV", "Comma separated values");
    private static final ExportGraphFormat wigFormat = new ExportGraphFormat(".wig", "WIG", "Wiggle Track Format");


    /**
     * graphOptions holds the exportable groups' checkboxes first and the non-exportable ones after
     * them. Index i therefore matches exportableGraphs.get(i) while i is less than that list's
     * size.
     */
    static class ExportGraphsOptions extends Options {
        public static final String EXPORT_PREFIX = "export_";
        private final SequenceViewerManager manager;
        private final List<List<GraphEntry>> exportableGraphs;
        final IntegerOption decimalPlaces;
        private final ComboBoxOption<ExportGraphFormat> format;
        /**
         * These stay null when there is no reference or consensus; the isNonGaps methods treat
         * null as unticked.
         */
        BooleanOption nonGapsInReferenceOption;
        BooleanOption nonGapsInConsensusOption;
        private List<BooleanOption> graphOptions = new ArrayList<BooleanOption>();

        private ExportGraphsOptions(SequenceViewerManager manager, List<List<GraphEntry>> exportableGraphs, List<List<GraphEntry>> nonExportableGraphs) {
            this.manager = manager;
            this.exportableGraphs = exportableGraphs;

            String infoText = "<html>Export numerical values of graphs to CSV or WIG format.";
            if (!nonExportableGraphs.isEmpty()) {
                infoText += "<br><br>Graphs which do not have a numerical value associated with each position are<br>not numerically exportable, but can be saved as an image from the File menu.";
            }
            infoText += "</html>";
            addLabel(infoText).setSpanningComponent(true);

            addDivider("Graphs To Export");
            for (List<GraphEntry> graphEntries : exportableGraphs) {
                GraphEntry graphEntry1 = graphEntries.get(0);
                String name = graphEntry1.getName();
                // Each checkbox is keyed by the prefix plus the graph name and starts ticked only
                // if the graph is visible.
                final BooleanOption exportOption = addBooleanOption(EXPORT_PREFIX + name, name, graphEntry1.isVisible());
                exportOption.setValue(graphEntry1.isVisible());
                this.graphOptions.add(exportOption);
            }
            for (List<GraphEntry> graphEntries : nonExportableGraphs) {
                GraphEntry graphEntry1 = graphEntries.get(0);
                String name = graphEntry1.getName();
                final BooleanOption exportOption = addBooleanOption(EXPORT_PREFIX + name, name + " (not numerically exportable)", false);
                exportOption.setValue(false);
                // These are disabled and false, and getSelectedGraphs relies on that, since their
                // indices lie past the end of exportableGraphs.
                exportOption.setEnabled(false);
                this.graphOptions.add(exportOption);
            }

            addDivider("Export Options");

            beginAlignHorizontally(null, false);
            // Defaults to 2 decimal places, allowed range 0 to 99.
            this.decimalPlaces = addIntegerOption("decimalPlaces", "Accuracy (decimal places):", 2, 0, 99);
            endAlignHorizontally();
            this.decimalPlaces.setDescription("The number of decimal places of accuracy to include in the exported value");

            beginAlignHorizontally(null, false);
            this.format = addComboBoxOption("format", "Format:", Arrays.asList(csvFormat, wigFormat), csvFormat);
            endAlignHorizontally();

            // The reference option is only offered if a reference exists when the dialog is built.
            if (manager.referenceSelection.hasReference()) {
                beginAlignHorizontally(null, false);
                this.nonGapsInReferenceOption = addBooleanOption("nonGapsInReferenceOnly", "Exclude columns where the reference sequence is a gap",  false);
                this.nonGapsInReferenceOption.setDescription("<html>Exclude columns in the " + (manager.isContig() ? "contig" : "alignment") + " that are a gap in the reference sequence.<br>" +
                        "For csv format, this means the values will also be numbered according to the reference sequence position.</html>");
                endAlignHorizontally();
            }

            if (manager.hasConsensus()) {
                beginAlignHorizontally(null, false);
                this.nonGapsInConsensusOption = addBooleanOption("nonGapsInConsensusOnly", "Exclude columns where the consensus sequence is a gap",  false);
                this.nonGapsInConsensusOption.setDescription("Exclude columns in the " + (manager.isContig() ? "contig" : "alignment") + " that are a gap in the consensus sequence.");
                endAlignHorizontally();
            }
        }

        @Override
        public String verifyOptionsAreValid() {
            if (getGraphsByName().isEmpty()) {
                return "You must select at least one graph to export";
            }

            // This counts map entries, not groups, so one selected group spanning several
            // sequences also fails for WIG.
            if (getGraphsByName().size() > 1 && this.format.getValue().equals(wigFormat)) {
                return "Wig format only supports exporting a single graph on a single sequence at a time";
            }

            return null;
        }

        public List<List<GraphEntry>> getSelectedGraphs() {
            List<List<GraphEntry>> result = new ArrayList<List<GraphEntry>>();
            // Iterates over every checkbox, relying on the disabled non-exportable ones never
            // being ticked.
            for (int i = 0; i < graphOptions.size(); i++) {
                if (graphOptions.get(i).getValue()) {
                    result.add(exportableGraphs.get(i));
                }
            }
            return result;
        }

        /**
         * A single-entry group is keyed by its graph name. A multi-entry group adds one key per
         * entry whose sequence index is below the sequence count, formatted "name - sequence
         * name". An equal key overwrites the earlier entry. The map keeps selection order, which
         * sets the CSV column order.
         */
        public Map<String, GraphEntry> getGraphsByName() {
            Map<String,GraphEntry> graphsByName = new LinkedHashMap<String, GraphEntry>();
            for (List<GraphEntry> graphEntries : getSelectedGraphs()) {
            	if (graphEntries.size() == 1) {
                    graphsByName.put(graphEntries.get(0).getName(), graphEntries.get(0));
            	}
            	else {
	            	for (GraphEntry graph : graphEntries) {
                        if (graph.getSequenceIndex() < manager.getSequenceCount()) {
                            graphsByName.put(graph.getName() + " - " + manager.sequenceNames.getName(graph.getSequenceIndex()), graph);
                        }
	            	}
            	}
            }
            return graphsByName;
        }

        public boolean isNonGapsInConsensusOnly() {
            return nonGapsInConsensusOption != null && nonGapsInConsensusOption.getValue();
        }

        public boolean isNonGapsInReferenceOnly() {
            return nonGapsInReferenceOption != null && nonGapsInReferenceOption.getValue();
        }

        /**
         * Presets the format combo to WIG, for example before the dialog is shown.
         */
        public void selectWigFormat() {
            this.format.setValue(wigFormat);
        }
    }
}
