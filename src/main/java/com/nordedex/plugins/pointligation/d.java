/*
 * A piece that brings a name but no residues. createSequence ignores the documents and returns an
 * empty nucleotide sequence under that name, so the operation joins it at zero length and adds no
 * concatenation annotation for it. toXML writes only the index and the name.
 */
package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A ligation piece known only by name (an oligo or a feature), which adds no residues of its own.
 */
public class d extends h {
    private final String name;

    public d(int index, String name) {
        super(index);
        this.name = name;
    }

    @Override
    public DefaultSequenceDocument createSequence(List<AnnotatedPluginDocument> documents) {
        return new DefaultNucleotideSequence(name, "", "", new Date());
    }

    @Override
    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.addContent(new Element("index").setText(Integer.toString(getIndex())));
        element.addContent(new Element("name").setText(name));
        return element;
    }
}
