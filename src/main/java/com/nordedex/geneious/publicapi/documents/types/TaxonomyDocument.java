package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document describing a taxon of a taxonomy.
 */
public interface TaxonomyDocument extends PluginDocument {
}
