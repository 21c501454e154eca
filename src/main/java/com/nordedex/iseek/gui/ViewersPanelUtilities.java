package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Helpers shared by the viewers panels: where a panel is shown, the layout of split viewers
 * panels, asking to save changes, and passing a sequence selection to the viewers that show the
 * documents it was made for.
 */
public class ViewersPanelUtilities {

    private ViewersPanelUtilities() {
    }

    /**
     * The window a viewers panel is shown in.
     */
    public enum ViewerLocation {
        MAIN_FRAME,
        DOCUMENT_FRAME
    }

    /**
     * Where a viewers panel sits in a split layout: the path of halves taken from the whole area
     * (T)op, (B)ottom, (L)eft or (R)ight. Immutable.
     */
    public static final class SplitLocation {
        private final String path;

        private SplitLocation(String path) {
            this.path = path;
        }

        public SplitLocation top() {
            return new SplitLocation(path + "T");
        }

        public SplitLocation bottom() {
            return new SplitLocation(path + "B");
        }

        public SplitLocation left() {
            return new SplitLocation(path + "L");
        }

        public SplitLocation right() {
            return new SplitLocation(path + "R");
        }

        /**
         * @return true if the panel shares the area with other viewers panels
         */
        public boolean isSplit() {
            return !path.isEmpty();
        }

        /**
         * @return true if there is another viewers panel beside this one, so its toolbar is narrow
         */
        public boolean collapseToolbar() {
            return path.indexOf('L') >= 0 || path.indexOf('R') >= 0;
        }

        /**
         * @return true if there is another viewers panel above or below this one
         */
        public boolean hideToolbarLabels() {
            return path.indexOf('T') >= 0 || path.indexOf('B') >= 0;
        }

        /**
         * @return true if the buttons that expand a viewer are left out (they are for unsplit panels)
         */
        public boolean hideExpanderButtons() {
            return isSplit();
        }

        /**
         * @return a name for this location, used to store viewer preferences per location
         */
        public String getIdentifier() {
            return isSplit() ? "split" + path : "";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SplitLocation && ((SplitLocation) o).path.equals(path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return isSplit() ? path : "root";
        }
    }

    /** The location of a viewers panel that takes the whole area. */
    public static final SplitLocation ROOT_LOCATION = new SplitLocation("");

    /**
     * The tree of split panes of a {@link SplittableViewersPanel}: each split divides the area of
     * one viewers panel between it and a new one. Saved to and restored from XML.
     */
    public static final class SplitLayout {
        private static final String SPLIT = "split";
        private static final String VIEWERS = "viewers";
        private static final String TOP_BOTTOM = "topBottom";
        private static final String DIVIDER = "divider";

        /** A leaf (a viewers panel) or a split of two nodes. */
        private static final class Node {
            ViewersPanel panel;
            JSplitPane splitPane;
            boolean topBottom;
            double dividerLocation;
            Node first;
            Node second;
            Node parent;

            Node(ViewersPanel panel) {
                this.panel = panel;
            }

            Component component() {
                return panel != null ? panel : splitPane;
            }
        }

        private Node root;

        public SplitLayout(ViewersPanel rootPanel, SplittableViewersPanel container) {
            root = new Node(rootPanel);
        }

        /**
         * Divides the area of the existing panel between it (top or left) and the new panel.
         *
         * @param dividerLocation the share of the area (0 to 1) that the existing panel keeps
         */
        public void addSplit(ViewersPanel existing, ViewersPanel newPanel, boolean topBottom, double dividerLocation) {
            Node leaf = find(root, existing);
            if (leaf == null) {
                throw new IllegalArgumentException("The viewers panel is not part of this layout");
            }
            final JSplitPane splitPane = new JSplitPane(topBottom ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setBorder(null);
            splitPane.setResizeWeight(dividerLocation);
            Container parent = existing.getParent();
            replace(parent, existing, splitPane);
            splitPane.setTopComponent(existing);
            splitPane.setBottomComponent(newPanel);

            Node first = new Node(existing);
            Node second = new Node(newPanel);
            first.parent = leaf;
            second.parent = leaf;
            leaf.panel = null;
            leaf.splitPane = splitPane;
            leaf.topBottom = topBottom;
            leaf.dividerLocation = dividerLocation;
            leaf.first = first;
            leaf.second = second;

            final double location = dividerLocation;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    splitPane.setDividerLocation(location);
                }
            });
            revalidate(parent);
        }

