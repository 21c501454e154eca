/*
 * Builds the viewer's graph settings: a master Show Graphs switch, one child options set per graph
 * group from the graph manager, and a shared sliding window size. Each child GraphOptions drives
 * visibility and height for every graph in its group, and copies option changes from the group's
 * first options to the other graphs. Visibility changes call back into checkSlidingWindowsEnabled,
 * so the sliding window spinner is enabled only while the master switch is on and a visible graph
 * supports sliding windows. createPanel groups the graphs that support sliding windows next to the
 * shared spinner and lays out the other graphs separately. ensureGraphPropertiesSet pushes the
 * starting height and visibility to graphs whose listeners have not fired yet.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.ViewerGraph;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGraphOptions extends AbstractSequenceViewerOptions {
    public final Options.BooleanOption showGraphs;
    public final Options.IntegerOption slidingWindowSize;
    private final ViewerInfo info;

    public SequenceViewerGraphOptions(final ViewerInfo info, SequenceViewerManager manager, final SequenceViewerPropertiesOptions propertiesOptions) {
        super(info, manager);
        this.info = info;
        showGraphs = addBooleanOption("showGraphs", "<html><b>Show Graphs</b></html>", true);
        showGraphs.setDisabledValue(false);
        // On toggle, every child graph options set is enabled or disabled to match the master
        // value, and the general options are told whether graphs are selected; that last step is
        // skipped while manager.viewerOptions is null.
        showGraphs.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                propertiesOptions.checkShowNamesOptions();
                for (Options options : getChildOptions().values()) {
                    options.setEnabled(showGraphs.getValue());
                }
                //noinspection ConstantConditions
                if(SequenceViewerGraphOptions.this.manager.viewerOptions != null) {
                    SequenceViewerGraphOptions.this.manager.viewerOptions.general.setGraphsSelected(showGraphs.getValue());
                }
            }
        });

        // Each inner list is a group of graphs that share properties; its first graph names the
        // group and stands for it in the checks below.
        List<List<ViewerGraph>> graphs = this.manager.graphManager.getGraphGroups();

        // With no graph groups the master switch is disabled, and the same enabled state is passed
        // on to the general options when they exist.
        showGraphs.setEnabled(!graphs.isEmpty());
        //noinspection ConstantConditions
        if(this.manager.viewerOptions != null) {
            this.manager.viewerOptions.general.setGraphsEnabled(showGraphs.isEnabled());
        }

        for (final List<ViewerGraph> sharedPropertiesGraphs : graphs) {
            // A group is assumed to hold at least one graph, since get(0) throws on an empty list.
            final ViewerGraph graph = sharedPropertiesGraphs.get(0);
            addChildOptions(graph.getName(), null, null, new GraphOptions(info, SequenceViewerGraphOptions.this.manager, sharedPropertiesGraphs), false);
        }

        // Defaults to 1 and is limited to 1 through 99.
        slidingWindowSize = addIntegerOption("slidingWindowSize", " Sliding Window Size: ", 1, 1, 99);
        //noinspection ConstantConditions
        ((JSpinner)slidingWindowSize.getComponent()).setPreferredSize(null);
        // Must run after slidingWindowSize is assigned, since the check sets that option's
        // description and enabled state.
        checkSlidingWindowsEnabled();
        slidingWindowSize.addChangeListener(basicChangeListener);
    }

    /**
     * Builds a fresh instance from the same info and manager rather than copying values; it needs
     * manager.viewerOptions to be non-null to reach the properties options.
     */
    public SequenceViewerGraphOptions(final SequenceViewerGraphOptions optionsToClone)
    {
        this(optionsToClone.info, optionsToClone.manager, optionsToClone.manager.viewerOptions.properties);
    }

    /**
     * Enables the sliding window option only if a visible graph supports sliding windows, and lists the graphs
     * that support sliding windows in its tool tip
     */
    void checkSlidingWindowsEnabled() {
        // Example: group A supports sliding windows but is hidden and group B supports them and is
        // visible; both names go into the tool tip and enabled becomes true, but the spinner is
        // enabled only if showGraphs is also on.
        boolean enabled = false;
        List<List<ViewerGraph>> graphs = manager.graphManager.getGraphGroups();
        List<String> slidingWindowGraphs = new ArrayList<String>();
        for (List<ViewerGraph> graphList : graphs) {
            ViewerGraph graph = graphList.get(0);
            if (graph.getSequenceGraph().supportsSlidingWindows()) {
                slidingWindowGraphs.add("<b>" + graph.getName() + "</b>");
                if (graph.isVisible()) {
                    enabled = true;
                }
            }
        }
        // The tool tip is HTML so the supporting graph names can be bolded and put on separate
        // lines.
        String graphsString = "<html>Applies a sliding window (averaging of the graph value over adjacent " + manager.getResiduesName() + ") <br>" +
                "to graphs that support it.";
        if (slidingWindowGraphs.isEmpty()) {
            graphsString += " There are no graphs currently available that support sliding windows";
        }
        else {
            graphsString += " Graphs that support sliding windows are: <br>" + StringUtilities.join("<br>", slidingWindowGraphs);
        }
        graphsString += "</html>";
        slidingWindowSize.setDescription(graphsString);
        slidingWindowSize.setEnabled(showGraphs.getValue() && enabled);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setBorder(new EmptyBorder(3,0,0,0));
        panel.setVerticalSpacing(0,0);
        panel.setHorizontallyCompact(true);

        // The checkbox takes the height of a default spinner so the header row lines up with the
        // spinner rows beneath it.
        final JCheckBox component = (JCheckBox)showGraphs.getComponent();
        component.setPreferredSize(new Dimension(component.getPreferredSize().width, new JSpinner().getPreferredSize().height));
        panel.addSpanningComponent(component);

        List<Options> simpleGraphs= new ArrayList<Options>();
        for (Options options : getChildOptions().values()) {
            // Children here are the GraphOptions added in the constructor; those that support
            // sliding windows are collected so they can sit beside the shared spinner, and the
            // rest are added at once, each after a divider.
            if (((GraphOptions)options).supportsSlidingWindow) {
                simpleGraphs.add(options);
            }
            else {
                panel.addDivider();
                panel.addSpanningComponent(options.getPanel());
            }
        }
        if (!simpleGraphs.isEmpty()) {
            final JPanel optionsCommonToSimpleGraphs = new JPanel(new BorderLayout(3, 3));

            JLabel label = new JLabel(slidingWindowSize.getLabel());
            slidingWindowSize.setLabelComponent(label);
            optionsCommonToSimpleGraphs.add(label, BorderLayout.WEST);
            optionsCommonToSimpleGraphs.add(slidingWindowSize.getComponent(), BorderLayout.CENTER);
            // One simple graph is placed directly with the spinner row below it, indented by 10;
            // two or more go into a bordered Simple Graphs group that ends with the spinner row.
            if (simpleGraphs.size() == 1) {
                panel.addDivider();
                panel.addSpanningComponent(simpleGraphs.get(0).getPanel());
                panel.addSpanningComponent(optionsCommonToSimpleGraphs, false, 10);
            }
            else {
                OptionsPanel simpleGraphsPanel = new OptionsPanel(false, false);
                simpleGraphsPanel.setVerticalSpacing(0,0);
                simpleGraphsPanel.setHorizontallyCompact(true);
                simpleGraphsPanel.setBorder(new EmptyBorder(10, 5, 0, 5));
                simpleGraphsPanel.beginBorderedGroup("Simple Graphs", false);

                for (Options options : simpleGraphs) {
                    simpleGraphsPanel.addSpanningComponent(options.getPanel());
                }
                simpleGraphsPanel.addDivider();
                simpleGraphsPanel.addSpanningComponent(optionsCommonToSimpleGraphs, false, 10);
                simpleGraphsPanel.endBorderedGroup();
                panel.addSpanningComponent(simpleGraphsPanel);
            }
        }

        return panel;
    }

    /**
     * Options for one graph group: a visibility checkbox and a height spinner on one row, plus the
     * first non-null per-graph options of the group when one exists. heightSet and visibleSet
     * record whether each listener has run, so ensureGraphPropertiesSet can push the values that
     * were never applied.
     */
    private final class GraphOptions extends AbstractSequenceViewerOptions {
        private SimpleListener heightListener;
        private SimpleListener visibleListener;
        private boolean heightSet = false;
        private boolean visibleSet = false;
        private final Options.BooleanOption checkBox;
        private final Options.IntegerOption height;
        private final boolean supportsSlidingWindow;

        private GraphOptions(ViewerInfo info, SequenceViewerManager manager, final List<ViewerGraph> graphs) {
            super(info, manager);

            final ViewerGraph graph = graphs.get(0);
            // Sliding window support is read from the first graph only and stands for the whole
            // group.
            supportsSlidingWindow = graph.getSequenceGraph().supportsSlidingWindows();

            beginAlignHorizontally(null, false);

            boolean defaultValue = graph.isVisibleByDefault();
            // For contigs the graph named Identity starts hidden, whatever its own default.
            if((info.contig) && graph.getName().equals("Identity")) {
                defaultValue = false;
            }

            // Option keys come from the graph name, so a graph named Coverage gets the keys
            // CoverageIsVisible and CoverageHeight.
            checkBox = addBooleanOption(graph.getName() + "IsVisible", graph.getName(), defaultValue);
            checkBox.setDisabledValue(false);
            checkBox.setProOnly(graph.isProOnly());

            String description = graph.getSequenceGraph().getDescription();
            if(description != null && description.length() > 0) {
                checkBox.setDescription(description);
            }

            // Holds the Options of each graph in the group, skipping graphs that have none.
            final List<Options> childOptionList = new ArrayList<Options>();
            for (ViewerGraph graphInGroup : graphs) {
                Options childOptions = graphInGroup.getOptions();
                if(childOptions != null) {
                    childOptionList.add(childOptions);
                }
            }

            // Applies the checkbox value to every graph in the group, enables or disables their
            // options to match, and then rechecks the show-names options and the sliding window
            // spinner.
            visibleListener = new SimpleListener() {
                public void objectChanged() {
                    visibleSet = true;
                    Boolean value = checkBox.getValue();
                    for (ViewerGraph graph : graphs) {
                        graph.setVisible(value);
                    }
                    for (Options options : childOptionList) {
                        options.setEnabled(value);
                    }
                    settingsChanged();
                    GraphOptions.this.manager.viewerOptions.properties.checkShowNamesOptions();
                    checkSlidingWindowsEnabled();
                }
            };

            checkBox.addChangeListener(visibleListener);

            // The default height comes from the sequence graph, limited to 10 through 700 pixels
            // and stepped by 5.
            height = addIntegerOption(graph.getName() + "Height", "", graph.getSequenceGraph().getDefaultHeight(), 10, 700);
            height.setIncrement(5);
            height.setDescription("Graph height (in pixels)");
            checkBox.addDependent(height, true);

            heightListener = new SimpleListener() {
                public void objectChanged() {
                    heightSet = true;
                    for (ViewerGraph graph : graphs) {
                        graph.setHeight(height.getValue());
                    }
                    settingsChanged();
                }
            };
            height.addChangeListener(heightListener);

            endAlignHorizontally();

            // This is the first non-null options in the group, which becomes the one editable set
            // for the whole group.
            Options firstOptions = childOptionList.isEmpty() ? null : childOptionList.get(0);
            if(firstOptions != null)
            {
                // copies changes in the first graph's options to the other graphs of the group; the flag stops re-entrant updates
                final AtomicBoolean running = new AtomicBoolean(false);
                // The flag makes the listener return early if setting values on the other graphs
                // causes it to fire again during the copy.
                firstOptions.addChangeListener(new SimpleListener(){
                    public void objectChanged() {
                        if(running.get()) {
                            return;
                        }
                        running.set(true);
                        // Each option is copied by name from the first options to every other
                        // graph in the group.
                        for (Options.Option option : firstOptions.getOptions()) {
                            for(ViewerGraph graph1 : graphs) {
                                if(graph1 != graph){
                                    graph1.getOptions().setValue(option.getName(), option.getValue());
                                }
                            }
                        }
                        settingsChanged();
                        // The graphs are only redrawn once initialization is done; before that,
                        // the listener only copies values and reports the settings change.
                        if(isInitialized()) {
                            GraphOptions.this.manager.graphManager.updateGraphs(graphs);
                        }
                        running.set(false);
                    }
                });
                // The options are embedded as a child named options, not in a scroll pane of their
                // own, and indented 20 pixels.
                firstOptions.setInScrollPane(false);
                addChildOptions("options", null, null, firstOptions, false);
                if(firstOptions.getPanel() != null) {
                    firstOptions.getPanel().setBorder(new EmptyBorder(0,20,0,0));
                }
            }
        }

        @Override
        protected JPanel createPanel() {
            //noinspection ConstantConditions
            ((JSpinner)height.getComponent()).setPreferredSize(null);

            OptionsPanel p = new OptionsPanel(false, false);
            p.setVerticalSpacing(0,0);
            p.setHorizontallyCompact(true);

            // The checkbox sits at the left and the height spinner at the right, with 10 pixels of
            // space on the right.
            JPanel visibilityAndHeightPanel = new JPanel(new BorderLayout());
            visibilityAndHeightPanel.add(checkBox.getComponent(), BorderLayout.WEST);
            visibilityAndHeightPanel.add(height.getComponent(), BorderLayout.EAST);
            visibilityAndHeightPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
            p.addSpanningComponent(visibilityAndHeightPanel);

            // Child options without a panel are skipped; the others are indented 20 pixels under
            // the visibility row.
            for (Options options : getChildOptions().values()) {
                JPanel panel = options.getPanel();
                if(panel == null)
                {
                    continue;
                }
                //noinspection ConstantConditions
                panel.setBorder(new EmptyBorder(0,20,0,0));
                p.addSpanningComponent(panel);
            }
            return p;
        }

        /**
         * Runs either listener directly if the user never changed that control, so the graphs get
         * the current height first and then the current visibility.
         */
        public void ensureGraphPropertiesSet() {
            if(!heightSet) {
                heightListener.objectChanged();
            }
            if(!visibleSet) {
                visibleListener.objectChanged();
            }
        }
    }

    /**
     * Passes the call to every GraphOptions child; children of other types are skipped.
     */
    public void ensureGraphPropertiesSet() {
        for (Options options : getChildOptions().values()) {
            if(options instanceof GraphOptions) {
                ((GraphOptions)options).ensureGraphPropertiesSet();
            }
        }
    }
}
