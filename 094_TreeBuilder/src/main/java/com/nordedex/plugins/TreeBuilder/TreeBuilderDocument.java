/*
 * Records which distance model, build method and alignment options produced a tree, alongside the
 * rooted tree kept by the parent class. The constructor captures the three settings once from the
 * options. toXML and fromXML write and read them as extra child text elements.
 * getDisplayableFields and getFieldValue use the same codes, so each displayed column resolves to
 * the matching stored string.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

public class TreeBuilderDocument extends DefaultTreeDocument {
    private String distanceModel;
    private String buildMethod;
    private String alignmentOptions;
    private static final String distanceModelCode = "distanceModel";
    private static final String buildMethodCode = "buildMethod";
    private static final String alignmentOptionsCode = "alignment_options";

    /**
     * Leaves the three settings null until fromXML fills them.
     */
    public TreeBuilderDocument() {}

    public TreeBuilderDocument(Tree tree, String newick, Options options) {
        // The tree is rooted before it reaches the parent, and the name is made unique from the
        // base "Tree".
        super(Utils.rootTheTree(tree), DocumentUtilities.getUniqueNameForDocument("Tree"), newick, null);
        distanceModel = options.getValueAsString(TreeBuilderOptions.DISTANCE);
        buildMethod = options.getValueAsString(TreeBuilderOptions.BUILD);
        // Expects a child options set keyed "alignment"; its string form is kept as the record of
        // the alignment settings.
        alignmentOptions = ((Options)options.getChildOptions().get("alignment")).toString();
    }

    public Element toXML() {
        Element e = super.toXML();
        com.nordedex.utilities.Utils.addTextElement(e, distanceModelCode, distanceModel);
        com.nordedex.utilities.Utils.addTextElement(e, buildMethodCode, buildMethod);
        com.nordedex.utilities.Utils.addTextElement(e, alignmentOptionsCode, alignmentOptions);
        return e;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // Element names must match those written by toXML; a missing element yields null for that
        // setting.
        distanceModel = element.getChildText(distanceModelCode);
        buildMethod = element.getChildText(buildMethodCode);
        alignmentOptions = element.getChildText(alignmentOptionsCode);
    }

    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = super.getDisplayableFields();
        fields.add(DocumentField.createStringField("Distance Model", "Algorithm used to generate tree", distanceModelCode, false, false));
        fields.add(DocumentField.createStringField("Build method", "Method used to build tree", buildMethodCode, false, false));
        fields.add(DocumentField.createStringField("Alignment options", "Options used in the alignment of sequences before tree construction", alignmentOptionsCode, false, false));
        return fields;
    }

    /**
     * Codes advertised by getDisplayableFields are answered here; any other code falls through to
     * the parent.
     */
    public Object getFieldValue(String code) {
        if (code.equals(distanceModelCode))
            return distanceModel;
        if (code.equals(buildMethodCode))
            return buildMethod;
        if(code.equals(alignmentOptionsCode))
            return alignmentOptions;
        return super.getFieldValue(code);
    }
}
