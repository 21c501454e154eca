package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

/**
 * What a point ligation joins (its fragments, in index order) and how the product is made.
 */
public class PointLigationOptions extends Options {
    private static final String ELEMENT_NAME = "pointLigation";

    private final List<LigationFragment> fragments;
    private final String name;
    private final String description;
    private final boolean circular;
    private final boolean reverseComplement;
    private boolean createConcatenationAnnotations;

    /**
     * @param fragments         the pieces to join; they are joined in the order of their index
     * @param name              name of the product
     * @param description       description of the product
     * @param circular          whether the product is circular
     * @param reverseComplement whether the joined product is reverse complemented
     */
    public PointLigationOptions(List<LigationFragment> fragments, String name, String description, boolean circular, boolean reverseComplement) {
        this.fragments = new ArrayList<LigationFragment>(fragments);
        this.name = name;
        this.description = description;
        this.circular = circular;
        this.reverseComplement = reverseComplement;
    }

    /**
     * Reads options written by {@link #toXML()}.
     */
    public PointLigationOptions(Element element) throws DocumentOperationException {
        fragments = new ArrayList<LigationFragment>();
        for (Object child : element.getChildren(LigationFragment.ELEMENT_NAME)) {
            fragments.add(LigationFragment.fromXML((Element) child));
        }
        name = element.getChildText("name");
        description = element.getChildText("description");
        circular = Boolean.parseBoolean(element.getChildText("circular"));
        reverseComplement = Boolean.parseBoolean(element.getChildText("reverseComplement"));
        createConcatenationAnnotations = Boolean.parseBoolean(element.getChildText("createConcatenationAnnotations"));
    }

    /** @return the fragments sorted by index */
    public List<LigationFragment> getFragments() {
        List<LigationFragment> sorted = new ArrayList<LigationFragment>(fragments);
        Collections.sort(sorted, Comparator.comparingInt(LigationFragment::getIndex));
        return sorted;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCircular() {
        return circular;
    }

    public boolean isReverseComplement() {
        return reverseComplement;
    }

    public boolean isCreateConcatenationAnnotations() {
        return createConcatenationAnnotations;
    }

    /**
     * @param create whether each fragment gets a "Concatenated sequence" annotation in the product
     */
    public void setCreateConcatenationAnnotations(boolean create) {
        this.createConcatenationAnnotations = create;
    }

    @Override
    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        for (LigationFragment fragment : fragments) {
            element.addContent(fragment.toXML());
        }
        element.addContent(new Element("name").setText(name));
        element.addContent(new Element("description").setText(description));
        element.addContent(new Element("circular").setText(Boolean.toString(circular)));
        element.addContent(new Element("reverseComplement").setText(Boolean.toString(reverseComplement)));
        element.addContent(new Element("createConcatenationAnnotations").setText(Boolean.toString(createConcatenationAnnotations)));
        return element;
    }
}
