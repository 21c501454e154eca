package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An {@link XMLSerializable} whose serialization can take long enough to report progress.
 */
public interface XMLSerializableWithProgress extends XMLSerializable {

    /**
     * Same as {@link #toXML()} but reporting to the given listener.
     */
    Element toXML(ProgressListener progressListener);
}
