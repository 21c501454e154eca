/*
 * Declares per-document property storage, the search-result field list with a default sorting
 * field, and listeners told when those fields change.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public interface PropertyProvider {
    Object getProperty(AnnotatedPluginDocument document, String code);

    Map<String, Object> getProperties(AnnotatedPluginDocument document);

    void setProperty(AnnotatedPluginDocument document, String code, Object value);

    void setProperties(AnnotatedPluginDocument document, Map<String, Object> properties);

    /**
     * Both values are set in one call; property-fields listeners are then told of the change.
     */
    void setPropertyFields(List<DocumentField> searchResultPropertyFields, DocumentField defaultSortingField);

    List<DocumentField> getSearchResultPropertyFields();

    DocumentField getDefaultSortingField();

    void addPropertyFieldsChangedListener(SimpleListener listener);

    void removePropertyFieldsChangedListener(SimpleListener listener);
}
