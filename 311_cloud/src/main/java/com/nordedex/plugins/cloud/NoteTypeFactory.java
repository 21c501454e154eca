package com.nordedex.plugins.cloud;

import com.nordedex.geneious.nucleus.publicapi.metadata.GeneiousNoteTypeApiWorkaround;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom.Element;

/**
 * Builds document note types from XML through a reflectively loaded class that implements both
 * DocumentNoteType and XMLSerializable. The constructor resolves the class and its no-argument
 * constructor once, and loadNoteType then creates a new instance from it on each call.
 * setModifiedDate goes through GeneiousNoteTypeApiWorkaround instead of the note type itself.
 */
public class NoteTypeFactory {
    private final Constructor<?> noteTypeConstructor;
    private final GeneiousNoteTypeApiWorkaround noteTypeWorkaround = new GeneiousNoteTypeApiWorkaround();
    
    public NoteTypeFactory(){
        // A missing class or constructor is fatal and surfaces as a RuntimeException, so
        // construction either fully succeeds or the factory cannot be created.
        try {
            Class<?> notetypeClass = Class.forName("com.nordedex.core.documents.NoteType");
            noteTypeConstructor = notetypeClass.getConstructor();
            List<Field> longFields = Arrays.stream(notetypeClass.getDeclaredFields()).filter(field -> long.class.equals(field.getType())).collect(Collectors.toList());
            // These checks run only with assertions enabled: exactly one declared long field, and
            // both interfaces implemented, because loadNoteType casts the new instance to each of
            // them.
            assert longFields.size() == 1 : "Failed to find unique long field, got: " + longFields;
            assert DocumentNoteType.class.isAssignableFrom(notetypeClass);
            assert XMLSerializable.class.isAssignableFrom(notetypeClass);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Each call returns a new instance filled from the element; any reflection or deserialization
     * failure is reported as one ClientException with a fixed message.
     */
    public DocumentNoteType loadNoteType(Element element) throws ClientException {
        try {
            Object object = noteTypeConstructor.newInstance();
            DocumentNoteType asDocumentNoteTyle = (DocumentNoteType) object;
            ((XMLSerializable) object).fromXML(element);
            return asDocumentNoteTyle;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | XMLSerializationException e) {
            throw new ClientException("Failed to load note type from xml", false);
        }
    }
    
    public void setModifiedDate(DocumentNoteType noteType, long modifiedDate) {
        noteTypeWorkaround.forceSetModifiedDate(noteType, modifiedDate);
    }
}
