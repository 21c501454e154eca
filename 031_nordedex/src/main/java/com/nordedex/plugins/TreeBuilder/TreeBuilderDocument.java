/*
 * Stores a built tree together with the distance model, build method and alignment settings that
 * produced it, so those three strings can be saved, reloaded and shown as document fields. The
 * options constructor captures them once. toXML and fromXML persist them as extra child text under
 * the superclass's element. getDisplayableFields and getFieldValue expose them through the same
 * three keys.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

public class TreeBuilderDocument extends DefaultTreeDocument
{
    private String distanceModel;
    private String buildMethod;
    private String alignmentOptions;

    /**
     * Leaves the three settings null; they are filled only when fromXML is called afterwards.
     */
    @SuppressWarnings("unused")
    public TreeBuilderDocument() {

    }

    public TreeBuilderDocument(Tree tree, String description, Options options) {
        // The tree is rooted before it is handed to the superclass, and its name comes from
        // getUniqueNameForDocument with the base "Tree".
        super(Utils.rootTheTree(tree), DocumentUtilities.getUniqueNameForDocument("Tree"), description, null);

        this.distanceModel  = options.getValueAsString("TREE_BUILDER_OPTIONS_distanceModel");
        this.buildMethod    = options.getValueAsString("TREE_BUILDER_OPTIONS_buildMethod");
        // The options must hold a child group under this key, because get would otherwise give
        // null; the group's toString() form is stored, not its separate values.
        this.alignmentOptions = options.getChildOptions().get("TREE_ALIGNMENT_OPTIONS_").toString();
    }

    /**
     * These keys are both the XML child element names and the field codes answered by
     * getFieldValue, so renaming one stops earlier saved documents from loading that value.
     */
    private final String distanceModelKey = "distanceModel";
    private final String buildMethodKey     = "buildMethod";
    private final String alignmentOptionsKey = "alignment_options";

    @Override
    public Element toXML(){
        Element element = super.toXML();
        com.nordedex.utilities.Utils.addTextElement(element, distanceModelKey, this.distanceModel);
        com.nordedex.utilities.Utils.addTextElement(element, buildMethodKey, this.buildMethod);
        com.nordedex.utilities.Utils.addTextElement(element, alignmentOptionsKey, this.alignmentOptions);
        return element;
    }

    @Override
    public void fromXML(Element xmlElement){
        super.fromXML(xmlElement);
        // getChildText yields null for a missing child, so a document saved without these elements
        // loads with null settings.
        this.distanceModel  = xmlElement.getChildText(distanceModelKey);
        this.buildMethod    = xmlElement.getChildText(buildMethodKey);
        this.alignmentOptions = xmlElement.getChildText(alignmentOptionsKey);
    }

    @Override
    public List getDisplayableFields() {
        List fields = super.getDisplayableFields();
        fields.add(DocumentField.createStringField("Distance Model", "Algorithm used to generate tree", distanceModelKey));
        fields.add(DocumentField.createStringField("Build method", "Method used to build tree", buildMethodKey));
        fields.add(DocumentField.createStringField("Alignment options", "Options used in the alignment of sequences before tree construction", alignmentOptionsKey));
        return fields;
    }

    @Override
    public Object getFieldValue(String key) {
        if(key.equals(distanceModelKey)) {
            return distanceModel;
        } else if(key.equals(buildMethodKey)) {
            return buildMethod;
        } else if(key.equals(alignmentOptionsKey)) {
            return alignmentOptions;
        } else {
            return super.getFieldValue(key);
        }
    }

}
