/*
 * Shows a volcano plot of "Expression Difference" annotations from a single sequence or sequence
 * list document, with log2 ratio along x and −log10 p-value along y. The constructor groups tracks
 * with usable annotations by track name. It then builds a toolbar with a track chooser and an
 * advanced-options button, and draws the last track found. updatePlot turns a track's annotations
 * into points through ValueRange, which measures the data and pins zero p-values and near-infinite
 * ratios to finite positions. Selections flow both ways: clicks in the plot are sent out as a
 * sequence selection, and incoming selections are highlighted in the plot.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.components.ScatterplotPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.utilities.ViewerSettings;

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
  private static double ln2 = Math.log(2.0);

  /**
   * Base-2 logarithm by change of base; for example, log2(4) = 1.386/0.693 = 2.
   */
  static double log2(double x) {
    return Math.log(x) / ln2;
  }

  /**
   * Pairs a track with its index j in its sequence's track list, so plotted annotations can refer
   * back to that track position.
   */
  private static class TrackEntry {
    int index;
    SequenceTrack track;

    public TrackEntry(int index, SequenceTrack track) {
      this.index = index;
      this.track = track;
    }
  }

  /**
   * Maps a track name to one slot per sequence, in sequence order. A slot is null when that
   * sequence has no usable track of that name. Insertion order sets the chooser order and makes
   * the last name the default. An empty map means the viewer shows nothing.
   */
  private Map<String, List<TrackEntry>> tracksByName;
  private static final Color translucentGrey = new Color(64, 64, 64, 128);

  private final VolcanoPlotAdvancedOptions advancedOptions = new VolcanoPlotAdvancedOptions();
  /**
   * The latest selection, from either direction. It is reapplied whenever the plot is rebuilt for
   * another track.
   */
  private List<SequenceSelection.SelectedAnnotation> selectedAnnotations = Collections.emptyList();
  /**
   * Created by the first updatePlot call and reused afterwards.
   */
  private ExpressionPlotPanel plotPanel;
  private ViewerSettings settingsStore;
  /**
   * Stays null when there is nothing to plot.
   */
  private Options options = null;

  public VolcanoPlotViewer(AnnotatedPluginDocument[] docs) {
    // Only a single document is plotted. Any other count leaves the map empty.
    if (docs.length != 1) {
      tracksByName = Collections.emptyMap();
    }
    else {
      settingsStore = new ViewerSettings("VolcanoPlot", docs);
      tracksByName = new LinkedHashMap<String, List<TrackEntry>>();
      PluginDocument doc = docs[0].getDocumentOrNull();
      List<NucleotideSequenceDocument> sequences;
      if (doc != null && doc instanceof NucleotideSequenceDocument) {
        sequences = Collections.singletonList((NucleotideSequenceDocument) doc);
      } else if (doc instanceof SequenceListDocument) {
        List<NucleotideSequenceDocument> nucleotideSequences = ((SequenceListDocument) doc).getNucleotideSequences();
        sequences = nucleotideSequences;
        if (sequences instanceof SequenceListSummary.Provider) {
          SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
          // When the summary reports no such annotations, the constructor returns before reading
          // any tracks, leaving the map empty.
          if (summary != null && summary.getNumberOfAnnotationsOfType("Expression Difference") == 0) {
            return;
          }
        }
      } else {
        sequences = Collections.emptyList();
      }
      for (int i = 0; i < sequences.size(); i++) {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequences.get(i));
        if(manager != null) {
          List<SequenceTrack> trackList = manager.getTracks();
          for (int j = 0; j < trackList.size(); j++) {
            SequenceTrack track = trackList.get(j);
            // A track qualifies only if it has an annotation carrying a ratio and some p-value.
            // The type count is checked first, which skips tracks that have no annotations of this
            // type at all.
            if (track.getSequenceAnnotationTypeCount("Expression Difference") > 0 && hasDifferenceAnnotations(track)) {
              // Each name's list is padded with one null per sequence on first use, so set(i, …)
              // can put the track at its sequence's index. For example, with 3 sequences and the
              // track found only on sequence 1, the list becomes [null, entry, null].
              List<TrackEntry> trackEntries = tracksByName.computeIfAbsent(track.getName(), name -> new ArrayList<TrackEntry>(sequences.size()));
              if (trackEntries.isEmpty()) {
                for (int k = 0; k < sequences.size(); k++) {
                  trackEntries.add(null);
                }
              }
              trackEntries.set(i, new TrackEntry(j, track));
            }
          }
        }
      }
    }
    // Don't show a viewer when there is no volcano plot data
    if(tracksByName.isEmpty()){
      return;
    }

    options = new Options(VolcanoPlotViewer.this.getClass());
    options.beginAlignHorizontally("", false);
    List<Options.OptionValue> trackOptions = tracksByName.keySet().stream().map(trackName ->
            new Options.OptionValue(trackName, trackName)).collect(Collectors.toList());
    // The last track name found is the default choice.
    Options.ComboBoxOption trackCombo = options.addComboBoxOption("trackOption", "Select track:", trackOptions, trackOptions.get(trackOptions.size() - 1));
    // Changing the track redraws the plot and stores the option values for these documents.
    trackCombo.addChangeListener(() -> {
      String trackName = trackCombo.getValueAsString();
      updatePlot(trackName, getPoints(trackName));
      settingsStore.store(options.valuesToXML("options"), "options");
    });

    options.addButtonOption("advancedOptions", "", "Advanced...").addActionListener(e -> {
      // Snapshots the current advanced values. If the dialog is cancelled, they are copied back,
      // so the earlier values stay in force.
      VolcanoPlotAdvancedOptions tmp = new VolcanoPlotAdvancedOptions();
      tmp.valuesFromXML(advancedOptions.valuesToXML("x"));
      if (!Dialogs.showOptionsDialog(advancedOptions, "Advanced Plotting Options", true)) {
        advancedOptions.valuesFromXML(tmp.valuesToXML("x"));
      }
      applySettings();
    });

    options.addLabel("").setFillHorizontalSpace(true);
    options.endAlignHorizontally();
    // Draws the default track now, which creates the panel and applies the advanced settings.
    String trackName = trackOptions.get(trackOptions.size() - 1).getName();
    updatePlot(trackName, getPoints(trackName));
    // Registered after the first updatePlot, because applySettings uses plotPanel, which that call
    // creates.
    advancedOptions.addChangeListener(this::applySettings);

    // Previously stored option values for these documents, if any, are applied last.
    Element oldOptions = settingsStore.retrieve("options");
    if(oldOptions != null) {
      options.valuesFromXML(oldOptions);
    }
  }

  /**
   * Returns true at the first annotation that has a log2 ratio plus either an adjusted or a plain
   * p-value. Values are only tested for emptiness, so "NA" counts as present.
   */
  private boolean hasDifferenceAnnotations(SequenceTrack track) {
    List<SequenceAnnotation> annotations = track.getSequenceAnnotationsOfType("Expression Difference", ProgressListener.EMPTY);
    for (SequenceAnnotation a : annotations) {
      if (!a.getQualifierValue("Differential Expression Log2 Ratio").isEmpty()) {
        if (!a.getQualifierValue("Differential Expression Adjusted p-value").isEmpty() || !a.getQualifierValue("Differential Expression p-value").isEmpty()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Flattens a track name's slots into annotation entries. Each entry is tagged with its sequence
   * index i, the track's index in that sequence, and the annotation's index j. Null slots are
   * skipped.
   */
  private List<ExpressionPlotPanel.AnnotationEntry> getPoints(String trackName) {
    List<ExpressionPlotPanel.AnnotationEntry> result = new LinkedList<ExpressionPlotPanel.AnnotationEntry>();
    List<TrackEntry> trackEntries = tracksByName.get(trackName);
    for (int i = 0; i < trackEntries.size(); i++) {
      if (trackEntries.get(i) != null) {
        SequenceSelection.SequenceIndex seqIndex = new SequenceSelection.SequenceIndex(i, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        TrackEntry trackIndex = trackEntries.get(i);
        List<SequenceAnnotation> annotations = trackIndex.track.getSequenceAnnotationsOfType("Expression Difference", ProgressListener.EMPTY);
        for (int j = 0; j < annotations.size(); j++) {
          SequenceAnnotation annotation = annotations.get(j);
          result.add(new ExpressionPlotPanel.AnnotationEntry(annotation, seqIndex, trackIndex.index, j));
        }
      }
    }
    return result;
  }


  /**
   * One pass over the points finds the smallest positive p-value, the range of finite ratios, and
   * whether any value is infinite-like. The conversion methods then map values using these. The
   * clamped flag records whether the most recent conversion was pushed to a limit.
   */
  static class ValueRange {
    /**
     * lowest non-zero p I have seen.
     */
    double minPValue = 1.0;
    /**
     * Turns false at the first point with no adjusted p-value, and from then on plain p-values are
     * read.
     */
    boolean useAdjusted = true;
    boolean clamped = false;
    /**
     * The magnitude used for ratios of 1E06 or more. It is 0 until ratioValue first computes it.
     */
    int clampValue = 0;
    boolean hasInfinite = false;

    private final double pFloor;
    double minRatio = 0.0;
    double maxRatio = 0.0;

    public ValueRange(List<ExpressionPlotPanel.AnnotationEntry> points) {
      for (ExpressionPlotPanel.AnnotationEntry point : points) {
        String ratioStr = point.getQualifierValue("Differential Expression Log2 Ratio");
        String pStr = useAdjusted ? point.getQualifierValue("Differential Expression Adjusted p-value") : "";
        if (pStr.isEmpty()) {
          useAdjusted = false;
          pStr = point.getQualifierValue("Differential Expression p-value");
        }
        if (!ratioStr.isEmpty() && !ratioStr.equals("NA")) {
          double ratio = Double.parseDouble(ratioStr);
          // Ratios of magnitude 1E06 or more are treated as infinite and kept out of the range.
          if (Math.abs(ratio) < 1E06) {
            if (ratio < minRatio) {
              minRatio = ratio;
            }
            else if (ratio > maxRatio) {
              maxRatio = ratio;
            }
          }
          else {
            hasInfinite = true;
          }
        }
        if (!pStr.isEmpty() && !pStr.equals("NA")) {
          double p = Double.parseDouble(pStr);
          // A p-value of zero has no logarithm, so it marks infinite values instead of lowering
          // minPValue.
          if (p > 0) {
            minPValue = Math.min(minPValue, p);
          }
          else {
            hasInfinite = true;
          }
        }
      }
      // pFloor is the lower of log10(min p) − 10 and minus the value precision. For example, a min
      // p of 1E-8 gives −18, unless the precision term is lower still.
      pFloor = Math.min(Math.log10(minPValue) - 10, -com.nordedex.plugins.expressionAnalysis.ExpressionConstants.VALUE_PRECISION.getPrecision());
    }

    /**
     * Returns log10 of the p-value. Any value below the smallest positive p seen, which includes
     * zero, returns pFloor instead and sets clamped.
     */
    public double pValueToLog(String qualPValue) {
      clamped = false;
      double pValue = Double.parseDouble(qualPValue);
      assert pValue >= 0;
      if (pValue < minPValue) {
        clamped = true;
        return pFloor;
      }
      return Math.log10(pValue);
    }

    public double ratioValue(String qualRatio) {
      clamped = false;
      double ratio = Double.parseDouble(qualRatio);
      // The first call with infinite data fixes clampValue as the larger absolute finite ratio
      // plus 10, rounded. For example, maxRatio 4.6 and minRatio −3.2 give round(14.6) = 15.
      if (hasInfinite) {
        if (clampValue == 0) {
          clampValue = (int) Math.round(Math.max(maxRatio, -minRatio) + 10);
        }
      }
      // Ratios at or beyond ±1E06 become ±clampValue and mark the point clamped.
      if (ratio <= -1E06) {
        ratio = -clampValue;
        clamped = true;
      }
      else if (ratio >= 1E06) {
        ratio = clampValue;
        clamped = true;
      }
      return ratio;
    }

    public boolean isClamped() {
      return clamped;
    }

  }


  @Override
  public DocumentViewerMessageHandler getIncomingMessageHandler() {
    // Only sequence selections are handled; every other message is declined.
    return new DocumentViewerMessageHandler() {
      @Override
      public boolean handleMessage(Element message, String destinationDocumentViewerId, boolean wasSendToOtherViewers) {
        return false;
      }

      @Override
      public boolean setSequenceSelection(SequenceSelection newSelection, String destinationDocumentViewerId) {
        // The selection is stored even before the panel exists. It is reported as handled only
        // when it can be shown.
        selectedAnnotations = newSelection.getAnnotations();
        if (plotPanel != null) {
          plotPanel.setSelectedAnnotations(selectedAnnotations);
          return true;
        }
        return false;
      }
    };
  }

  /**
   * Skips points that lack a ratio or the chosen p-value, or hold "NA". y is stored as −log10 p,
   * so more significant points sit higher; for example, p = 0.001 gives 3.
   */
  static List<ScatterplotPanel.DataPoint> buildScatterPoints(List<ExpressionPlotPanel.AnnotationEntry> points, ValueRange pRange) {
    List<ScatterplotPanel.DataPoint> scatterPoints = new ArrayList<ScatterplotPanel.DataPoint>();
    for (ExpressionPlotPanel.AnnotationEntry point : points) {
      String ratioStr = point.getQualifierValue("Differential Expression Log2 Ratio");
      String pStr = point.getQualifierValue(pRange.useAdjusted ? "Differential Expression Adjusted p-value" : "Differential Expression p-value");
      if(ratioStr.isEmpty() || pStr.isEmpty() || ratioStr.equals("NA") || pStr.equals("NA")) {
        continue;
      }

      double y = pRange.pValueToLog(pStr);
      // isClamped reflects only the latest conversion, so it is read after each call and the two
      // results are combined.
      boolean clamped = pRange.isClamped();
      double x = pRange.ratioValue(ratioStr);
      clamped |= pRange.isClamped();
      ExpressionPlotPanel.AnnotationPoint p = new ExpressionPlotPanel.AnnotationPoint(x, -y, translucentGrey, point, 3.0);
      p.setClipped(clamped);
      scatterPoints.add(p);
    }
    return scatterPoints;
  }

  private void updatePlot(String trackName, List<ExpressionPlotPanel.AnnotationEntry> points) {
    ValueRange pRange = new ValueRange(points);
    final boolean useAdjusted = pRange.useAdjusted;
    List<ScatterplotPanel.DataPoint> scatterPoints = buildScatterPoints(points, pRange);
    // Passes the infinite-value flag and the clamp magnitude to the advanced options. The
    // magnitude is non-zero only if ratioValue computed one while building the points.
    advancedOptions.setHasInfiniteValues(pRange.hasInfinite);
    advancedOptions.setClampValue(pRange.clampValue);
    String yTitle = String.format("Absolute confidence (-Log10 %sp-value)", useAdjusted ? "Adjusted " : "");
    // The first call builds the panel, sends plot clicks out as sequence selections, and restores
    // saved advanced preferences. Later calls replace the data and reapply the current selection.
    if (plotPanel == null) {
      plotPanel = new ExpressionPlotPanel(scatterPoints, "Volcano plot for " + trackName, "Log2 Ratio (Fold Change)", yTitle, false);
      plotPanel.setRadiusProportionForMouseClick(2);
      plotPanel.addMouseClickListener();
      plotPanel.setPlotChangeListener(e -> {
        selectedAnnotations = plotPanel.getSelectedAnnotations();
        getOutgoingMessageHandler().setSequenceSelection(SequenceSelection.forAnnotations(selectedAnnotations), "VolcanoPlot");
      });

      advancedOptions.restorePreferences();
      applySettings();
    } else {
      plotPanel.setPlotData(scatterPoints, "Volcano plot for " + trackName, "Log2 Ratio (Fold Change)", yTitle, false);
      plotPanel.setRadiusProportionForMouseClick(2);
      plotPanel.setSelectedAnnotations(selectedAnnotations);
    }
  }

  private void applySettings() {
    plotPanel.setShowZeroVLine(advancedOptions.isShowZeroLine());
    plotPanel.setShowHLine(advancedOptions.isShowPValueLine());
    if (advancedOptions.isShowPValueLine()) {
      // The threshold line sits at −log10 of the p threshold, to match the y axis; for example,
      // 0.05 gives about 1.30.
      plotPanel.setHLinePosition(-Math.log10(advancedOptions.getPValueThreshold()));
      DecimalFormat format = new DecimalFormat();
      format.setMaximumFractionDigits(10);
      plotPanel.setHLineText("p = " + format.format(advancedOptions.getPValueThreshold()));
    }
    plotPanel.setShowVLine(advancedOptions.isShowFoldChangeLine());
    if (advancedOptions.isShowFoldChangeLine()) {
      double mVal = advancedOptions.getFoldChangeThreshold();
      // Fold-change lines sit symmetrically at ±log2 of the threshold; for example, a threshold of
      // 2 gives lines at −1 and 1.
      double m = VolcanoPlotViewer.log2(mVal);
      plotPanel.setVLinePosition(-m, m);
    }

    plotPanel.setOutlierColor(advancedOptions.getOutlierColor());
    plotPanel.setClippedColour(advancedOptions.getClippedColor());
    plotPanel.setSelectedColour(advancedOptions.getSelectedColor());

    plotPanel.repaint();
  }

  public JComponent getComponent() {
    // Returns null when there is nothing to plot.
    return tracksByName.isEmpty() ? null : plotPanel;
  }

  @Override
  public ActionProvider getActionProvider() {
    // When there is data, the options panel is added as a custom toolbar component.
    return tracksByName.isEmpty() ? super.getActionProvider() : new ActionProvider() {
      @Override
      public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
        return Collections.singletonList(new GeneiousActionToolbar.CustomToolbarComponent("Volcano options", options.getPanel(), 0, false, true));
      }
    };
  }

}
