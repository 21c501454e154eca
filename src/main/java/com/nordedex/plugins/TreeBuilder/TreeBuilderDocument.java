/*
 * A tree document that also records the distance model, the build method and the alignment options
 * used to make its tree. The constructor copies these as strings from the options, toXML writes
 * them as extra child elements, and fromXML reads them back. The same three keys name the XML
 * elements, the displayable field codes and the cases in getFieldValue, so changing a key changes
 * all three at once.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Date;
import java.util.List;

import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class TreeBuilderDocument extends DefaultTreeDocument {

    private String distanceModel;
    private String buildMethod;
    private String alignmentOptions;

    private static final String distanceModelKey = "distanceModel";
    private static final String buildMethodKey = "buildMethod";
    private static final String alignmentOptionsKey = "alignment_options";

    /**
     * Leaves all three fields null until fromXML fills them.
     */
    public TreeBuilderDocument() {

    }

    public TreeBuilderDocument(Tree tree, String description, Date creationDate, Options options) {
        // The tree is rooted with Utils.rootTheTree before the superclass stores it.
        super(Utils.rootTheTree(tree), "Tree", description, creationDate);
        distanceModel = options.getValueAsString("treeBuilding.distanceModel");
        buildMethod = options.getValueAsString("treeBuilding.buildMethod");
        // The "alignment" child options must exist, and they are stored only as their toString
        // text.
        alignmentOptions = ((Options)options.getChildOptions().get("alignment")).toString();
    }

    public Element toXML() {
        // Writes with the current major version and an empty listener; the overload below uses
        // neither argument.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element element = super.toXML();
        com.nordedex.utilities.Utils.addTextElement(element, distanceModelKey, distanceModel);
        com.nordedex.utilities.Utils.addTextElement(element, buildMethodKey, buildMethod);
        com.nordedex.utilities.Utils.addTextElement(element, alignmentOptionsKey, alignmentOptions);
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // JDOM's getChildText returns null for a missing element, so older XML without these
        // children leaves the fields null.
        distanceModel = element.getChildText(distanceModelKey);
        buildMethod = element.getChildText(buildMethodKey);
        alignmentOptions = element.getChildText(alignmentOptionsKey);
    }

    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = super.getDisplayableFields();
        fields.add(DocumentField.createStringField("Distance Model", "Algorithm used to generate tree", distanceModelKey, false, false));
        fields.add(DocumentField.createStringField("Build method", "Method used to build tree", buildMethodKey, false, false));
        fields.add(DocumentField.createStringField("Alignment options", "Options used in the alignment of sequences before tree construction", alignmentOptionsKey, false, false));
        return fields;
    }

    @Override
    public Object getFieldValue(String code) {
        // Codes other than the three keys are passed to the superclass.
        if(code.equals(distanceModelKey)) {
            return distanceModel;
        } else if(code.equals(buildMethodKey)) {
            return buildMethod;
        } else if(code.equals(alignmentOptionsKey)) {
            return alignmentOptions;
        } else {
            return super.getFieldValue(code);
        }
    }

}
