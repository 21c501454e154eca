/*
 * Builds the graph display options. These are a master Show Graphs toggle, one nested option set
 * per graph group supplied by the graphs view, and a sliding-window size for graph types that
 * support it. Each nested GraphOptions binds a visibility checkbox and a pixel-height spinner to
 * every layer in its group, and copies edits of the first layer's own options onto the other
 * layers. The master toggle enables or disables every nested set and reports its state to the
 * general options panel when the manager's controls exist. refreshGraphOptions replays visibility
 * and height listeners that have not fired yet, so layers pick up the current option values.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.GraphLayer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGraphOptions extends AbstractSequenceViewerOptions {

    public final Options.BooleanOption showGraphsOption;
    private final SequenceDocumentInfo info;
    public final Options.IntegerOption slidingWindowSizeOption;

    public SequenceViewerGraphOptions(SequenceDocumentInfo info, SequenceViewerManager manager, final SequenceViewerPropertiesOptions properties) {
        super(info, manager);
        this.info = info;
        
        // On by default except in a sub-viewer.
        showGraphsOption = addBooleanOption("showGraphs", "<html><nobr><b>Show Graphs</b></nobr></html>", !manager.isSubViewer());
        showGraphsOption.setDisabledValue(false);

        // On toggle, changes are applied and the properties options refreshed, then every graph
        // group's options follow the master value. The general panel's checkbox is synced only
        // when manager.controls already exists.
        showGraphsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                applyChanges();
                properties.refresh();
                for (Options option : getChildOptions().values()) {
                    option.setEnabled(showGraphsOption.getValue());
                }
                if(SequenceViewerGraphOptions.this.manager.controls != null) {
                    SequenceViewerGraphOptions.this.manager.controls.generalOptions.setGraphsSelected(showGraphsOption.getValue());
                }
            }
        });
        
        List<List<GraphLayer>> layerLists = manager.graphsView.getGraphGroups();
        // With no graph groups, Show Graphs is disabled, and the general panel's graphs checkbox
        // and button are disabled too when controls exist.
        showGraphsOption.setEnabled(!layerLists.isEmpty());
        if(SequenceViewerGraphOptions.this.manager.controls != null) {
            SequenceViewerGraphOptions.this.manager.controls.generalOptions.setGraphsEnabled(showGraphsOption.isEnabled());
        }

        // One nested option set per group, named after the group's first layer; every group must
        // hold at least one layer because get(0) is used.
        for (List<GraphLayer> layers : layerLists) {
            Options layersOptions = new GraphOptions(info, manager, layers);
            addChildOptions(layers.get(0).getName(), null, null, layersOptions, false);
        }

        // Window size ranges from 1 to 99 with a default of 1; clearing the spinner's preferred
        // size lets it size itself to its content.
        slidingWindowSizeOption = addIntegerOption("slidingWindowSize"," Sliding Window Size: ", 1, 1, 99);
        ((JSpinner)slidingWindowSizeOption.getComponent()).setPreferredSize(null);
        updateSlidingWindowDescription();
        slidingWindowSizeOption.addChangeListener(changeListener);
    }

    /**
     * Builds a fresh instance from the same info and manager, using the manager's properties
     * options; manager.controls must be non-null here.
     */
    public SequenceViewerGraphOptions(SequenceViewerGraphOptions toRead) {
        this(toRead.info, toRead.manager, toRead.manager.controls.propertiesOptions);
    }

    /**
     * Checks the first layer of each group. Every group whose type supports sliding windows is
     * listed in bold in the description, but the size option is enabled only when Show Graphs is
     * on and at least one such group is visible. For example, two supporting groups that are both
     * hidden are listed yet leave the option disabled.
     */
    void updateSlidingWindowDescription() {
        boolean enableSlidingWindows = false;
        List<List<GraphLayer>> graphs = manager.graphsView.getGraphGroups();
        List<String> graphsWithSlidingWindowSupport = new ArrayList<String>();
        for (List<GraphLayer> layers : graphs) {
            GraphLayer graph = layers.get(0);
            if(graph.getGraphType().supportsSlidingWindows()) {
                graphsWithSlidingWindowSupport.add("<b>" + graph.getName() + "</b>");
                if(graph.isVisible()) {
                    enableSlidingWindows = true;
                }
            }
        }

        String description = "<html>Applies a sliding window (averaging of the graph value over adjacent " + 
                manager.getUnitsPlural() + ") <br>to graphs that support it.";
        if(graphsWithSlidingWindowSupport.isEmpty()) {
            description += " There are no graphs currently available that support sliding windows";
        } else {
            description += " Graphs that support sliding windows are: <br>" + StringUtilities.join("<br>",graphsWithSlidingWindowSupport);
        }
        description += "</html>";

        slidingWindowSizeOption.setDescription(description);
        slidingWindowSizeOption.setEnabled(showGraphsOption.getValue() && enableSlidingWindows);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        optionsPanel.setBorder(new EmptyBorder(3,0,0,0));

        optionsPanel.setVerticalSpacing(0, 0);
        optionsPanel.setHorizontallyCompact(true);
        JCheckBox checkBox = (JCheckBox)showGraphsOption.getComponent();
        // The checkbox gets the height of a default JSpinner so the header row lines up with the
        // spinner rows below it.
        checkBox.setPreferredSize(new Dimension(checkBox.getPreferredSize().width, new JSpinner().getPreferredSize().height));
        HyperlinkButton exportButton = new HyperlinkButton("Export...", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Export delegates to the manager's shared export-graphs action with the same
                // event.
                SequenceViewerGraphOptions.this.manager.actionsManager.getExportGraphsAction().actionPerformed(e);
            }
        }, false, true);
        exportButton.setBorder(new EmptyBorder(0,0,0, 10));
        JPanel mainCheckboxButtons = new JPanel(new BorderLayout());
        mainCheckboxButtons.add(exportButton, BorderLayout.EAST);
        optionsPanel.addTwoComponents(checkBox, mainCheckboxButtons, false, true);

        // Groups without sliding-window support each get their own divided row. Supporting groups
        // are collected and shown together with the window-size row: inline when there is exactly
        // one, inside a bordered "Simple Graphs" box when there are two or more. The cast holds
        // because the constructor adds only GraphOptions children.
        List<Options> slidingWindowGraphs = new ArrayList<Options>();
        for (Options graphOptions : getChildOptions().values()) {
            if(((GraphOptions)graphOptions).slidingWindowsSupported) {
                slidingWindowGraphs.add(graphOptions);
            } else {
                optionsPanel.addDivider();
                optionsPanel.addSpanningComponent(graphOptions.getPanel());
            }
        }
        if(!slidingWindowGraphs.isEmpty()) {
            JPanel slidingWindowPanel = new JPanel(new BorderLayout(3,3));
            // The label is created separately because the size option is laid out by hand here,
            // not through the OptionsPanel's label column.
            JLabel slidingWindowLabel = new JLabel(slidingWindowSizeOption.getLabel());
            slidingWindowSizeOption.setLabelComponent(slidingWindowLabel);
            slidingWindowPanel.add(slidingWindowLabel, BorderLayout.WEST);
            slidingWindowPanel.add(slidingWindowSizeOption.getComponent(), BorderLayout.CENTER);

            if(slidingWindowGraphs.size() == 1) {
                optionsPanel.addDivider();
                optionsPanel.addSpanningComponent(slidingWindowGraphs.get(0).getPanel());
                optionsPanel.addSpanningComponent(slidingWindowPanel, false, GridBagConstraints.CENTER);
            } else {
                OptionsPanel simpleGraphsPanel = new OptionsPanel(false, false);
                simpleGraphsPanel.setVerticalSpacing(0, 0);
                simpleGraphsPanel.setHorizontallyCompact(true);
                simpleGraphsPanel.setBorder(new EmptyBorder(10,5,0,5));
                simpleGraphsPanel.beginBorderedGroup("Simple Graphs", false);

                for (Options slidingWindowGraph : slidingWindowGraphs) {
                    simpleGraphsPanel.addSpanningComponent(slidingWindowGraph.getPanel());
                }

                simpleGraphsPanel.addDivider();
                simpleGraphsPanel.addSpanningComponent(slidingWindowPanel, false, GridBagConstraints.CENTER);
                simpleGraphsPanel.endBorderedGroup();

                optionsPanel.addSpanningComponent(simpleGraphsPanel);
            }

        }

        return optionsPanel;
    }

    /**
     * Replays the listeners of each graph group whose height or visibility has not changed yet, so
     * those layers receive the option values.
     */
    public void refreshGraphOptions() {
        for (Options options : getChildOptions().values()) {
            if(options instanceof GraphOptions) {
                ((GraphOptions)options).notifyIfUnchanged();
            }
        }
    }

    /**
     * Options for one graph group. The group's layers always share a single visibility and height,
     * and edits to the first option-bearing layer's options are copied to the rest of the group.
     */
    private final class GraphOptions extends AbstractSequenceViewerOptions {
        private SimpleListener heightListener;
        private SimpleListener visibilityListener;

        /**
         * Set the first time the matching listener runs; notifyIfUnchanged replays only listeners
         * that have not run yet.
         */
        private boolean heightChanged = false;
        private boolean visibilityChanged = false;
        private final BooleanOption visibleOption;
        private final IntegerOption heightOption;
        private final boolean slidingWindowsSupported;
        /**
         * Options of the first layer in the group that has any, or null when no layer has options.
         */
        private final Options firstChildOptions;

        private GraphOptions(SequenceDocumentInfo info, SequenceViewerManager manager, final List<GraphLayer> graphs) {
            super(info, manager);

            final GraphLayer graph = graphs.get(0);

            slidingWindowsSupported = graph.getGraphType().supportsSlidingWindows();
            
            beginAlignHorizontally(null, false);
            boolean defaultValue = graph.isVisibleByDefault();
            // Identity graphs are hidden by default for contigs
            if(info.isContig && graph.getName().equals("Identity")) {
                defaultValue = false;
            }
            // Option keys derive from the graph name, so an "Identity" graph stores
            // "IdentityIsVisible" and "IdentityHeight".
            visibleOption = addBooleanOption(graph.getName() + "IsVisible", graph.getName(), defaultValue);
            visibleOption.setDisabledValue(false);

            visibleOption.setProOnly(graph.isProOnly());
            String description = graph.getGraphType().getDescription();
            if(description != null && description.length() > 0) {
                visibleOption.setDescription(description);
            }

            // Collects the non-null options of every layer in the group, so they can be enabled or
            // disabled with the group's visibility.
            final List<Options> optionsList = new ArrayList<Options>();
            for (GraphLayer graph1 : graphs) {
                Options layerOptions = graph1.getOptions();
                if(layerOptions != null) {
                    optionsList.add(layerOptions);
                }
            }

            // Pushes visibility to every layer and enables their options to match. It also
            // recomputes the sliding-window description, whose enabled state depends on which
            // graphs are visible.
            visibilityListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    visibilityChanged = true;
                    Boolean visibile = visibleOption.getValue();
                    for (GraphLayer layer : graphs) {
                        layer.setVisible(visibile);
                    }
                    for (Options options : optionsList) {
                        options.setEnabled(visibile);
                    }
                    applyChanges();
                    manager.controls.propertiesOptions.refresh();
                    updateSlidingWindowDescription();
                }
            };
            visibleOption.addChangeListener(visibilityListener);

            // Height in pixels, from 10 to 700 in steps of 5, defaulting to the graph type's own
            // height.
            heightOption = addIntegerOption(graph.getName() + "Height", "", graph.getGraphType().getDefaultHeight(), 10, 700);
            heightOption.setIncrement(5);
            heightOption.setDescription("Graph height (in pixels)");
            visibleOption.addDependent(heightOption, true);

            // Applies the chosen height to every layer in the group, so they always share one
            // height.
            heightListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    heightChanged = true;
                    for (GraphLayer layer : graphs) {
                        layer.setHeight(heightOption.getValue());
                    }
                    applyChanges();
                }
            };

            heightOption.addChangeListener(heightListener);
            endAlignHorizontally();

            if(!optionsList.isEmpty()) {
                firstChildOptions = optionsList.get(0);
            } else {
                firstChildOptions = null;
            }
            if (firstChildOptions != null){

                // Reentrancy guard: if copying values or applyChanges makes firstChildOptions
                // notify again, the nested call returns at once instead of recursing.
                final AtomicBoolean running = new AtomicBoolean(false);
                firstChildOptions.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        if(running.get()) {
                            return;
                        }
                        running.set(true);
                        // Copy the first layer's option values to the other layers of this graph
                        for (Option option : firstChildOptions.getOptions()) {
                            for (GraphLayer childLayer : graphs) {
                                // The group's first layer is skipped; every other layer receives
                                // each option value by name.
                                if(childLayer != graph) {
                                    childLayer.getOptions().setValue(option.getName(), option.getValue());
                                }
                            }
                        }
                        applyChanges();
                        // Graphs are redrawn only once the options are initialized.
                        if(isInitialized()) {
                            manager.graphsView.refreshGraphs(graphs);
                        }
                        running.set(false);
                    }
                });

                // The first layer's options are shown inline rather than in their own scroll pane,
                // and registering them as the child "options" lets createPanel lay them out.
                firstChildOptions.setInScrollPane(false);
                addChildOptions("options", null, null, firstChildOptions, false);
            }
        }

        @Override
        protected JPanel createPanel() {
            // Indents the nested layer options 15 px under the visibility row.
            if(firstChildOptions != null && firstChildOptions.getPanel() != null) {
                ((JPanel)firstChildOptions.getPanel()).setBorder(new EmptyBorder(0,15,0,0));
            }

            ((JSpinner)heightOption.getComponent()).setPreferredSize(null);

            OptionsPanel optionsPane = new OptionsPanel(false, false);
            optionsPane.setVerticalSpacing(0,0);
            optionsPane.setHorizontallyCompact(true);

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(visibleOption.getComponent(), BorderLayout.WEST);
            panel.add(heightOption.getComponent(), BorderLayout.EAST);
            panel.setBorder(new EmptyBorder(0,0,0,10));
            optionsPane.addSpanningComponent(panel);

            // Each child panel is indented 15 px; children without a panel are skipped.
            for (Options options : getChildOptions().values()) {
                JPanel optionsPanel = options.getPanel();
                if(optionsPanel == null) {
                    continue;
                }   
                optionsPanel.setBorder(new EmptyBorder(0,15,0,0));
                optionsPane.addSpanningComponent(optionsPanel);
            }
            
            return optionsPane;
        }

        /**
         * Running a listener sets its flag, so a second call does nothing for that listener; a
         * listener that has already fired because of a real change is never replayed.
         */
        public void notifyIfUnchanged() {
            if(!heightChanged) {
                heightListener.objectChanged();
            }
            if(!visibilityChanged) {
                visibilityListener.objectChanged();
            }
        }
    }
}
