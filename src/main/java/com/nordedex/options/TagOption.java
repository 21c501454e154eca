package com.nordedex.options;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

/**
 * An option whose value is a list of tags identifying documents. Lets code that has the documents set the
 * tags directly, instead of through the option's string value.
 */
public interface TagOption {

    /**
     * @param tags the URNs of the tagged documents
     */
    void setTags(List<URN> tags);
}
