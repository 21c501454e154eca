/*
 * Builds an interactive tree view for a selection of one rooted-tree document or one same-taxa
 * tree set. createViewer reads the selected document and roots any tree that is not a RootedTree,
 * or is one flagged conceptually unrooted, through rootTree. It then wraps either a
 * MultipleTreeViewer (more than one tree) or a single TreeViewer in a TreeDocumentViewer together
 * with the source document. Each viewer gets a fresh ExpandableOptionsControlPalette backed by
 * user preferences. When a tree's root carries an isLinnaeusTree attribute, createViewer returns
 * null instead of a viewer.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.gui.trees.treeviewer.MultipleTreeViewer;
import jebl.gui.trees.treeviewer.TreeViewer;
import jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator;

import org.virion.jam.controlpanels.ControlPalette;

public class TreeViewerPlugin extends GeneiousPlugin {
    @Override
    public String getAuthors() {
        return "Alex Morgan";
    }

    @Override
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getVersion() {
        return "1.1";
    }

    public String getName() {
        return "Tree View";
    }

    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    public String getHelp() {
        return null;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Anonymous factory: getSelectionSignatures decides which selections it can show, and
        // createViewer builds the view for them.
        DocumentViewerFactory documentViewerFactory = new DocumentViewerFactory() {
            public String getName() {
                return "Tree View";
            }

            public String getDescription() {
                return "Provides a tree view of a selected tree or tree set document";
            }

            public String getHelp() {
                // The help text is built from HTML fragments; only the pan instruction varies,
                // naming Cmd-click on Mac and right-click elsewhere.
                StringBuilder sb = new StringBuilder();

                sb.append("The tree view provides a graphical view of a phylogenetic tree.<br><br>");
                sb.append("<h3>Controls</h3>");

                sb.append("The tree view can be zoomed to view areas of a tree in greater detail. To do ");
                sb.append("this use the Zoom slider under General in the options panel to the right of the ");
                sb.append("tree viewer. Once zoomed in, you can view different areas of the tree by ");
                if(SystemUtilities.isMac()) {
                    sb.append("holding the Cmd key then clicking ");
                } else {
                    sb.append("right clicking ");
                }
                sb.append("and dragging in the tree view to pan.<br><br>");

                sb.append("Nodes in the tree can be selected by clicking on the small circles. Double ");
                sb.append("clicking one of these circles will hide the subtree below that node. ");
                sb.append("When a node is selected in the Tree View, the associated sequences will be ");
                sb.append("selected automatically in the Sequence View if available.<br><br>");

                sb.append("<h3>Formatting</h3>");

                sb.append("Font sizes, line weight and other visual attributes can all be customized using ");
                sb.append("the options available to the right of the tree view. The tree view can then be saved ");
                sb.append("to a high quality format such as PDF by selecting File -> Save as Image File.<br><br>");

                sb.append("<h3>Consensus trees</h3>");

                sb.append("If the tree you are viewing is a consensus tree, the consensus support can be ");
                sb.append("displayed on the tree by going to the \"Show branch labels\" section on the right ");
                sb.append("(or \"Show node labels\" for a rooted tree) and changing \"Display\" to ");
                sb.append("\"Consensus support (%)\"");

                return sb.toString();
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.HIGH;
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Two alternatives, one per document type, each passing 1 as both count bounds, so
                // a single tree document or a single tree-set document matches.
                return new DocumentSelectionSignature[]
                        {
                                new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
                                new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
                        };
            }

            // True only for a RootedTree whose root node has a non-null isLinnaeusTree attribute;
            // the value itself is not inspected, and trees that are not RootedTree instances
            // always give false.
            private boolean isLinnaeusTree(Tree tree) {
                if (tree instanceof RootedTree) {
                    RootedTree rootedTree = (RootedTree) tree;
                    if (rootedTree.getRootNode().getAttribute("isLinnaeusTree") != null) {
                        return true;
                    }
                }
                return false;
            }

            // Only documents[0] is read, which fits the single-document signatures above; a
            // Linnaeus-marked tree anywhere makes this return null.
            public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                AnnotatedPluginDocument annotatedDoc = documents[0];

                final PluginDocument doc = annotatedDoc.getDocumentOrNull();

                // Palette settings live in the user preference node for the TreeViewer class's
                // package, so they persist between viewers and sessions.
                Preferences prefs = Preferences.userNodeForPackage(TreeViewer.class);
                final ControlPalette controlPalette =  new ExpandableOptionsControlPalette(prefs);
                Tree[] trees;
                List<RootedTree> treeList = new ArrayList<RootedTree>();

                RootedTree tree;

                // A rooted-tree document skips the conversion loop and goes straight to the
                // single-tree path below.
                if (doc instanceof RootedTreeDocument) {
                    tree = ((RootedTreeDocument)doc).getTree();
                } else {
                    // Any document that is not a RootedTreeDocument is cast to a tree set, which
                    // relies on the selection signatures admitting only these two types.
                    SameTaxaTreesDocument treeDoc = (SameTaxaTreesDocument)doc;
                    trees = treeDoc.getTrees().toArray(new Tree[0]);
                    for (int i = 0; i < trees.length; i++) {
                        Tree x = trees[i];
                        
                        // A single marked tree aborts the whole view, even if earlier trees in the
                        // set were already rooted.
                        if (isLinnaeusTree(x)) {
                            return null;
                        }
                        RootedTree t;
                        // Rooting applies when the tree is not a RootedTree at all, or is one
                        // flagged conceptually unrooted; an ordinary rooted tree passes through
                        // unchanged.
                        if ((x instanceof RootedTree && ((RootedTree) x).conceptuallyUnrooted()) || !(x instanceof RootedTree)) {
                            // unrooted trees are given an arbitrary root
                            t = rootTree(x);
                        } else {
                            t = ((RootedTree) x);
                        }

                        // Rooted results are written back to the array and collected in treeList,
                        // which feeds both viewer paths below.
                        trees[i] = t;
                        treeList.add(t);

                    }
                    // Two or more trees are shown together; a set holding exactly one tree falls
                    // through to the single TreeViewer.
                    if (treeList.size() > 1) {
                        final MultipleTreeViewer multipleTreeViewer = new MultipleTreeViewer(controlPalette, 4);
                        // Only the first entry is replaced by its Utils.copyTree result before the
                        // list goes to the viewer; the others stay as built in the loop.
                        RootedTree t = Utils.copyTree(treeList.get(0));
                        treeList.set(0, t);

                        multipleTreeViewer.setTrees(treeList, 11);
                        multipleTreeViewer.setBranchDecorator(new RgbBranchDecorator());
                        return new TreeDocumentViewer(multipleTreeViewer, annotatedDoc);
                    } else {
                        Tree t2 = treeList.get(0);
                        // t2 already went through the rooting test in the loop; the same test is
                        // applied again before the shared single-tree path.
                        if ((t2 instanceof RootedTree && ((RootedTree)t2).conceptuallyUnrooted())
                                || !(t2 instanceof RootedTree)) {

                            tree = rootTree(t2);    // only root tree if unrooted
                        } else {
                            tree = ((RootedTree)t2);
                        }
                    }
                }

                // This check is repeated because a tree from a RootedTreeDocument never went
                // through the loop.
                if (isLinnaeusTree(tree)) {
                    return null;
                }
                final TreeViewer treeViewer = new TreeViewer(controlPalette, 4);
                treeViewer.setBranchDecorator(new RgbBranchDecorator());
                // The viewer receives the result of Utils.copyTree rather than the document's tree
                // object itself.
                treeViewer.setTree(Utils.copyTree(tree), 11);
                // setupControls is called only after the viewer has been built on this palette and
                // given its tree.
                controlPalette.setupControls();

                return new TreeDocumentViewer(treeViewer, annotatedDoc);
            }

            public Icons getIcons() {
                return null;  // use default icon
            }
        };

        return new DocumentViewerFactory[] { documentViewerFactory };
    }

    /**
     * Wraps Utils.rootTheTree; createViewer uses it for any tree that is not a RootedTree or is
     * flagged conceptually unrooted.
     */
    private RootedTree rootTree(Tree tree) {
        RootedTree rootedTree = Utils.rootTheTree(tree);
        return rootedTree;
    }
}