        /**
         * Takes the panel out of the layout; the other side of its split takes the whole area of
         * the split.
         */
        public void removeSplit(ViewersPanel panel) {
            Node leaf = find(root, panel);
            if (leaf == null || leaf.parent == null) {
                return;
            }
            Node split = leaf.parent;
            Node kept = split.first == leaf ? split.second : split.first;
            Container parent = split.splitPane.getParent();
            split.splitPane.removeAll();
            replace(parent, split.splitPane, kept.component());

            split.panel = kept.panel;
            split.splitPane = kept.splitPane;
            split.topBottom = kept.topBottom;
            split.dividerLocation = kept.dividerLocation;
            split.first = kept.first;
            split.second = kept.second;
            if (split.first != null) {
                split.first.parent = split;
                split.second.parent = split;
            }
            revalidate(parent);
        }

        /**
         * @return the layout as XML, for {@link #loadSplits}
         */
        public Element toXml() {
            return toXml(root);
        }

        private static Element toXml(Node node) {
            if (node.panel != null) {
                return new Element(VIEWERS);
            }
            Element element = new Element(SPLIT);
            element.setAttribute(TOP_BOTTOM, Boolean.toString(node.topBottom));
            element.setAttribute(DIVIDER, Double.toString(getDividerProportion(node)));
            element.addContent(toXml(node.first));
            element.addContent(toXml(node.second));
            return element;
        }

        private static double getDividerProportion(Node node) {
            JSplitPane splitPane = node.splitPane;
            int size = node.topBottom ? splitPane.getHeight() : splitPane.getWidth();
            size -= splitPane.getDividerSize();
            if (size <= 0) {
                return node.dividerLocation;
            }
            return Math.max(0, Math.min(1, splitPane.getDividerLocation() / (double) size));
        }

        /**
         * Splits the first (unsplit) panel of the container as the XML from {@link #toXml()} says.
         * Stops where the user declines a split.
         */
        public static void loadSplits(Element xml, SplittableViewersPanel container, ViewersPanel firstPanel) {
            if (xml == null || !SPLIT.equals(xml.getName())) {
                return;
            }
            List children = xml.getChildren();
            if (children.size() != 2) {
                return;
            }
            boolean topBottom = Boolean.parseBoolean(xml.getAttributeValue(TOP_BOTTOM));
            double divider;
            try {
                divider = Double.parseDouble(xml.getAttributeValue(DIVIDER));
            } catch (NumberFormatException e) {
                divider = 0.5;
            } catch (NullPointerException e) {
                divider = 0.5;
            }
            ViewersPanel secondPanel = container.split(firstPanel, topBottom, divider);
            if (secondPanel == null) {
                return;
            }
            loadSplits((Element) children.get(0), container, firstPanel);
            loadSplits((Element) children.get(1), container, secondPanel);
        }

        private static Node find(Node node, ViewersPanel panel) {
            if (node == null) {
                return null;
            }
            if (node.panel == panel) {
                return node;
            }
            Node found = find(node.first, panel);
            return found != null ? found : find(node.second, panel);
        }

