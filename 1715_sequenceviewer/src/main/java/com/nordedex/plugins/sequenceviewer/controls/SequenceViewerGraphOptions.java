/*
 * Builds the graph options: a master "Show Graphs" toggle, one nested GraphOptions per graph group
 * from manager.graphGroups, and a shared sliding window size spinner. Each GraphOptions drives the
 * visibility and height of every track in its group, and it copies the first track's own options
 * onto the other tracks. Changes reach the viewer through updateViewer, then refresh the
 * properties options and update the general options panel's graphs checkbox. The sliding window
 * spinner is enabled only while graphs are shown and a visible group supports sliding windows. Its
 * description lists the groups that support them. notifyPendingChanges replays any group listener
 * that has not fired yet.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.GraphTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGraphOptions extends AbstractSequenceViewerOptions {

    public final BooleanOption showGraphs;
    public final IntegerOption slidingWindowSize;
    
    private final SequenceViewDescriptor info;
    
    public SequenceViewerGraphOptions(final SequenceViewDescriptor info, final SequenceViewerManager manager, final SequenceViewerPropertiesOptions properties) {
        super(info, manager);
        this.info = info;

        // Defaults to the inverse of the manager's hidden-graphs flag and reads false while
        // disabled.
        showGraphs = addBooleanOption("showGraphs", "<html><b>Show Graphs</b></html>", !manager.areGraphsHidden());
        showGraphs.setDisabledValue(false);
        // On change, every child GraphOptions is enabled or disabled to match, and the general
        // panel's checkbox is synced when manager.controls exists.
        showGraphs.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateViewer();
                properties.refreshOptions();
                for(Options childOption : getChildOptions().values()) {
                    childOption.setEnabled(showGraphs.getValue());
                }
                if(manager.controls != null) {
                    manager.controls.generalOptions.setGraphsSelected(showGraphs.getValue());
                }
            }
        });
        java.util.List<java.util.List<GraphTrack>> graphs = manager.graphGroups.getGroups();
        // With no graph groups, the master toggle is disabled, and the general panel is told the
        // same when controls are available.
        showGraphs.setEnabled(!graphs.isEmpty());
        if(manager.controls != null) {
            manager.controls.generalOptions.setGraphsEnabled(showGraphs.isEnabled());
        }
        for(java.util.List<GraphTrack> group : graphs) {
            // Each child is keyed by the first track's name, so every group must hold at least one
            // track.
            addChildOptions(group.get(0).getName(), null, null, new GraphOptions(info, manager, group), false);
        }
        
        // Window size ranges from 1 to 99, default 1; it must exist before
        // updateSlidingWindowDescription, which writes to it.
        slidingWindowSize = addIntegerOption("slidingWindowSize", " Sliding Window Size: ", 1, 1, 99);
        ((JSpinner)slidingWindowSize.getComponent()).setPreferredSize(null);
        updateSlidingWindowDescription();

        slidingWindowSize.addChangeListener(slidingWindowListener);
    }

    /**
     * Builds a fresh instance from the other one's descriptor and manager; it needs
     * manager.controls to be non-null for the properties options.
     */
    public SequenceViewerGraphOptions(SequenceViewerGraphOptions graphOptions) {
        this(graphOptions.info, graphOptions.manager, graphOptions.manager.controls.propertiesOptions);
    }

    /**
     * Only the first track of each group is inspected: e.g. groups A (supports windows, visible)
     * and B (no support) yield the list "A" and enable the spinner while showGraphs is on.
     */
    void updateSlidingWindowDescription() {
        boolean visible = false;
        java.util.List<java.util.List<GraphTrack>> graphs = manager.graphGroups.getGroups();
        java.util.List<String> slidingGraphs = new ArrayList<String>();
        for(java.util.List<GraphTrack> group : graphs) {
            GraphTrack graphTrack = group.get(0);
            if(graphTrack.getCalculationResults().supportsSlidingWindows()) {
                slidingGraphs.add("<b>" + graphTrack.getName() + "</b>");
                if(graphTrack.isVisible()) {
                    visible = true;
                }
            }

        }
        // The unit wording comes from the manager, so the description matches what a window step
        // means for this view.
        String description = "<html>Applies a sliding window (averaging of the graph value over adjacent " + manager.getWindowUnits() + ") " +
                "<br>to graphs that support it.";
        if(slidingGraphs.isEmpty()) {
            description += " There are no graphs currently available that support sliding windows";
        }
        else {
                description += " Graphs that support sliding windows are: <br>" + StringUtilities.join("<br>", slidingGraphs);
        }
        description += "</html>";
        slidingWindowSize.setDescription(description);
        slidingWindowSize.setEnabled(showGraphs.getValue() && visible);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setBorder(new EmptyBorder(3, 0, 0, 0));
        panel.setVerticalSpacing(0, 0);
        panel.setHorizontallyCompact(true);

        final JCheckBox checkBox = (JCheckBox)showGraphs.getComponent();
        // Matches the checkbox height to a default JSpinner so this row lines up with the spinner
        // rows.
        checkBox.setPreferredSize(new Dimension(checkBox.getPreferredSize().width, new JSpinner().getPreferredSize().height));
        final HyperlinkButton exportButton = new HyperlinkButton("Export...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                manager.actions.getExportAction().actionPerformed(e);
            }
        }, false, true);
        exportButton.setBorder(new EmptyBorder(0, 0, 0, 10));
        JPanel checkBoxRow = new JPanel(new BorderLayout());
        checkBoxRow.add(exportButton, BorderLayout.EAST);

        panel.addTwoComponents(checkBox, checkBoxRow, false, true);

        java.util.List<Options> slidingWindowOptions = new ArrayList<Options>();

        // Each child here is a GraphOptions; groups without sliding windows get a divider and
        // their own row, while the rest are collected for the shared spinner.
        for(Options childOptions : getChildOptions().values()) {
            if(((GraphOptions)childOptions).slidingWindowSupported) {
                slidingWindowOptions.add(childOptions);
            }
            else {
                panel.addDivider();
                panel.addSpanningComponent(childOptions.getPanel());
            }
        }
        if(!slidingWindowOptions.isEmpty()) {
            JPanel slidingWindowPanel = new JPanel(new BorderLayout(3, 3));
            JLabel slidingWindowLabel = new JLabel(slidingWindowSize.getLabel());
            // Registers the separate label so the option treats it as its label component.
            slidingWindowSize.setLabelComponent(slidingWindowLabel);
            slidingWindowPanel.add(slidingWindowLabel, BorderLayout.WEST);
            slidingWindowPanel.add(slidingWindowSize.getComponent(), BorderLayout.CENTER);

            // A single sliding group is shown inline with the spinner; two or more are boxed
            // together under "Simple Graphs" with the spinner below a divider.
            if(slidingWindowOptions.size() == 1) {
                panel.addDivider();
                panel.addSpanningComponent(slidingWindowOptions.get(0).getPanel());
                panel.addSpanningComponent(slidingWindowPanel, false, GridBagConstraints.CENTER);
            }
            else {
                OptionsPanel slidingWindowGroup = new OptionsPanel(false, false) ;
                slidingWindowGroup.setVerticalSpacing(0, 0);
                slidingWindowGroup.setHorizontallyCompact(true);
                slidingWindowGroup.setBorder(new EmptyBorder(10, 5, 0, 5));
                slidingWindowGroup.beginBorderedGroup("Simple Graphs", false);
                
                for(Options options : slidingWindowOptions) {
                    slidingWindowGroup.addSpanningComponent(options.getPanel());
                }
                slidingWindowGroup.addDivider();
                slidingWindowGroup.addSpanningComponent(slidingWindowPanel, false, GridBagConstraints.CENTER);
                slidingWindowGroup.endBorderedGroup();
                panel.addSpanningComponent(slidingWindowGroup);
            }
        }
        return panel;
    }

    /**
     * Pushes each group's current height and visibility into its tracks if its listeners have not
     * yet fired.
     */
    public void updateGraphOptions() {
        for(Options options : getChildOptions().values()) {
            if (options instanceof GraphOptions) {
                ((GraphOptions)options).notifyPendingChanges();
            }
        }
    }

    /**
     * Options for one group of tracks that share a name; the first track supplies the name,
     * defaults and description, and its options act as the master copy.
     */
    private final class GraphOptions extends AbstractSequenceViewerOptions {

        private final BooleanOption visibleOption;
        private final IntegerOption heightOption;
        private final boolean slidingWindowSupported;
        private final Options childOptions;

        private GraphOptions(final SequenceViewDescriptor info, SequenceViewerManager manager, final java.util.List<GraphTrack> graphs) {
            super(info, manager);
            final GraphTrack graphTrack = graphs.get(0);
            slidingWindowSupported = graphTrack.getCalculationResults().supportsSlidingWindows();
            beginAlignHorizontally(null, false);

            boolean visible = graphTrack.isVisibleByDefault();
            // In a contig, the "Identity" graph starts hidden whatever its default says.
            if (info.isContig && graphTrack.getName().equals("Identity")) {
                visible = false;
            }
            // Option keys are derived from the track name, e.g. "Coverage" gives
            // "CoverageIsVisible" and later "CoverageHeight".
            visibleOption = addBooleanOption(graphTrack.getName() + "IsVisible", graphTrack.getName(), visible);
            visibleOption.setDisabledValue(false);
            visibleOption.setProOnly(graphTrack.isProOnly());
            
            String description = graphTrack.getCalculationResults().getDescription();
            if(description != null && description.length() > 0) {
                visibleOption.setDescription(description);
            }

            // Only tracks that have their own options are collected; these are enabled or disabled
            // along with visibility.
            final java.util.List<Options> childOptionList = new ArrayList<Options>();
            for(GraphTrack graph : graphs) {
                Options options = graph.getOptions();
                if(options != null) {
                    childOptionList.add(options);
                }
            }

            // Applies visibility to every track in the group, then refreshes the viewer and
            // properties and recomputes the sliding window description, which depends on
            // first-track visibility.
            this.visibilityListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    visibilityChanged = true;
                    final Boolean newVisible = visibleOption.getValue();
                    for(GraphTrack graph : graphs) {
                        graph.setVisible(newVisible);
                    }
                    for(final Options options : childOptionList) {
                        options.setEnabled(newVisible);
                    }
                    updateViewer();
                    manager.controls.propertiesOptions.refreshOptions();
                    updateSlidingWindowDescription();
                }
            };

            visibleOption.addChangeListener(this.visibilityListener);

            // Height ranges from 10 to 700 pixels in steps of 5, starting from the calculation's
            // default height.
            heightOption = addIntegerOption(graphTrack.getName() + "Height", "", graphTrack.getCalculationResults().getDefaultHeight(), 10, 700);
            heightOption.setIncrement(5);

            heightOption.setDescription("Graph height (in pixels)");
            visibleOption.addDependent(heightOption, true);
            this.heightListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    heightChanged = true;
                    for(GraphTrack graph : graphs) {
                        // The option value is scaled through GuiUtilities.getScaledValue before it
                        // is given to each track.
                        graph.setHeight(GuiUtilities.getScaledValue(heightOption.getValue()));
                    }
                    updateViewer();
                }
            };
            heightOption.addChangeListener(this.heightListener);

            endAlignHorizontally();

            // Only the first track's options are shown; the listener below copies their values to
            // the other tracks.
            if (!childOptionList.isEmpty()) {
                childOptions = childOptionList.get(0);
            }
            else {
                childOptions = null;
            }
            // guards against re-entry while the values are copied to the other graphs of the group
            final AtomicBoolean updating = new AtomicBoolean(false);
            if(childOptions != null) {
                childOptions.addChangeListener(new SimpleListener() {
                    @SuppressWarnings({"unchecked"})
                    public void objectChanged() {
                        // Copying values into the other tracks can raise further change events;
                        // this early return stops them from restarting the copy.
                        if(updating.get()) {
                            return;
                        }
                        updating.set(true);
                        for(Option option : childOptions.getOptions()) {
                            for(GraphTrack graph : graphs) {
                                // Each value is copied by option name into every track except the
                                // first, whose options are the source.
                                if(graph != graphTrack) {
                                    graph.getOptions().setValue(option.getName(), option.getValue());
                                }
                            }
                        }
                        updateViewer();
                        // The group is refreshed through graphGroups only once the viewer is
                        // ready; updateViewer runs either way.
                        if(isViewerReady()) {
                            manager.graphGroups.refreshGroup(graphs);
                        }
                        updating.set(false);
                    }
                });
                childOptions.setInScrollPane(false);
                addChildOptions("options", null, null, childOptions, false);
            }
        }


        @Override
        protected JPanel createPanel() {
            // Indents the track options 15 pixels so they read as belonging to this graph.
            if(childOptions != null && childOptions.getPanel() != null) {
                childOptions.getPanel().setBorder(new EmptyBorder(0, 15, 0, 0));
            }
            ((JSpinner)heightOption.getComponent()).setPreferredSize(null);
            OptionsPanel panel = new OptionsPanel(false, false);
            panel.setVerticalSpacing(0, 0);

            panel.setHorizontallyCompact(true);
            JPanel heightPanel = new JPanel(new BorderLayout());
            heightPanel.add(visibleOption.getComponent(), BorderLayout.WEST);
            heightPanel.add(heightOption.getComponent(), BorderLayout.EAST);
            heightPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

            panel.addSpanningComponent(heightPanel);
            for(Options options : getChildOptions().values()) {
                JPanel optionsPanel = options.getPanel();
                // Child groups without a panel are skipped.
                if(optionsPanel == null) continue;

                optionsPanel.setBorder(new EmptyBorder(0, 15, 0, 0));

                panel.addSpanningComponent(optionsPanel);
            }
            return panel;
        }

        /**
         * Each flag is set the first time its listener fires, and notifyPendingChanges reads it.
         */
        private boolean heightChanged = false;
        private boolean visibilityChanged = false;
        private SimpleListener heightListener;
        private SimpleListener visibilityListener;
        
        /**
         * Runs each listener once if it has never fired, applying the current height and
         * visibility to the tracks; after that the flags are set, so repeat calls do nothing more.
         */
        public void notifyPendingChanges() {
            if(!heightChanged) {
                heightListener.objectChanged();
            }
            if(!visibilityChanged) {
                visibilityListener.objectChanged();
            }
        }
    }

}
