/*
 * Declares how document property values are read and written, either one field code at a time or
 * as maps keyed by field code. It also covers how the property fields and the default sorting
 * field are set and read, and how listeners are told when those fields change.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public interface DocumentPropertyProvider {
    Object getProperty(AnnotatedDocument document, String fieldCode);

    Map<String, Object> getProperties(AnnotatedDocument document);

    void setProperty(AnnotatedDocument document, String fieldCode, Object value);

    void setProperties(AnnotatedDocument document, Map<String, Object> values);

    void setPropertyFields(List<DocumentField> fields, DocumentField defaultSortExtractorCode);

    List<DocumentField> getSearchResultPropertyFields();

    DocumentField getDefaultSortingField();

    void addPropertyFieldsChangedListener(SimpleListener listener);

    void removePropertyFieldsChangedListener(SimpleListener listener);

}
