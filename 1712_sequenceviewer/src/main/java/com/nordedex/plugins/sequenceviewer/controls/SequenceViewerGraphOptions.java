/*
 * Holds the sequence viewer's graph settings: a master Show Graphs switch, a shared sliding-window
 * size, and one child GraphOptions per graph group from manager.graphs, each with visibility,
 * height and the group's own graph options. Changes spread through change listeners. The master
 * switch enables or disables every child and syncs the general panel's Graphs box. A group's
 * visibility highlights its graphs and recomputes the sliding-window description and enabled
 * state, and height resizes the group's scale bars. Within a group only the first graph's options
 * are shown, and edits to them are copied to the other graphs. refreshGraphOptions re-applies
 * height and visibility for groups the user has not changed.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationGraph;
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

    /** True if the user wants any of the graphs shown */
    public final BooleanOption showGraphsOption;

    /**
     * Window size spinner, 1 to 99, default 1; enabled only as updateSlidingWindowSupport decides.
     */
    public final IntegerOption slidingWindowSizeOption;

    private final SequenceViewerDescriptor info;

    public SequenceViewerGraphOptions(SequenceViewerDescriptor info, SequenceViewerManager manager, SequenceViewerPropertiesOptions propertiesOptions) {
        super(info, manager);
        this.info = info;

        // Defaults to on only when the manager has no parent manager.
        showGraphsOption = addBooleanOption("showGraphs", "<html><b>Show Graphs</b></html>", !manager.hasParentManager());

        // a disabled option counts as not showing graphs
        showGraphsOption.setDisabledValue(false);
        // On change, in order: notify, update the properties options' enabled states, enable or
        // disable every child group, then sync the general panel's Graphs box when controls exist.
        showGraphsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                onOptionsChanged();
                propertiesOptions.updateEnabledStates();
                for (Options graphOption : getChildOptions().values()) {
                    graphOption.setEnabled(showGraphsOption.getValue());
                }
                if (SequenceViewerGraphOptions.this.manager.controls != null) {
                    SequenceViewerGraphOptions.this.manager.controls.generalOptions.setGraphsSelected(showGraphsOption.getValue());
                }
            }
        });

        List<List<AnnotationGraph>> groups = this.manager.graphs.getGraphGroups();
        // With no graph groups the switch is disabled, and because its disabled value is false it
        // then counts as off.
        showGraphsOption.setEnabled(!groups.isEmpty());
        if (this.manager.controls != null) {
            this.manager.controls.generalOptions.setGraphsEnabled(showGraphsOption.isEnabled());
        }

        for(List<AnnotationGraph> graphs : groups) {
            // Each group is named after its first graph, so every group must hold at least one
            // graph.
            final String name = graphs.get(0).getGraphName();
            addChildOptions(name, null, null, new GraphOptions(info, this.manager, graphs), false);
        }

        slidingWindowSizeOption = addIntegerOption("slidingWindowSize", " Sliding Window Size: ", 1, 1, 99);
        JSpinner spinner = (JSpinner)slidingWindowSizeOption.getComponent();
        // Clearing the preferred size lets the spinner size itself.
        spinner.setPreferredSize(null);
        // Must run after slidingWindowSizeOption is assigned, since it sets that option's
        // description and enabled state.
        updateSlidingWindowSupport();
        slidingWindowSizeOption.addChangeListener(changeListener);
    }

    public SequenceViewerGraphOptions(SequenceViewerGraphOptions toMirror) {
        // Builds a new instance from toMirror's descriptor and manager; manager.controls must
        // already exist here.
        this(toMirror.info, toMirror.manager, toMirror.manager.controls.propertiesOptions);
    }

    /**
     * Lists the groups whose first graph supports sliding windows and enables the spinner only
     * when Show Graphs is on and at least one of those first graphs is highlighted. Example: group
     * A supports windows and is visible, B does not support them; the description names only A,
     * and the spinner is enabled while Show Graphs is on.
     */
    void updateSlidingWindowSupport() {
        boolean supported = false;
        List<List<AnnotationGraph>> groups = manager.graphs.getGraphGroups();
        List<String> names = new ArrayList<String>();
        for(List<AnnotationGraph> graphs : groups) {
            AnnotationGraph firstGraph = graphs.get(0);
            if(firstGraph.getGraph().supportsSlidingWindows()) {
                names.add("<b>" + firstGraph.getGraphName() + "</b>");
                supported |= firstGraph.isHighlighted();
            }
        }
        String doc = "<html>Applies a sliding window (averaging of the graph value over adjacent " + manager.getUnitsPlural() + ") <br>to graphs that support it.";
        // With no supporting graph the text says so instead of listing names.
        if(names.isEmpty()) {
            doc += " There are no graphs currently available that support sliding windows";
        } else {
            doc += " Graphs that support sliding windows are: <br>" + StringUtilities.join("<br>", names);
        }
        doc += "</html>";
        slidingWindowSizeOption.setDescription(doc);
        slidingWindowSizeOption.setEnabled(showGraphsOption.getValue() && supported);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        optionsPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
        optionsPanel.setVerticalSpacing(0, 0);
        optionsPanel.setHorizontallyCompact(true);
        JCheckBox showGraphsCheckBox = (JCheckBox)showGraphsOption.getComponent();
        JSpinner spinner = new JSpinner();
        // The row takes the height of a spare JSpinner so the check box lines up with spinner
        // rows.
        showGraphsCheckBox.setPreferredSize(new Dimension(showGraphsCheckBox.getPreferredSize().width, spinner.getPreferredSize().height));
        HyperlinkButton exportButton = new HyperlinkButton("Export...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Export is delegated to the manager's export action.
                manager.actions.getExportAction().actionPerformed(e);
            }
        }, false);
        exportButton.setBorder(new EmptyBorder(0, 0, 0, 10));
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(exportButton, BorderLayout.EAST);
        optionsPanel.addTwoComponents(showGraphsCheckBox, buttonPanel, false, true);

        List<Options> slidingWindowGraphOptions = new ArrayList<Options>();
        for(Options graph : getChildOptions().values()) {
            // The constructor adds only GraphOptions children, so the cast holds. Groups without
            // sliding-window support are placed first, each after a divider.
            if(((GraphOptions)graph).supportsSlidingWindows) {
                slidingWindowGraphOptions.add(graph);
            } else {
                optionsPanel.addDivider();
                optionsPanel.addSpanningComponent(graph.getPanel());
            }
        }
        // The window-size row is added only when at least one group supports sliding windows.
        if(!slidingWindowGraphOptions.isEmpty()) {
            JPanel slidingWindowOption = new JPanel(new BorderLayout(3, 3));
            JLabel label = new JLabel(slidingWindowSizeOption.getLabel());
            slidingWindowSizeOption.setLabelComponent(label);
            slidingWindowOption.add(label, BorderLayout.WEST);
            slidingWindowOption.add(slidingWindowSizeOption.getComponent(), BorderLayout.CENTER);
            // One supporting group is shown directly above the spinner; several are gathered in a
            // bordered "Simple Graphs" group with the spinner at its foot.
            if(slidingWindowGraphOptions.size() == 1) {
                optionsPanel.addDivider();
                optionsPanel.addSpanningComponent(slidingWindowGraphOptions.get(0).getPanel());
                optionsPanel.addSpanningComponent(slidingWindowOption, false, GridBagConstraints.CENTER);
            } else {
                OptionsPanel subPanel = new OptionsPanel(false, false);
                subPanel.setVerticalSpacing(0, 0);
                subPanel.setHorizontallyCompact(true);
                subPanel.setBorder(new EmptyBorder(10, 5, 0, 5));
                subPanel.beginBorderedGroup("Simple Graphs", false);
                for(Options graph : slidingWindowGraphOptions) {
                    subPanel.addSpanningComponent(graph.getPanel());
                }
                subPanel.addDivider();
                subPanel.addSpanningComponent(slidingWindowOption, false, GridBagConstraints.CENTER);
                subPanel.endBorderedGroup();
                optionsPanel.addSpanningComponent(subPanel);
            }
        }

        return optionsPanel;
    }

    // Applies the height and visibility settings of each graph group that the user has not changed yet
    public void refreshGraphOptions() {
        for(Options graph : getChildOptions().values()) {
            if(graph instanceof GraphOptions) {
                ((GraphOptions)graph).refresh();
            }
        }
    }

    /** Visibility, height and the graphs' own options for one group of graphs. */
    private final class GraphOptions extends AbstractSequenceViewerOptions {

        private final BooleanOption visibilityOption;
        private final Options primaryOptions;
        private final IntegerOption heightOption;
        private final boolean supportsSlidingWindows;
        /**
         * Set the first time a listener runs, whether from a user edit or from refresh itself, so
         * refresh applies each setting at most once.
         */
        private boolean heightChanged = false;
        private boolean visibilityChanged = false;

        /**
         * Kept as fields so refresh can invoke them directly.
         */
        private SimpleListener heightListener;
        private SimpleListener visibilityListener;

        private GraphOptions(SequenceViewerDescriptor info, SequenceViewerManager manager, final List<AnnotationGraph> graphs) {
            super(info, manager);
            final AnnotationGraph firstGraph = graphs.get(0);
            this.supportsSlidingWindows = firstGraph.getGraph().supportsSlidingWindows();

            beginAlignHorizontally(null, false);

            boolean defaultVisible = firstGraph.isDefaultVisible();
            // For contigs the Identity graph starts hidden whatever its own default says.
            if (info.contig && firstGraph.getGraphName().equals("Identity")) {
                defaultVisible = false;
            }
            visibilityOption = addBooleanOption(firstGraph.getGraphName() + "IsVisible", firstGraph.getGraphName(), defaultVisible);

            // When disabled, for example by the master switch, the group counts as hidden.
            visibilityOption.setDisabledValue(false);
            visibilityOption.setProOnly(firstGraph.isProOnly());

            String description = firstGraph.getGraph().getDescription();
            if(description != null && description.length() > 0) {
                visibilityOption.setDescription(description);
            }

            // the graphs' own options, enabled and disabled along with the visibility option
            final List<Options> optionsList = new ArrayList<Options>();
            // Graphs with no options of their own are skipped.
            for(AnnotationGraph graph : graphs) {
                Options graphOptions = graph.getOptions();
                if(graphOptions != null) {
                    optionsList.add(graphOptions);
                }
            }
            // Highlights every graph in the group to match visibility, enables or disables their
            // options, then updates dependent state; relies on manager.controls being set when it
            // fires.
            visibilityListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    visibilityChanged = true;
                    Boolean visible = visibilityOption.getValue();
                    for(AnnotationGraph graph :  graphs) {
                        graph.setHighlighted(visible);
                    }
                    for(Options options : optionsList) {
                        options.setEnabled(visible);
                    }
                    onOptionsChanged();
                    GraphOptions.this.manager.controls.propertiesOptions.updateEnabledStates();

                    // the list of sliding window graphs depends on visibility
                    updateSlidingWindowSupport();
                }
            };
            visibilityOption.addChangeListener(visibilityListener);

            // Height in pixels from 10 to 700 in steps of 5, defaulting to the first graph's
            // default height.
            heightOption = addIntegerOption(firstGraph.getGraphName() + "Height", "", firstGraph.getGraph().getDefaultHeight(), 10, 700);
            heightOption.setIncrement(5);
            heightOption.setDescription("Graph height (in pixels)");
            visibilityOption.addDependent(heightOption, true);

            heightListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    heightChanged = true;
                    for(AnnotationGraph graph : graphs) {
                        // The chosen height goes through GuiUtilities.getScaledValue before it is
                        // applied to each graph's scale bar.
                        graph.setScaleBarHeight(GuiUtilities.getScaledValue(heightOption.getValue()));
                    }
                    onOptionsChanged();
                }
            };
            heightOption.addChangeListener(heightListener);

            endAlignHorizontally();

            // only the first graph's options are shown; changes to them are copied to the other graphs in the group
            if(!optionsList.isEmpty()) {
                // The first graph options found in the group become the shown options.
                primaryOptions = optionsList.get(0);
            } else {
                primaryOptions = null;
            }

            if(primaryOptions != null) {
                // Copying values into other graphs may fire this listener again; the flag makes
                // nested calls return at once until the copy finishes.
                final AtomicBoolean updating = new AtomicBoolean(false);
                primaryOptions.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        if(updating.get()) return;
                        updating.set(true);
                        for(Option option : primaryOptions.getOptions()) {
                            for(AnnotationGraph graph : graphs) {
                                if(graph != firstGraph) graph.getOptions().setValue(option.getName(), option.getValue());
                            }
                        }
                        onOptionsChanged();
                        // Graphs are redrawn only once this options object is initialized.
                        if(isInitialized()) GraphOptions.this.manager.graphs.updateGraphs(graphs);
                        updating.set(false);
                    }
                });

                // Embedded inline rather than in a scroll pane of its own.
                primaryOptions.setInScrollPane(false);
                // Registered as a child so createPanel lists its panel below the visibility row.
                addChildOptions("options", null, null, primaryOptions, false);
            }
        }

        @Override
        protected JPanel createPanel() {
            if(primaryOptions != null && primaryOptions.getPanel() != null) {
                // A 15-pixel left indent places the graph's own options under its check box.
                primaryOptions.getPanel().setBorder(new EmptyBorder(0, 15, 0, 0));
            }
            JSpinner spinner = (JSpinner)heightOption.getComponent();
            spinner.setPreferredSize(null);

            OptionsPanel optionsPanel = new OptionsPanel(false, false);
            optionsPanel.setVerticalSpacing(0, 0);
            optionsPanel.setHorizontallyCompact(true);

            JPanel checkBoxPanel = new JPanel(new BorderLayout());
            checkBoxPanel.add(visibilityOption.getComponent(), BorderLayout.WEST);
            checkBoxPanel.add(heightOption.getComponent(), BorderLayout.EAST);
            checkBoxPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
            optionsPanel.addSpanningComponent(checkBoxPanel);

            for(Options options : getChildOptions().values()) {
                JPanel panel = options.getPanel();
                // Children without a panel are skipped.
                if(panel == null) continue;
                panel.setBorder(new EmptyBorder(0, 15, 0, 0));
                optionsPanel.addSpanningComponent(panel);
            }
            return optionsPanel;
        }

        /**
         * Re-runs the height and visibility listeners for settings the user has not changed,
         * pushing current values to the graphs; each listener then marks its setting as changed.
         */
        public void refresh() {
            if(!heightChanged) {
                heightListener.objectChanged();
            }
            if(!visibilityChanged) {
                visibilityListener.objectChanged();
            }
        }
    }
}
