package com.nordedex.plugins.pfam.domain;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * Interface for the clan document.
 */

public interface ClanDocument extends PluginDocument{

}
