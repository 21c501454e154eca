/*
 * Shows a volcano plot for one document, with one point per "Expression Difference" annotation.
 * The constructor groups qualifying tracks by name, with one slot per sequence, and offers the
 * names in a combo box. Choosing a name collects that track's annotations and computes ranges in
 * PlotStatistics. buildPoints then turns them into points: x is the log2 ratio, clamped when
 * extreme, and y is -log10 of the p-value. An advanced-options dialog drives the reference lines
 * and colours. Selection flows both ways: incoming selections are highlighted, and clicks on the
 * plot are sent out as annotation selections.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.components.ScatterplotPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.expressionAnalysis.ExpressionDifferenceMath;
import com.nordedex.utilities.bk;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class VolcanoPlotViewer extends DocumentViewer {
    /**
     * Cached so log2 is one division: log2(8) = 2.079/0.693 = 3.
     */
    private static double LN2 = Math.log(2);

    static double log2(double val) {
        return Math.log(val) / LN2;
    }

    /**
     * trackIndex is the track's position in its sequence's track list; it is passed into each
     * AnnotationInfo so a point can be traced back to its track.
     */
    private static class TrackEntry {
        int trackIndex;
        SequenceTrack track;

        public TrackEntry(int trackIndex, SequenceTrack track) {
            this.trackIndex = trackIndex;
            this.track = track;
        }
    }

    /**
     * Dark grey with alpha 128 of 255, so the points are half-transparent.
     */
    private static final Color DEFAULT_POINT_COLOR = new Color(64, 64, 64, 128);

    private final VolcanoPlotAdvancedOptions advancedOptions = new VolcanoPlotAdvancedOptions();
    /**
     * Starts empty and is replaced by incoming selections and by clicks on the plot; updatePlot
     * reapplies it when an existing panel gets new data.
     */
    private List<SequenceSelection.SelectedAnnotation> selectedAnnotations = Collections.emptyList();
    private ExpressionPlotPanel plotPanel;

    /**
     * Stays null when no track qualifies; getActionProvider checks tracksByName before touching
     * it.
     */
    private Options options = null;
    /**
     * Keys are track names in first-seen order; each list holds one slot per sequence index.
     */
    private Map<String, List<TrackEntry>> tracksByName;
    private bk preferences;

    public VolcanoPlotViewer(AnnotatedPluginDocument[] documents) {

        // Any count other than one document leaves the map empty. The constructor then returns at
        // the emptiness check, and preferences stays null.
        if (documents.length != 1) {
            tracksByName = Collections.emptyMap();
        } else {
            preferences = new bk("VolcanoPlot", documents);

            tracksByName = new LinkedHashMap<>();

            List<? extends SequenceDocument> sequences;
            AnnotatedPluginDocument apd = documents[0];
            PluginDocument document = apd.getDocumentOrNull();
            if (document != null && document instanceof NucleotideSequenceDocument) {
                sequences = Collections.singletonList((NucleotideSequenceDocument)document);
            } else if (document instanceof SequenceListDocument) {
                SequenceListDocument listDoc = (SequenceListDocument)document;
                sequences = listDoc.getNucleotideSequences();
                // If the list's summary reports no "Expression Difference" annotations, the
                // constructor returns here with an empty map, so no options or panel are built.
                if(sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
                    if (summary != null && summary.getNumberOfAnnotationsOfType("Expression Difference") == 0) {
                        return;
                    }
                }
            } else {
                sequences = Collections.emptyList();
            }

            for (int sequenceIndex = 0; sequenceIndex < sequences.size(); sequenceIndex++) {
                SequenceDocument sequence = sequences.get(sequenceIndex);
                // Sequences without a track manager contribute nothing.
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
                if(trackManager != null) {
                    List<SequenceTrack> tracks = trackManager.getTracks();
                    for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
                        SequenceTrack track = tracks.get(trackIndex);
                        // The count check skips tracks before their annotations are scanned.
                        if (track.getSequenceAnnotationTypeCount("Expression Difference") < 1) {
                            continue;
                        }
                        if (hasExpressionDifferences(track)) {
                            // Tracks with the same name in different sequences share one list; the
                            // key order decides the combo box order.
                            List<TrackEntry> entries = tracksByName.computeIfAbsent(track.getName(), name -> new ArrayList<>(sequences.size()));
                            // One slot per sequence; sequences without this track stay null
                            if (entries.isEmpty()) {
                                for (int i = 0; i < sequences.size(); i++) {
                                    entries.add(null);
                                }
                            }
                            // Example: with two sequences where only the second has track "A", the
                            // list for "A" is [null, entry]. A second same-named track in one
                            // sequence overwrites the first.
                            entries.set(sequenceIndex, new TrackEntry(trackIndex, track));
                        }
                    }
                }
            }
        }
        if (tracksByName.isEmpty()) {
            return;
        }

        options = new Options(this.getClass());
        options.beginAlignHorizontally("", false);
        List<Options.OptionValue> trackOptions = tracksByName.keySet().stream().map(s -> new Options.OptionValue(s, s)).collect(Collectors.toList());
        // The default choice is the last track name found.
        Options.ComboBoxOption<Options.OptionValue> trackOption = options.addComboBoxOption("trackOption", "Select track:", trackOptions, trackOptions.get(trackOptions.size() - 1));
        trackOption.addChangeListener(() -> {
            String selected = trackOption.getValueAsString();
            updatePlot(selected, getPlotPoints(selected));
            // Each change of track saves all option values under "options" in preferences.
            preferences.a(options.valuesToXML("options"), "options");
        });
        Options.ButtonOption advanced = options.addButtonOption("advancedOptions", "", "Advanced...");
        advanced.addActionListener(e -> {
            // An XML round-trip snapshots the current values, so a cancelled dialog can restore
            // them; the reference lines are redrawn either way.
            VolcanoPlotAdvancedOptions tempOptions = new VolcanoPlotAdvancedOptions();
            tempOptions.valuesFromXML(advancedOptions.valuesToXML("x"));
            boolean ok = Dialogs.showOptionsDialog(advancedOptions, "Advanced Plotting Options", true);
            if (!ok) {
                advancedOptions.valuesFromXML(tempOptions.valuesToXML("x"));
            }
            updateReferenceLines();
        });
        // An empty label that fills the remaining horizontal space of the row.
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        final String selected = trackOptions.get(trackOptions.size() - 1).getName();
        // This first call creates plotPanel, so it must happen before the listener below can call
        // updateReferenceLines.
        updatePlot(selected, getPlotPoints(selected));

        advancedOptions.addChangeListener(this::updateReferenceLines);

        // Saved options from an earlier session are applied last, over the defaults set above.
        Element optionsElement = preferences.a("options");
        if(optionsElement != null) {
            options.valuesFromXML(optionsElement);
        }
    }

    /**
     * Returns true at the first annotation that has a log2 ratio and either an adjusted or a raw
     * p-value, and false if none does.
     */
    private boolean hasExpressionDifferences(SequenceTrack track) {
        List<SequenceAnnotation> annotations = track.getSequenceAnnotationsOfType("Expression Difference", ProgressListener.EMPTY);
        for (SequenceAnnotation annotation : annotations) {
            if(!annotation.getQualifierValue("Differential Expression Log2 Ratio").isEmpty()
                    && (!annotation.getQualifierValue("Differential Expression Adjusted p-value").isEmpty() || !annotation.getQualifierValue("Differential Expression p-value").isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name must be a key of tracksByName, as every combo box entry is. Empty slots are
     * skipped. Each annotation's sequence position i and list position j are recorded so a point
     * can select it again.
     */
    private List<ExpressionPlotPanel.AnnotationInfo> getPlotPoints(String selectedOptionValue) {
        List<ExpressionPlotPanel.AnnotationInfo> points = new LinkedList<>();
        List<TrackEntry> entries = tracksByName.get(selectedOptionValue);
        for (int i = 0; i < entries.size(); i++) {
            if(entries.get(i) == null) {
                continue;
            }
            SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(i, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
            TrackEntry entry = entries.get(i);
            List<SequenceAnnotation> annotations = entry.track.getSequenceAnnotationsOfType("Expression Difference", ProgressListener.EMPTY);
            for (int j=0; j<annotations.size(); j++) {
                SequenceAnnotation annotation = annotations.get(j);
                points.add(new ExpressionPlotPanel.AnnotationInfo(annotation, sequenceIndex, entry.trackIndex, j));
            }
        }
        return points;
    }

    /**
     * One pass over the annotations that fixes the axis ranges, the p-value kind and the clip
     * limit before any point is built.
     */
    static class PlotStatistics {
        double minPositiveP = 1;
        /**
         * Both bounds start at 0, so the range always includes zero. A value below a minimum of 0
         * or less can never exceed a maximum of 0 or more, which makes the else-if below safe.
         */
        double minLogRatio = 0;
        double maxLogRatio = 0;
        /**
         * Becomes false for good at the first point without an adjusted p-value; later points, and
         * buildPoints for every point, then read the raw p-value.
         */
        boolean useAdjusted = true;
        /**
         * Holds only the result of the latest toNegLog10P or clampValue call.
         */
        boolean clipped = false;
        int clipLimit = 0;
        /**
         * Set when any log2 ratio has magnitude of at least 1e6, including infinities, or any
         * p-value is zero or below.
         */
        boolean hasOutliers;

        public PlotStatistics(List<ExpressionPlotPanel.AnnotationInfo> annotations) {
            hasOutliers = false;
            for (ExpressionPlotPanel.AnnotationInfo point : annotations) {
                String log2Ratio = point.getQualifierValue2("Differential Expression Log2 Ratio");
                String adjustedPValue = useAdjusted ? point.getQualifierValue2("Differential Expression Adjusted p-value") : "";
                if(adjustedPValue.isEmpty()) {
                    useAdjusted = false;
                    adjustedPValue = point.getQualifierValue2("Differential Expression p-value");
                }
                // "NA" and empty values are skipped; any other text that is not a number makes
                // parseDouble throw.
                if (!log2Ratio.isEmpty() && !log2Ratio.equals("NA")) {
                    double value = Double.parseDouble(log2Ratio);
                    if (Math.abs(value) < 1e6) {
                        if(value < minLogRatio) {
                            minLogRatio = value;
                        } else if(value > maxLogRatio) {
                            maxLogRatio = value;
                        }
                    } else {
                        hasOutliers = true;
                    }
                }
                if(!adjustedPValue.isEmpty() && !adjustedPValue.equals("NA")) {
                    double val = Double.parseDouble(adjustedPValue);
                    if(val > 0) {
                        minPositiveP = Math.min(minPositiveP, val);
                    } else {
                        hasOutliers = true;
                    }
                }
            }
        }

        /**
         * Returns log10(p), not its negation: p = 0.001 gives -3, and buildPoints flips the sign.
         * When p is zero or below it returns -getPrecision() and marks the value as clipped. With
         * assertions off, negative values take that branch too.
         */
        public double toNegLog10P(String pValue) {
            clipped = false;
            double value = Double.parseDouble(pValue);
            assert value >= 0;
            if(value <= 0) {
                clipped = true;
                return -ExpressionDifferenceMath.FoldChangeResult.getPrecision();
            }
            return Math.log10(value);
        }

        public double clampValue(String log2Ratio) {
            clipped = false;
            double ratio = Double.parseDouble(log2Ratio);
            // The limit is computed once, on first use. Example: min -4.2 and max 7.6 give
            // round(7.6 + 10) = 18, so extreme ratios plot at ±18. Without outliers no ratio of
            // 1e6 or more was seen, so the limit of 0 is never applied.
            if(hasOutliers && clipLimit == 0) {
                // Find a limit above the max (non-outlier) value
                clipLimit = (int) Math.round(Math.max(maxLogRatio, -minLogRatio) + 10);
            }
            if(ratio <= -1e6) {
                ratio = -clipLimit;
                clipped = true;
            } else if(ratio >= 1e6) {
                ratio = clipLimit;
                clipped = true;
            }
            return ratio;
        }

        /**
         * Callers must read this right after each conversion, because the next call resets it.
         */
        public boolean isClipped() {
            return clipped;
        }
    }

    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element message, String senderViewId, boolean senderHasFocus) {
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String senderViewId) {
                // The selection is stored even before the panel exists; true is returned only when
                // it could be shown.
                VolcanoPlotViewer.this.selectedAnnotations = selection.getAnnotations();
                if(plotPanel != null) {
                    plotPanel.setSelectedAnnotations(VolcanoPlotViewer.this.selectedAnnotations);
                    return true;
                }
                return false;
            }
        };
    }

    static List<ScatterplotPanel.d> buildPoints(List<ExpressionPlotPanel.AnnotationInfo> annotations, PlotStatistics stats) {
        List<ScatterplotPanel.d> points = new ArrayList<>();
        for (ExpressionPlotPanel.AnnotationInfo point : annotations) {
            String log2Ratio = point.getQualifierValue2("Differential Expression Log2 Ratio");
            String adjPValue = point.getQualifierValue2(stats.useAdjusted ? "Differential Expression Adjusted p-value" : "Differential Expression p-value");
            // Points missing a ratio or the chosen p-value, or holding "NA" in either, are left
            // off the plot.
            if (!log2Ratio.isEmpty() && !adjPValue.isEmpty() && !log2Ratio.equals("NA") && !adjPValue.equals("NA")) {
                double negLog10AdjP = stats.toNegLog10P(adjPValue);
                // The flag is read before clampValue resets it, then OR-ed with the ratio's flag.
                // Example: ratio 2.5 and p 0.01 plot at (2.5, 2) with no clipping.
                boolean clipped = stats.isClipped();
                double ratio = stats.clampValue(log2Ratio);
                clipped |= stats.isClipped();
                ExpressionPlotPanel.AnnotationPoint plotPoint = new ExpressionPlotPanel.AnnotationPoint(ratio, -negLog10AdjP, DEFAULT_POINT_COLOR, point, 3.0);
                plotPoint.c(clipped);
                points.add(plotPoint);
            }
        }
        return points;
    }

    private void updatePlot(String track, List<ExpressionPlotPanel.AnnotationInfo> plotPoints) {
        PlotStatistics stats = new PlotStatistics(plotPoints);
        boolean useAdjustedP = stats.useAdjusted;

        List<ScatterplotPanel.d> points = buildPoints(plotPoints, stats);

        // Statistics are rebuilt for every track. The maximum display value is the clip limit,
        // which is 0 when there are no outliers.
        advancedOptions.setClippedVisible(stats.hasOutliers);
        advancedOptions.setMaxDisplayValue(stats.clipLimit);

        String yAxisLabel = String.format("Absolute confidence (-Log10 %sp-value)", useAdjustedP ? "Adjusted " : "");
        // The first call builds the panel, wires click selection and outgoing selection messages,
        // restores the advanced preferences and draws the reference lines. Later calls only swap
        // the data and reapply the stored selection.
        if(plotPanel == null) {
            plotPanel = new ExpressionPlotPanel(points, "Volcano plot for " + track, "Log2 Ratio (Fold Change)", yAxisLabel, false);
            plotPanel.setRadiusProportionForMouseClick(2);
            plotPanel.addMouseClickListener();
            plotPanel.setPlotChangeListener(plotChange -> {
                selectedAnnotations = plotPanel.getSelectedAnnotations();
                getOutgoingMessageHandler().setSequenceSelection(SequenceSelection.forAnnotations(selectedAnnotations), "VolcanoPlot");
            });
            advancedOptions.restorePreferences();
            updateReferenceLines();
        } else {
            plotPanel.setPlotData(points, "Volcano plot for " + track, "Log2 Ratio (Fold Change)", yAxisLabel, false);
            plotPanel.setRadiusProportionForMouseClick(2);
            plotPanel.setSelectedAnnotations(selectedAnnotations);
        }
    }

    /**
     * Requires plotPanel, so it runs only after the first updatePlot.
     */
    private void updateReferenceLines() {
        plotPanel.setShowZeroVLine(advancedOptions.isShowZeroLine());
        plotPanel.setShowHLine(advancedOptions.isShowHorizontalLine());
        if (advancedOptions.isShowHorizontalLine()) {
            // A threshold of 0.05 draws the line at -log10(0.05) ≈ 1.301.
            plotPanel.setHLinePosition(-Math.log10(advancedOptions.getPValueThreshold()));
            DecimalFormat format = new DecimalFormat();
            // Up to 10 fraction digits are allowed, so small thresholds such as 0.00001 are not
            // rounded off by the format's default limit.
            format.setMaximumFractionDigits(10);
            plotPanel.setHLineText("p = " + format.format(advancedOptions.getPValueThreshold()));
        }

        plotPanel.setShowVLine(advancedOptions.isShowVerticalLines());
        if(advancedOptions.isShowVerticalLines()) {
            // Lines sit at ±log2 of the fold change: a threshold of 2 gives lines at -1 and 1.
            double foldChangeLine = log2(advancedOptions.getFoldChangeThreshold());
            plotPanel.setVLinePosition(-foldChangeLine, foldChangeLine);
        }
        plotPanel.setOutlierColor(advancedOptions.getOutlierColor());
        plotPanel.setClippedColour(advancedOptions.getClippedColor());
        plotPanel.setSelectedColour(advancedOptions.getSelectedColor());
        plotPanel.repaint();
    }

    @Override
    public JComponent getComponent() {
        // With no qualifying track there is nothing to show.
        if(tracksByName.isEmpty()) {
            return null;
        }
        return plotPanel;
    }

    @Override
    public ActionProvider getActionProvider() {
        if(tracksByName.isEmpty()) {
            // Falls back to the default provider, since options is null in this case.
            return super.getActionProvider();
        }
        return new ActionProvider() {
            @Override
            public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
                return Collections.singletonList(new GeneiousActionToolbar.CustomToolbarComponent("Volcano options", options.getPanel(), 0, false, true));
            }
        };
    }
}
