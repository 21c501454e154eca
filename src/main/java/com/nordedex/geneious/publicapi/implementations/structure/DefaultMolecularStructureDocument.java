package com.nordedex.geneious.publicapi.implementations.structure;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;

import java.util.Date;

import org.jdom.Element;

/**
 * A 3D molecular structure kept as the text of the file it was imported from; subclasses stand for
 * the file formats.
 */
public class DefaultMolecularStructureDocument extends AbstractPluginDocument implements MolecularStructureDocument {

    private static final String NAME_ELEMENT = "name";
    private static final String STRUCTURE_ELEMENT = "structure";

    private String name;
    private String structure;

    /**
     * For XML deserialization and for importers, which then call {@link #setDefaultValues}.
     */
    public DefaultMolecularStructureDocument() {
    }

    /**
     * @param name the document's name
     * @param createdDate when the structure was created, e.g. the file's modification date
     * @param structure the text of the structure file
     */
    public void setDefaultValues(String name, Date createdDate, String structure) {
        this.name = name;
        this.structure = structure;
        setCreated(createdDate);
    }

    /**
     * @return the text of the structure file
     */
    public String getStructure() {
        return structure;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return "<pre>" + structure.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>";
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        root.addContent(new Element(STRUCTURE_ELEMENT).setText(structure));
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        name = element.getChildText(NAME_ELEMENT);
        structure = element.getChildText(STRUCTURE_ELEMENT);
        if (structure == null) {
            throw new XMLSerializationException("No structure in XML");
        }
    }
}
