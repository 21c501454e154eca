/*
 * Base for builders that turn a parsed line into annotations; it also holds the q.a factory used
 * to create lines. A factory given through a(q.a) is used as is. Otherwise factory() lazily builds
 * one that wraps token lines in a BedLine tied to this builder, with no file names.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.bG;

import java.util.List;

public abstract class AnnotationBuilder implements j.a {
    private q.a factory;

    public void a(q.a annotationFactory) {
        this.factory = annotationFactory;
    }

    public abstract List<SequenceAnnotation> a(k line) throws DocumentImportException;

    q.a factory() {
        if(factory == null) {
            factory = new q.a() {
                @Override
                public k a(bG bedLine) throws DocumentImportException {
                    return new BedLine(AnnotationBuilder.this, bedLine, null);
                }

                @Override
                public i a(String line) {
                    return new i(line);
                }
            };
        }
        return factory;
    }
}
