/*
 * Holds one or more phylogenetic trees with a name, summary and creation date, and converts them
 * to and from XML. On save the trees are written as a Nexus text block; on load either an
 * OriginalSource block is read or each "tree" child is parsed as Nexus or Newick text. Most
 * single-tree views, such as the field values and the description, read the first tree after
 * rooting it, while toHTML shows up to ten trees. Export is not supported, and getURN gives null.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.NewickImporter;
import jebl.evolution.io.NexusImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

public class DefaultTreeDocument implements ExportableDocument, EditableSameTaxaTreesDocument, RootedTreeDocument {

    /**
     * Not set by the no-argument constructor; fromXML or setTrees must run before any method that
     * reads the trees.
     */
    private List<Tree> trees;
    private Date creationDate;
    private String name;
    private String summary;

    public DefaultTreeDocument() {
    }

    /**
     * A null creation date is replaced by the current time.
     */
    public DefaultTreeDocument(RootedTree tree, String name, String summary, Date creationDate) {
        this.trees = new ArrayList<Tree>();
        this.trees.add(tree);
        this.name = name;
        this.summary = summary;
        this.creationDate = creationDate != null ? creationDate : new Date();

    }

    /**
     * An unrooted tree is rooted through Utils.rootTheTree and then stored like any rooted tree.
     */
    public DefaultTreeDocument(Tree tree, String name, String summary, Date creationDate) {
        this(Utils.rootTheTree(tree), name, summary, creationDate);
    }

    public DefaultTreeDocument(Element e) throws XMLSerializationException {
        fromXML(e);
    }

    public void setSource(String file, String format) {
        //does nothing at the moment
    }

    public boolean canExport(ExportableDocument.Format format) {
        return false;
    }

    public boolean export(ExportableDocument.Format format, OutputStream outStream) throws IOException {
        return false;
    }

    public Element toXML() {
        Element ret = new Element("TreeDocument");
        ret.addContent(new Element("name").setText(name));
        ret.addContent(new Element("summary").setText(summary));
        // The date is stored as milliseconds since the epoch, the form fromXML parses back.
        ret.addContent(new Element("date").setText("" + creationDate.getTime()));
        ImportedFileOriginalText.Factory.create("nexus", DefaultPhylogenyDocument.getNexusStringFromTrees(getTrees()), -1).addTo(ret);
        return ret;
    }

    public void fromXML(Element ret) throws XMLSerializationException {
        name = ret.getChildText("name");
        summary = ret.getChildText("summary");
        String dateString = ret.getChildText("date");
        try {
            // A missing or non-numeric date leaves creationDate unchanged, because Long.parseLong
            // throws NumberFormatException in both cases.
            creationDate = new Date(Long.parseLong(dateString));
        } catch (NumberFormatException ex) {
            //do nothing
        }
        // When an OriginalSource child is present the trees come from it and any tree children are
        // ignored; otherwise each tree child is parsed on its own.
        if (ret.getChild("OriginalSource") != null) {
            ImportedFileOriginalText textDoc = ImportedFileOriginalText.Factory.create(ret);
            try {
                //noinspection unchecked
                trees = (List<Tree>) textDoc.getTrees();
            } catch (DocumentImportException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            List children = ret.getChildren("tree");
            String treeString;
            trees = new ArrayList<Tree>();
            for (Object child1 : children) {
                Element child = (Element) child1;
                treeString = child.getText();
                try {
                    // A case-insensitive "#NEXUS" prefix after trimming selects the Nexus reader;
                    // any other text is read as Newick.
                    boolean isNexusImport = treeString.toUpperCase().trim().startsWith("#NEXUS");
                    Tree tree;
                    if (isNexusImport) {
                        tree = (new NexusImporter(new StringReader(treeString), true, 0L)).importNextTree();
                        trees.add(tree);
                    } else {
                        tree = (new NewickImporter(new StringReader(treeString), true)).importNextTree();
                        trees.add(tree);
                    }
                    // The isunrooted flag is applied only to Newick trees, by marking the
                    // SimpleRootedTree as conceptually unrooted; for Nexus trees it is only
                    // checked by an assertion.
                    if (Boolean.valueOf(child.getAttributeValue("isunrooted"))) {
                        if (isNexusImport) {
                            assert !(tree instanceof RootedTree) || ((RootedTree) tree).conceptuallyUnrooted();
                        } else {
                            ((SimpleRootedTree) tree).setConceptuallyUnrooted(true);
                        }
                    }
                } catch (Exception e) {
                    // A tree that fails to parse is reported and skipped, so later trees still
                    // load; the assert stops the load only when assertions are enabled.
                    e.printStackTrace();
                    assert false;
                }
            }
        }
    }

    /**
     * Built lazily once and then reused; its codes match those handled in getFieldValue.
     */
    private List<DocumentField> displayableFields = null;

    public List<DocumentField> getDisplayableFields() {
        if (displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.createIntegerField("No. tips", "Number of tips", "ntips"));
            displayableFields.add(DocumentField.createIntegerField("No. nodes", "Number of Nodes", "nnodes"));
            displayableFields.add(DocumentField.createDoubleField("Height", "Tree Height", "height"));
        }
        return displayableFields;
    }

    /**
     * Every value describes the first tree after rooting; a tree without heights reports a height
     * of 0.0, and an unknown code gives null.
     */
    public Object getFieldValue(String code) {
        if (code.equals("ntips")) {
            return getTree().getExternalNodes().size();
        } else if (code.equals("nnodes")) {
            return getTree().getNodes().size();
        } else if (code.equals("height")) {
            if (getTree().hasHeights()) {
                return getTree().getHeight(getTree().getRootNode());
            } else {
                return 0.0;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * With no summary, builds text from the tree count and the first tree's tip count, for example
     * "3 trees with 12 tips" or "Tree with 12 tips".
     */
    public String getDescription() {
        if (summary != null) {
            return summary;
        }
        int nTips = getTree().getExternalNodes().size();
        int nTrees = getTrees().size();
        return (nTrees > 1 ? nTrees + " trees" : "Tree") + " with " + nTips + " tips";
    }

    public String toHTML() {
        StringBuilder ret = new StringBuilder();
        // Display trees as text
        for (int i = 0; i < Math.min(trees.size(), 10); i++) {
            Tree tree = trees.get(i);
            if (tree.getNodes().size() < 1000) {
                String[] strings = Utils.asText(tree, 100);
                ret.append("Tree:");
                ret.append("<pre>");
                for (String s : strings) {
                    ret.append("<br>");
                    ret.append(s);
                }
                ret.append("</pre><br>");
            }
        }
        // Display in Newick format
        ret.append("<p>In Newick format:</p>");
        ret.append("<pre>");
        // Each listed tree is rooted before conversion to Newick; with 13 trees, ten lines are
        // shown followed by "3 more...".
        for (int i = 0; i < Math.min(trees.size(), 10); i++) {
            RootedTree tree = Utils.rootTheTree(trees.get(i));
            ret.append("  ").append(Utils.toNewick(tree));
            ret.append("<br>");
        }
        if (trees.size() > 10) {
            ret.append((trees.size() - 10)).append(" more...<br>");
        }
        ret.append("</pre><br>");

        return ret.toString();
    }

    /**
     * @return the first tree as a RootedTree object.
     */
    public RootedTree getTree() {
        // Reads index 0, so it throws when there are no trees.
        return Utils.rootTheTree(getTrees().get(0));
    }

    public void setTrees(List<? extends Tree> trees) {
        // Copies the list on both set and get, so callers cannot change the stored list itself.
        this.trees = new ArrayList<Tree>(trees);
    }

    public List<? extends Tree> getTrees() {
        return new ArrayList<Tree>(trees);
    }

}
