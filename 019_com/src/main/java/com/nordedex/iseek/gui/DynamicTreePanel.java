/*
 * Builds an abstract panel that shows a single-selection tree under a "Sources" header, with a
 * memory usage bar below it. Subclasses supply compareNodes, which addObject uses to keep each
 * parent's children in order as nodes are inserted. A custom selection model lets registered
 * AllowSelectionToChangeListener objects veto a change of selection. The memory bar refreshes
 * every second from Runtime figures. A click requests a garbage collection and Ctrl+click toggles
 * automatic collection, while the bar's visibility follows the view preference.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.virion.jam.util.SimpleListener;

public abstract class DynamicTreePanel extends JPanel
{
    protected final DefaultMutableTreeNode rootNode;
    protected final DefaultTreeModel treeModel;
    protected final JTree tree;

    /**
     * A single header background image, loaded once for all panels, is stretched to the header's
     * size when painted.
     */
    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");

    public DynamicTreePanel(Object rootObject) {
        this(new JTree(), rootObject);
    }

    /**
     * A listener returns false to block a pending selection change.
     */
    public interface AllowSelectionToChangeListener {
        public boolean allowSelectionToChange();
    }

    /**
     * Ignores a selection equal to the current one and otherwise asks each listener in
     * registration order; the first listener that returns false cancels the change without
     * consulting the rest.
     */
    private class SelectionModel extends DefaultTreeSelectionModel {
        @Override
        public void setSelectionPaths(TreePath[] pPaths) {
            // Single selection mode means at most one path arrives, and an empty array means the
            // selection is being cleared.
            assert pPaths.length <= 1;
            TreePath newPath = pPaths.length == 1 ? pPaths[0] : null;
            TreePath currentPath = getSelectionPath();
            // The reference check covers both paths being null, i.e. clearing an already empty
            // selection; the equals check covers an equal path; neither case consults the
            // listeners.
            if (currentPath == newPath) {
                return;
            }
            if (currentPath != null && currentPath.equals(newPath)) {
                return;
            }
            for (AllowSelectionToChangeListener allowSelectionToChangeListener : allowSelectionToChangeListeners) {
                if (!allowSelectionToChangeListener.allowSelectionToChange()) {
                    return;
                }
            }
            super.setSelectionPaths(pPaths);
        }
    }
    List<AllowSelectionToChangeListener> allowSelectionToChangeListeners = new ArrayList<AllowSelectionToChangeListener>();

    public void addAllowSelectionToChangeListener(AllowSelectionToChangeListener listener) {
        allowSelectionToChangeListeners.add(listener);
    }

    public DynamicTreePanel(JTree tree, Object rootObject){
        //Create a tree that allows one selection at a time.
        rootNode = new DefaultMutableTreeNode(rootObject);
        treeModel = new DefaultTreeModel(rootNode);
        this.tree = tree;
        this.tree.setModel(treeModel);
        this.tree.setEditable(false);
        // The custom model must be installed before the mode is set, since getSelectionModel then
        // returns it.
        this.tree.setSelectionModel(new SelectionModel());
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.tree.setShowsRootHandles(true);
        setLayout(new BorderLayout());
        JPanel sourcesLabel = new JPanel(new BorderLayout()){
            protected void paintComponent(Graphics g){
                super.paintComponent(g);
                g.drawImage(labelBackground, 0, 0, getWidth(), getHeight(), this);
            }
        };
        JLabel sourcesTextLabel = new JLabel("Sources");
        sourcesTextLabel.setOpaque(false);
        sourcesTextLabel.setFont(getFont().deriveFont(12.0f));
        sourcesTextLabel.setHorizontalAlignment(JLabel.CENTER);
        // The width of 10 is nominal because BorderLayout stretches NORTH to the panel width; 16
        // fixes the header height.
        sourcesLabel.setPreferredSize(new Dimension(10, 16));
        sourcesLabel.add(sourcesTextLabel, BorderLayout.CENTER);
        add(sourcesLabel, BorderLayout.NORTH);

        add(new JScrollPane(this.tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

        final JComponent memoryBar = getMemoryUsageBar();
        memoryBar.setVisible(ViewPreferences.isShowMemoryMonitor());
        add(memoryBar, BorderLayout.SOUTH);
        // Re-reads the preference on every change to the shared view preferences, so the bar shows
        // or hides without rebuilding the panel.
        ViewPreferences.changeListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                memoryBar.setVisible(ViewPreferences.isShowMemoryMonitor());
            }
        });
    }

    /**
     * Builds the memory bar; the click handler, the one-second timer and the collection runnable
     * share the auto-collection flag and the last collection time.
     */
    private JComponent getMemoryUsageBar() {
        final JProgressBar memoryUsage = new JProgressBar();
        memoryUsage.setBorderPainted(false);
        memoryUsage.setOpaque(false);
        memoryUsage.setFont(getFont().deriveFont(12.0f));
        memoryUsage.setPreferredSize(new Dimension(10, GuiUtils.getTableHeaderHeight()));
        memoryUsage.setMinimum(0);
        memoryUsage.setStringPainted(true);
        final Runtime runtime = Runtime.getRuntime();
        // Megabytes here are decimal and truncated; e.g. a maxMemory of 2,147,483,648 bytes gives
        // 2147.
        final int mb = 1000000;
        final int maxMegabytes = (int) (runtime.maxMemory()/mb);
        final Color originalForeground = memoryUsage.getForeground();
        final AtomicBoolean autoGcEnabled = new AtomicBoolean(false);

        memoryUsage.setMaximum(maxMegabytes);
        final AtomicLong lastGcTime = new AtomicLong(0);
        final Runnable updateRunnable = new Runnable(){
            public void run() {
                // Used memory is allocated heap minus free heap; e.g. total 600,000,000 and free
                // 150,000,000 bytes show "Using 450 / 2147 MB memory".
                int usedMegabytes = (int) ((runtime.totalMemory() - runtime.freeMemory())/mb);
                memoryUsage.setValue(usedMegabytes);
                memoryUsage.setString("Using " + usedMegabytes + " / " + maxMegabytes + " MB memory");
            }
        };

        final Runnable gcRunnable = new Runnable(){
            public synchronized void run(){
                // Skips the request when a collection finished less than 500 ms ago, so repeated
                // clicks or timer ticks do not start a burst of threads.
                if(lastGcTime.get() > (System.currentTimeMillis() - 500)){
                    return;
                }
                // Red text marks a collection in progress; the "Collecting Garbage" text appears
                // only for manual requests, so automatic mode keeps showing the usage figures.
                memoryUsage.setForeground(Color.red);
                if(!autoGcEnabled.get()){
                    memoryUsage.setString("Collecting Garbage");
                }
                // System.gc runs on its own thread so the event thread is not blocked; after a 200
                // ms pause, the colour is restored and the figures refreshed on the event dispatch
                // thread.
                new Thread("Request garbage collection"){
                    @Override
                    public void run(){
                        System.gc();
                        lastGcTime.set(System.currentTimeMillis());
                        ThreadUtilities.sleep(200);
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                memoryUsage.setForeground(originalForeground);
                                updateRunnable.run();
                            }
                        });
                    }
                }.start();
            }
        };

        memoryUsage.setToolTipText("Memory usage monitor: Click to request garbage collection; Ctrl+Click to toggle automatic gc");
        memoryUsage.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent e) {
                // Ctrl+click flips automatic mode; a plain click requests one collection, but only
                // while automatic mode is off.
                if((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0){
                    autoGcEnabled.set(!autoGcEnabled.get());
                }else {
                    if(!autoGcEnabled.get()){
                        gcRunnable.run();
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
                //do nothing, we'll respond to mouseClicked
            }

            public void mouseReleased(MouseEvent e) {
                 //do nothing, we'll respond to mouseClicked
            }

            public void mouseEntered(MouseEvent e) {
                 //do nothing, we'll respond to mouseClicked
            }

            public void mouseExited(MouseEvent e) {
                 //do nothing, we'll respond to mouseClicked
            }
        });
        memoryUsage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Each tick queues a collection request when automatic mode is on, then refreshes the
        // figures; with ticks every 1000 ms, the 500 ms guard lets each tick through.
        ActionListener timerListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(autoGcEnabled.get()){
                    SwingUtilities.invokeLater(gcRunnable);
                }
                updateRunnable.run();
            }
        };
        new Timer(1000, timerListener).start();
        return memoryUsage;
    }

    public void clear()
    {
        // Removes everything under the root, which itself stays, and reload makes the tree redraw
        // from the model.
        rootNode.removeAllChildren();
        treeModel.reload();
    }

    public void removeCurrentNode()
    {
        // Does nothing when nothing is selected.
        TreePath currentSelection = tree.getSelectionPath();
        if (currentSelection != null)
        {
            DefaultMutableTreeNode currentNode =
                    (DefaultMutableTreeNode)(currentSelection.getLastPathComponent());
            removeNode(currentNode);
        }
    }

    public void removeNode(DefaultMutableTreeNode currentNode)
    {
        // The root has no parent, so asking to remove it is ignored; other nodes are removed
        // through the model so the tree is notified.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)(currentNode.getParent());
        if (parent != null)
        {
            treeModel.removeNodeFromParent(currentNode);
        }
    }

    /**
     * Adds under the selected node, or under the root when nothing is selected, and scrolls the
     * new node into view.
     */
    public DefaultMutableTreeNode addObject(Object child){
        DefaultMutableTreeNode parentNode;
        TreePath parentPath = tree.getSelectionPath();
        if(parentPath == null){
            parentNode = rootNode;
        }else{
            parentNode = (DefaultMutableTreeNode)
            (parentPath.getLastPathComponent());
        }
        return addObject(parentNode, child, true);
    }

    /**
     * Inserts in sorted position without scrolling to the new node.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child){
        return addObject(parent, child, false);
    }

    /**
     * compare two nodes for order.
     * @return -ve if node1 is before node2, 0 if equal and +ve if node1 is after node2
     */
    abstract int compareNodes(TreeNode node1, TreeNode node2);

    /**
     * Scans the children from the start and inserts after every leading child that compares less
     * than or equal to the new node. With children [A, C] and new node B, the scan stops at C and
     * inserts at index 1, and a node equal to an existing child lands after it. A null parent
     * means the root. The children must already be in compareNodes order for the result to stay
     * sorted.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
    Object child,
    boolean shouldBeVisible){
        DefaultMutableTreeNode childNode =
            new DefaultMutableTreeNode(child);
        if (parent == null) {
            parent = rootNode;
        }
        int insertIndex;
        int childCount= parent.getChildCount();
        for(insertIndex=0; insertIndex<childCount && compareNodes(childNode, parent.getChildAt(insertIndex))>=0; ++insertIndex){}
        Logs.fine("inserting node: at "+insertIndex+" under "+parent.getUserObject().toString());
        treeModel.insertNodeInto(childNode, parent, insertIndex);
        if (shouldBeVisible) {
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }
        return childNode;
    }


}
