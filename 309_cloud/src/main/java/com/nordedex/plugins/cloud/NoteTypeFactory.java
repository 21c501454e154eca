/*
 * Builds document note types from XML through a class loaded by name at construction, and sets
 * their modified date through GeneiousNoteTypeApiWorkaround. The constructor resolves the class
 * and its no-argument constructor once. readNoteType then instantiates and deserializes a fresh
 * object on each call.
 */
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

public class NoteTypeFactory {

    //NoteType is accessed reflectively because it is not part of the public API

    private final Constructor<?> noteTypeConstructor;
    private final GeneiousNoteTypeApiWorkaround apiWorkaround = new GeneiousNoteTypeApiWorkaround();

    /**
     * A missing class or constructor becomes a RuntimeException, so no factory is created without
     * a usable constructor. The assertions, checked only when enabled, require exactly one long
     * field and require the class to implement DocumentNoteType and XMLSerializable, the two types
     * readNoteType casts to.
     */
    public NoteTypeFactory() {
        try {
            Class<?> type = Class.forName("com.nordedex.core.documents.NoteType");
            noteTypeConstructor = type.getConstructor();
            List<Field> longFields = Arrays.stream(type.getDeclaredFields()).filter(it -> Long.TYPE.equals(it.getType())).collect(Collectors.toList());
            assert longFields.size() == 1 : "Failed to find unique long field, got: " + longFields;
            assert DocumentNoteType.class.isAssignableFrom(type);
            assert XMLSerializable.class.isAssignableFrom(type);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public DocumentNoteType readNoteType(Element xml) throws ClientException {
        try {
            Object instance = noteTypeConstructor.newInstance();
            DocumentNoteType cast = (DocumentNoteType) instance;
            ((XMLSerializable) instance).fromXML(xml);
            return cast;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | XMLSerializationException e) {
            // Every reflection or deserialization failure maps to the same ClientException message
            // with the flag set to false.
            throw new ClientException("Failed to load note type from xml", false);
        }
    }

    public void setModifiedDate(DocumentNoteType noteType, long time) {
        apiWorkaround.forceSetModifiedDate(noteType, time);
    }

}
