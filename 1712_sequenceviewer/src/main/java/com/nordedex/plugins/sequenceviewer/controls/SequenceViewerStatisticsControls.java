/*
 * Shows sequence statistics as an HTML block under a title label. The title reports the counted
 * residue total, an optional partial length and, for alignments, a percentage value. Callers push
 * state through setValue, setCount, setCalculating and setSections, then call refresh. refresh
 * rebuilds the html string and, once the panel exists, pushes it into a display pane whose height
 * comes from a separate measuring pane. The html field is kept even before createPanel runs, so
 * createPanel fills the panes from it when the panel is built. While calculating, the pane is
 * disabled and a spinner row appears, and title changes wait on a delayed runnable when the label
 * is not on screen.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ComponentHighlighter;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.statistics.SequenceStatisticsResults;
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
     * Only set for alignments; null means no percentage is shown in the title.
     */
    private Double value = null;
    private int count;
    private boolean calculating;
    /**
     * True until the first refresh that finds the panel built; that refresh posts one extra
     * relayout.
     */
    private AtomicBoolean firstUpdate = new AtomicBoolean(true);
    private GTextPane htmlPane;
    private GTextPane measurePane;
    private GLabel titleLabel;
    private JPanel contentPanel;
    private JPanel calculatingPanel;

    /**
     * CSS size strings such as "9pt", derived in the static block from the text pane font; the
     * small size is a further 0.9 scale of the base size.
     */
    public static final String SMALL_FONT_SIZE;
    private static final String BASE_FONT_SIZE;
    static {
        Font smallFont = UIManager.getFont("TextPane.font");
        // Windows scales the base font up by 1.1 and other platforms scale it down by 0.9; the
        // integer point size is then written with a pt suffix for use in inline CSS.
        smallFont = FontUtilities.scaleFont(smallFont, (SystemUtilities.isWindows()) ? 1.1 : .9);
        BASE_FONT_SIZE = "" + smallFont.getSize()+"pt";
        smallFont = FontUtilities.scaleFont(smallFont, 0.9);
        SMALL_FONT_SIZE = "" + smallFont.getSize()+"pt";
    }

    /**
     * Extension-supplied sections; refresh sorts this list in place, which is why setSections
     * stores a copy.
     */
    private List<SequenceViewerExtension.StatisticsSection> sections = new ArrayList<SequenceViewerExtension.StatisticsSection>();

    public SequenceViewerStatisticsControls(SequenceViewerManager manager) {
        this.manager = manager;
        titleLabel = new GLabel("");
        ExpandableOptions.applyCheckboxPaddingToLabel(titleLabel);
    }

    protected JPanel createPanel() {
        htmlPane = GTextPane.createHtmlPane("");
        // The pane starts at the statistics options panel's preferred size; updatePanes later
        // replaces the height with the measured one.
        Dimension sidebarSize = manager.controls.statisticsOptions.getPanel().getPreferredSize();
        htmlPane.setPreferredSize(new Dimension(sidebarSize.width, sidebarSize.height));
        htmlPane.setBorder(new EmptyBorder(0, 5, 0, 0));
        htmlPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Any activated link, whatever its target, expands the display options section and
                // highlights the sidebar panel.
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    manager.controls.expandableOptions.setExpanded("display", true, false);
                    ComponentHighlighter.highlight(manager.controls.sideBar.panel.getPanel());
                }
            }
        });
        // Both scroll bars are off and the wheel listeners are removed, so this pane never scrolls
        // itself and Swing passes wheel events on to the nearest ancestor that listens for them.
        JScrollPane scrollPane = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        MouseWheelListener[] mouseWheelListeners = scrollPane.getMouseWheelListeners();
        for (MouseWheelListener mouseWheelListener : mouseWheelListeners) {
            scrollPane.removeMouseWheelListener(mouseWheelListener);
        }
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        JComponent activity = AnimatedIcon.getActivityIcon().createComponent();
        calculatingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        calculatingPanel.setVisible(false);
        calculatingPanel.add(activity);
        JLabel calculatingText = new JLabel("Calculating...");
        // The width is nominal because the SOUTH slot of a BorderLayout stretches to full width;
        // the height is the taller of the label and the spinner, so neither is clipped.
        calculatingPanel.setPreferredSize(new Dimension(10,
                Math.max(calculatingText.getPreferredSize().height, activity.getPreferredSize().height)));
        calculatingText.setFont(calculatingText.getFont().deriveFont(Font.BOLD));
        calculatingPanel.add(calculatingText);
        contentPanel.add(calculatingPanel, BorderLayout.SOUTH);

        MouseMotionAdapter ml = new MouseMotionAdapter() {
            // Dragging inside the html pane asks enclosing scroll panes to bring the pointer
            // position into view, so a drag selection can scroll the sidebar.
            public void mouseDragged(MouseEvent e) {
                // grab the viewport view
                Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
                contentPanel.scrollRectToVisible(r);
            }
        };
        htmlPane.addMouseMotionListener(ml);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(contentPanel, BorderLayout.NORTH);
        panel.add(manager.extensions.getComponent(SequenceViewerExtension.ComponentLocation.StatisticsControls), BorderLayout.CENTER);
        // refresh may already have run before the panel existed, so the current calculating state
        // and any stored html are applied here.
        updateCalculatingState();
        if(!html.isEmpty()) {
            updatePanes();
        }
        return panel;
    }


    /**
     * Ignored unless the viewer shows an alignment, so a non-alignment never gets a percentage.
     */
    public void setValue(Double value) {
        if(!manager.isAlignment())
            return;
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Only updates the title; the spinner row changes through updateCalculatingState, which runs
     * from the title updater or from createPanel.
     */
    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
        updateTitle();
    }

    public void refresh() {
        updateTitle();
        StringBuilder html = new StringBuilder();
        // The hidden-columns note appears only when more than one residue is counted and hidden
        // columns are enabled. It gives an exact hidden count only when the count equals the full
        // sequence length or the displayed maximum length; otherwise the wording hedges.
        if(count > 1 && manager.hiddenColumns.isEnabled()) {
            String text = "<font color=gray>";
            if(count == manager.maxSequenceLength || (manager.getDisplayMaxLength() > 0 &&
                    count == manager.getDisplayMaxLength())) {
                text += "Stats include "+ StringUtilities.commaFormat(manager.hiddenColumns.getHiddenCount())+
                    " hidden columns";
            }
            else {
                text += "Stats may include hidden columns";
            }
            text += "</font>";
            html.append(text).append("\n");
        }
        // Sections are ordered by vertical position, taking the sign of the difference so the int
        // cast cannot truncate fractional or large gaps; ties fall back to the formatted text.
        Collections.sort(sections, new Comparator<SequenceViewerExtension.StatisticsSection>() {
            public int compareSections(SequenceViewerExtension.StatisticsSection s1, SequenceViewerExtension.StatisticsSection s2) {
                int delta = (int)Math.signum(s1.getVerticalPosition()-s2.getVerticalPosition());
                if (delta == 0) {
                    delta = s1.getNicelyFormattedNameAndValue().compareTo(s2.getNicelyFormattedNameAndValue());
                }
                return delta;
            }

            @Override
            public int compare(SequenceViewerExtension.StatisticsSection o1, SequenceViewerExtension.StatisticsSection o2) {
                return compareSections(o1, o2);
            }
        });
        for (SequenceViewerExtension.StatisticsSection section : sections) {
            html.append(section.getNicelyFormattedNameAndValue()).append("\n");
        }

        // The trailing newline is dropped and the lines are wrapped in a pre block at the base
        // font size. With no note and no sections, html stays empty and the pane is given empty
        // text.
        if (html.length() > 0) {
            html.delete(html.length()-1, html.length());
            html.insert(0, "<html><pre style=\"font-size:"+BASE_FONT_SIZE+"; font-family:sans-serif;\">").append("</pre></html>");
        }
        this.html = html.toString();
        updatePanes();
        if (htmlPane != null) {
            // getAndSet makes the extra relayout happen on exactly one refresh.
            if(firstUpdate.getAndSet(false)) {
                manager.backgroundRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        // Lay the content out again once after the first update
                        contentPanel.revalidate();
                    }
                });
            }
            getPanel().revalidate();
        }
    }

    /**
     * Copies html into the visible pane, shrinking every inline font size by one point when the
     * measured natural width plus a 20 pixel margin exceeds the enclosing scroll pane width. For
     * example, a 300 pixel measurement against a 310 pixel scroll pane gives 320 > 310, so
     * "font-size:11pt" becomes "font-size:10pt".
     */
    private void updatePanes() {
        if(htmlPane == null) {
            return;
        }
        // On Java 9 or later a new pane is created each time to measure how big the html will be.
        if(measurePane == null || SystemUtilities.isJava9OrLater()) {
            measurePane = GTextPane.createHtmlPane("");
            measurePane.setBorder(new EmptyBorder(0, 5, 0, 0));
        }
        String html = this.html;
        measurePane.setText(html);

        int scrollWidth = findScrollPaneWidth(contentPanel);
        if(measurePane.getPreferredSize().width+20 > scrollWidth) {
            // Sizes are walked upwards so each is lowered exactly once: 10pt becomes 9pt at step
            // 10, after step 9 has already run. Sizes outside 8 to 29 points are left as they are.
            for(int fontSize=8; fontSize < 30; fontSize++)  {
                html = html.replace("font-size:"+fontSize+"pt","font-size:"+(fontSize-1)+"pt");
            }
        }

        htmlPane.setText(html);
        // The height comes from the measurement of the unshrunk html, while the pane's current
        // preferred width is kept.
        htmlPane.setPreferredSize(new Dimension(htmlPane.getPreferredSize().width, measurePane.getPreferredSize().height));
    }

    private String html = "";

    /**
     * Walks up the parents to the first JScrollPane with a positive width and returns 0 when none
     * exists, which makes updatePanes always shrink the fonts.
     */
    private int findScrollPaneWidth(Component component) {
        if(component.getWidth() > 0 && component instanceof JScrollPane) {
            return component.getWidth();
        }
        if(component.getParent() == null) {
            return 0;
        }
        return findScrollPaneWidth(component.getParent());
    }

    private void updateTitle() {
        // A label that is not on screen is not set; instead the title updater is posted with a 200
        // ms delay.
        if (titleLabel.isShowing()) {
            String text = "Statistics (";
            if(calculating) {
                text += "calculating ...";
            }
            else {
                text += StringUtilities.commaFormat(count);
                // For a single sequence whose counted residues differ from its length, both are
                // shown as count/length, e.g. a count of 1234 on a 5000-residue sequence shows
                // both numbers.
                if(manager.getSequenceCount() == 1 && count != manager.residues.getSequenceLength(0)) {
                    text += "/" + StringUtilities.commaFormat(manager.residues.getSequenceLength(0));
                }
                if (manager.isAlignment() && value != null) {
                    text += ", "+SequenceStatisticsResults.formatPercentage(value);
                }
            }
            text+=")";
            titleLabel.setText(text);
        } else {
            manager.backgroundRunner.postDelayed(titleUpdater, 200, true);
        }
    }

    /**
     * Runs from the delayed post in updateTitle: it syncs the pane and spinner with the
     * calculating flag and asks the controls to refresh the statistics option.
     */
    private final Runnable titleUpdater = new Runnable() {
        public void run() {
            updateCalculatingState();
            manager.controls.refreshOption("statistics", calculating);
        }
    };

    private void updateCalculatingState() {
        if (htmlPane != null) {
            htmlPane.setEnabled(!calculating);
            calculatingPanel.setVisible(calculating);
        }
    }

    public JComponent getTitleLabel() {
        return titleLabel;
    }

    public void setSections(List<SequenceViewerExtension.StatisticsSection> sections) {
        // Stores a copy so the in-place sort in refresh leaves the caller's list untouched.
        this.sections = new ArrayList<SequenceViewerExtension.StatisticsSection>(sections);
    }

    public String getHtml() {
        return html;
    }
}
