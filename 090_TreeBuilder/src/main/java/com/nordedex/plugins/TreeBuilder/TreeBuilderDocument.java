/*
 * Tree document that records the distance model, build method and alignment option text used to
 * make its tree. It writes them into its XML beside the parent's content, reads them back, and
 * exposes them as three extra string fields. The field codes are the same strings as the XML keys,
 * so getDisplayableFields and getFieldValue agree on them.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ae;

import java.util.List;

import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

public class TreeBuilderDocument extends DefaultTreeDocument {

    private String distanceModel;
    private String buildMethod;
    private String alignmentOptions;

    private static final String DISTANCE_MODEL_KEY = "distanceModel";
    private static final String BUILD_METHOD_KEY = "buildMethod";
    private static final String ALIGNMENT_OPTIONS_KEY = "alignment_options";

    /**
     * Leaves the three strings null; fromXML fills them when a saved document is loaded.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public TreeBuilderDocument() {
    }

    public TreeBuilderDocument(Tree tree, String name, Options options) {
        // The tree is rooted with jebl's Utils.rootTheTree before the parent stores it.
        super(Utils.rootTheTree(tree), "Tree", name, null);
        distanceModel = options.getValueAsString("treeBuilding.distanceModel");
        buildMethod = options.getValueAsString("treeBuilding.buildMethod");
        // Requires a child options set named "alignment"; only its toString() text is kept, as one
        // string.
        Options alignmentOptions = options.getChildOptions().get("alignment");
        this.alignmentOptions = alignmentOptions.toString();
    }

    @Override
    public Element toXML() {
        Element rootElement = super.toXML();
        ae.a(rootElement, DISTANCE_MODEL_KEY, distanceModel);
        ae.a(rootElement, BUILD_METHOD_KEY, buildMethod);
        ae.a(rootElement, ALIGNMENT_OPTIONS_KEY, alignmentOptions);
        return rootElement;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // getChildText gives null for an absent child, so documents saved without these entries
        // load with null fields; the keys must stay equal to those passed to ae.a in toXML.
        distanceModel = element.getChildText(DISTANCE_MODEL_KEY);
        buildMethod = element.getChildText(BUILD_METHOD_KEY);
        alignmentOptions = element.getChildText(ALIGNMENT_OPTIONS_KEY);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = super.getDisplayableFields();
        fields.add(DocumentField.createStringField("Distance Model", "Algorithm used to generate tree", DISTANCE_MODEL_KEY, false, false));
        fields.add(DocumentField.createStringField("Build method", "Method used to build tree", BUILD_METHOD_KEY, false, false));
        fields.add(DocumentField.createStringField("Alignment options", "Options used in the alignment of sequences before tree construction", ALIGNMENT_OPTIONS_KEY, false, false));
        return fields;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        if (fieldCode.equals(DISTANCE_MODEL_KEY)) {
            return distanceModel;
        }
        if (fieldCode.equals(BUILD_METHOD_KEY)) {
            return buildMethod;
        }
        if (fieldCode.equals(ALIGNMENT_OPTIONS_KEY)) {
            return alignmentOptions;
        }
        // Only unknown codes reach the parent, so these three keys shadow any parent field with
        // the same code.
        return super.getFieldValue(fieldCode);
    }

}
