/*
 * Forwards documents to a delegate callback after renaming them "base - name", where base is the
 * import file's name with its .bam or .sam extension cut off. Plain documents are renamed only if
 * they are Renamable, while annotated documents are always renamed.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;

public class NameAdjustingAddingCallback extends DocumentFileImporter.ImportCallback {
    private final DocumentFileImporter.ImportCallback delegate;
    private final String baseName;

    NameAdjustingAddingCallback(DocumentFileImporter.ImportCallback delegate, File file) {
        this.delegate = delegate;
        String filename = file.getName();
        // Searching the lower-cased name makes upper-case extensions such as ".BAM" match too.
        int bamIndex = filename.toLowerCase().lastIndexOf(".bam");
        int samIndex = filename.toLowerCase().lastIndexOf(".sam");
        // Uses .sam when there is no .bam, and otherwise takes whichever extension starts earlier.
        // Example: "reads.sam.bam" gives "reads", and "x.bam" gives "x".
        if (bamIndex < 0 || (samIndex >= 0 && samIndex < bamIndex)) bamIndex = samIndex;
        // A test of greater than zero leaves names such as ".bam", and names with no extension
        // (-1), whole.
        if (bamIndex > 0) {
            filename = filename.substring(0, bamIndex);
        }
        this.baseName = filename;
    }

    @Override
    public AnnotatedPluginDocument addDocument(PluginDocument doc) {
        // Plain documents that cannot be renamed are forwarded with their names unchanged.
        if (doc instanceof Renamable) {
            ((Renamable)doc).setName(prefixName(doc.getName(), baseName));
        }
        return delegate.addDocument(doc);
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
        annotatedPluginDocument.setName(prefixName(annotatedPluginDocument.getName(), baseName));
        return delegate.addDocument(annotatedPluginDocument);
    }

    static String prefixName(String name, String baseName) {
        return baseName + " - " + name;
    }
}
