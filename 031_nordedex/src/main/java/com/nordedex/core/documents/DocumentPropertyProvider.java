/*
 * Holds extra per-document values, keyed by property code, that a list keeps apart from the
 * documents, plus the fields describing them and listeners for changes to those fields.
 * DocumentListBlast writes e-values through setProperty and passes null to clear them.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public interface DocumentPropertyProvider {
    Object getProperty(AnnotatedDocument d, String propertyCode);

    Map getProperties(AnnotatedDocument d);

    void setProperty(AnnotatedDocument d, String property, Object value);

    void setProperties(AnnotatedDocument d, Map properties);

    void setPropertyFields(List documentField, DocumentField defaultSortField);

    List getSearchResultPropertyFields();

    DocumentField getDefaultSortingField();

    void addPropertyFieldsChangedListener(SimpleListener simpleListener);

    public void removePropertyFieldsChangedListener(SimpleListener propertiesChangedListener);
}
