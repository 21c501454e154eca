/*
 * Collects the annotations of one record: each element named prefix + "Feature" is parsed by a
 * GenBankXmlFeatureParser and added to a list, getFeatures hands out a copy, and reset empties the
 * list between records.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import com.nordedex.fileimportexport.genbank.GenBankXmlFeatureParser;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jdom.Element;

class FeatureElementHandler extends ElementHandler {
    private final List<SequenceAnnotation> features;
    private final Supplier<Integer> lengthSupplier;
    private final Supplier<String> nameSupplier;
    private GenBankXmlFeatureParser genbankBuilder = null;

    FeatureElementHandler(String prefix, Supplier<Integer> lengthSupplier, Supplier<String> nameSupplier) {
        super(prefix, "Feature");
        this.lengthSupplier = lengthSupplier;
        this.nameSupplier = nameSupplier;
        features = new NullIgnoringList();
    }

    @Override
    protected boolean matches(String name, String expectedName) {
        // Feature elements are matched as prefix + "Feature", without the "Seq_" part that the
        // base class inserts for other handlers.
        return name.equals(prefix + expectedName);
    }

    @Override
    void parseElement(Element e) {
        // The parser is built on the first feature, so the length and name suppliers are read at
        // that moment and not at construction; later calls reuse the same parser.
        if (genbankBuilder == null) {
            genbankBuilder = new GenBankXmlFeatureParser(lengthSupplier.get(), prefix, nameSupplier.get());
        }
        features.add(genbankBuilder.parseFeature(e));
    }

    List<SequenceAnnotation> getFeatures() {
        // A copy is returned, so reset's clear does not empty a list that a document already
        // holds.
        return new ArrayList<>(features);
    }

    @Override
    void reset() {
        features.clear();
    }
}
