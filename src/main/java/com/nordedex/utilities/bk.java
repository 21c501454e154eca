package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import org.jdom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Viewer settings kept for one set of documents: XML elements stored under a key for the
 * viewer's name and the documents it shows, for the rest of the session.
 */
public class bk {
    private static final Map<String, Element> STORE = new ConcurrentHashMap<String, Element>();

    private final String prefix;

    public bk(String name, AnnotatedPluginDocument[] documents) {
        StringBuilder builder = new StringBuilder(name);
        for (AnnotatedPluginDocument document : documents) {
            builder.append('|').append(document.getURN());
        }
        prefix = builder.append('|').toString();
    }

    /**
     * @return a copy of the element stored under key for these documents, or null if none was stored
     */
    public Element a(String key) {
        Element element = STORE.get(prefix + key);
        return element == null ? null : (Element) element.clone();
    }

    /**
     * Stores a copy of element under key for these documents, replacing any earlier one.
     */
    public void a(Element element, String key) {
        STORE.put(prefix + key, (Element) element.clone());
    }
}
