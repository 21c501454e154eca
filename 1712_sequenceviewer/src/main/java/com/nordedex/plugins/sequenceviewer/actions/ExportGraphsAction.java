/*
 * Exports the numeric values of the viewer's graphs to a CSV or WIG file. actionPerformed splits
 * manager.graphs groups into exportable ones (with values) and non-exportable ones, shows
 * ExportGraphsOptions, and asks for a save file. The export then runs under
 * manager.sequenceLoader's progress runner. It first calculates any graphs not yet calculated,
 * then writes rows column by column. Columns can be skipped where the reference or consensus has a
 * gap. The checkbox list in the options holds exportable groups first, in the same order as
 * exportableGraphs, and the selection code relies on that order.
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
import com.nordedex.plugins.sequenceviewer.AnnotationGraph;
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

    /**
     * A combo-box choice whose option name is handed to the save-file chooser as the file
     * extension.
     */
    private static class ExportGraphFormat extends Options.OptionValue {
        private ExportGraphFormat(String value, String label, String description) {
            super(value, label, description);
        }

        public String getExtension() {
            return getName();
        }
    }


    /**
     * These two instances are the only entries offered in the format combo, and the export picks
     * its writer by comparing against them with equals.
     */
    private static final ExportGraphFormat csvFormat = new ExportGraphFormat(".csv", "CSV", "Comma separated values");
    private static final ExportGraphFormat wigFormat = new ExportGraphFormat(".wig", "WIG", "Wiggle Track Format");

    public ExportGraphsAction(SequenceViewerManager manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        ExportGraphsOptions options = getExportGraphsOptions();
        // Null means nothing was exportable and the user has already been told, so there is
        // nothing more to do.
        if(options == null) {
            return;
        }
        if(Dialogs.showOptionsDialog(options, "Export Graph(s)", true, manager.getViewComponent())) {
            doExport(options);
        }
    }

    ExportGraphsOptions getExportGraphsOptions() {
        List<List<AnnotationGraph>> exportableGraphs = getExportableGraphs(manager, false);
        List<List<AnnotationGraph>> nonExportableGraphs = getExportableGraphs(manager, true);
        // The non-exportable list is still gathered so they can appear as disabled entries, but
        // only an empty exportable list stops the action.
        if(exportableGraphs.isEmpty()) {
            Dialogs.showMessageDialog("None of the graphs on " + (manager.getDocumentCount() == 1 ? "this document" : "these documents") + " are exportable.");
            return null;
        }

        return new ExportGraphsOptions(manager, exportableGraphs, nonExportableGraphs);
    }
    
    void doExport(ExportGraphsOptions options) {
        List<List<AnnotationGraph>> graphsToExport = options.getSelectedGraphs();
        String name;
        // The default file name counts groups, not per-sequence graphs: one group uses its first
        // graph's name, and three groups give "3 graphs".
        if(graphsToExport.size() == 1) {
            name = graphsToExport.get(0).get(0).getName();
        } else {
            name = graphsToExport.size() + " graphs";
        }
        File file = FileUtilities.getUserSelectedSaveFile("Export", "Export " + name, name, ((ExportGraphFormat)options.formatOption.getValue()).getExtension());
        // A null file means the user cancelled the chooser, so no export is started.
        if(file != null) {
            doExport(options, file);
        }
    }
    
    void doExport(final ExportGraphsOptions options, final File fileToExportTo) {
        manager.sequenceLoader.runWithProgress("Exporting", true, true, new RunnableWithProgress() {
            public Object run(ProgressListener mainProgressListener) {


                // Reads the dialog's format and graph choices inside the background task; the map
                // keys later become the CSV header names.
                ExportGraphFormat format = (ExportGraphFormat)options.formatOption.getValue();

                Map<String, AnnotationGraph> graphsToExport = options.getSelectedGraphMap();

                BufferedWriter writer = null;
                try {
                    int decimalPlaces = options.decimalPlacesOption.getValue();
                    // Null means no reference gap filtering, either because the option is off or
                    // because there is no reference.
                    SequenceCharSequence refSeqToSkipGapsIn = options.isNonGapsInReferenceOnly() && manager.referenceSequence.isPresent() ? manager.residues.getCharSequence(manager.referenceSequence.getIndex()) : null;
                    SequenceCharSequence consensusToSkipGapsIn = null;
                    ProgressListener progressListener = mainProgressListener;
                    // The consensus is calculated under a wrapped listener, so its progress and
                    // cancellation feed into the same chain used by the export.
                    if(options.isNonGapsInConsensusOnly()) {
                        progressListener = manager.consensus.wrapListener(progressListener);
                        consensusToSkipGapsIn = manager.consensus.getConsensusSequence(true);
                    }
                    writer = new BufferedWriter(new FileWriter(fileToExportTo));
                    // Counts the graphs still to calculate, so the calculation phase can be split
                    // into that many equal subtasks.
                    int uncalculated = 0;
                    for(AnnotationGraph graph : graphsToExport.values()) {
                        if(!graph.isCalculated()) {
                            uncalculated++;
                        }
                    }
                    // Perform any pending background calculations before the export reads the values
                    if(uncalculated > 0) {
                        // Progress is split in two halves, calculation then writing, and the first
                        // half is split again per uncalculated graph. With 2 uncalculated graphs,
                        // each takes a quarter of the whole bar.
                        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
                        progressListener = compositeProgressListener;
                        CompositeProgressListener calculationAndFormattingProgressListener = new CompositeProgressListener(compositeProgressListener, uncalculated);
                        for(AnnotationGraph graph : graphsToExport.values()) {
                            if(graph.isCalculated()) {
                                continue;
                            }
                            calculationAndFormattingProgressListener.beginSubtask();
                            graph.getGraph().performBackgroundCalculations(calculationAndFormattingProgressListener);
                            if(calculationAndFormattingProgressListener.isCanceled()) {
                                // Cancellation is raised as an IOException so the catch below
                                // closes the writer and deletes the partial file.
                                throw new IOException("Cancelled");
                            }
                        }
                        // Moves to the writing half; progressListener now points at the composite,
                        // so the writers report into that second subtask.
                        compositeProgressListener.beginNextSubtask();
                    }
                    if(format.equals(csvFormat)) {
                        exportCsv(graphsToExport, decimalPlaces, writer, progressListener, refSeqToSkipGapsIn, consensusToSkipGapsIn);
                    } else if(format.equals(wigFormat)) {
                        exportWig(graphsToExport, decimalPlaces, writer, progressListener, refSeqToSkipGapsIn, consensusToSkipGapsIn);
                    } else{
                        // Reached only if the combo held a format other than the two static ones.
                        throw new IllegalStateException();
                    }
                    // Closing flushes the BufferedWriter; without it the tail of the file could be
                    // lost.
                    writer.close();
                } catch(IOException e) {
                    // The writer may still be null if the FileWriter failed to open; attemptClose
                    // is given it either way.
                    GeneralUtilities.attemptClose(writer);
                    mainProgressListener.setProgress(1.0);
                    // A cancelled export is not treated as an error: the partly written file is
                    // removed and no dialog is shown.
                    if(mainProgressListener.isCanceled()) {
                        fileToExportTo.delete();
                        return null;
                    }
                    ErrorUtilities.a(e, "Failed to Export", Dialogs.DialogIcon.ERROR);
                } finally {
                    // Runs on success, failure and cancel alike, so the progress display always
                    // ends at complete.
                    mainProgressListener.setProgress(1.0);
                }
                return null;
            }
        });
    }
    
    /**
     * Writes a header of Position followed by one column per map key, then one row per kept
     * column. Each row holds the one-based position and then one comma-separated value per graph;
     * a cell is left empty where a graph has no value.
     */
    private void exportCsv(Map<String, AnnotationGraph> graphs, int decimalPlaces, BufferedWriter out, ProgressListener progressListener, SequenceCharSequence refSeqToSkipGapsIn, SequenceCharSequence consensusToSkipGapsIn) throws IOException {
        out.write("Position");
        for(Map.Entry<String, AnnotationGraph> nameAndGraph : graphs.entrySet()) {
            String name = nameAndGraph.getKey();
            out.write(","+name);
        }
        out.write("\n");

        // Starts at -1 so the first non-gap reference column becomes 0, which is printed as
        // position 1.
        int positionWithoutGaps = -1;

        int maxLength = manager.getMaxLength();

        for(int i = 0; i<maxLength; i++) {
            // Progress is checked every 1000 columns; a true return from setProgress signals
            // cancellation.
            if (i % 1000 == 0 && progressListener.setProgress(i, maxLength)) {
                throw new IOException("Cancelled");
            }
            boolean isGap = false;
            // A reference gap does not advance the reference counter, but a column skipped only
            // for a consensus gap still does. With reference "AC-G", column 2 is skipped and
            // column 3 is printed as position 3.
            if(refSeqToSkipGapsIn != null && refSeqToSkipGapsIn.isGap(i)) {
                isGap = true;
            } else {
                positionWithoutGaps++;
            }
            if(consensusToSkipGapsIn != null && consensusToSkipGapsIn.isGap(i)) {
                isGap = true;
            }
            if(isGap) {
                continue;
            }

            // Rows are numbered by reference position when reference filtering is on, and by
            // alignment column otherwise, always one-based.
            int displayedPosition = (refSeqToSkipGapsIn != null ? positionWithoutGaps : i);
            out.write(""+(displayedPosition+1));
            for(Map.Entry<String, AnnotationGraph> nameAndGraph : graphs.entrySet()) {
                AnnotationGraph annotationGraph = nameAndGraph.getValue();
                SequenceGraph graph = annotationGraph.getGraph();

                int docIndex = annotationGraph.getDocumentIndex();
                int graphLengh;
                // A negative document index has no single sequence, so the whole maxLength is
                // taken as the graph's length.
                if(docIndex < 0) {
                    graphLengh = maxLength;
                } else {
                    graphLengh = manager.residues.getSequenceLength(docIndex); 
                }
                // The comma is written before the value check so empty cells keep the columns
                // aligned.
                out.write(",");
                // Columns past the end of a shorter sequence are never passed to getValue and give
                // an empty cell.
                Double num = i < graphLengh ? graph.getValue(i) : null;

                if(num != null) {
                    // With decimalPlaces 2 the pattern is "%1.2f", so 0.5 is written as 0.50.
                    out.write(String.format("%1."+decimalPlaces+"f", num));
                }
            }
            out.write("\n");
        }
    }

    private void exportWig(Map<String, AnnotationGraph> graphs, int decimalPlaces, BufferedWriter out, ProgressListener progressListener, SequenceCharSequence refSeqToSkipGapsIn, SequenceCharSequence consensusToSkipGapsIn) throws IOException {
        // WIG holds one track; verifyOptionsAreValid rejects WIG when the selected map has more
        // than one entry.
        if(graphs.size() != 1) {
            throw new IllegalStateException();
        }
        AnnotationGraph annotationGraph = graphs.entrySet().iterator().next().getValue();
        int refIndex = manager.referenceSequence.getIndex();
        // The chrom name is the reference sequence's name if there is one, otherwise the graph's
        // own sequence name, otherwise the graph's name.
        String chromName = refIndex >= 0 ? manager.names.getSequenceName(refIndex) : (annotationGraph.getDocumentIndex() >= 0 ? manager.names.getSequenceName(annotationGraph.getDocumentIndex()) : annotationGraph.getName());
        // fixedStep with start=1 and step=1 means each following line is the value for the next
        // position, starting at 1.
        out.write("fixedStep  chrom="+chromName+"  start=1  step=1\n");
        SequenceGraph graph = annotationGraph.getGraph();

        int docIndex = annotationGraph.getDocumentIndex();
        int length;
        if(docIndex < 0) {
            length = manager.getMaxLength();
        } else {
            // Capped at maxLength so no column past the viewer's longest sequence is read.
            length = Math.min(manager.residues.getSequenceLength(docIndex), manager.getMaxLength());
        }
        for(int i = 0; i < length; i++) {
            if(i % 1000 == 0) {
                if(progressListener.setProgress(i, length)) {
                    throw new IOException("Cancelled");
                }
            }
            // Gap columns write no line at all, while a null value still writes an empty line.
            if((refSeqToSkipGapsIn != null && refSeqToSkipGapsIn.isGap(i)) || (consensusToSkipGapsIn != null && consensusToSkipGapsIn.isGap(i))) {
                continue;
            }
            Double value = graph.getValue(i);
            if(value != null) {
                out.write(String.format("%1."+decimalPlaces+"f", value));
            }
            out.write("\n");
        }
    }

    /**
     * Appears as Graph(s)... under the Export main menu, with no menu weight given.
     */
    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Graph(s)...")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export);
    }

    /**
     * @param manager The instance used to retrieve graphs
     * @param nonExportable If true get not exportable graphs, otherwise get exportable graphs
     * @return A list of lists. Each inner list is a list of AnnotationGraphs that hold the same SequenceGraph objects, but apply to different sequences.
     */
    private List<List<AnnotationGraph>> getExportableGraphs(SequenceViewerManager manager, boolean nonExportable) {
        // Keeps the order of manager.graphs only until the sort below.
        List<List<AnnotationGraph>> exportableGraphs = new ArrayList<List<AnnotationGraph>>();
        for(List<AnnotationGraph> group : manager.graphs.getGroups()) {
            // Empty groups are dropped. A group counts as exportable when its first graph
            // hasValues(), and the flag flips which side is kept.
            if(group.size() > 0 && group.get(0).getGraph().hasValues() != nonExportable) {
                exportableGraphs.add(group);
            }
        }
        // A case-insensitive sort on each group's first graph name; this order becomes the
        // checkbox order and the index used by getSelectedGraphs.
        Collections.sort(exportableGraphs, new Comparator() {
            public int compare(Object o, Object o1) {
                List<AnnotationGraph> y = (List<AnnotationGraph>)o1;
                List<AnnotationGraph> x = (List<AnnotationGraph>)o;

                return x.get(0).getName().compareToIgnoreCase(y.get(0).getName());
            }
        });
        return exportableGraphs;
    }

    
    /**
     * Dialog model for the export. It builds one checkbox per graph group, a decimal places field
     * and a format combo. Reference and consensus gap options are added only when they apply.
     */
    static class ExportGraphsOptions extends Options {
        /**
         * Prefixed to each graph name to form the checkbox option keys.
         */
        public static final String exportPrefix = "export_";
        private final SequenceViewerManager manager;
        private final List<List<AnnotationGraph>> exportableGraphs;
        final IntegerOption decimalPlacesOption;
        private final ComboBoxOption<ExportGraphFormat> formatOption;
        /**
         * Null when no reference is present; read only through isNonGapsInReferenceOnly.
         */
        BooleanOption nonGapsInReferenceOption;
        /**
         * Null unless the manager is an alignment; read only through isNonGapsInConsensusOnly.
         */
        BooleanOption nonGapsInConsensusOption;
        /**
         * Index i matches exportableGraphs index i for the exportable part; the disabled
         * non-exportable entries follow after it.
         */
        private List<BooleanOption> graphOptions = new ArrayList<BooleanOption>();

        private ExportGraphsOptions(final SequenceViewerManager manager, List<List<AnnotationGraph>> exportableGraphs, List<List<AnnotationGraph>> nonExportableGraphs) {
            this.manager = manager;
            this.exportableGraphs = exportableGraphs;
            String intro = "<html>Export numerical values of graphs to CSV or WIG format.";
            // The note about non-exportable graphs is shown only when some exist.
            if(!nonExportableGraphs.isEmpty()) {
                intro += "<br><br>Graphs which do not have a numerical value associated with each position are<br>not numerically exportable, but can be saved as an image from the File menu.";
            }
            addLabel(intro + "</html>").setSpanningComponent(true);


            addDivider("Graphs To Export");

            for(List<AnnotationGraph> group : exportableGraphs) {
                AnnotationGraph firstGraph = group.get(0);
                String name = firstGraph.getName();
                BooleanOption document = addBooleanOption(exportPrefix+name, name, firstGraph.isDefaultSelected());
                // The graph's default selection is also set as the current value, beyond passing
                // it as the option default.
                document.setValue(firstGraph.isDefaultSelected());
                graphOptions.add(document);
            }
            for(List<AnnotationGraph> group : nonExportableGraphs) {
                String name = group.get(0).getName();
                // These entries are forced unchecked and disabled, so the index loop in
                // getSelectedGraphs only selects entries that have a matching exportableGraphs
                // element.
                BooleanOption graph = addBooleanOption(exportPrefix+name, name+" (not numerically exportable)", false);
                graph.setValue(false);
                graph.setEnabled(false);
                graphOptions.add(graph);
            }

            addDivider("Export Options");

            beginAlignHorizontally(null, false);
            // Default 2, allowed range 0 to 99, fed straight into the %f precision.
            decimalPlacesOption = addIntegerOption("decimalPlaces", "Accuracy (decimal places):", 2, 0, 99);
            endAlignHorizontally();
            decimalPlacesOption.setDescription("The number of decimal places of accuracy to include in the exported value");

            beginAlignHorizontally(null, false);
            formatOption = addComboBoxOption("format", "Format:", Arrays.asList(csvFormat, wigFormat), csvFormat);
            endAlignHorizontally();

            // The reference option exists only when a reference is present.
            if(manager.referenceSequence.isPresent()) {
                beginAlignHorizontally(null, false);
                nonGapsInReferenceOption = addBooleanOption("nonGapsInReferenceOnly", "Exclude columns where the reference sequence is a gap", false);
                nonGapsInReferenceOption.setDescription("<html>Exclude columns in the "+(manager.isContig() ? "contig" : "alignment")+" that are a gap in the reference sequence.<br>" +
                        "For csv format, this means the values will also be numbered according to the reference sequence position.</html>");
                endAlignHorizontally();
            }
            // The consensus option exists only for alignments; its label says contig or alignment
            // according to isContig().
            if(manager.isAlignment()) {
                beginAlignHorizontally(null, false);
                nonGapsInConsensusOption = addBooleanOption("nonGapsInConsensusOnly", "Exclude columns where the consensus sequence is a gap", false);
                nonGapsInConsensusOption.setDescription("Exclude columns in the "+(manager.isContig() ? "contig" : "alignment")+" that are a gap in the consensus sequence.");
                endAlignHorizontally();    
            }

        }

        public String verifyOptionsAreValid() {
            // Returns an error message that blocks the dialog, or null when the choices are valid.
            if(getSelectedGraphMap().isEmpty()) {
                return "You must select at least one graph to export";
            }
            // Counts map entries, not groups, so a single group spread over two sequences counts
            // as 2 and is also rejected for WIG.
            if(getSelectedGraphMap().size() > 1) {
                ExportGraphFormat selectedFormat = formatOption.getValue();
                if(selectedFormat.equals(wigFormat)) {
                    return "Wig format only supports exporting a single graph on a single sequence at a time";
                }
            }
            return null;
        }

        public List<List<AnnotationGraph>> getSelectedGraphs() {
            List<List<AnnotationGraph>> graphs = new ArrayList<List<AnnotationGraph>>();
            // Loops over every checkbox, but only exportable entries can be checked, so i stays
            // within exportableGraphs.
            for(int i = 0; i < graphOptions.size(); i++) {
                if(graphOptions.get(i).getValue()) {
                    graphs.add(exportableGraphs.get(i));
                }
            }
            return graphs;
        }

        /**
         * A single-graph group is keyed by its name; a multi-graph group gets one key per
         * sequence, as "name - sequence name". LinkedHashMap keeps that order for the CSV columns,
         * and an equal key replaces the earlier entry.
         */
        public Map<String, AnnotationGraph> getSelectedGraphMap() {
            Map<String, AnnotationGraph> selectedGraphs = new LinkedHashMap<String, AnnotationGraph>();
            for(List<AnnotationGraph> selectedGraph : getSelectedGraphs()) {
                if(selectedGraph.size() == 1) {
                    selectedGraphs.put(selectedGraph.get(0).getName(), selectedGraph.get(0));
                } else {
                    for(AnnotationGraph graph : selectedGraph) {
                        selectedGraphs.put(graph.getName() + " - " + manager.names.getSequenceName(graph.getDocumentIndex()), graph);
                    }
                }
            }
            return selectedGraphs;
        }

        public boolean isNonGapsInConsensusOnly() {
            // False when the option was never created, so a non-alignment never filters by
            // consensus.
            return nonGapsInConsensusOption != null && nonGapsInConsensusOption.getValue();
        }

        public boolean isNonGapsInReferenceOnly() {
            // False when no reference existed at dialog time.
            return nonGapsInReferenceOption != null && nonGapsInReferenceOption.getValue();
        }

        /**
         * Changes only the combo; validation still rejects WIG if more than one graph entry is
         * selected.
         */
        public void selectWigFormat() {
            formatOption.setValue(wigFormat);
        }
    }
    
}
