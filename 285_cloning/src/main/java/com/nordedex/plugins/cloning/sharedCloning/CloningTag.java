/*
 * A draggable tag that stands for a cloning input document, or an empty placeholder. It records
 * the document's URN, an optional parent URN, whether the document is a sequence list, backbone
 * and backbone-fragment flags, a fragment number and the digestion enzymes. The document
 * constructor builds the display name and colour from the live document. The Element constructor
 * and toXML round-trip everything except the document object and the backbone flag. After
 * deserialization the document reference stays null until setDocumentUrn resolves it, so
 * getDocument is nullable. createComponent supplies the Swing component that draws the tag.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.AbstractTagComponent;
import com.nordedex.options.Tag;
import com.nordedex.options.TagComponentProvider;
import com.nordedex.options.TagContext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.Element;

public class CloningTag extends Tag implements TagComponentProvider {
    private static final String DOCUMENT_URN_KEY = "documentUrn";
    private static final String PARENT_DOCUMENT_URN_KEY = "parentDocumentUrn";
    private static final String IS_LIST_KEY = "isList";
    private static final String IS_PLACEHOLDER_KEY = "isPlaceholder";
    private static final String IS_BACKBONE_FRAGMENT_KEY = "isBackboneFragment";
    private static final String FRAGMENT_NUM_KEY = "fragmentNum";
    private static final String DIGESTION_ENZYMES_KEY = "digestionEnzymes";
    private static final String DIGESTION_ENZYME_KEY = "digestionEnzyme";
    /**
     * The live document; null for placeholders, and null for tags read from XML until
     * setDocumentUrn is called.
     */
    protected AnnotatedPluginDocument document;

    private URN documentUrn;
    private URN parentDocumentUrn;
    private final boolean isList;
    protected boolean backbone;
    private final boolean isPlaceholder;
    protected boolean backboneFragment;

    /**
     * Null means no fragment number; only non-null values are written to XML.
     */
    protected Integer fragmentNumber = null;

    /**
     * Never null: the default value, setDigestionEnzymes and the Element constructor all supply a
     * list, and toXML relies on this when it calls isEmpty.
     */
    private List<RestrictionEnzyme> digestionEnzymes = Collections.emptyList();

    /**
     * Placeholder tag with no document or URN; it is never a list.
     */
    protected CloningTag() {
        super();
        this.isPlaceholder = true;
        this.isList = false;
    }

    /**
     * The display name adds detail to the document name. For a list it adds the number of
     * nucleotide sequences, e.g. "Inserts (12 alternate sequences)". Otherwise it adds the
     * SEQUENCE_LENGTH field when that is an Integer, e.g. 2686 gives "Vector (2,686 bp)" with
     * locale digit grouping.
     */
    public CloningTag(AnnotatedPluginDocument document) {
        super(defaultColorFor(document), document.getName());
        this.isPlaceholder = false;
        this.document = document;

        documentUrn = document.getURN();
        final String urnAsString = getParentDocumentUrn() != null ? getParentDocumentUrn().toString() : null;

        if(urnAsString != null) {
            try {
                parentDocumentUrn = new URN(urnAsString);
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
        }

        // Decided once from the document class; isList is final, so it cannot change later.
        isList = SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());

        String text = document.getName();

        if(isList) {
            text += String.format(" (%,d alternate sequences)", SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE));
        }
        else {
            Object o = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            if (o instanceof Integer) {
                text += String.format(" (%,d bp)", (Integer)o);
            }
        }

        setDisplayName(text);
    }

    /**
     * Lists get a tan colour pair and every other document a light grey, each wrapped in a
     * ThemeInvertedColor.
     */
    protected static Color defaultColorFor(AnnotatedPluginDocument document) {
        if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return new UI.ThemeInvertedColor(new Color(220, 213, 168), new Color(120, 113, 68));
        }
            return new UI.ThemeInvertedColor(223, 223, 223);
    }

    public boolean isList() {
        return isList;
    }

    /**
     * Sets the URN before resolving it, so if getDocumentByURN throws, the URN has already changed
     * while document still holds its previous value.
     */
    public void setDocumentUrn(URN documentUrn) throws DocumentOperationException {
        this.documentUrn = documentUrn;
        this.document = DocumentUtilities.getDocumentByURN(this.documentUrn);
    }

    public URN getDocumentUrn() {
        return documentUrn;
    }

    public URN getParentDocumentUrn() {
        return parentDocumentUrn;
    }

    public void setParentDocumentUrn(URN parentDocumentUrn) {
        this.parentDocumentUrn = parentDocumentUrn;
    }

    public Integer getFragmentNumber() {
        return fragmentNumber;
    }

    public void setFragmentNumber(Integer fragmentNum) {
        fragmentNumber = fragmentNum;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    /**
     * Missing attributes read as false, so only true flags need to be stored. A non-placeholder
     * element must contain a document URN child; the parent URN, fragment number and enzymes are
     * optional. A malformed URN, a non-integer fragment number or an enzyme that
     * RestrictionEnzyme.create rejects each becomes an XMLSerializationException.
     */
    @SuppressWarnings("unchecked")
    public CloningTag(Element element) throws XMLSerializationException {
        super(element);
        this.isPlaceholder = "true".equals(element.getAttributeValue(IS_PLACEHOLDER_KEY));
        if(!isPlaceholder) {
            try {
                Element documentManagerKeyElement = element.getChild(DOCUMENT_URN_KEY);
                if (documentManagerKeyElement != null) {
                    documentUrn = URN.fromXML(documentManagerKeyElement);
                } else {
                    throw new XMLSerializationException("no document URN");
                }

                documentManagerKeyElement = element.getChild(PARENT_DOCUMENT_URN_KEY);
                if(documentManagerKeyElement != null) {
                    this.parentDocumentUrn = URN.fromXML(documentManagerKeyElement);
                }
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("invalid document URN", e);
            }
            isList = "true".equals(element.getAttributeValue(IS_LIST_KEY));
            backboneFragment = "true".equals(element.getAttributeValue(IS_BACKBONE_FRAGMENT_KEY));
            String fragmentNumStr = element.getAttributeValue(FRAGMENT_NUM_KEY);
            // A blank or absent fragment number leaves fragmentNumber null instead of failing.
            if(fragmentNumStr != null && !fragmentNumStr.isBlank()) {
                try {
                    fragmentNumber = Integer.valueOf(fragmentNumStr);
                } catch (NumberFormatException e) {
                    throw new XMLSerializationException("invalid fragment num [" + fragmentNumStr + "]", e);
                }
            }

            Element enzymesElement = element.getChild(DIGESTION_ENZYMES_KEY);
            if (enzymesElement != null) {
                List<RestrictionEnzyme> enzymes = new ArrayList<>();
                try {
                    // Each enzyme element carries its name as an attribute and its recognition
                    // site as text, matching what toXML writes.
                    for (Element enzymeElement : (List<Element>) enzymesElement.getChildren(DIGESTION_ENZYME_KEY)) {
                        String name = enzymeElement.getAttributeValue("name");
                        enzymes.add(RestrictionEnzyme.create(name, enzymeElement.getText()));
                    }
                } catch (DocumentOperationException e) {
                    throw new XMLSerializationException("invalid digestion enzyme", e);
                }
                // When the enzymes element is absent, the default empty list stays.
                digestionEnzymes = enzymes;
            }
        }
        else {
            // Placeholders carry no URNs and are never lists; the final isList must still be
            // assigned on this path.
            documentUrn = null;
            parentDocumentUrn = null;
            isList = false;
        }
    }

    @Override
    public Element toXML() {
        Element toReturn = super.toXML();
        if(isPlaceholder) {
            toReturn.setAttribute(IS_PLACEHOLDER_KEY, "true");
        }
        else {
            toReturn.addContent(documentUrn.toXML(DOCUMENT_URN_KEY));
            if(parentDocumentUrn != null) {
                toReturn.addContent(parentDocumentUrn.toXML(PARENT_DOCUMENT_URN_KEY));
            }
            if(isList) {
                toReturn.setAttribute(IS_LIST_KEY, "true");
            }
            if(backboneFragment) {
                toReturn.setAttribute(IS_BACKBONE_FRAGMENT_KEY, "true");
            }
            if (fragmentNumber != null) {
                toReturn.setAttribute(FRAGMENT_NUM_KEY, fragmentNumber.toString());
            }
            if(!digestionEnzymes.isEmpty()) {
                Element enzymesElement = new Element(DIGESTION_ENZYMES_KEY);
                for(RestrictionEnzyme enzyme : digestionEnzymes) {
                    Element enzymeElement = new Element(DIGESTION_ENZYME_KEY);
                    enzymeElement.setAttribute("name", enzyme.getName());
                    // The recognition site is stored in string form so the Element constructor can
                    // pass it back to RestrictionEnzyme.create.
                    enzymeElement.setText(enzyme.getRecognitionSite().asString());
                    enzymesElement.addContent(enzymeElement);
                }
                toReturn.addContent(enzymesElement);
            }
        }
        return toReturn;
    }

    @Nullable
    public AnnotatedPluginDocument getDocument() {
        return this.document;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    public void setBackbone(boolean backbone) {
        this.backbone = backbone;
    }

    public boolean isBackbone() {
        return this.backbone;
    }

    public boolean isBackboneFragment() {
        return this.backboneFragment;
    }

    /**
     * True for a whole backbone or for a piece of one; TagWithSpacersComponent uses this to hide
     * spacers.
     */
    public boolean isBackboneOrFragment() {
        return isBackbone() || isBackboneFragment();
    }

    public void setBackboneFragment(boolean backboneFragment) {
        this.backboneFragment = backboneFragment;
    }

    public List<RestrictionEnzyme> getDigestionEnzymes() {
        // Returns the stored list itself, not a copy.
        return digestionEnzymes;
    }

    public void setDigestionEnzymes(List<RestrictionEnzyme> digestionEnzymes) {
        this.digestionEnzymes = digestionEnzymes != null ? digestionEnzymes : Collections.emptyList();
    }

    @Override
    public AbstractTagComponent<? extends CloningTag> createComponent(final TagContext options) {
        return new CloningTagComponent<>(this, options);
    }

}
