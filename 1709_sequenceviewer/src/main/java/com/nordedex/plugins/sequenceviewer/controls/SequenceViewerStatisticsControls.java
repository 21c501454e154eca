/*
 * Shows the statistics section of a sequence viewer's options: a title label with a count and an
 * optional percentage, and an HTML text pane listing statistics sections, with a "Calculating..."
 * throbber below it. Callers set state through setCount, setPercentage, setCalculating and
 * setSections, then call updateText, which rebuilds the HTML into htmlText and passes it to
 * updateDisplay. Text built before the panel exists is kept in htmlText and shown once createPanel
 * runs, because updateDisplay does nothing while statsPane is null. A separate measuring pane
 * decides whether the font sizes in the HTML are stepped down so the text fits the enclosing
 * scroll pane.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.PanelHighlighter;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.FontUtilities;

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
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SequenceViewerStatisticsControls extends Options {
    private final SequenceViewerManager manager;

    /**
     * Null means no percentage appears in the title; setPercentage leaves it unchanged while the
     * manager reports percentages as unavailable.
     */
    private Double percentage = null;
    private long count;
    /**
     * While true, the title reads "calculating ..." and, once the loading state is applied, the
     * text pane is disabled and the loading row is visible.
     */
    private boolean calculating;
    /**
     * Starts true so that only the first updateText after the panel exists schedules the content
     * panel revalidation.
     */
    private AtomicBoolean firstUpdate = new AtomicBoolean(true);

    private GTextPane statsPane;
    /**
     * Recreated on every updateDisplay so it can measure the unscaled HTML without touching the
     * visible pane.
     */
    private GTextPane measurePane;
    private GLabel titleLabel;
    private JPanel contentPanel;


    private JPanel loadingPanel;

    /**
     * Both sizes are set once in the static initializer from the look-and-feel's TextPane font, in
     * the form "<size>pt", which is the form updateDisplay searches for when shrinking.
     */
    public static final String smallFontSize;
    private static final String defaultFontSize;

    /**
     * setSections stores a copy here, and updateText sorts it in place before rendering.
     */
    private List<StatisticsSection> sections = new ArrayList<>();

    public SequenceViewerStatisticsControls(SequenceViewerManager manager) {
        this.manager = manager;
        titleLabel = new GLabel("");
        ExpandableOptions.applyCheckboxPaddingToLabel(titleLabel);
    }

    /**
     * Builds the panel: the stats pane in a scroll pane without bars, the loading row under it,
     * and the manager's extension components for the statistics location below both. It ends by
     * applying the current loading state and any text already built, so calls made before the
     * panel existed still show.
     */
    @Override
    protected JPanel createPanel() {
        statsPane = GTextPane.createHtmlPane("");
        Dimension div = manager.controls.generalOptions.getPanel().getPreferredSize();
        // Starts the stats pane at the general options panel's preferred size; updateDisplay later
        // replaces the height with the measured text height.
        statsPane.setPreferredSize(new Dimension(div.width, div.height));
        statsPane.setBorder(new EmptyBorder(0, 5, 0, 0));
        // Activating a link in the stats HTML expands the "display" section and highlights its
        // linked options panel.
        statsPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    manager.controls.expandableOptions.setExpanded("display", true, false);
                    PanelHighlighter.highlight(manager.controls.displayOptions.linkedOptions.getPanel());
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(statsPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        // Once its wheel listeners are removed, the scroll pane no longer consumes wheel events,
        // so Swing passes them to an enclosing component that has a wheel listener, and the outer
        // view scrolls instead.
        MouseWheelListener[] listeners = scrollPane.getMouseWheelListeners();
        for(MouseWheelListener listener : listeners) {
            scrollPane.removeMouseWheelListener(listener);
        }

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        JComponent animatedLoading = GuiUtilities.getAnimatedLoadingThrobber(16);
        loadingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        loadingPanel.setVisible(false);
        loadingPanel.add(animatedLoading);
        JLabel loadingLabel = new JLabel("Calculating...");
        // Only the height matters here: it is the taller of the label and the throbber, and the
        // BorderLayout south slot stretches the width to the container anyway.
        loadingPanel.setPreferredSize(new Dimension(10, Math.max(loadingLabel.getPreferredSize().height, animatedLoading.getPreferredSize().height)));
        loadingLabel.setFont(loadingLabel.getFont().deriveFont(Font.BOLD));
        loadingPanel.add(loadingLabel);
        contentPanel.add(loadingPanel, BorderLayout.SOUTH);

        // Dragging inside the stats pane, for example while selecting text, asks the enclosing
        // views to scroll the point under the mouse into view.
        MouseMotionAdapter mouseMotionAdapter = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                Rectangle rect = new Rectangle(e.getX(), e.getY(), 1, 1);
                contentPanel.scrollRectToVisible(rect);
            }
        };

        statsPane.addMouseMotionListener(mouseMotionAdapter);


        JPanel extensionComponents = new JPanel(new BorderLayout());
        extensionComponents.add(contentPanel, BorderLayout.NORTH);
        extensionComponents.add(manager.extensionComponents.getComponent(SequenceViewerExtension.ComponentLocation.StatisticsControls), BorderLayout.CENTER);
        updateLoadingState();
        if(!htmlText.isEmpty()) {
            updateDisplay();
        }
        return extensionComponents;
    }

    public void setPercentage(Double percentage) {
        if(!manager.isPercentageAvailable()) {
            return;
        }
        this.percentage = percentage;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
        updateTitle();
    }

    /**
     * Rebuilds the title and the HTML from count, the hidden-column state and the sections. When
     * count is above one and columns are hidden, a gray first line gives the exact hidden count
     * only if count equals the alignment length or a positive reference length, meaning the
     * counted range spans the whole alignment or reference; otherwise the line only warns.
     */
    public void updateText() {
        updateTitle();
        StringBuilder sb = new StringBuilder();

        if (count > 1 && manager.hiddenColumns.hasHiddenColumns()) {
            String line = "<font color=gray>";
            if ((count == manager.alignmentLength || (manager.getReferenceLength() > 0 && count == manager.getReferenceLength()))) {
                line += "Stats include " + StringUtilities.commaFormat(manager.hiddenColumns.getHiddenColumnCount()) + " hidden columns";
            } else {
                line += "Stats may include hidden columns";
            }
            sb.append(line + "</font>").append("\n");
        }

        // Sections are ordered by vertical position, and ties are broken by comparing their
        // formatted text, so sections at equal positions still list in a fixed order.
        Collections.sort(sections, new Comparator(){
            public int compareSections(StatisticsSection o1, StatisticsSection o2) {
                int comp = (int)Math.signum(o1.getVerticalPosition() - (o2.getVerticalPosition()));
                if (comp == 0) {
                    comp = o1.getNicelyFormattedNameAndValue().compareTo(o2.getNicelyFormattedNameAndValue());
                }
                return comp;
            }

            public int compare(Object o1, Object o2) {
                return compareSections((StatisticsSection)o1, (StatisticsSection)o2);
            }
        });

        for (StatisticsSection section : sections) {
            sb.append(section.getNicelyFormattedNameAndValue()).append("\n");
        }

        // The trailing newline is dropped and the lines are wrapped in a pre block at the default
        // font size, so each "\n" becomes a line break; with no lines at all, htmlText becomes
        // empty.
        if(sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
            sb.insert(0, "<html><pre style=\"font-size:" + defaultFontSize + "; font-family:sans-serif;\">").append("</pre></html>");
        }

        htmlText = sb.toString();
        updateDisplay();

        if(statsPane != null) {
            if(firstUpdate.getAndSet(false)) {
                // Only revalidate the content panel on the first update.
                manager.scheduler.runLater(new Runnable(){

                    public void run() {
                        contentPanel.revalidate();
                    }
                });
            }
            getPanel().revalidate();
        }
    }

    /**
     * Sets the visible text and shrinks the fonts when the measured width plus 20 pixels exceeds
     * the enclosing scroll pane's width. The loop walks sizes 8 to 29 upward, so each size drops
     * exactly one point: "font-size:12pt" becomes 11pt at step 12 and is not changed again,
     * because step 11 has already run. If no sized scroll pane is found, the width is 0 and the
     * shrink always applies.
     */
    private void updateDisplay() {
        if(statsPane == null) {
            return;
        }
        measurePane = GTextPane.createHtmlPane("");
        measurePane.setBorder(new EmptyBorder(0, 5, 0, 0));

        String text = htmlText;
                
        measurePane.setText(text);
        if(measurePane.getPreferredSize().width + 20 > getScrollPaneWidth(contentPanel)) {
            for(int fontSize = 8; fontSize < 30; fontSize++) {
                text = text.replace("font-size:" + fontSize + "pt", "font-size:" + (fontSize - 1) + "pt");
            }
        }

        statsPane.setText(text);
        // The height comes from the measuring pane, which holds the text before any font
        // shrinking.
        statsPane.setPreferredSize(new Dimension(statsPane.getPreferredSize().width, measurePane.getPreferredSize().height));
    }

    private String htmlText = "";

    /**
     * Gets the width in pixels of the nearest enclosing scroll pane that has a positive width.
     *
     * @param component the component to start searching from
     * @return size if found, otherwise 0
     */
    private int getScrollPaneWidth(Component component) {
        // The size check comes first, so a scroll pane with no width yet is skipped and the search
        // continues to its ancestors.
        if(component.getWidth() > 0) {
            if(component instanceof JScrollPane) {
                return component.getWidth();
            }
        }
        if(component.getParent() == null) {
            return 0;
        }
        return getScrollPaneWidth(component.getParent());
    }

    private void updateTitle() {
        // Only update the title text while the label is showing.
        if(titleLabel.isShowing()) {
            String title = "Statistics" + " (";
            if(calculating) {
                title += "calculating" + " ...";
            } else {
                title += StringUtilities.commaFormat(count);
                // With a single sequence and a count different from its length, the title shows
                // both; for example, a count of 100 in a 250-long sequence gives "Statistics
                // (100/250)", with the percentage appended after a comma when it is available and
                // set.
                if(manager.getSequenceCount() == 1 && count != manager.sequences.getLength(0)) {
                    title += "/" + StringUtilities.commaFormat(manager.sequences.getLength(0));
                }
                if(manager.isPercentageAvailable() && percentage != null) {
                    title += ", " + StringUtilities.formatPercentage(percentage, 1);
                }
            }
            title += ")";
            titleLabel.setText(title);
        } else {
            // Refresh the loading state and section state after 200 ms.
            manager.scheduler.schedule(refreshTask, 200, true);
        }
    }

    /**
     * Run through the scheduler when the title cannot be updated: it applies the loading state to
     * the pane and throbber, and marks the "statistics" section busy or idle to match calculating.
     */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            updateLoadingState();
            manager.controls.setSectionBusy("statistics", calculating);
        }
    };

    static {
        Font font = UIManager.getDefaults().getFont("TextPane.font");
        defaultFontSize = font.getSize() + "pt";
        smallFontSize = FontUtilities.deriveScaledFont(font, .9).getSize() + "pt";
    }

    /**
     * Does nothing before createPanel has built the panes.
     */
    private void updateLoadingState() {
        if(statsPane != null) {
            statsPane.setEnabled(!calculating);
            loadingPanel.setVisible(calculating);
        }
    }

    public JComponent getTitleComponent() {
        return titleLabel;
    }

    /**
     * Stores a copy, so sorting in updateText never reorders the caller's list.
     */
    public void setSections(List<StatisticsSection> sections) {
        this.sections = new ArrayList<StatisticsSection>(sections);
    }

    /**
     * Returns the last built HTML, before any font shrinking done by updateDisplay.
     */
    public String getText() {
        return htmlText;
    }
}
