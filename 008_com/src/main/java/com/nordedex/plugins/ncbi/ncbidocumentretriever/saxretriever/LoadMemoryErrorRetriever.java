/*
 * Supplies the out-of-memory message used when documents being loaded fail to parse.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

/**
 * Class for retrieving to streams
 */
public class LoadMemoryErrorRetriever extends AbstractSaxRetriever {
            
    @Override
    public String getErrorMessage() {
        return "Not enough memory to load all documents.";
    }    
}
