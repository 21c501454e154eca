/*
 * Abstract Options base whose subclasses build a ProductSpecifier from chosen input documents and
 * an optional genetic code; an instance can be created for a class or restored from a JDOM
 * element.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

/**
 * A set of options for creating a ProductSpecifier
 */
public abstract class ProductSpecifierOptions extends Options {

    protected ProductSpecifierOptions(Class<?> cls) {
        super((Class) cls);
    }

    protected ProductSpecifierOptions(Element element) throws XMLSerializationException {
        super(element);
    }

    /**
     * geneticCode may be null, as the annotation allows; a failure to build a specifier surfaces
     * as DocumentOperationException.
     */
    public abstract ProductSpecifier createSpecifier(List<AnnotatedPluginDocument> documents, @Nullable GeneticCode geneticCode) throws DocumentOperationException;

}
