/*
 * Builds an interactive dotplot view for one or two sequences. The constructor picks a match
 * algorithm and a color scheme from per-sequence-type user preferences. It then wires a central
 * dotplot panel, a minimap and an options column (zoom, colors, minimap, display, data source and
 * tile size), so that each option change reaches the shared tile manager and both panels.
 * Selections made in other views are turned into a rectangle of residue coordinates on the plot.
 * Closing the view for good stops tile loading.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.emboss.dotplot.colorscheme.BlackOnWhiteColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.ClassicColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.ClassicOnBlackColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.ColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.FluoroColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.FluoroOnBlackColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.GrayscaleColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.GrayscaleOnBlackColorScheme;
import com.nordedex.plugins.emboss.dotplot.colorscheme.WhiteOnBlackColorScheme;
import com.nordedex.plugins.emboss.dotplot.data.DotmatcherOptions;
import com.nordedex.plugins.emboss.dotplot.data.DotplotAlgorithm;
import com.nordedex.plugins.emboss.dotplot.data.DotplotDocuments;
import com.nordedex.plugins.emboss.dotplot.data.DotplotTileManager;
import com.nordedex.plugins.emboss.dotplot.data.DottupOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class DotplotViewer extends DocumentViewer {
    private final JComponent component = new JPanel();
    /**
     * Shared by the dotplot panel, the minimap and every option listener below; setDataSource
     * switches the active algorithm on this one instance instead of building a new manager.
     */
    private final DotplotTileManager dataSourceManager;
    private final DotplotPanel dotplotPanel;
    private final static double defaultZoom = 1;
    /**
     * Either "Nucleotide" or "Protein"; it prefixes every preference key, so nucleotide and
     * protein plots remember their choices separately.
     */
    private final String sequenceType;
    private static final String darkSuffix = ".Dark";
    private static final String colorSchemeSuffix = ".ColorScheme";
    private static final String dataSourceSuffix = ".DataSource";

    private final ZoomPanel zoomPanel;
    private final DotplotDocuments documents;

    /**
     * One preferences node for the whole package, so a choice saved by one viewer becomes the
     * starting choice of the next one opened.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(DotplotViewer.class);
    }

    public DotplotViewer(DotplotDocuments documents) {
        this.documents = documents;
        // Both algorithms are built up front and all their option pages are added to the chooser
        // later, so each keeps its own settings while the user switches between them.
        DotplotAlgorithm differentSeqsOption = new DottupOptions(documents);
        DotplotAlgorithm sameSeqOption = new DotmatcherOptions(documents);

        DotplotAlgorithm[] allDataSources = {differentSeqsOption, sameSeqOption};
        sequenceType = documents.isNucleotide() ? "Nucleotide" : "Protein";

        DotplotAlgorithm selectedDataSource = null;

        // The stored value is an algorithm name compared with getName(); the empty default or an
        // unknown name leaves selectedDataSource null.
        String preferredDataSource = preferences().get(sequenceType + dataSourceSuffix, "");
        for (DotplotAlgorithm algorithm : allDataSources) {
            if(preferredDataSource.equals(algorithm.getName())) {
                selectedDataSource = algorithm;
            }
        }
        // With no usable preference, nucleotide input starts on the different-sequences algorithm
        // and protein input on the same-sequence one.
        if(selectedDataSource == null) {
            if(documents.isNucleotide()) {
                selectedDataSource = differentSeqsOption;
                }
            else {
                selectedDataSource = sameSeqOption;
            }
        }

        this.dataSourceManager = new DotplotTileManager(selectedDataSource, documents);

        ExpandableOptions options = new ExpandableOptions(DotplotViewer.class);
        zoomPanel = new ZoomPanel(true, true, true, 5);
        // Zoom can range up to 9.99 and starts at 1; the minimum is set later from the panel size.
        zoomPanel.setMaximumZoomLevel(9.99);
        zoomPanel.setZoomLevel(defaultZoom);
        options.setZoomPanel(zoomPanel);

        final ColorScheme[] allColorSchemes = new ColorScheme[]{
                new ClassicColorScheme(),
                new GrayscaleColorScheme(),
                new BlackOnWhiteColorScheme(),
                new FluoroColorScheme(),
                new ClassicOnBlackColorScheme(),
                new GrayscaleOnBlackColorScheme(),
                new WhiteOnBlackColorScheme(),
                new FluoroOnBlackColorScheme()
        };
        // The fallback depends on array position: index 4 is the classic-on-black scheme for dark
        // themes, index 0 the classic scheme otherwise, so reordering the array changes the
        // defaults.
        ColorScheme defaultColorScheme = GuiUtilities.isDarkThemedUI() ? allColorSchemes[4] : allColorSchemes[0];
        // Dark themes use their own key, for example "Protein.ColorScheme.Dark", so light and dark
        // choices are stored separately.
        String preferenceKey = sequenceType + colorSchemeSuffix;
        if(GuiUtilities.isDarkThemedUI()) {
            preferenceKey += darkSuffix;
        }
        String preferredColorScheme = preferences().get(preferenceKey, "");
        for (ColorScheme currentScheme : allColorSchemes) {
            // Schemes are matched by simple class name, so renaming a scheme class makes its saved
            // preference unmatched and the themed default is used.
            if(currentScheme.getClass().getSimpleName().equals(preferredColorScheme)) {
                defaultColorScheme = currentScheme;
                break;
            }
        }
        dotplotPanel = new DotplotPanel(zoomPanel, defaultColorScheme, dataSourceManager, documents, getOutgoingMessageHandler());
        // Only resizing matters: each resize recomputes the smallest zoom from the panel, so the
        // fit-to-screen level follows the panel size.
        dotplotPanel.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                double minimumZoom = dotplotPanel.getMinimumZoom();
                zoomPanel.setMinimumAndFitToScreenZoomLevel(minimumZoom);
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });

        // The minimap shares the main panel's scroll pane and the same tile manager, which lets it
        // show and move the viewport over the same data.
        final MinimapPanel minimap = new MinimapPanel(defaultColorScheme, dotplotPanel.dotplotScrollPane, dataSourceManager, documents, options);
        minimap.setBorder(new MatteBorder(1, 1, 1, 1, UI.ThemeInvertedColor.THEMED_GRAY));

        JPanel minimapWrapper = new JPanel(new CenteringLayout(0));
        minimapWrapper.add(minimap);

        final GComboBox colorComboBox = new GComboBox(allColorSchemes);
        colorComboBox.setSelectedItem(defaultColorScheme);
        colorComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Changing the combo box also fires a DESELECTED event for the old item; only the
                // SELECTED event saves and applies the scheme, so the work runs once.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    ColorScheme scheme = (ColorScheme) colorComboBox.getSelectedItem();
                    // Builds the same key as the constructor, with the dark suffix only under a
                    // dark theme, so the saved name is found on the next opening.
                    preferences().put(sequenceType + colorSchemeSuffix + (GuiUtilities.isDarkThemedUI() ? darkSuffix : ""), scheme.getClass().getSimpleName());
                    // The scheme is applied to the main panel and the minimap alike, keeping both
                    // views in the same colors.
                    dotplotPanel.setColorScheme(scheme);
                    minimap.setColorScheme(scheme);
                    component.repaint();
                }
            }
        });
        OptionsPanel opts = new OptionsPanel();
        opts.addComponentWithLabel("Colors:", colorComboBox, false);
        options.addOption(opts);
        options.addOption("minimap", "Minimap", minimapWrapper, null, true);
        // A display option change invalidates rendered tiles in the panel and repaints the whole
        // component, minimap included.
        dataSourceManager.getDisplayOptions().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                dotplotPanel.notifyRenderingOptionsChanged();
                component.repaint();
            }
        });

        options.addOption("tileManagerDisplay", "Display", dataSourceManager.getDisplayOptions().getPanel(), null, true);


        final Options dataSauceOptions = new Options(getClass(), "dataSourceOptions");
        dataSauceOptions.setInScrollPane(false);
        // make it so that all the sauces have the same width panels as it looks terrible otherwise
        int maxWidth = 0;
        for (DotplotAlgorithm dataSauce : allDataSources) {
            maxWidth = Math.max(dataSauce.getOptions().getPanel().getPreferredSize().width, maxWidth);
        }
        for (final DotplotAlgorithm dataSauce : allDataSources) {
            Options p = dataSauce.getOptions();
            JPanel panel = p.getPanel();
            panel.setPreferredSize(new Dimension(maxWidth, panel.getPreferredSize().height + 5));

            // Editing any option of an algorithm makes that algorithm the active data source, even
            // if the chooser was showing another one.
            p.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        dataSourceManager.setDataSource(dataSauce);
                        dotplotPanel.notifyRenderingOptionsChanged();
                    }
                });
            dataSauceOptions.addChildOptions(dataSauce.getName(), dataSauce.getName(), dataSauce.getDescription(), p);
        }
        final JPanel dataSauceWrapper = new JPanel();
        // The chooser is a combo box over the child option pages; setting it by name to the
        // preselected algorithm keeps the shown page in step with the tile manager.
        Options.Option option = dataSauceOptions.addChildOptionsPageChooser("dataSauceSelector", "", new ArrayList<>(), Options.PageChooserType.COMBO_BOX, false);
        option.setDescription("The algorithm used for calculating matches");
        option.setValueFromString(selectedDataSource.getName());


        dataSauceOptions.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // The chooser value is turned back into a name and matched against each
                // algorithm's getName(); the match becomes active and is saved as the preference
                // for this sequence type.
                Object val = dataSauceOptions.getChildOptionsPageChooser().getValue();
                String choice = dataSauceOptions.getChildOptionsPageChooser().getValueAsString(val);
                for (DotplotAlgorithm dataSauce : allDataSources) {
                    if (choice.equals(dataSauce.getName())) {
                        dataSourceManager.setDataSource(dataSauce);
                        dotplotPanel.notifyRenderingOptionsChanged();
                        preferences().put(sequenceType + dataSourceSuffix, dataSauce.getName());
                    }
                }
                // The pages differ in height, so the wrapper is revalidated to lay out the newly
                // shown page.
                dataSauceWrapper.revalidate();
            }
        });


        // Algorithm options sit at the top of the wrapper and the tile manager's tile-size options
        // at the bottom.
        dataSauceWrapper.setLayout(new BorderLayout());
        dataSauceWrapper.add(dataSauceOptions.getPanel(), BorderLayout.NORTH);
        dataSauceWrapper.add(dataSourceManager.getTileSizeOptions().getPanel(), BorderLayout.SOUTH);

        options.addOption("dataSauce", "Data Source", dataSauceWrapper, null, true);


        // Resizing the options column revalidates the minimap so it can re-fit its space.
        options.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                minimap.revalidate();
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });

        options.validate();

        component.setLayout(new BorderLayout());
        // Options go on the east edge and the dotplot fills the remaining space.
        component.add(options, BorderLayout.EAST);
        component.add(dotplotPanel, BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        return dotplotPanel.getExtendedPrintable();
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean isTemporary) {
                // Temporary hiding keeps loading going; only a permanent close aborts tile loading
                // in the manager.
                if (!isTemporary) {
                    dataSourceManager.abortLoading();
                }
            }
        };
    }

    public ZoomPanel getZoomPanel() {
        return zoomPanel;
    }

    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            @Override
            public boolean handleMessage(Element message, String sender, boolean onlyAcceptIfReceiverHasFocus) {
                // No messages are handled here; only sequence selections are acted on.
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String sender) {
                // Works on a copy, walking backwards so that removing an empty interval by index
                // does not skip the next one.
                final List<SelectionInterval> selectedRegions = new ArrayList<SelectionInterval>(selection.getIntervals());
                for (int i = selectedRegions.size() - 1; i >= 0; i--) {
                    SelectionInterval s = selectedRegions.get(i);
                    int length = s.getResidueInterval().getLength();
                    if (length == 0) {
                        selectedRegions.remove(i);
                    }
                }
                // A plot has two axes, so zero or more than two non-empty intervals (for example
                // three selected sequences) clear the selection and are rejected.
                if (selectedRegions.size() == 0 || selectedRegions.size() > 2) {
                    dotplotPanel.setSelection(null, null);
                    return false;
                }
                Interval selectionOnThisSequence = null;
                Interval selectionOnOtherSequence = null;
                SequenceDocument sequence1 = documents.getFirstDocument();
                SequenceDocument sequence2 = documents.getSecondDocument();
                SequenceIndex index1 = documents.getFirstIndex();
                SequenceIndex index2 = documents.getSecondIndex();
                for (SelectionInterval selectedRegion : selectedRegions) {
                    SequenceIndex index = selectedRegion.getSequenceIndex();
                    // An interval on some other sequence rejects the message; unlike the other
                    // rejections, the plot's current selection is left as it is.
                    if (!index.equals(index1) && !index.equals(index2)) {
                        return false; // the interval must be on one of our sequences
                    }
                }
                // Self plot: the same document lies on both axes, so the first interval goes on x
                // and a second one on y; a single interval is used for both, giving a square on
                // the diagonal.
                if (sequence1 == sequence2) {
                    selectionOnThisSequence = selectedRegions.get(0).getResidueInterval();
                    if (selectedRegions.size() == 2) {
                        selectionOnOtherSequence = selectedRegions.get(1).getResidueInterval();
                    } else {
                        assert (selectedRegions.size() == 1);
                        selectionOnOtherSequence = selectionOnThisSequence;
                    }
                } else {
                    // Two different sequences: each interval is keyed by its sequence index, and
                    // two intervals on the same sequence clear the selection and are rejected.
                    Map<SequenceIndex, Interval> selections = new HashMap<SequenceIndex, Interval>();
                    for (SelectionInterval interval : selectedRegions) {
                        SequenceIndex index = interval.getSequenceIndex();
                        if (selections.containsKey(index)) {
                            dotplotPanel.setSelection(null, null);
                            return false; // can't have two selections on the same sequence now
                        }
                        selections.put(interval.getSequenceIndex(), interval.getResidueInterval());
                    }
                    for (Map.Entry<SequenceIndex, Interval> entry : selections.entrySet()) {
                        SequenceIndex index = entry.getKey();
                        Interval interval = entry.getValue();
                        if (index.equals(index1)) {
                            selectionOnThisSequence = interval;
                        } else {
                            assert (index.equals(index2));
                            selectionOnOtherSequence = interval;
                        }
                    }
                    // An axis with no selection spans its whole sequence; selecting only residues
                    // 10 to 19 of the second sequence gives a strip across the full first
                    // sequence.
                    if (selectionOnThisSequence == null) {
                        assert selectionOnOtherSequence != null;
                        selectionOnThisSequence = new Interval(0, sequence1.getSequenceLength());
                    }
                    if (selectionOnOtherSequence == null) {
                        selectionOnOtherSequence = new Interval(0, sequence2.getSequenceLength());
                    }
                }
                SequenceGapInformation gapOnThisSequence = documents.getFirstGapInformation();
                SequenceGapInformation gapOnOtherSequence = documents.getSecondGapInformation();


                // Both ends are inclusive residue positions: the interval's minimum and its
                // inclusive maximum.
                int thisStart = selectionOnThisSequence.getMin();
                int otherStart = selectionOnOtherSequence.getMin();
                int thisEnd = selectionOnThisSequence.getMaxInclusive();
                int otherEnd = selectionOnOtherSequence.getMaxInclusive();

                // Gap information exists for both sequences only when both come with it, as from
                // an alignment; the positions are then gapped columns and must be mapped to
                // residues.
                if (gapOnThisSequence != null && gapOnOtherSequence != null) {
                    boolean allInGap = true;
                    for (int i = thisStart; i <= thisEnd; i++) {
                        if (!gapOnThisSequence.isGap(i)) {
                            allInGap = false;
                            break;
                        }
                    }
                    boolean allInGapOnOther = true;
                    for (int i = otherStart; i <= otherEnd; i++) {
                        if (!gapOnOtherSequence.isGap(i)) {
                            allInGapOnOther = false;
                            break;
                        }
                    }
                    // A range made entirely of gap columns on either axis has no residue to map
                    // to, so the selection is cleared and rejected.
                    if (allInGap || allInGapOnOther) {
                        dotplotPanel.setSelection(null, null);
                        return false;
                    }

                    // Starts move forward to the next residue and ends back to the previous one,
                    // so the ungapped range covers only residues inside the selected columns.
                    thisStart = gapOnThisSequence.getUngappedIndexOfThisOrNextResidue(thisStart);
                    otherStart = gapOnOtherSequence.getUngappedIndexOfThisOrNextResidue(otherStart);
                    thisEnd = gapOnThisSequence.getUngappedIndexOfThisOrPreviousResidue(thisEnd);
                    otherEnd = gapOnOtherSequence.getUngappedIndexOfThisOrPreviousResidue(otherEnd);
                }

                // x comes from the first sequence and y from the second, matching the plot's axes.
                Point start = new Point(thisStart, otherStart);
                Point end = new Point(thisEnd, otherEnd);
                dotplotPanel.setSelection(start, end);
                return true;
            }
        };
    }

}
