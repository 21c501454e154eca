/*
 * Shows a structure document as a tree of model, chain, residue and atom nodes, kept in step with
 * the Jmol selection in both directions. When the user changes the selection on the event thread,
 * TreeScriptBuilder builds a script from the tree and the runner executes it. Once
 * setSelectionListener has been called, changes to the runner's selection object are mapped back
 * to tree paths through SelectionPathsTask. The volatile doNotWriteScript flag is raised around
 * model reloads and tree-driven selection changes, so that these do not send scripts back to Jmol.
 * populate rebuilds the tree from a PdbDocument and then reselects nodes from the current Jmol
 * selection.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

public class StructureTree extends JTree {

	
	
	private JmolScriptRunner writer = null;
	private TreeSelectionListener treeSelectionListener;
	private final JScrollPane scrollPane;
	/**
	 * The tree starts with an empty root from forRoot. The selection listener is installed and
	 * fired once before "select all" is sent.
	 */
	StructureTree(JmolScriptRunner writer) {
        super(StructureTreeNode.forRoot());
        setLargeModel(true);
        setShowsRootHandles(true);
        setCellRenderer(new StructureTreeCellRenderer());

        setScriptWriter(writer);

        selectAll();

        scrollPane = createScrollPane();
    }

    private void setScriptWriter(JmolScriptRunner writer) {
        this.writer = writer;

        // Removing the previous listener keeps two listeners from both writing scripts for one
        // selection change.
        if (treeSelectionListener != null) {
            removeTreeSelectionListener(treeSelectionListener);
        }
        treeSelectionListener = getTreeSelectionListener(writer);

        addTreeSelectionListener(treeSelectionListener);

        // Fires the listener once so that Jmol matches the tree's current selection straight away.
        selectionChanged();
    }

    private TreeSelectionListener getTreeSelectionListener(final JmolScriptRunner writer) {
        return new TreeSelectionListener() {
            // The event argument is never read, which is why selectionChanged can pass null.
            public void valueChanged(TreeSelectionEvent event) {
                if (EventQueue.isDispatchThread()) {
                    if (!doNotWriteScript) {
                        writer.executeScript(TreeScriptBuilder.buildScript(StructureTree.this));
                    }
                }
            }
        };
    }

    /**
     * Recursively expands this node and every descendant, using the model's child counts. The node
     * must be a StructureTreeNode.
     */
    void expandAll(Object node) {
        StructureTreeNode strucTreeNode = (StructureTreeNode) node;
        expandPath(new TreePath(strucTreeNode.getPath()));
        for(int childIndex = 0; childIndex < getModel().getChildCount(node); childIndex++) {
            expandAll(getModel().getChild(node, childIndex));
        }
    }


    void collapseAll() {
        clearSelection();
        // Rows are collapsed from the last to the first, so the indexes of rows still to be
        // visited are not shifted. If only the root row is left, it is expanded again, and finally
        // the root is selected.
        int row = getRowCount() - 1;
        while (row >= 0) {
            collapseRow(row);
            row--;
        }
        if(getRowCount() == 1) {
            expandRow(0);
        }
        setSelectionPath(new TreePath(getRoot().getPath()));
    }

    JScrollPane getScrollPane() {
        return scrollPane;
    }

    private JScrollPane createScrollPane() {
        JScrollPane scroller = new JScrollPane(this);
        scroller.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scroller;
    }

	void populate(final MolecularStructureDocument document, final ModelId modelId) {
		  // Building the tree and reloading it run together as one task through
		  // ThreadUtilities.invokeNowOrWait.
		  ThreadUtilities.invokeNowOrWait(new Runnable() {
	            @Override
	            public void run() {
	                buildTree(document, modelId);
	                reload();
	            }
	        });
		
	}


    private volatile boolean doNotWriteScript = false;

    /**
     * The model reload fires tree events with script writing suppressed. The selection is then
     * rebuilt from Jmol's current selection with newTree set, because any old paths point at nodes
     * that have been replaced.
     */
    private void reload() {
        doNotWriteScript = true;

        ((DefaultTreeModel) getModel()).reload();

        doNotWriteScript = false;

        selectFromScript(true);
    }

    void setSelectionListener() {
        // Clears the selection first, then subscribes so that every later change to the runner's
        // selection updates the tree.
        setSelectionPaths(new TreePath[0]);

        writer.getSelection().addListener(new SimpleListener() {
           public void objectChanged() {
               selectFromScript(false);
           }
        });
    }

	private void buildTree( MolecularStructureDocument document, ModelId modelId ) {
		  // Documents that are not PdbDocuments leave the tree unchanged. A PdbDocument that the
		  // builder cannot handle gets an empty root.
		  if ( document instanceof PdbDocument ) 
		  {
			  StructureTreeBuilder strucTreeLogic = 
				  new StructureTreeBuilder(document, modelId);
			  StructureTreeNode root;
			  if (!strucTreeLogic.canBuild()) {
				  root = StructureTreeNode.forRoot();
			  }
			  else {
				  root = strucTreeLogic.build();
			  }
			  ((DefaultTreeModel) getModel()).setRoot(root);
		  }
	}	
		  

    void selectionChanged() {
        treeSelectionListener.valueChanged(null);
    }

    boolean hasAtomRecords() {
        // Returns false for the empty root produced by forRoot.
        return getRoot().getChildCount() > 0;
    }

    private StructureTreeNode getRoot() {
	       return (StructureTreeNode) getModel().getRoot();
	}

	void selectAll() {
		writer.executeScript("select all");
	}

    private void selectFromScript(final boolean newTree) { 
      final StructureTreeNode root = getRoot();
      JmolSelection info = writer.getSelection();
      SelectionPathsTask builder;
      // For a new tree an empty list of current paths is passed, since the previous selection
      // belongs to nodes that no longer exist.
      if(newTree) {
          builder = new SelectionPathsTask(root, Collections.<TreePath>emptyList(), info, selectionOnSwingThread) {};
      }
      else {
          builder = new SelectionPathsTask(root, getCurrentSelectionPaths(), info, selectionOnSwingThread);
      }
      builder.run();
    }

    SelectionPathsTask.Callback selectionOnSwingThread = new SelectionPathsTask.Callback() {
        // If shouldExpandAllFirst allows it, the whole tree is expanded first. The new selection
        // is applied only when it differs from the current one, and doNotWriteScript is raised
        // while it is applied so the change is not sent back as a script.
        public void onSelection(StructureTreeNode root, List<TreePath> treePaths) {

            if (shouldExpandAllFirst(treePaths)) {
                expandAll(root);
            }
            TreePath[] newSelectionPaths = treePaths.toArray(new TreePath[treePaths.size()]);
            TreePath[] currentSelectionPaths = getSelectionPaths();
            if (!pathsEqual(newSelectionPaths, currentSelectionPaths)) {
                doNotWriteScript = true;
                setSelectionPaths(newSelectionPaths);
                doNotWriteScript = false;
            }

        }
    };

    //Not perfect, but good enough for now.
    private static boolean pathsEqual(TreePath[] paths1, TreePath[] paths2) {
        // Compares the two selections as sets of path strings, so order and duplicates are ignored
        // and a null array counts as empty. For example, [A, B] and [B, A] are equal.
        return pathSet(paths1).equals(pathSet(paths2));
    }

    private static Set<String> pathSet(TreePath[] paths) {
        Set<String> pathSet = new HashSet<String>();
        if(paths == null) {
            return pathSet;
        }
        for(TreePath path : paths) {
            //the toString is quite relevant here.  Would not want the user
            // to have the same nodes in two different places selected
            pathSet.add(path.toString());
        }
        return pathSet;
    }

    /**
     * Expands all only when fewer than 100 paths are given and at least one of them ends at a level that
     * the residue level is higher than.
     */
    private static boolean shouldExpandAllFirst(List<TreePath> treePaths) {
        boolean shouldExpand = false;
        if (treePaths.size() < 100) {
            for (TreePath path : treePaths) {
                if (Level.Residue.isHigherThan(((StructureTreeNode) path.getLastPathComponent()).level)) {
                    shouldExpand = true;
                    break;
                }
            }
        }
        return shouldExpand;
    }

    private List<TreePath> getCurrentSelectionPaths() {
        // getSelectionPaths returns null when nothing is selected; that case becomes an empty list
        // here.
        TreePath[] selectionPaths = getSelectionPaths();
        if (selectionPaths == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(selectionPaths);
        }
    }
 
    public void setModelOffsets(Map<Integer, Integer> modelZDisplacements) {
    	writer.getSelection().setModelOffsets(modelZDisplacements);
    }
    
    @Override
    public void setUI(TreeUI ui) {
        super.setUI(ui);  
    }
}