        /**
         * Puts the replacement where the component was in the container.
         */
        private static void replace(Container parent, Component component, Component replacement) {
            if (parent == null) {
                return;
            }
            if (parent instanceof JSplitPane) {
                JSplitPane splitPane = (JSplitPane) parent;
                if (splitPane.getTopComponent() == component) {
                    splitPane.setTopComponent(replacement);
                } else {
                    splitPane.setBottomComponent(replacement);
                }
                return;
            }
            LayoutManager layout = parent.getLayout();
            if (layout instanceof BorderLayout) {
                Object constraints = ((BorderLayout) layout).getConstraints(component);
                parent.remove(component);
                parent.add(replacement, constraints);
                return;
            }
            int index = -1;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                if (parent.getComponent(i) == component) {
                    index = i;
                }
            }
            parent.remove(component);
            parent.add(replacement, index);
        }

        private static void revalidate(Container parent) {
            if (parent instanceof JComponent) {
                ((JComponent) parent).revalidate();
            } else if (parent != null) {
                parent.validate();
            }
            if (parent != null) {
                parent.repaint();
            }
        }
    }

    /**
     * Asks the user whether to save the changes of the viewers before going on, if there are any.
     *
     * @param saveAction        the viewers' save action (enabled while there are unsaved changes), or
     *                          null
     * @param message           why the changes should be saved
     * @param saveFailedMessage the question asked when saving fails: go on anyway?
     * @param owner             the owner of the dialogs, or null
     * @return true to go on: there were no changes, they were saved, the user chose not to save
     *         them, or saving failed and the user chose to go on anyway
     */
    public static boolean saveChangesBeforeContinuing(GeneiousAction saveAction, String message, String saveFailedMessage, Component owner) {
        if (saveAction == null || !saveAction.isEnabled()) {
            return true;
        }
        Dialogs.SaveChanges choice = Dialogs.showSaveChangesDialog(message, owner);
        if (choice == Dialogs.SaveChanges.CANCEL) {
            return false;
        }
        if (choice == Dialogs.SaveChanges.DONT_SAVE) {
            return true;
        }
        saveAction.actionPerformed(new ActionEvent(owner != null ? owner : saveAction, ActionEvent.ACTION_PERFORMED, "save"));
        if (saveAction.isEnabled()) {
            return Dialogs.showYesNoDialog(saveFailedMessage, "Save Failed", owner, Dialogs.DialogIcon.WARNING);
        }
        return true;
    }

    /**
     * Told when a viewers panel has created its viewers.
     */
    public interface ViewerListener {
        void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation location);
    }

    private static final List<ViewerListener> viewerListeners = new CopyOnWriteArrayList<ViewerListener>();

    public static void addViewerListener(ViewerListener listener) {
        viewerListeners.add(listener);
    }

    public static void removeViewerListener(ViewerListener listener) {
        viewerListeners.remove(listener);
    }

    /**
     * Tells the viewer listeners that a viewers panel in the given location created these viewers.
     */
    public static void viewersCreated(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation location) {
        for (ViewerListener listener : viewerListeners) {
            listener.viewersChanged(viewers, location);
        }
    }

    private static final SimpleListenerManager selectionListeners = new SimpleListenerManager();
    private static List<AnnotatedPluginDocument> pendingSelectionDocuments = null;
    private static SequenceSelection pendingSelection = null;

    /**
     * Adds a listener told when a sequence selection is waiting to be shown.
     */
    public static void addSelectionListener(SimpleListener listener) {
        selectionListeners.add(listener);
    }

    public static void removeSelectionListener(SimpleListener listener) {
        if (listener != null) {
            selectionListeners.remove(listener);
        }
    }

    /**
     * Remembers a sequence selection to show once the documents are viewed, and tells the
     * selection listeners.
     *
     * @param documents the documents the selection was made in
     * @param selection the selection, or null for none
     */
    public static void setPendingSequenceSelection(List<AnnotatedPluginDocument> documents, SequenceSelection selection) {
        synchronized (ViewersPanelUtilities.class) {
            pendingSelectionDocuments = selection == null ? null : new ArrayList<AnnotatedPluginDocument>(documents);
            pendingSelection = selection;
        }
        selectionListeners.fire();
    }

    /**
     * Gives the waiting sequence selection, if any, to the selected viewer of the panel when the
     * panel views the documents the selection was made in. The selection is shown only once.
     */
    public static void selectionChanged(ViewersPanel panel) {
        SequenceSelection selection;
        synchronized (ViewersPanelUtilities.class) {
            if (pendingSelection == null || !getUrns(pendingSelectionDocuments).equals(getUrns(panel.getDocumentsWithoutFollowingAliases()))) {
                return;
            }
            selection = pendingSelection;
            pendingSelection = null;
            pendingSelectionDocuments = null;
        }
        DocumentViewerWrapper wrapper = panel.getSelectedViewerWrapper();
        if (wrapper == null) {
            return;
        }
        DocumentViewerMessageHandler handler = wrapper.getIncomingMessageHandler();
        if (handler != null) {
            handler.setSequenceSelection(selection, panel.getNameForDocuments());
        }
    }

    private static Set<URN> getUrns(List<AnnotatedPluginDocument> documents) {
        Set<URN> urns = new HashSet<URN>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
        }
        return urns;
    }
}
