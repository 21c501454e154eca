/*
 * Shows the sequence viewer's statistics as an options section: a title label holding the count
 * and an optional value, an HTML pane listing statistics sections, and a spinner row shown while
 * calculating. Callers set the value, count, calculating flag and sections, then call
 * updateStatistics. It rebuilds the html field and passes it to updateHtmlPane. The panes exist
 * only after createPanel, so text built earlier is kept in html and applied when the panel is
 * created. The title is rewritten only while its label is showing. Otherwise refreshRunnable is
 * scheduled, which syncs the spinner and the section's busy state.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ComponentReveal;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import unnamed.DoubleFormatter;

public class SequenceViewerStatisticsControls extends Options {

    private final SequenceViewer viewer;
    /**
     * Stays null until setValue is called while the viewer shows a statistic value; null leaves
     * the value out of the title.
     */
    private Double value = null;
    private int count;
    private boolean calculating;
    /**
     * Guards the deferred scroll-panel revalidation in updateStatistics so it is scheduled only on
     * the first update after the pane exists.
     */
    private AtomicBoolean firstUpdate = new AtomicBoolean(true);
    private GTextPane htmlPane;
    /**
     * Off-screen pane, created on first use, used only to measure the width the HTML would need
     * before it is shown.
     */
    private GTextPane measurePane;
    private GLabel titleLabel;
    private JPanel scrollPanel;
    private JPanel progressPanel;

    public static final String FONT_SIZE_SMALL = "11pt";
    /**
     * Written into the pre style by updateStatistics; updateHtmlPane may lower it by one point,
     * from 12pt to 11pt.
     */
    private static final String FONT_SIZE_LARGE = "12pt";

    /**
     * Replaced by a copy in setSections and sorted in place by updateStatistics.
     */
    private List<StatisticsSection> sections = new ArrayList<StatisticsSection>();

    public SequenceViewerStatisticsControls(SequenceViewer viewer) {
        this.viewer = viewer;
        // Created in the constructor rather than in createPanel, because getTitleComponent and
        // updateTitle use it before any panel exists.
        titleLabel = new GLabel("");
        ExpandableOptions.applyCheckboxPaddingToLabel(titleLabel);
    }

    @Override
    protected JPanel createPanel() {
        htmlPane = GTextPane.createHtmlPane("");
        htmlPane.setBorder(new EmptyBorder(0,5,0,0));
        htmlPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Any activated link, whatever its target, expands the "display" section and
                // reveals the linked display options panel.
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    viewer.controls.expandableSections.setExpanded("display", true, false);
                    ComponentReveal.reveal(viewer.controls.displayOptions.linkedOptions.getPanel());

                }

            }
        });
        // Without scrollbars the pane only clips. Once its wheel listeners are removed, Swing
        // passes wheel events on to the nearest ancestor that has wheel listeners.
        JScrollPane pane = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Transparent scroller without a border
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.setBorder(null);

        // Don't scroll on mouse wheel
        MouseWheelListener[] mouseWheelListeners = pane.getMouseWheelListeners();
        for(MouseWheelListener l : mouseWheelListeners) {
            pane.removeMouseWheelListener(l);
        }

        scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.add(pane, BorderLayout.CENTER);

        JComponent spinner = AnimatedIcon.getActivityIcon().createComponent();
        progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        // Starts hidden; updateProgressVisibility below sets it to match the current calculating
        // flag.
        progressPanel.setVisible(false);
        progressPanel.add(spinner);

        JLabel textLabel = new JLabel("Calculating...");
        // In BorderLayout.SOUTH the width is stretched to fill the panel, so only the height
        // matters: the taller of the label and the spinner.
        progressPanel.setPreferredSize(new Dimension(10, Math.max(textLabel.getPreferredSize().height, spinner.getPreferredSize().height)));

        textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD));
        progressPanel.add(textLabel);

        scrollPanel.add(progressPanel, BorderLayout.SOUTH);

        MouseMotionAdapter mouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Asks the enclosing scrollers to bring a 1×1 rectangle at the drag position into
                // view, so dragging past an edge scrolls the outer view.
                Rectangle rect = new Rectangle(e.getX(), e.getY(), 1, 1);
                scrollPanel.scrollRectToVisible(rect);
            }
        };

        htmlPane.addMouseMotionListener(mouseMotionListener);

        JPanel panel = new JPanel(new BorderLayout());

        panel.add(scrollPanel, BorderLayout.NORTH);
        // Extension components for this location sit below the statistics text.
        panel.add(viewer.extensionComponents.getComponent(SequenceViewerExtension.ComponentLocation.StatisticsControls), BorderLayout.CENTER);

        updateProgressVisibility();
        // html is non-empty only if updateStatistics ran before the panel existed; this shows that
        // stored text in the new pane.
        if(!html.isEmpty()) {
            updateHtmlPane();
        }

        return panel;
    }

    public void setValue(Double value) {
        // The value is ignored, and the old one kept, when the viewer does not show a statistic
        // value. Nothing is redrawn until updateTitle runs.
        if(!viewer.showsStatisticValue()) {
            return;
        }
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCalculating(boolean calculating) {
        // Updates the title straight away, unlike setValue and setCount, which wait for
        // updateStatistics.
        this.calculating = calculating;
        updateTitle();
    }

    /**
     * Updates the statistics to what is currently set. Also refreshes UI
     */
    public void updateStatistics() {
        updateTitle();

        StringBuilder statsBuilder = new StringBuilder();
        // The hidden-column note appears only when more than one column is counted and some
        // columns are hidden.
        if(count > 1 && viewer.hiddenColumns.hasHiddenColumns()) {
            String text = "<font color=gray>";
            // The exact hidden count is reported when count equals the alignment length, or equals
            // a non-empty selection. For example, with alignment length 1000 and selection 50, a
            // count of 50 gives "Stats include …", while a count of 30 gives "may include".
            if(count != viewer.alignmentLength && !((viewer.getSelectionLength() > 0 && count == viewer.getSelectionLength()))) {
                text += "Stats may include hidden columns";
            }
            else {
                text += "Stats include " + StringUtilities.commaFormat(viewer.hiddenColumns.getHiddenCount()) + " hidden columns";
            }
            statsBuilder.append(text + "</font>").append("\n");
        }


        Collections.sort(sections, new Comparator() {
            public int compareSections(StatisticsSection statisticsSection, StatisticsSection statisticsSection1) {
                // Orders sections by vertical position, turning the difference into -1, 0 or 1
                // with signum; for positions 2 and 5, signum(-3) gives -1. Ties are broken by the
                // formatted text.
                int ret = (int)(Math.signum(statisticsSection.getVerticalPosition() - statisticsSection1.getVerticalPosition()));
                if(ret == 0) {
                    ret = statisticsSection.getNicelyFormattedNameAndValue().compareTo(statisticsSection1.getNicelyFormattedNameAndValue());
                }
                return ret;
            }

            @Override
            public int compare(Object statisticsSection, Object statisticsSection1) {
                return compareSections((StatisticsSection)statisticsSection, (StatisticsSection)statisticsSection1);
            }
        });

        for (StatisticsSection section : sections) {
            statsBuilder.append(section.getNicelyFormattedNameAndValue()).append("\n");
        }
        // Removes the last newline, then wraps the lines in a pre block. With no note and no
        // sections, html becomes the empty string and nothing is wrapped.
        if (statsBuilder.length() > 0) {
            statsBuilder.delete(statsBuilder.length() - 1, statsBuilder.length());
            statsBuilder.insert(0, "<html><pre style=\"font-size:" + FONT_SIZE_LARGE + "; font-family:sans-serif;\">").append("</pre></html>");
        }

        // Stored even when no pane exists yet, so createPanel can show it later.
        html = statsBuilder.toString();
        updateHtmlPane();

        if (htmlPane != null) {
            // On the first update with a pane, scrollPanel is revalidated again later through the
            // scheduler, besides the immediate revalidate below.
            if(firstUpdate.getAndSet(false)) {
                viewer.scheduler.invokeLater(new Runnable() {
                    public void run() {
                        scrollPanel.revalidate();
                    }
                });


            }
            getPanel().revalidate(); // sometimes the updateHtml pane changes the preferred size so that this needs to be done
        }
    }

    private void updateHtmlPane() {
        // Does nothing before createPanel, since the html field is applied there.
        if(htmlPane == null) {
            return;
        }

        if(measurePane == null) {
            measurePane = GTextPane.createHtmlPane("");
            measurePane.setBorder(new EmptyBorder(0,5,0,0));
        }

        // A local copy, so the shrinking below never changes the stored text, and each call starts
        // again from the 12pt version.
        String html = this.html;
        measurePane.setText(html);

        // shrink every font size by one point when the text is wider than the enclosing scroll pane
        if(measurePane.getPreferredSize().width + 20 > findScrollPaneWidth(scrollPanel)) {
            // findScrollPaneWidth returns 0 when there is no sized scroll-pane ancestor, which
            // makes this test always true. Counting upward matters: 11pt becomes 10pt before 12pt
            // becomes 11pt, so each size drops by one point only once. Sizes below 8pt or from
            // 30pt up stay unchanged.
            for(int i = 8; i < 30; i++) {
                html = html.replace("font-size:" + i + "pt", "font-size:" + (i - 1) + "pt");
            }
        }

        htmlPane.setText(html);
    }

    private String html = "";

    private int findScrollPaneWidth(Component component) {
        // Walks up the parent chain from the given component to the first JScrollPane with a
        // positive width. The pane inside scrollPanel is its child, not an ancestor, so it is
        // never found here.
        if(component.getWidth() > 0 && component instanceof JScrollPane) {
            return component.getWidth();
        }

        if(component.getParent() == null) {
            return 0;
        }

        return findScrollPaneWidth(component.getParent());
    }

    private void updateTitle() {
        if(titleLabel.isShowing()) {
            String text;
            String par = "Statistics (";
            // While calculating, the title shows only "Statistics (calculating ...)".
            if(calculating) {
                par += "calculating ...";
            }
            else {
                par += StringUtilities.commaFormat(count);

                // The "/length" part is added only for a single sequence whose length differs from
                // the count; for a count of 1234 in a 5000-long sequence, both numbers appear,
                // formatted by commaFormat.
                if(viewer.getSequenceCount() == 1 && count != viewer.sequenceData.getSequenceLength(0)) {
                   par += "/" + StringUtilities.commaFormat(viewer.sequenceData.getSequenceLength(0));
                }
                if(viewer.showsStatisticValue() && value != null) {
                    par += ", " + DoubleFormatter.format(value);
                }

            }
            par += ")";

            text = par;
            titleLabel.setText(text);

        }
        else {
            // When the label is not showing, the text is not changed; only refreshRunnable is
            // scheduled, 200 ms later.
            viewer.scheduler.schedule(refreshRunnable, 200L, true);
        }
    }

    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            // Keeps the spinner and the "statistics" section's busy marker in line with
            // calculating.
            updateProgressVisibility();
            viewer.controls.setSectionBusy("statistics", calculating);
        }
    };

    private void updateProgressVisibility() {
        // Does nothing before createPanel. While calculating, the text pane is disabled and the
        // spinner row is shown.
        if(htmlPane != null) {
            htmlPane.setEnabled(!calculating);
            progressPanel.setVisible(calculating);
        }
    }

    public JComponent getTitleComponent() {
        return titleLabel;
    }

    public void setSections(List<StatisticsSection> sections) {
        // Copies the list, so sorting in updateStatistics never reorders the caller's list.
        this.sections = new ArrayList<StatisticsSection>(sections);
    }

    public String getHtml() {
        // Returns the stored text at its original font size, without the shrinking done in
        // updateHtmlPane.
        return html;
    }
}
