/*
 * Shows a set of document viewer wrappers as one of three layouts: an empty placeholder panel, a
 * lone viewer added directly, or a JTabbedPane. Viewers with INFO precedence are grouped under a
 * single "Info" tab, which is a TabExpandableOptions showing one section at a time. Callers
 * rebuild the display with clearTabs, then addTab for each viewer, then doneAddingTabs, which
 * picks the layout and records it in previousComponent. getSelectedViewerWrapper resolves the
 * active viewer through that layout. Selection changes from either pane reach
 * ViewerTabsChangeListener, and help text for the active viewer is pushed to the MainFrameHelper.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ViewerTabs extends JComponent{

    /**
     * Shared with ViewerTabsChangeListener, which logs each real switch between viewers here.
     */
    final static Logger usageTrackingLogger = UsageTrackingConstants.getLogger();

    private TabExpandableOptions infoTabbedPane;
    private JTabbedPane tabbedPane;

    /**
     * The viewer selected before the latest change; ViewerTabsChangeListener compares the new
     * selection against it and then overwrites it, so it is package-private.
     */
    DocumentViewerWrapper oldTab = null;
    MenuManager menuHelper;

    /**
     * Whatever this component currently holds: the placeholder panel, the lone viewer, or
     * tabbedPane; null until the first doneAddingTabs. getSelectedViewerWrapper branches on its
     * type.
     */
    private Component previousComponent;
    private Border tabbedPaneBorder;
    /**
     * Every added viewer in addTab order, including those placed in the Info pane.
     */
    private List<DocumentViewerWrapper> currentlyDisplayedViewers;

    /**
     * Refreshes the help text whenever keyboard focus lands inside this component.
     */
    private PropertyChangeListener viewerFocusListener;
    private MainFrameHelper mainFrameHelper;

    /**
     * A list of classes to notify when the active document viewer is changed
     */
    SimpleListenerManager tabChangeListeners = new SimpleListenerManager();

    private static final String NO_HELP_HELP = "<i><font color=\"gray\">No help available for this viewer</font></i>";

    public ViewerTabs(MenuManager menuHelper, MainFrameHelper mainFrameHelper) {
        this.currentlyDisplayedViewers = new ArrayList<DocumentViewerWrapper>();
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        viewerFocusListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Before any viewer is added there is no help to show.
                if(currentlyDisplayedViewers.isEmpty())return;
                // Ignores focus changes elsewhere in the window, so they do not overwrite the help
                // for another part of the UI.
                if(GuiUtils.isCurrentFocusChildOf(ViewerTabs.this)) {
                    DocumentViewerWrapper selectedViewer = getSelectedViewerWrapper();
                    if(selectedViewer != null) {
                        updateHelp();
                    }
                }
            }
        };
        // Registered on the application-wide focus manager, so it hears every focus-owner change,
        // not only those inside this component.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", viewerFocusListener);
        setLayout(new BorderLayout());
    }
    /**
     * Adapts the Info pane's SimpleListener callback to the same change path as the tabbed pane;
     * the null event is never read by ViewerTabsChangeListener.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private SimpleListener simpleChangeListener = new SimpleListener() {
        public void objectChanged() {
            changeListener.stateChanged(null);
        }
    };
    /**
     * A single listener instance that clearTabs detaches from the old tabbed pane and attaches to
     * the new one.
     */
    private ChangeListener changeListener = new ViewerTabsChangeListener(this);

    /**
     * Reads the active viewer's help on the calling thread but hands it to mainFrameHelper later
     * on the event thread; a viewer named "Properties" gets the title "Properties Help", and a
     * null help string becomes NO_HELP_HELP.
     */
    final void updateHelp() {
        DocumentViewerWrapper activeWrapper = getSelectedViewerWrapper();
        if(activeWrapper == null) return;
        DocumentViewerFactory viewerFactory = activeWrapper.getViewerFactory();
        if(viewerFactory == null) return;
        final String helpTitle = activeWrapper.getName() + " Help";
        final String helpText = viewerFactory.getHelp();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mainFrameHelper.setHelpText(helpTitle,  helpText==null ? NO_HELP_HELP : helpText);
            }
        });
    }

    /**
     * @return the currently selected viewer. Will return null if no sequence
     *         viewers have been added with addTab() or doneAddingTabs().
     */
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        // Nothing has been laid out yet by doneAddingTabs.
        if (previousComponent == null) {
            return null;
        } else if(previousComponent instanceof JTabbedPane) {
            Component selectedComponent = tabbedPane.getSelectedComponent();
            if(selectedComponent == null){
                return null;
            }
            DocumentViewerWrapper wrapper;
            if(selectedComponent instanceof DocumentViewerWrapper) {
                wrapper = (DocumentViewerWrapper)selectedComponent;
            }
            else {
                List<String> selectedTabs = infoTabbedPane.getSelectedTabs();
                if(selectedTabs.isEmpty()) {
                    return null;
                }
                // The Info pane is set to one tab at a time, so more than one selected section
                // means its state is inconsistent.
                if(selectedTabs.size() != 1) {
                    //noinspection HardCodedStringLiteral
                    throw new IllegalStateException("More than one tab selected! " + selectedTabs);
                }
                wrapper = (DocumentViewerWrapper)infoTabbedPane.getSectionComponent(selectedTabs.get(0));
            }
            return wrapper;
        } else if (previousComponent instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper)previousComponent;
        } else {
            return null;
        }
    }

    public List<DocumentViewerWrapper> getCurrentlyDisplayedViewers() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<DocumentViewerWrapper>(currentlyDisplayedViewers);
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    public void setTabbedPaneBorder(Border tabbedPaneBorder) {
        this.tabbedPaneBorder = tabbedPaneBorder;
    }

    public void clearTabs() {
        // Cleared so that the first selection in the rebuilt set is not treated as a switch away
        // from a viewer of the previous set.
        oldTab = null;
        if (previousComponent != null) {
            remove(previousComponent);
        }
        currentlyDisplayedViewers.clear();
        if(infoTabbedPane != null) {
            infoTabbedPane.removeTabChangeListener(simpleChangeListener);
            infoTabbedPane.removeAllSections();
            infoTabbedPane = null;
        }
        // Layout and opacity are set only on the first call.
        if(tabbedPane == null) {
            setLayout(new BorderLayout());
            setOpaque(false);

            tabbedPane = new JTabbedPane();
        }else {
            // The listener is detached before removeAll, so tab removal in the old pane cannot
            // trigger save prompts or help updates.
            tabbedPane.removeChangeListener(changeListener);
            tabbedPane.removeAll();
            tabbedPane = new JTabbedPane();
        }

        // The border is applied on every rebuild, so setTabbedPaneBorder takes effect at the next
        // clearTabs.
        tabbedPane.setBorder(tabbedPaneBorder);
        tabbedPane.addChangeListener(changeListener);
    }

    /**
     * Must be called AFTER clearTabs() AND BEFORE doneAddingTabs()
     *
     * @param viewerWrapper pair to add
     */

    public void addTab(DocumentViewerWrapper viewerWrapper) {
        DocumentViewerFactory viewerFactory = viewerWrapper.getViewerFactory();
        // INFO viewers go into the Info pane; all others, including those with a null factory, get
        // their own tab.
        if(viewerFactory != null && viewerFactory.getPrecedence() == DocumentViewerFactory.ViewPrecedence.INFO) {
            if(infoTabbedPane == null) {
                // Created lazily on the first INFO viewer; exactly one section can be open and
                // none can be collapsed.
                infoTabbedPane = new TabExpandableOptions("ViewerTabs", false, 0);
                infoTabbedPane.setOneTabAtATime(true);
                infoTabbedPane.setCollapsingEnabled(false);
                infoTabbedPane.addTabChangeListener(simpleChangeListener);
                infoTabbedPane.setShowNamesInTabs(true);
                infoTabbedPane.setShowSectionHeadings(false);
            }
            AbstractExpandableOptions.Section panel = new AbstractExpandableOptions.Section(
                    viewerWrapper.getName(), viewerWrapper.getName(), null);
            panel.setVisible(true);
            // Keeps "Properties" first and the rest in case-insensitive name order; -1 appends at
            // the end.
            int index = getIndexInInfoTabs(viewerWrapper);
            infoTabbedPane.addSection(panel, viewerWrapper, false, index);
            // An index of 0 means this viewer now heads the list, so its section is opened.
            if(index == 0) {
                infoTabbedPane.setExpanded(viewerWrapper.getName(), true, true);
            }
        }
        else {
            tabbedPane.add(viewerWrapper.getName(), viewerWrapper);
            // A null factory leaves the tab without icon or tooltip.
            if (viewerFactory != null) {
                int index = tabbedPane.indexOfComponent(viewerWrapper);
                Icon icon = ViewersPanel.getIcon(viewerFactory);
                tabbedPane.setIconAt(index, icon);
                tabbedPane.setToolTipTextAt(index, viewerFactory.getDescription());
            }
        }
        // Recorded in call order wherever the viewer was placed.
        currentlyDisplayedViewers.add(viewerWrapper);
    }

    /**
     * Finds the insert position by scanning existing sections and skipping "Properties". With
     * sections [Properties, Notes], adding "Alpha" skips index 0, then "Alpha" sorts before
     * "Notes" at index 1, so it returns 1; adding "Zeta" finds nothing later and returns -1.
     */
    private int getIndexInInfoTabs(DocumentViewerWrapper viewerWrapper) {
        String wrapperName = viewerWrapper.getName();
        if (wrapperName.equals("Properties")) {
            return 0;
        }
        for (int i = 0; i < infoTabbedPane.getNumberOfSections(); i++) {
            //noinspection unchecked
            DocumentViewerWrapper currentPairAtI = (DocumentViewerWrapper) infoTabbedPane.getSection(i);
            if (!currentPairAtI.getName().equals("Properties")) {
                if(wrapperName.compareToIgnoreCase(currentPairAtI.getName()) < 0) {
                    return i;
                }
            }
        }
        // At the end
        return -1;
    }

    public void doneAddingTabs() {
        // The Info pane always becomes the last tab, after every plain viewer.
        if(infoTabbedPane != null) {
            tabbedPane.addTab("Info", infoTabbedPane);
            infoTabbedPane.loadPreferences();
        }
        // No viewers: a transparent placeholder with a 200 by 50 minimum size keeps the area laid
        // out.
        if (tabbedPane.getTabCount() == 0) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.setMinimumSize(new Dimension(200, 50));
            add(panel, BorderLayout.CENTER);
            repaint();
            previousComponent = panel;
        } else if (tabbedPane.getTabCount() == 1) {
            ActivityLog.log("1 viewer");
            Component component = tabbedPane.getComponentAt(0);
            tabbedPane.remove(component);
            add(component, BorderLayout.CENTER);
            revalidate();
            previousComponent = component;
            DocumentViewerWrapper theWrapper = currentlyDisplayedViewers.isEmpty() ? null :
                    currentlyDisplayedViewers.get(0);
            DocumentViewerFactory viewerFactory = theWrapper == null ? null :
                    theWrapper.getViewerFactory();
            // NoDocumentViewerFactory and a missing factory both fall back to the default help
            // text.
            if(viewerFactory != null && !(viewerFactory instanceof NoDocumentViewerFactory)) {
                final String helpTitle = theWrapper.getName() + " Help";
                final String helpText = viewerFactory.getHelp();
                mainFrameHelper.setHelpText(helpTitle, helpText==null ? NO_HELP_HELP : helpText);
            }else {
                mainFrameHelper.resetHelpTextToDefault();
            }
        } else {
            // Seeds oldTab with the initial selection so the listener call below does not treat it
            // as a switch from a viewer that was never visible.
            oldTab = (DocumentViewerWrapper) tabbedPane.getSelectedComponent();
            add(tabbedPane, BorderLayout.CENTER);
            previousComponent = tabbedPane;
            tabbedPane.revalidate();
            repaint();

            // Fired by hand because adding tabs did not go through the listener; this updates
            // oldTab and tells the menu manager which viewer is visible.
            changeListener.stateChanged(null);

            // Looks up the viewer by the selected tab position in the addition-order list.
            DocumentViewerWrapper theWrapper = currentlyDisplayedViewers.get(tabbedPane.getSelectedIndex());
            DocumentViewerFactory viewerFactory = theWrapper.getViewerFactory();
            if(viewerFactory != null) {
                final String helpTitle = theWrapper.getName() + " Help";
                final String helpText = viewerFactory.getHelp();
                mainFrameHelper.setHelpText(helpTitle, helpText==null ? NO_HELP_HELP : helpText);
            }
        }
    }

    /**
     * INFO viewers are shown by opening their section and switching to the Info tab; other viewers
     * are looked up by name without throwing on a miss.
     */
    public void setSelectedViewer(DocumentViewerWrapper viewerWrapper) {
        if(viewerWrapper.getViewerFactory() != null && viewerWrapper.getViewerFactory().getPrecedence() ==
                DocumentViewerFactory.ViewPrecedence.INFO) {
            infoTabbedPane.setExpanded(viewerWrapper.getName(), true, true);
            tabbedPane.setSelectedComponent(infoTabbedPane);
        }
        else {
            setSelectedViewer(viewerWrapper.getName(), false);
        }
    }

    /**
     * @param name     the viewer name to find
     * @param throwExceptionIfNotFound true if you want an {@link IllegalStateException} thrown if
     *                 the viewer is not found
     */
    public JComponent setSelectedViewer(final String name, final boolean throwExceptionIfNotFound) {
        // A mutable holder the Runnable below can write and this method can read after it returns.
        final AtomicReference<DocumentViewerWrapper> found = new AtomicReference<DocumentViewerWrapper>(null);
        // The search is skipped when the tabbed pane is empty, as in placeholder or single-viewer
        // mode, or when the named viewer is already selected; the current selection is returned
        // instead.
        if (tabbedPane.getTabCount() != 0 &&
                (getSelectedViewerWrapper() == null || !getSelectedViewerWrapper().getName().equals(name))) {
            // The result is read right after this call, so the search must finish before it
            // returns.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    // Tab titles are matched first; INFO viewers share the "Info" title, so they
                    // are found only by the section lookup below.
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        String currentName = tabbedPane.getTitleAt(i);
                        if (currentName.equals(name)) {
                            if (TestGeneious.isRunningTest()) {
                                GeneralUtilities.println("ViewersPanel.setSelectedViewer(" + name + ") found at index " + i, new Object[0]);
                            }
                            tabbedPane.setSelectedIndex(i);
                            found.set(getSelectedViewerWrapper());
                            return;
                        }
                    }
                    if (TestGeneious.isRunningTest()) {
                        GeneralUtilities.println("ViewersPanel.setSelectedViewer(" + name + ") not found in table list. Size= "
                                + tabbedPane.getTabCount(), new Object[0]);
                    }
                    // Fallback: a section with this name inside the Info pane.
                    if(infoTabbedPane != null) {
                        found.set((DocumentViewerWrapper)infoTabbedPane.getSectionComponent(name));
                        if(found.get() != null) {
                            tabbedPane.setSelectedComponent(infoTabbedPane);
                            infoTabbedPane.setExpanded(name, true, true);
                        }
                    }
                }
            });
        } else {
            if (TestGeneious.isRunningTest()) {
                GeneralUtilities.println("ViewersPanel.setSelectedViewer(" + name + ") getTabCount= " + tabbedPane.getTabCount(),
                        new Object[0]);
            }
            found.set(getSelectedViewerWrapper());
        }
        DocumentViewerWrapper pair = found.get();
        // A miss throws only with more than one tab; with one tab or none it just returns null.
        if (throwExceptionIfNotFound && pair == null && tabbedPane.getTabCount() > 1) {
            //noinspection HardCodedStringLiteral
            String error = "ERROR: Failed to find " + name + " in ";
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                error += tabbedPane.getTitleAt(i) + ";";
            }
            GeneralUtilities.println(error, new Object[0]);
            throw new IllegalStateException(error);
        }
        if (pair != null) {
            // Callers get the viewer's component, not the wrapper.
            return pair.getComponent();
        }
        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("ViewersPanel.setSelectedViewer(" + name + ") not found ", new Object[0]);
        }
        return null;
    }

    public void clearStuffForTesting(){
        // Afterwards getSelectedViewerWrapper returns null until the next doneAddingTabs.
        previousComponent = null;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
}
