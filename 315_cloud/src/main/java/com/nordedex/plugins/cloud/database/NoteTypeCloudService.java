/*
 * Stores document note types in the cloud workspace through the hidden-element calls of a writable
 * database service. A shared NoteTypeConverter converts between XML elements and DocumentNoteType.
 * Adding converts the elements, sends them in one request and maps each input element to the id
 * the server returns. Reading lists every note type on the server and turns the wanted ones back
 * into XML. Name-keyed adds and removal are refused, and an update sends the converted note type
 * paired with the given id.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.plugins.cloud.NoteTypeConverter;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.FetchNoteTypesRequest;
import com.nordedex.plugins.cloud.workspace.requests.ListNoteTypesRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetNoteTypeIdsRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class NoteTypeCloudService extends WritableDatabaseService.DummyService {

    /**
     * One converter shared by every instance of this service.
     */
    private static final NoteTypeConverter noteTypeConverter = new NoteTypeConverter();
    /**
     * Every server request from this service is executed through this workspace.
     */
    private final CloudWorkspace workspace;

    public NoteTypeCloudService(CloudWorkspace workspace) {
        // The unique id comes from the workspace root service, tying this service to that root.
        super("Note type cloud service", workspace.getRootService().getRootUniqueId(), NucleusCloudService.cloudIcons);
        this.workspace = workspace;
    }

    public Map<Element, String> addHiddenElements(Collection<Element> newElements, ProgressListener progress) throws DatabaseServiceException {
        // An empty input returns an empty immutable map without contacting the server.
        if (newElements.isEmpty()) return Map.of();

        // Copies into a list so the element at index i matches the note type at index i in
        // requestElements; the final loop depends on this pairing, which follows the collection's
        // iteration order.
        List<Element> giveElements = List.copyOf(newElements);
        List<DocumentNoteType> requestElements = new ArrayList<>();
        for (Element element: giveElements) {
            DocumentNoteType newNoteType = noteTypeConverter.toNoteType(element);
            requestElements.add(newNoteType);
        }

        // The result is keyed by note type, so looking up the ids depends on DocumentNoteType
        // equality and hashing.
        Map<DocumentNoteType, String> result = workspace.execute(new FetchNoteTypesRequest(progress, requestElements));
        // If the server returns nothing, every element is left without an id.
        if (result.isEmpty()) return Map.of();

        Map<Element, String> resultIds = new HashMap<>();
        // Pairs each input element with the id of its converted note type: elements [e0, e1]
        // become types [t0, t1], and a result {t0:"a", t1:"b"} gives {e0:"a", e1:"b"}. Equal
        // elements share one key, so the later one wins. A missing id trips the assert only when
        // assertions are enabled; otherwise null is stored.
        for (int i = 0; i < requestElements.size(); i++ ) {
            Element inputElement = giveElements.get(i);
            String id = result.get(requestElements.get(i));
            assert id != null : "Must get a valid id as a result";
            resultIds.put(inputElement, id);
        }

        return resultIds;
    }

    public void addHiddenElements(Map<String, Element> newElementsByName, ProgressListener progress) {
        // Only the collection overload above is supported, and it returns the ids assigned by the
        // server.
        throw new UnsupportedOperationException("Not supported for note types as they already include a name and code");
    }

    /**
     * Convenience for one element; returns null when the server returned no ids.
     */
    public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
        //noinspection DataFlowIssue
        return addHiddenElements(List.of(newElement), progress).get(newElement);
    }

    public void addHiddenElement(String name, Element newElement, ProgressListener progress) {
        throw new UnsupportedOperationException("Not supported for note types as they already include a name and code");
    }


    public Element getHiddenElement(String elementName, ProgressListener progress) throws DatabaseServiceException {
        // Fetches the full list and picks one entry; gives null when no note type has that id.
        return getHiddenElements(List.of(elementName), progress).getOrDefault(elementName, null);
    }

    public Map<String, Element> getHiddenElements(ProgressListener progress) throws DatabaseServiceException {
        return getHiddenElements(null, progress);
    }

    /**
     * A null name collection means every note type; otherwise the names are copied into a set for
     * membership checks. Keys from the server are ids. Each note type must be XMLSerializable;
     * with assertions off, any other type fails at the cast with ClassCastException.
     */
    public Map<String, Element> getHiddenElements(@Nullable Collection<String> elementNames, ProgressListener progress) throws DatabaseServiceException {
        Set<String> data = elementNames == null ? null : new HashSet<>(elementNames);
        Map<String, DocumentNoteType> serverGivenTypes = workspace.execute(new ListNoteTypesRequest(progress));

        Map<String, Element> result = new HashMap<>();
        for (Map.Entry<String, DocumentNoteType> entry: serverGivenTypes.entrySet()) {
            String id = entry.getKey();
            DocumentNoteType noteType = entry.getValue();
            if (data == null || data.contains(id)) {
                assert noteType instanceof XMLSerializable;
                XMLSerializable serializable = (XMLSerializable) noteType;
                result.put(id, serializable.toXML());
            }
        }
        return result;
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        // Lists every note type just to return the ids, in the key order of the server's map.
        return workspace.execute(new ListNoteTypesRequest(ProgressListener.EMPTY)).keySet().toArray(String[]::new);
    }

    public void updateHiddenElement(String name, Element updatedElement, ProgressListener progress) throws DatabaseServiceException {
        // The given name is used as the id of the converted note type, sent as a single-entry map.
        DocumentNoteType documentNoteType = noteTypeConverter.toNoteType(updatedElement);
        workspace.execute(new SetNoteTypeIdsRequest(Map.of(documentNoteType, name), progress));
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        // Always fails, so no note type can be deleted through this service.
        throw new DatabaseServiceException("Note types should not be removed, they should just be made not visible", false);
    }
}
