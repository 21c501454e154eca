package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

/**
 * Several trees over the same taxa, e.g. all the trees of one file. When the trees were imported,
 * the original text is kept and the trees are read again from it.
 */
public class DefaultSameTaxaTreesDocument implements EditableSameTaxaTreesDocument {

    private List<Tree> trees;
    private String name;
    private Date creationDate;
    private ImportedFileOriginalText source;

    /**
     * For XML deserialization only.
     */
    public DefaultSameTaxaTreesDocument() {
    }

    /**
     * @param trees the trees, at least one, all with the same taxa
     * @param name the document's name
     * @param creationDate when the trees were created; null for now
     * @throws IllegalArgumentException if there are no trees or their taxa differ
     */
    public DefaultSameTaxaTreesDocument(List<? extends Tree> trees, String name, Date creationDate) {
        setTrees(trees);
        this.name = name;
        this.creationDate = creationDate != null ? creationDate : new Date();
    }

    /**
     * Keeps the text the trees were imported from; the trees are then stored as that text.
     *
     * @param format the format of the text, e.g. "nexus"
     * @param text the whole text of the file
     * @param blockIndex the index of the block holding the trees, or -1 for none in particular
     */
    public void setSource(String format, String text, int blockIndex) {
        source = ImportedFileOriginalText.Factory.create(format, text, blockIndex);
    }

    public List<? extends Tree> getTrees() {
        return new ArrayList<Tree>(trees);
    }

    /**
     * @throws IllegalArgumentException if there are no trees or their taxa differ
     */
    public void setTrees(List<? extends Tree> trees) {
        if (trees == null || trees.isEmpty()) {
            throw new IllegalArgumentException("Trees may not be null or empty: " + trees);
        }
        HashSet<?> taxa = new HashSet<Object>(trees.get(0).getTaxa());
        for (Tree tree : trees) {
            if (!taxa.equals(new HashSet<Object>(tree.getTaxa()))) {
                throw new IllegalArgumentException("All trees must have the same taxa");
            }
        }
        this.trees = new ArrayList<Tree>(trees);
        // the trees no longer match the original text
        source = null;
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

    public String getDescription() {
        return trees.size() + " trees with " + trees.get(0).getExternalNodes().size() + " tips";
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder("<p>In Newick format:</p><pre>");
        for (int i = 0; i < Math.min(trees.size(), 10); i++) {
            html.append("  ").append(Utils.toNewick(Utils.rootTheTree(trees.get(i)))).append("<br>");
        }
        if (trees.size() > 10) {
            html.append(trees.size() - 10).append(" more...<br>");
        }
        return html.append("</pre>").toString();
    }

    private static final DocumentField NUMBER_OF_TREES_FIELD = DocumentField.createIntegerField("No. trees", "Number of trees", "ntrees");
    private static final DocumentField NUMBER_OF_TIPS_FIELD = DocumentField.createIntegerField("No. tips", "Number of tips", "ntips");

    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(NUMBER_OF_TREES_FIELD, NUMBER_OF_TIPS_FIELD);
    }

    public Object getFieldValue(String code) {
        if (code.equals(NUMBER_OF_TREES_FIELD.getCode())) {
            return trees.size();
        } else if (code.equals(NUMBER_OF_TIPS_FIELD.getCode())) {
            return trees.get(0).getExternalNodes().size();
        }
        return null;
    }

    public Element toXML() {
        Element root = new Element("SameTaxaTreesDocument");
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("date").setText(Long.toString(creationDate.getTime())));
        if (source != null) {
            source.addTo(root);
        } else {
            for (Tree tree : trees) {
                RootedTree rootedTree = Utils.rootTheTree(tree);
                Element treeElement = new Element("tree").setText(Utils.toNewick(rootedTree));
                if (!(tree instanceof RootedTree) || rootedTree.conceptuallyUnrooted()) {
                    treeElement.setAttribute("isunrooted", "true");
                }
                root.addContent(treeElement);
            }
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        try {
            creationDate = new Date(Long.parseLong(element.getChildText("date")));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid date: " + element.getChildText("date"), e);
        }
        source = ImportedFileOriginalText.Factory.create(element);
        List<Tree> readTrees = new ArrayList<Tree>();
        if (source != null) {
            List<? extends Tree> sourceTrees;
            try {
                sourceTrees = source.getTrees();
            } catch (DocumentImportException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
            if (sourceTrees == null) {
                throw new XMLSerializationException("No trees in the original " + source.getSourceFormat() + " text");
            }
            readTrees.addAll(sourceTrees);
        } else {
            for (Object child : element.getChildren("tree")) {
                Element treeElement = (Element) child;
                try {
                    Tree tree = new NewickImporter(new StringReader(treeElement.getText()), true).importNextTree();
                    if (Boolean.parseBoolean(treeElement.getAttributeValue("isunrooted"))) {
                        ((SimpleRootedTree) tree).setConceptuallyUnrooted(true);
                    }
                    readTrees.add(tree);
                } catch (IOException | ImportException e) {
                    throw new XMLSerializationException("Invalid tree: " + e.getMessage(), e);
                }
            }
        }
        trees = readTrees;
    }
}
