package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

/** Superclass Options for one of the ways to specify the regions to extract into the predicted products. */
public abstract class ProductSpecifierOptions extends Options {

    /** @see Options */
    protected ProductSpecifierOptions(Class<?> cls) {
        // Subclasses pass their own class to the Options constructor.
        super(cls);
    }

    /** Unmarshalling (only) version
     * @see Options */
    protected ProductSpecifierOptions(Element e) throws XMLSerializationException {
        // Restores options previously saved to XML.
        super(e);
    }

    /** Returns the regions specified for extraction with these Options. */
    public abstract ExtractedRegions getResults(List<AnnotatedPluginDocument> documents, final @Nullable GeneticCode geneticCode) throws DocumentOperationException;
}
