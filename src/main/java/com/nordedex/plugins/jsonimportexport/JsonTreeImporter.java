/*
 * Imports a JSON tree by reading the file as a JsonTree and converting it into a phylogeny
 * document with ConversionUtilities.toTreeDocument, using the generic JSON importer's flow.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.jsonimportexport.transfer.JsonTree;

public class JsonTreeImporter extends ObjectJsonImporter<JsonTree, DefaultPhylogenyDocument> {

    public JsonTreeImporter() {
        super(JsonTree.class, ConversionUtilities::toTreeDocument);
    }

    @Override
    public String getFileTypeDescription() {
        return "JSON (Tree)";
    }
}
