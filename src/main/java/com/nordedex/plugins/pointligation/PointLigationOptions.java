package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Set;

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
    private final List<SequenceAnnotation> addedAnnotations = new ArrayList<SequenceAnnotation>();
    private int origin = 1;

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
     * Options that rebuild an existing sequence from its pieces.
     *
     * @param product          the sequence the pieces make; gives the name, description and topology
     * @param fragments        the pieces, joined in the order of their index
     * @param addedAnnotations annotations of the product that the pieces do not bring, added to the product
     * @param origin           1-based position in the joined pieces where the product starts
     * @throws DocumentOperationException if the product is not a sequence that can be found
     */
    public PointLigationOptions(URN product, List<? extends LigationFragment> fragments, Set<SequenceAnnotation> addedAnnotations, int origin) throws DocumentOperationException {
        AnnotatedPluginDocument document = product == null ? null : DocumentUtilities.getDocumentByURN(product);
        if (document == null || !(document.getDocument() instanceof SequenceDocument)) {
            throw new DocumentOperationException("The ligation product " + product + " is not a sequence that can be found");
        }
        SequenceDocument sequence = (SequenceDocument) document.getDocument();
        this.fragments = new ArrayList<LigationFragment>(fragments);
        this.name = document.getName();
        this.description = sequence.getDescription();
        this.circular = sequence.isCircular();
        this.reverseComplement = false;
        this.addedAnnotations.addAll(addedAnnotations);
        this.origin = origin;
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
        if (element.getChildText("origin") != null) {
            origin = Integer.parseInt(element.getChildText("origin"));
        }
        Element added = element.getChild("addedAnnotations");
        if (added != null) {
            for (Object child : added.getChildren()) {
                try {
                    addedAnnotations.add(new SequenceAnnotation((Element) child));
                } catch (XMLSerializationException e) {
                    throw new DocumentOperationException("Invalid annotation in ligation options: " + e.getMessage(), e);
                }
            }
        }
    }

    /** @return annotations added to the product besides those of the pieces */
    public List<SequenceAnnotation> getAddedAnnotations() {
        return Collections.unmodifiableList(addedAnnotations);
    }

    /** @return 1-based position in the joined pieces where the product starts */
    public int getOrigin() {
        return origin;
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
        if (origin != 1) {
            element.addContent(new Element("origin").setText(Integer.toString(origin)));
        }
        if (!addedAnnotations.isEmpty()) {
            Element added = new Element("addedAnnotations");
            for (SequenceAnnotation annotation : addedAnnotations) {
                added.addContent(annotation.toXML());
            }
            element.addContent(added);
        }
        return element;
    }
}
