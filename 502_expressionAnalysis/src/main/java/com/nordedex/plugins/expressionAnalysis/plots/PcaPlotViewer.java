/*
 * Shows principal component analysis results stored on sequence tracks as a scatterplot, with a
 * toolbar to pick the track and to toggle sample labels and the legend. The constructor collects,
 * from one selected document, the tracks that carry a PCA variance qualifier, then builds the
 * options, draws the last track and restores the saved option values. updatePlot turns each PCA
 * data point qualifier into a marker whose color and shape come from its condition, A or B, and
 * titles the axes with the first two variance values. When no track qualifies, getComponent
 * returns null and the default action provider is used.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.components.ScatterplotPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;

public class PcaPlotViewer extends DocumentViewer {
    private List<SequenceTrack> tracks;
    private ScatterplotPanel plotPanel;

    /**
     * Only conditions A and B have colors. updatePlot looks up each point's condition here and in
     * shapeMarkers, so every point must use one of these two codes.
     */
    private static Map<String, Color> conditionColors = new HashMap<String, Color>(2);
    static {
        conditionColors.put("A", new Color(244, 123, 32));
        conditionColors.put("B", new Color(65, 154, 223));
    }

    /**
     * Filled by initShapes before the first updatePlot, which needs an entry for every point's
     * condition.
     */
    private Map<String, MarkerFactory> shapeMarkers;

    private Options options = null;
    private Options.BooleanOption showLabelsOption = null;
    private Options.BooleanOption showLegendOption = null;

    /**
     * Built from the document URN so that each document keeps its own option values; it stays null
     * unless exactly one document is given.
     */
    private String prefsKey = null;
    public PcaPlotViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // Any number of documents other than one gives an empty track list, and so no viewer
        // component.
        if (annotatedDocuments.length != 1) {
            tracks = Collections.emptyList();
        }
        else {
            prefsKey = "PCA" + annotatedDocuments[0].getURN();
            tracks = new ArrayList<SequenceTrack>();
            Set<String> trackTypes = new HashSet<String>();
            PluginDocument document = annotatedDocuments[0].getDocumentOrNull();
            List<NucleotideSequenceDocument> sequences;
            if (document != null && document instanceof NucleotideSequenceDocument) {
                sequences = Collections.singletonList(((NucleotideSequenceDocument) document));
            }
            else if (document instanceof SequenceListDocument) {
                SequenceListDocument listDoc = (SequenceListDocument) document;
                sequences = listDoc.getNucleotideSequences();
                if (sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
                    // This early return leaves tracks empty and both options and plotPanel null;
                    // getComponent and getActionProvider check tracks before touching either of
                    // the others.
                    if (summary != null && summary.getNumberOfAnnotationsOfType("Expression Difference") == 0) {
                        // Don't bother looking in the tracks as there are no annotations of type "Expression Difference"
                        return;
                    }
                }
            }else {
                sequences = Collections.emptyList();
            }

            for (NucleotideSequenceDocument sequence : sequences) {
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
                if (trackManager != null) {
                    for (SequenceTrack track : trackManager.getTracks()) {
                        String varianceData = track.getQualifierValue("PCA Components Variance");
                        // The qualifier may be stored with a .hidden_ prefix; either form marks
                        // the track as PCA data.
                        if (varianceData.isEmpty()) {
                            varianceData = track.getQualifierValue(".hidden_PCA Components Variance");
                        }
                        // Tracks are deduplicated by name, keeping the first one found across all
                        // sequences.
                        if (varianceData.isEmpty() || trackTypes.contains(track.getName())) {
                            continue;
                        }
                        tracks.add(track);
                        trackTypes.add(track.getName());
                    }
                }
            }
        }
        if(tracks.isEmpty()) {
            return;
        }
        initShapes();
        options = new Options(this.getClass());

        options.beginAlignHorizontally("", false);
        // The combo box entries follow the track order and default to the last collected track,
        // which is also the one drawn first below.
        final List<TrackOptionValue> trackOptionValues = tracks.stream().map(TrackOptionValue::new).collect(Collectors.toList());
        final Options.ComboBoxOption<TrackOptionValue> option = options.addComboBoxOption("trackOption", "Select track:",
                trackOptionValues, trackOptionValues.get(trackOptionValues.size() - 1));
        // Each option change updates the existing panel and saves all options under prefsKey.
        option.addChangeListener(() -> {
            updatePlot(option.getValue().getTrack());
            options.savePreferences(prefsKey);
        });
        showLabelsOption = options.addBooleanOption("showLabelsOption", "Sample labels", true);
        showLabelsOption.addChangeListener(() -> {
            setLabelsVisible(showLabelsOption.getValue());
            options.savePreferences(prefsKey);
        });
        showLegendOption = options.addBooleanOption("showLegendOption", "Legend", false);
        showLegendOption.addChangeListener(() -> {
            setLegendVisible(showLegendOption.getValue());
            options.savePreferences(prefsKey);
        });
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();
        // showLabelsOption must already exist here, because updatePlot reads its value when it
        // builds the panel.
        updatePlot(trackOptionValues.get(trackOptionValues.size() - 1).getTrack());
        // Restoring happens after the first plot is built, so any change listener it triggers
        // finds plotPanel set.
        options.restorePreferences(prefsKey, false);
    }

    private void initShapes() {
        this.shapeMarkers = new HashMap<String, MarkerFactory>();
        final Map<String, String> defaultShapes = new HashMap<String, String>();
        defaultShapes.put("A", "circle");
        defaultShapes.put("B", "triangle");


        Stream.of("A", "B").forEach(condition -> {
            // Reads a shape preference per condition, such as PcaPlot.shape_A. A shape name with
            // no factory falls back to circle for A and triangle for B.
            final String stringSettingIfNotPresent = UserEditablePreferences.getStringSettingIfNotPresent("PcaPlot.shape_" + condition, defaultShapes.get(condition));
            MarkerFactory factory = PlotMarker.factories.get(stringSettingIfNotPresent);
            if(factory == null) {
                factory = PlotMarker.factories.get(defaultShapes.get(condition));
            }
            this.shapeMarkers.put(condition, factory);
        });
    }

    private void updatePlot(SequenceTrack trackToDraw) {

        List<ScatterplotPanel.PlotPoint> points = new ArrayList<ScatterplotPanel.PlotPoint>();

        final String expressionValueLabel = "Expression: ";
        // Qualifier names are compared with any .hidden_ removed, so hidden and visible PCA data
        // points are both plotted.
        trackToDraw.getQualifiers().stream().filter(q -> {
            String name = q.getName();
            name = name.replace(".hidden_", "");
            return name.equals("PCA Data Point");
        }).forEach(q -> {
            // The value holds x, y, condition and label separated by tabs, and the limit of 4
            // keeps any tabs inside the label. For example, 1.5\t-0.3\tA\tExpression: s1 gives x
            // 1.5, y -0.3, condition A and label s1.
            final String[] splitQualifierValue = q.getValue().split("\\t", 4);
            String expressionValue = splitQualifierValue[3];
            if(expressionValue.startsWith(expressionValueLabel)) {
                expressionValue = expressionValue.substring(expressionValueLabel.length());
            }
            points.add(shapeMarkers.get(splitQualifierValue[2]).createPoint(
                    Double.parseDouble(splitQualifierValue[0]), Double.parseDouble(splitQualifierValue[1]), conditionColors.get(splitQualifierValue[2]), expressionValue));
        });

        String varianceData = trackToDraw.getQualifierValue("PCA Components Variance");
        if (varianceData.isEmpty()) {
            varianceData = trackToDraw.getQualifierValue(".hidden_PCA Components Variance");
        }
        // Only the first two tab-separated values are used: 0.45\t0.20\t0.10 titles the axes PC1
        // (0.45 variance) and PC2 (0.20 variance).
        final String[] varianceValues = varianceData.split("\\t");

        // The panel is built once and reused through setPlotData, so getComponent returns the same
        // component across track changes. A new label positioner is made for each new point list.
        if(plotPanel == null) {
            plotPanel = new ExpressionPlotPanel(points, "PCA for " + trackToDraw.getName(), "PC1 (" + varianceValues[0] + " variance)", "PC2 (" + varianceValues[1] + " variance)", showLabelsOption.getValue());
            plotPanel.setLabelPositioner(new SimulatedAnnealingPositioner(points));
        } else {
            plotPanel.setPlotData(points, "PCA for " + trackToDraw.getName(), "PC1 (" + varianceValues[0] + " variance)", "PC2 (" + varianceValues[1] + " variance)", showLabelsOption.getValue());
            plotPanel.setLabelPositioner(new SimulatedAnnealingPositioner(points));
        }
        String fieldUsed = trackToDraw.getQualifierValue("Field Used");
        // Condition names taken from the track name label the legend entries; when the name does
        // not match, the raw codes A and B are shown.
        List<String> conditionNames = extractConditionNames(trackToDraw.getName(), fieldUsed);
        if (conditionNames.isEmpty()) {
            conditionNames = Arrays.asList("A", "B");
            plotPanel.setLegendTitle("Conditions");
        }

        plotPanel.setLegendTitle((fieldUsed.isEmpty()) ? "Conditions" : fieldUsed);
        // Entry 0 uses condition A's color and shape and entry 1 uses B's, so the extracted names
        // must be in that order.
        plotPanel.addLegendEntry(conditionNames.get(0), conditionColors.get("A"), shapeMarkers.get("A").getMarkerShape());
        plotPanel.addLegendEntry(conditionNames.get(1), conditionColors.get("B"), shapeMarkers.get("B").getMarkerShape());
    }

    private List<String> extractConditionNames(String trackName, String fieldUsed) {
        // fieldUsed goes into the regular expression unchanged. With field Treatment, the track
        // Diff Expression: Treatment, Control vs. Drug gives Control and Drug. Because the first
        // group is greedy, X vs. Y vs. Z gives X vs. Y and Z.
        final String pattern = "Diff Expression: %s, (.*) vs\\. (.*)";
        // These plain string checks skip compiling a pattern for track names that cannot match.
        if (trackName.startsWith("Diff Expression:")  && trackName.contains("vs.") && trackName.contains(fieldUsed)) {
            Matcher m = Pattern.compile(String.format(pattern, fieldUsed)).matcher(trackName);
            if (m.matches()) {
                if (m.groupCount() != 2) {
                    assert false : "Unexpected number of groups for track name: " + trackName;
                    return Collections.emptyList();
                }
                return Arrays.asList(m.group(1), m.group(2));
            }
        }
        return Collections.emptyList();
    }

    private void setLabelsVisible(boolean showAllLabels) {
        plotPanel.setShowAllLabels(showAllLabels);
    }

    private void setLegendVisible(boolean show) {
        plotPanel.setShowLegend(show);
    }

    @Override
    public JComponent getComponent() {
        // Null tells the caller there is nothing to show for this document.
        if(tracks.isEmpty()) {
            return null;
        }
        return plotPanel;
    }

    @Override
    public ActionProvider getActionProvider() {
        // With no tracks, options was never built, so the default provider is returned.
        if(tracks.isEmpty()) {
            return super.getActionProvider();
        }
        return new ActionProvider() {
            @Override
            public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
                // The toolbar shows the options panel built in the constructor.
                return Collections.singletonList(new GeneiousActionToolbar.CustomToolbarComponent("PCA options", options.getPanel(), 0, false, true));
            }
        };
    }

}
