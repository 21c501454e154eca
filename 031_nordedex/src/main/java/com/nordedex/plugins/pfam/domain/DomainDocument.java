/*
 * Declares an abstract sequence-alignment document whose subclasses must expose their attributes
 * as a map of string pairs.
 */
package com.nordedex.plugins.pfam.domain;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

import java.util.Map;

public abstract class DomainDocument extends SequenceAlignmentDocument {

    public abstract Map<String, String> getAttributes();
}
