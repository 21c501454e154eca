/*
 * Reads and writes named field values on annotated documents, singly or from a name-to-value map,
 * exposes the field list and the name field, and keeps SimpleListener registrations.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public interface DocumentFieldAccessor {

    Object getValue(AnnotatedDocument source, String name);

    void setValue(AnnotatedDocument target, String name, Object value);

    //Do we need this
    void setValues(AnnotatedDocument target, Map <String, Object> value);

    List<DocumentField> getFieldList();

    DocumentField getNameField();

    void addListener(SimpleListener listener);

    void removeListener(SimpleListener listener);
}
