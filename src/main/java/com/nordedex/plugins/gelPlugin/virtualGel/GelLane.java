/*
 * Ties a sequence document to a lane index and an optional label, falling back to the document's
 * name.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class GelLane {
    private SequenceDocument document;
    private int index;
    private String label;

    public GelLane(SequenceDocument document, int index){
        this.document = document;
        this.index = index;
    }
    
    public GelLane(SequenceDocument document, String label, int index){
        this.document = document;
        this.index = index;
        this.label = label;
    }

    /**
     * A label given to the constructor wins; without one, a null document yields an empty string
     * rather than null.
     */
    public String getLabel(){
        return label == null ? (document == null ? "" : document.getName()) : label;
    }

    public int getIndex(){
        return index;
    }
}
