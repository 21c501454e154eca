/*
 * Builds the text of a statistics panel and its header label for a sequence viewer. Each setter
 * formats one statistic and stores it in statisticsLines under a fixed key. updateStatistics joins
 * the non-null lines into one preformatted HTML block, shrinks the fonts when the block is too
 * wide, and shows it in the text pane. Nothing is rendered until createPanel has created textPane.
 * The header label shows the stored selection length and pairwise identity, or a calculating
 * notice while setCalculatingStatistics(true) is in effect.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.math.MachineAccuracy;

public class SequenceViewerStatisticsControls extends Options {

    /**
     * Answers whether the view is an alignment or a contig, gives sequence counts and lengths, and
     * holds the contig reference state used for the Ref-Seq coverage line.
     */
    private final SequenceViewerController manager;

    /**
     * Starts at -1 until setPercentageSimilarity supplies a value, so an alignment header shown
     * before then reads "-1.0%".
     */
    private double percentageSimilarity = -1;
    private int selectionLength;
    /**
     * A LinkedHashMap keeps keys in the order they were first put, and putting an existing key
     * again keeps its place. The on-screen order is therefore the order in which each statistic
     * was first set. A null value hides that line without changing the order.
     */
    Map<String, String> statisticsLines = new LinkedHashMap<>();
    private boolean calculatingStatistics;
    /**
     * Lets updateStatistics revalidate the panel only after the first text it sets.
     */
    private AtomicBoolean firstSetText = new AtomicBoolean(true);
    private GTextPane textPane;
    /**
     * Never added to the layout; it only measures the preferred width of the HTML before the real
     * pane shows it.
     */
    private GTextPane dummyTextPane;
    private GLabel statisticsLabel;
    private JPanel panel;
    private JPanel busyPanel;

    private static final String FONT_SIZE_MAIN = "12pt";
    private static final String FONT_SIZE_FREQUENCIES = "11pt";

    public SequenceViewerStatisticsControls(SequenceViewerController manager) {
        this.manager = manager;
        statisticsLabel = new GLabel("");
        ExpandableOptions.applyCheckboxPaddingToLabel(statisticsLabel);
    }

    @Override
    protected JPanel createPanel() {
        textPane = new GTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setOpaque(false);
        textPane.setBorder(new EmptyBorder(0, 5, 0, 0));

        textPane.setText("");

        // Both scrollbars are disabled; updateStatistics shrinks the fonts instead of letting the
        // content scroll.
        JScrollPane pane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.setBorder(null);
        MouseWheelListener[] mouseWheelListeners = pane.getMouseWheelListeners();
        // Removing the pane's wheel listeners lets wheel events go to an enclosing component that
        // has a wheel listener instead of stopping here.
        for (MouseWheelListener listener : mouseWheelListeners) {  //JScrollPane won't allow any scrolling without a scrollbar
            pane.removeMouseWheelListener(listener);
        }

        panel = new JPanel(new BorderLayout());
        panel.add(pane, BorderLayout.CENTER);

        JComponent component = AnimatedIcon.getActivityIcon().createComponent();
        busyPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        busyPanel.setVisible(false);
        busyPanel.add(component);

        JLabel label = new JLabel("Calculating...");
        // The width of 10 is nominal because BorderLayout stretches the SOUTH component across the
        // panel. Only the height, which fits the taller of the icon and the label, matters.
        busyPanel.setPreferredSize(new Dimension(10, Math.max(label.getPreferredSize().height, component.getPreferredSize().height)));

        label.setFont(label.getFont().deriveFont(Font.BOLD));
        busyPanel.add(label);
        panel.add(busyPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Does nothing when percentIdentical is null, so any earlier line is kept.
     */
    public void setPercentageIdentical(Integer identicalSites, Double percentIdentical) {
        if(percentIdentical == null) {
            return;
        }
        String line = String.format("Identical Sites: %,d", identicalSites) + " ("+formatPercentage(percentIdentical)+")";
        statisticsLines.put("percentIdentical", line);
    }

    public void setPercentageSimilarity(Double percentage) {
        if(percentage == null) {
            return;
        }
        // Kept as a field because updateStatisticsLabel shows it in the header for alignments.
        this.percentageSimilarity = percentage;
        String line = "Pairwise % Identity: " + formatPercentage(percentage);
        statisticsLines.put("pairwiseIdentity", line);
    }

    public void setSelectionLength(int selectionLength) {
        this.selectionLength = selectionLength;
        statisticsLines.put("length", "Length: " + StringUtilities.commaFormat(selectionLength));
    }

    /**
     * A null count leaves the earlier lines unchanged. Without the pro licence only the title
     * changes, and every value shows "-". With count above 1 all four values are filled. With
     * count 1 the single length comes from mean. With count 0 the title stays "Lengths:" or
     * "Ungapped lengths:" with dashes.
     */
    public void setReadLengths(Integer count, Double mean, Double stdDev, Integer min, Integer max) {
        if(count == null ) {
            return;
        }
        String lengthWord = manager.isAlignment() ? "Ungapped length" : "Length";
        String unitWord = manager.isContig() ? "read" : "sequence";
        String titleLine = lengthWord+"s:";
        String meanText = "-";
        String sdText = "-";
        String minText = "-";
        String maxText = "-";
        if(!License.isProVersion()) {
            titleLine = "Read Lengths <font color=gray>(Pro only)</font>:";
        } else if(count > 1) {
            titleLine = String.format(lengthWord+"s of %,d %ss:", count, unitWord);
            meanText = String.format("%1.1f", mean);
            sdText = String.format("%1.1f", stdDev);
            minText = ""+min;
            maxText = ""+max;
        } else if(count == 1) {
            // With a single read, mean is that read's length, so it is shown as an integer, for
            // example "Length of read: 1,234".
            titleLine = String.format(lengthWord+" of "+unitWord+": %,d", mean.intValue());
        }
        // Puts an empty line before the title so a blank row separates this block in the joined
        // text.
        statisticsLines.put("lengthSpace", "");
        statisticsLines.put("lengthTitle", titleLine);
        addDistributionLines("length", meanText, sdText, minText, maxText);
    }

    /**
     * Writes two indented lines under keys derived from prefix, so the length and coverage blocks
     * never overwrite each other.
     */
    private void addDistributionLines(String prefix, String meanText, String sdText, String minText, String maxText) {
        statisticsLines.put(prefix + "MeanSd", "  Mean: "+meanText+"       Std Dev: "+sdText);
        statisticsLines.put(prefix + "MinMax", "  Minimum: "+minText+"    Maximum: "+maxText);
    }

    /**
     * Follows the same title and dash rules as setReadLengths. The Ref-Seq line is added only when
     * the contig reference reports its original count and refLength is positive; otherwise its key
     * is set to null so that updateStatistics hides it.
     */
    public void setCoverage(Integer count, Double mean, Double stdDev, Integer min, Integer max, Integer refLength, Integer coveredLength) {
        if(count == null) {
            return;
        }
        String title = "Coverage:";
        String meanText = "-";
        String sdText = "-";
        String minText = "-";
        String maxText = "-";
        if(!License.isProVersion()) {
            title = "Coverage <font color=gray>(Pro only)</font>:";
        } else if(count > 1) {
            title = String.format("Coverage of %,d bases:", count);
            meanText = String.format("%1.1f", mean);
            sdText = String.format("%1.1f", stdDev);
            minText = ""+min;
            maxText = ""+max;
        } else if(count == 1) {
            title = "Coverage of base: " + mean.intValue();
        }
        statisticsLines.put("coverageSpace", "");
        statisticsLines.put("coverageTitle", title);
        addDistributionLines("coverage", meanText, sdText, minText, maxText);

        if(manager.contigReference.getOriginalCount() && refLength != null && refLength > 0) {
            // Computed before the branches but used only when coverage falls short of the whole
            // reference.
            double percent = (100d * coveredLength)/refLength;
            String spacer = "";
            String refSeqPercent = "100%";
            if(!refLength.equals(coveredLength)) {
                int decimals = 1;
                // Adds decimals until a partial coverage no longer rounds to 100. For example,
                // 9,999 of 10,000 gives "100.0%" at one decimal and then "99.99%" at two.
                while(refSeqPercent.startsWith("100")) {
                    refSeqPercent = String.format("%1."+(decimals++)+"f%%", percent);
                }
            }
            String refSeqSuffix;
            // When the coverage count already spans the whole reference, the length is not
            // repeated: either nothing is added or only the covered bases are, as in "(9,999 bp)".
            // Full coverage over a part adds " of 10,000 bp". Any other case adds "(covered of
            // reference)".
            if(refLength.equals(count)) {
                if(coveredLength.equals(count)) {
                    refSeqSuffix = "";
                }
                else {
                    refSeqSuffix = " (" + StringUtilities.commaFormat(coveredLength) + " bp)";
                }
            }
            else if(refLength.equals(coveredLength)) {
                refSeqSuffix = " of " + StringUtilities.commaFormat(refLength) + " bp";
            }
            else {
                refSeqSuffix = " (" + StringUtilities.commaFormat(coveredLength) + " of " + StringUtilities.commaFormat(refLength) + ")";
            }
            statisticsLines.put("coverageRefSeq", "  Ref-Seq: "+refSeqPercent+refSeqSuffix);
        }
        else {
            statisticsLines.put("coverageRefSeq", null);
        }
    }

    /**
     * Writes nothing when the viewer holds only one sequence, so any earlier line is kept.
     */
    public void setNumberOfSelectedSequences(int count) {
        if (manager.getSequenceCount() > 1) {
            statisticsLines.put("numberOfSequences", "Sequences: "+ StringUtilities.commaFormat(count));
        }
    }

    public void setIsoelectricPoint(Double pI, boolean exact) {
        if(pI == null) {
            return;
        }
        // A value that is not exact is labelled "(mean)" and shown with two decimals.
        statisticsLines.put("pI", "Isoelectric point"+(exact?"":" (mean)")+": " + String.format("%1.2f", pI));
    }

    public void setMolecularWeight(Double weightValue, boolean exact) {
        if(weightValue == null) {
            return;
        }
        String weight;
        // Values above 1000 are shown in kilodaltons with three decimals, so 25400 becomes "25.400
        // kDa"; 850 becomes "850.0 Da".
        if (weightValue > 1000) {
            weight = String.format("%1.3f", weightValue / 1000) + " kDa";
        } else {
            weight = String.format("%1.1f", weightValue) + " Da";
        }
        statisticsLines.put("molecularWeight", "Molecular weight"+(exact?"":" (mean)")+": " + weight);
    }

    public void setExtinctionCoefficient(Double coefficient, boolean exact) {
        if(coefficient == null) {
            return;
        }
        String prefix = "Extinction Coefficient" + (exact?"":" (mean)") + ": ";
        String text;
        if(!License.isProVersion()) {
            text = prefix + "<font color=gray>(Pro only)</font>";
        }
        else {
            DecimalFormat decimalFormat = new DecimalFormat(",##0");
            // Rounded to a whole number before grouping, so 12345.6 is shown as "12,346".
            long rounded = Math.round(coefficient);
            text = prefix + decimalFormat.format(rounded);
        }
        statisticsLines.put("extinctionCoefficient", text);
    }

    public void setMeanConfidence(Double mean, Double inclTrim, boolean exact) {
        if(mean == null) {
            return;
        }
        // A zero mean is replaced by the value that includes trimmed bases. The two values then
        // match, and the bracketed "incl. trim" part is left out.
        if(mean == 0) {
            mean = inclTrim;
        }
        String prefix = "Confidence" + (exact?"":" Mean") + ": ";
        String text;
        if(!License.isProVersion()) {
            text = prefix + "<font color=gray>(Pro only)</font>";
        }
        else {
            text = prefix + String.format("%1.1f", mean);
            // The second value is added in dark gray only when MachineAccuracy does not treat the
            // two values as the same.
            if(!MachineAccuracy.same(mean, inclTrim)) {
                text += "<font color=#696969>  (" + String.format("%1.1f", inclTrim) + " incl. trim)</font>";
            }
        }
        statisticsLines.put("meanConfidence", text);
    }

    public void setExpectedErrors(Double mean, Double inclTrim) {

        if(mean == null) {
            return;
        }
        // Same fallback as setMeanConfidence, but shown with two decimals.
        if (mean == 0) {
            mean = inclTrim;
        }
        String prefix = "Expected Errors: ";
        String text;
        if(!License.isProVersion()) {
            text =  prefix + "<font color=gray>(Pro only)</font>";
        }
        else {
            text = prefix + String.format("%1.2f", mean);
            if(!MachineAccuracy.same(mean, inclTrim)) {
                text += "<font color=#696969>  (" + String.format("%1.2f", inclTrim) + " incl. trim)</font>";
            }
        }
        statisticsLines.put("expectedErrors", text);
    }

    /**
     * Only updates the header label; the busy indicator and the pane's enabled state change
     * through updateStatsRunnable.
     */
    public void setCalculatingStatistics(boolean calculatingStatistics) {
        this.calculatingStatistics = calculatingStatistics;
        updateStatisticsLabel();
    }

    /**
     * Builds a monospaced table with a header row, one row per state, and a GC row when any A, T,
     * G or C is counted. Columns are added one at a time, and the rows are passed through
     * padWithSpaces between columns. The sums below drive every percentage and the Tm estimate.
     */
    public void setFrequencies(Map <State, Integer> frequencies, boolean excludeConsensus, boolean showPercentageOfNonGaps, int tmStyle) {
        StringBuilder frequenciesStringBuilder = new StringBuilder();
        // totalCount includes gaps. nonGapCount adds ambiguous codes. nonAmbigCount holds only
        // definite states. gcCount and atgcCount count only nucleotide states.
        long totalCount = 0, nonGapCount = 0, nonAmbigCount=0, gcCount=0, atgcCount=0;
        for (Entry<State, Integer> freq : frequencies.entrySet()) {

            Integer value = freq.getValue();
            totalCount += value;
            State state = freq.getKey();
            if(!state.isGap()) {
                nonGapCount += value;
                if(!state.isAmbiguous()) {
                    nonAmbigCount += value;
                    if (state instanceof NucleotideState) {
                        if (Nucleotides.isGCstate(state)) {
                            gcCount += value;
                            atgcCount += value;
                        }
                        else if(Nucleotides.isATstate(state)) {
                            atgcCount += value;
                        }
                    }
                }
            }
        }
            
        if(totalCount >0) {
            frequenciesStringBuilder.append("");
            // Row 0 is the header, rows 1 to n follow the map's iteration order, and when a GC row
            // exists it takes the extra last slot.
            String[] lines =  new String[frequencies.size() + (atgcCount>0 ? 1 : 0) + 1];
            String maxIdLine = "<b></b>";
            lines[0] = maxIdLine;
            int i=1;
            for (Entry<State, Integer> state : frequencies.entrySet()) {
                lines[i++] = "<b>"+state.getKey()+"</b>: ";
            }
            if(atgcCount > 0) {
                lines[lines.length-1] = "<b>GC</b>: ";
            }
            StringDimensionUtilities.padWithSpaces(lines);

            lines[0] += "Freq ";
            i=1;
            for (Entry<State, Integer> state : frequencies.entrySet()) {
                lines[i++] += String.format("%,d ", state.getValue());
            }
            if(atgcCount > 0) {
                lines[lines.length-1] += String.format("%,d ", gcCount);
            }

            StringDimensionUtilities.padWithSpaces(lines);

            // The non-ambiguous column appears only when ambiguous codes make up at least 0.1% of
            // non-gaps and some definite states exist. For example, A3 C2 G2 T2 N1 gives 1/10 =
            // 10%, so the column appears and A shows 30.0% of non-gaps and 33.3% of non-ambiguous.
            boolean showAmbiguousCodePercentages = nonGapCount > 0 ? (double)(nonGapCount - nonAmbigCount) / nonGapCount >= 0.001 && nonAmbigCount > 0: false;
            
            if(!showPercentageOfNonGaps) {
                lines[0] += "   % ";
            }
            else if(showAmbiguousCodePercentages) {
                lines[0] += " % non-gap ";
            }
            else{
                lines[0] += " % of non-gaps ";
            }

            i=1;
            for (Entry<State, Integer> state : frequencies.entrySet()) {
                double freq = 100d*state.getValue();
                double fpercent;
                // Gap rows are a share of all symbols, and other rows are a share of non-gaps. An
                // all-gap selection shows 0 for the other rows instead of dividing by zero.
                if(state.getKey().isGap()){
                    fpercent = freq/totalCount;
                } else{
                    fpercent = nonGapCount > 0 ? freq/nonGapCount : 0;
                }

                lines[i++] += String.format(" %4.1f%%", fpercent);
            }
            if(atgcCount > 0) {
                // The GC row's first percentage uses totalCount, so gaps lower it.
                lines[lines.length-1] += String.format(" %4.1f%%", 100d*gcCount / totalCount);
            }
            
            String secondMaxIdLine = null;

            if(showAmbiguousCodePercentages) {
                StringDimensionUtilities.padWithSpaces(lines);
                if(showPercentageOfNonGaps) {
                    // The extra header row places "/ambig" under the second percentage column,
                    // using row 0's length without its leading empty bold tags.
                    secondMaxIdLine = CharSequenceUtilities.repeatedCharSequence(" ", lines[0].length()-maxIdLine.length()).toString() + "   /ambig";
                }
                lines[0] += showPercentageOfNonGaps? " % non-gap" : "  % non-ambig";
                i=1;
                String justSpacing = "    ";
                for (Entry<State, Integer> stateEntry : frequencies.entrySet()) {
                    State state = stateEntry.getKey();
                    Integer count = stateEntry.getValue();
                    String result = "";
                    // Ambiguous and gap rows get no value in this column; when only one percentage
                    // heading is shown, definite rows are first indented by four spaces.
                    if(!state.isAmbiguous() && !state.isGap()) {
                        result = String.format(" %4.1f%%", ((double)(count*100)/(nonAmbigCount)));
                        if(!showPercentageOfNonGaps) {
                            result = justSpacing+result;
                        }
                    }
                    lines[i++] += result;
                }
                if(atgcCount > 0) {
                    if(!showPercentageOfNonGaps) {
                        lines[lines.length-1] += justSpacing;
                    }
                    lines[lines.length-1] += String.format(" %4.1f%%", 100d *gcCount / (double)(nonAmbigCount));
                }
            }
            
            lines[0] = "<b>" + lines[0] + "</b>";
            String gapLine = null;

            if(secondMaxIdLine != null) {
                String[] newLines = new String[lines.length+1];
                newLines[0] = lines[0];
                newLines[1] = "<b>" + secondMaxIdLine + "</b>";
                System.arraycopy(lines, 1, newLines, 2, lines.length - 1);
                lines = newLines;
            }
            
            for (String line : lines) {
                // A row whose state prints with a leading "-" is replaced by a blank line in place
                // and moved to the end with "(of any)"; if several rows match, only the last is
                // kept.
                if(line.startsWith("<b>-")) {
                    gapLine = line;
                    frequenciesStringBuilder.append("\n");
                } else {
                    frequenciesStringBuilder.append(line).append("\n");                    
                }                
            }
            if(gapLine != null) {
                frequenciesStringBuilder.append(gapLine).append(" (of any)\n");
            }

            // Drops the trailing newline left by the last row.
            frequenciesStringBuilder.delete(frequenciesStringBuilder.length()-1, frequenciesStringBuilder.length());
                    
        }
        if (excludeConsensus) {
            frequenciesStringBuilder.append("\n(Excludes consensus)");
        }
        // The empty line separates the table from the lines before it in the joined output.
        statisticsLines.put("frequenciesGap", "");
        statisticsLines.put(
                "frequencies"
                ,"<span style=\"font-family:monospaced; font-size:"+FONT_SIZE_FREQUENCIES+";\">" +frequenciesStringBuilder.toString()+"</span>"
        );

        if(atgcCount>0) {
            double rough = 0d;
            if(nonGapCount>0) {
                // Above 13 bases the estimate is 64.9 + 41 × (GC − 16.4) / n, so 10 GC in 20 gives
                // 51.78. Otherwise 4 × GC + 2 × the rest, so 4 GC in 10 gives 28. Ambiguous codes
                // count as "the rest".
                if(nonGapCount>13) {
                    // rough melting temperature estimate from GC content for longer sequences
                    rough = 64.9+41*(gcCount-16.4)/nonGapCount;
                }
                else {
                    rough = 4*gcCount+2*(nonGapCount-gcCount);
                }
            }

            statisticsLines.put("tmGap", "");
            // Any tmStyle other than 1 stores an empty line, which still takes up a row.
            String roughText = tmStyle ==1? String.format("Rough Tm: %.2f\u00b0C", rough) : "";
            if(!License.isProVersion()) {
                roughText = "Rough Tm: <font color=\"gray\">(Pro Only)";
            }
            statisticsLines.put("roughTm", roughText);
        }
    }

    /**
     * Nothing is rendered before createPanel has created textPane; only the header label is
     * updated.
     */
    public void updateStatistics() {

        updateStatisticsLabel();
        
        if(textPane != null ) {
            StringBuilder builder = new StringBuilder();
            for (String line : statisticsLines.values()) {
                if(line != null) {
                    builder.append(line).append("\n");
                }
            }
            // An empty map leaves the HTML empty, with no wrapping tags.
            if (builder.length() > 0) {
                builder.delete(builder.length() - 1, builder.length());
                builder.insert(0, "<html><pre style=\"font-size:"+FONT_SIZE_MAIN+"; font-family:sans-serif;\">").append("</pre></html>");
            }

            String html = builder.toString();

            //because we don't want to show scrollbars, reduce font if it doesn't fit.
            if(dummyTextPane == null) {
                dummyTextPane = new GTextPane();
                dummyTextPane.setContentType("text/html");
                dummyTextPane.setEditable(false);
                dummyTextPane.setOpaque(false);
                dummyTextPane.setBorder(new EmptyBorder(0, 5, 0, 0));
            }
            dummyTextPane.setText(html);
            // When no ancestor has a positive width, the width is taken as 0 and the smaller fonts
            // are always used. Both replacements rely on the exact size strings written above.
            if(dummyTextPane.getPreferredSize().width + 20 > getWidthOfNearestShowingParent(panel)) {
                html = html.replace("font-size:"+FONT_SIZE_MAIN, "font-size:0.9em").replace("font-size:"+FONT_SIZE_FREQUENCIES, "font-size:0.8em");
            }
            textPane.setText(html);
            // getAndSet runs this only once; the revalidation is queued on the Swing event thread
            // after the new text is set.
            if(firstSetText.getAndSet(false)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        panel.revalidate();
                    }
                });
            }
        }
    }

    /**
     * Returns the width of the nearest ancestor, or the component itself, whose width is positive,
     * or 0 when none has one. It does not check whether that ancestor is showing.
     */
    private int getWidthOfNearestShowingParent(Component component) {
        if(component.getWidth()>0){
            return component.getWidth();
        }
        if(component.getParent() == null) {
            return 0;
        }
        return getWidthOfNearestShowingParent(component.getParent());
    }

    /**
     * For a single sequence where the selection is not the full length, the header reads like
     * "Statistics (120/1,500)". Alignments add the pairwise identity. When the label is not
     * showing, updateStatsRunnable is queued for 200 ms later instead.
     */
    private void updateStatisticsLabel() {
        if(statisticsLabel.isShowing()) {
            String prefix = "Statistics (";
            String labelText;
            if(calculatingStatistics) {
                labelText = prefix + "calculating ...";
            }
            else {
                labelText = prefix + StringUtilities.commaFormat(selectionLength);
                if (manager.getSequenceCount() == 1 && selectionLength != manager.sequenceStore.getSequenceLength(0)) {
                    labelText += "/" + StringUtilities.commaFormat(manager.sequenceStore.getSequenceLength(0));
                }
                if (manager.isAlignment()) {
                    labelText +=  ", " + formatPercentage(percentageSimilarity);
                }
            }
            String fullText = labelText + ")";
            statisticsLabel.setText(fullText);
        }
        else{
            CallSoon.add(updateStatsRunnable, 200, true);
        }
    }

    /**
     * Disables the text and shows the busy row while a calculation is running; it uses textPane
     * and busyPanel, which exist only after createPanel.
     */
    private final Runnable updateStatsRunnable = new Runnable() {
        public void run() {
            textPane.setEnabled(!calculatingStatistics);
            busyPanel.setVisible(calculatingStatistics);
        }
    };

    /**
     * Adds decimals until a value below 100 no longer rounds to "100.", so 99.96 becomes "99.96%"
     * rather than "100.0%". Values of 100 or more, and negative ones, keep one decimal.
     */
    private static String formatPercentage(double percent) {
        int sigFigs = 1;
        String text;
        while(true) {
            text = String.format("%1." + sigFigs + "f%%", percent);
            if(percent < 100 && text.startsWith("100.")) {
                sigFigs++;
            }
            else {
                break;
            }
        }
        return text;
    }

    /**
     * Returns the label created in the constructor, so it exists before createPanel runs.
     */
    public JComponent getHeaderLabel() {
        return statisticsLabel;
    }
}
