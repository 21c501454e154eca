/*
 * Wraps an AnnotatedDocument so that toString gives the document's name, or a fixed label when the
 * name is null. The static helpers wrap or unwrap each element of a raw list, keeping its order.
 */
package com.nordedex.core.documents;

import java.util.ArrayList;
import java.util.List;

public class AnnotatedDocumentNameWrapper
{
    private AnnotatedDocument document;

    public AnnotatedDocumentNameWrapper(AnnotatedDocument document)
    {
        this.document = document;
    }

    public AnnotatedDocument getDocument()
    {
        return document;
    }

    public String toString()
    {
        String name = document.getName();
        if(name == null)
        {
            return "Unnamed document";
        }
        return name;
    }

    public static List convertFrom(List list)
    {
        List result = new ArrayList();
        // Every element must be an AnnotatedDocument, or the cast throws ClassCastException.
        for(Object o : list)
        {
            result.add(new AnnotatedDocumentNameWrapper((AnnotatedDocument)o));
        }
        return result;
    }

    public static List convertTo(List list)
    {
        List result = new ArrayList();
        for(Object o : list)
        {
            result.add(((AnnotatedDocumentNameWrapper)o).getDocument());
        }
        return result;
    }
}
