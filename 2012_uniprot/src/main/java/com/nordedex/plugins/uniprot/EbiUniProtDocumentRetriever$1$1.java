/*
 * Adapts document import to a retrieval callback: each document the importer hands over, whether a
 * plain PluginDocument or an AnnotatedPluginDocument, goes straight to outer.val$callback with a
 * null second argument.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

    class EbiUniProtDocumentRetriever$1$1 extends DocumentFileImporter.ImportCallback {
        final EbiUniProtDocumentRetriever$1 outer;

        EbiUniProtDocumentRetriever$1$1(EbiUniProtDocumentRetriever$1 outer) {
            super();
            this.outer = outer;
        }
        
        public AnnotatedPluginDocument addDocument(PluginDocument pluginDocument) {
            outer.val$callback.add(pluginDocument, null);
            // Both overloads return null, so the importer gets no wrapped document back.
            return null;
        }

        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
            outer.val$callback.add(annotatedDocument, null);
            return null;
        }
    }
