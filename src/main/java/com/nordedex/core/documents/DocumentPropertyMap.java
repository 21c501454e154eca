/*
 * Keeps per-document properties keyed by each document's URN, together with a list of search
 * result fields and a default sorting field. Documents are looked up only through getURN, so two
 * document objects with the same URN share one entry. Entries are filled one key at a time by
 * setProperty or replaced as a whole map by setProperties, and they are removed when setProperties
 * receives null or an empty map.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public class DocumentPropertyMap implements PropertyProvider {

    public DocumentPropertyMap() {
    }

    /**
     * Copies each inner map into a LinkedHashMap, which keeps its key order, and copies the field
     * list, so later changes to the arguments do not reach this object.
     */
    public DocumentPropertyMap(Map<URN, Map<String, Object>> propertiesByUrn, List<DocumentField> searchResultFields, DocumentField defaultSortingField) {
        for (Map.Entry<URN, Map<String, Object>> map : propertiesByUrn.entrySet()) {
            this.propertiesByUrn.put(map.getKey(), new LinkedHashMap<String, Object>(map.getValue()));
        }
        this.searchResultFields = new ArrayList<DocumentField>(searchResultFields);
        this.defaultSortingField = defaultSortingField;
    }

    public Object getProperty(AnnotatedPluginDocument document, String propertyCode) {
        Map<String, Object> propertiesThisDoc = propertiesByUrn.get(document.getURN());
        if (propertiesThisDoc == null) {
            return null;
        }
        return propertiesThisDoc.get(propertyCode);
    }

    /**
     * Stores the given map itself rather than a copy; null or an empty map removes the document's
     * entry, so getProperty then returns null for every key.
     */
    public void setProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
        if (properties == null || properties.isEmpty()) {
            propertiesByUrn.remove(document.getURN());
        } else {
            propertiesByUrn.put(document.getURN(), properties);
        }
    }

    /**
     * The document's map is created on its first key, so an entry made here is never empty.
     */
    public void setProperty(AnnotatedPluginDocument document, String key, Object propertyValue) {
        Map<String, Object> props = propertiesByUrn.get(document.getURN());
        if (props == null) {
            props = new HashMap<String, Object>();
            propertiesByUrn.put(document.getURN(), props);
        }
        props.put(key, propertyValue);

    }

    /**
     * Keeps the given list itself, unlike the constructor, which copies it.
     */
    public void setPropertyFields(List<DocumentField> searchResultPropertyFields, DocumentField defaultSortingField) {
        this.searchResultFields = searchResultPropertyFields;
        this.defaultSortingField = defaultSortingField;
    }

    public List<DocumentField> getSearchResultPropertyFields() {
        return searchResultFields;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    public void addPropertyFieldsChangedListener(SimpleListener listener) {
    }

    public void removePropertyFieldsChangedListener(SimpleListener listener) {
    }

    public Map<String, Object> getProperties(AnnotatedPluginDocument document) {
        Map<String, Object> map = propertiesByUrn.get(document.getURN());
        //maybe this should never return null?
        if (map != null && map.size() == 0) {
            return null;
        }
        return map;
    }

    private Map<URN, Map<String, Object>> propertiesByUrn = new HashMap<URN, Map<String, Object>>();
    private List<DocumentField> searchResultFields = Collections.emptyList();
    private DocumentField defaultSortingField;
}
