/*
 * Supplies a viewer for exactly one rooted tree or tree set document. createViewer returns null
 * instead of a viewer in two cases: when a tree has duplicate taxa, after a dialog has named them,
 * or when a tree's root carries the "isLinnaeusTree" attribute. Unrooted trees in a set are rooted
 * first. With several trees, all are copied when the document reports every tree writable,
 * otherwise only the first. getHelp builds HTML help text whose panning instruction differs on
 * Mac.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

@SuppressWarnings("unused")
class TreeDocumentViewerFactory extends DocumentViewerFactory {

    static final int DEFAULT_SIZE = 11;

    public String getName() {
        return "Tree View";
    }

    public String getDescription() {
        return "Provides a tree view of a selected tree or tree set document";
    }

    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("The tree view provides a graphical view of a phylogenetic tree.<br><br>");
        sb.append("<h3>Controls</h3>");
        sb.append("The tree view can be zoomed to view areas of a tree in greater detail. To do ");
        sb.append("this use the Zoom slider under General in the options panel to the right of the ");
        sb.append("tree viewer. Once zoomed in, you can view different areas of the tree by ");
        if (SystemUtilities.isMac()) {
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
        // Each signature requires exactly one selected document, with minimum and maximum both 1.
        DocumentSelectionSignature rootedTreeDocument = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
        DocumentSelectionSignature treeSetDocument = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);

        return new DocumentSelectionSignature[]{rootedTreeDocument, treeSetDocument};
    }

    /**
     * Only rooted trees can match, and any non-null attribute value counts.
     */
    private static boolean isLinnaeusTree(Tree tree) {
        if (tree instanceof RootedTree && ((RootedTree)tree).getRootNode().getAttribute("isLinnaeusTree") != null) {
            return true;
        }
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The selection signatures admit a single document, so only the first element is read.
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];

        PluginDocument document = annotatedDocument.getDocumentOrNull();
        boolean clade = false;
        // Anything that is not a rooted tree document is treated as a tree set by the cast in the
        // else branch.
        if (document instanceof RootedTreeDocument) {
            RootedTree tree = ((RootedTreeDocument)document).getTree();
            // A null return here comes after hasDuplicateTaxa has already shown its dialog.
            if(hasDuplicateTaxa(tree)) {
                return null;
            }
            if (isLinnaeusTree(tree)) {
                return null;
            }
            return new TreeDocumentViewer(tree, annotatedDocument);
        } else {
            List<? extends Tree> documentTrees = ((SameTaxaTreesDocument)document).getTrees();
            if (document instanceof DefaultPhylogenyDocument) {
                DefaultPhylogenyDocument treeSetDocumentImpl = (DefaultPhylogenyDocument)document;
                // Decides below whether every tree or just the first is copied.
                clade = treeSetDocumentImpl.areAllTreesWritable();
            }

            Tree[] trees = documentTrees.toArray(new Tree[documentTrees.size()]);
            // Only the first tree of the set is checked for duplicate names.
            if(hasDuplicateTaxa(trees[0])) {
                return null;
            }

            ArrayList<RootedTree> rootedTrees = new ArrayList<RootedTree>();
            // Any marked tree rejects the whole set; unrooted trees are rooted with
            // Utils.rootTheTree before being collected.
            for (int i = 0; i < trees.length; i++) {
                Tree tree = trees[i];
                if (isLinnaeusTree(tree)) {
                    return null;
                }
                RootedTree rootedTree;

                if (!(tree instanceof RootedTree)) {
                    rootedTree = rootTree(tree);
                } else {
                    rootedTree = (RootedTree)tree;
                }
               trees[i] = rootedTree;
               rootedTrees.add(rootedTree);
            }

            if (rootedTrees.size() > 1) {
                // copy every tree when all trees are writable, otherwise only the first
                if (clade) {
                    // Utils.copyTree gives the viewer copies rather than the document's own tree
                    // objects.
                    for (int i = 0; i < rootedTrees.size(); i++) {
                        rootedTrees.set(i, Utils.copyTree((RootedTree) rootedTrees.get(i)));
                    }
                } else {
                    // just do first tree.
                    rootedTrees.set(0, Utils.copyTree((RootedTree) rootedTrees.get(0)));
                }
                return new TreeDocumentViewer(rootedTrees, annotatedDocument);
            } else {
                // A set holding a single tree is shown uncopied, in the same way as a lone rooted
                // tree.
                Tree tree = rootedTrees.get(0);
                RootedTree rTree = (tree instanceof RootedTree) ? (RootedTree)tree : rootTree(tree);
                if (isLinnaeusTree(rTree)) {
                    return null;
                }
                return new TreeDocumentViewer(rTree, annotatedDocument);
            }
        }
    }

    public Icons getIcons() {
        return null;
    }

    private RootedTree rootTree(Tree tree) {
        return Utils.rootTheTree(tree);
    }

    private boolean hasDuplicateTaxa(Tree tree) {
        Set<Taxon> taxa = new HashSet<Taxon>();
        List<String> duplicateNames = new ArrayList<String>();
        // HashSet.add returns false for a taxon seen before, and the contains check lists each
        // repeated name once, so taxa A, B, A, A give the list [A].
        for(Node n : tree.getExternalNodes()) {
            Taxon taxon = tree.getTaxon(n);
            if(!taxa.add(taxon) && !duplicateNames.contains(taxon.getName())) {
                duplicateNames.add(taxon.getName());
            }
        }
        if(!duplicateNames.isEmpty()) {
            // Showing the dialog is part of the check, so any caller that gets true has already
            // informed the user.
            Dialogs.showMessageDialog("<html><b>This tree can not be loaded because it contains sequences with duplicate names.</b><br><br>" +
                    "Rename the following sequences to have unique names:<br><ul><li>" +
                    StringUtilities.join("<li>", duplicateNames) + "</ul></html>", "Tree Contains Duplicate Taxa");
            return true;
        }

        return false;
    }
}
