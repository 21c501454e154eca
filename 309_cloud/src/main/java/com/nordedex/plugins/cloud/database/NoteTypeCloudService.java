/*
 * Backs the hidden-element interface of a writable database service with the workspace's document
 * note types. Added XML elements are converted to note types by a shared factory and sent in one
 * request run by the workspace manager, which returns an id for each. Reads fetch the full
 * name-to-note-type map and turn the requested entries back into XML. Updates convert the element
 * and store it under the caller's name. The name-keyed add variants and removal are refused.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.plugins.cloud.NoteTypeFactory;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.requests.DocumentNoteRequest;
import com.nordedex.plugins.cloud.workspace.requests.NoteTypesRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetNoteTypesRequest;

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
     * One static factory is shared by all instances to convert XML elements into note types.
     */
    private static final NoteTypeFactory converter = new NoteTypeFactory();
    private final CloudWorkspaceManager workspace;

    public NoteTypeCloudService(CloudWorkspaceManager workspace) {
        // Uses the workspace service's root unique id and the shared cloud icons.
        super("Note type cloud service", workspace.getService().getRootUniqueId(), NucleusCloudService.icons);
        this.workspace = workspace;
    }

    public Map<Element, String> addHiddenElements(Collection<Element> newElements, ProgressListener progress) throws DatabaseServiceException {
        if(newElements.isEmpty()) {
            // Empty input returns an immutable empty map without sending any request.
            return Map.of();
        }
        // Copying gives a fixed order, so index i in this list matches index i in noteTypes below.
        final List<Element> sortedElements = List.copyOf(newElements);
        final List<DocumentNoteType> noteTypes = new ArrayList<>();
        for (Element element : sortedElements) {
            DocumentNoteType documentNoteType = converter.readNoteType(element);
            noteTypes.add(documentNoteType);
        }
        // A single request covers every note type; its result maps each note type to the id string
        // the server gave it.
        final Map<DocumentNoteType, String> result = workspace.execute(new DocumentNoteRequest(progress, noteTypes));

        final Map<Element, String> elementToIdMap = new HashMap<>();
        for( int i = 0; i < noteTypes.size(); ++i) {
            Element e = sortedElements.get(i);
            // Ids are found by looking up the converted note type, so two elements that convert to
            // equal note types receive the same id.
            String resultForElement = result.get(noteTypes.get(i));
            assert resultForElement != null : "Must get a valid id as a result";
            elementToIdMap.put(e, resultForElement);
        }
        return elementToIdMap;
    }

    public void addHiddenElements(Map<String, Element> newElementsByName, ProgressListener progress) {
        throw new UnsupportedOperationException("Not supported for note types as they already include a name and code");
    }

    public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
        // Wraps the element in a one-item list and picks its id out of the returned map.
        return addHiddenElements(List.of(newElement), progress).get(newElement);
    }

    public void addHiddenElement(String name, Element newElement, ProgressListener progress) {
        throw new UnsupportedOperationException("Not supported for note types as they already include a name and code");
    }

    public Element getHiddenElement(String elementName, ProgressListener progress) throws DatabaseServiceException {
        // Fetches every note type and keeps only this name, giving null when the name is absent.
        return getHiddenElements(List.of(elementName), progress).getOrDefault(elementName, null);
    }

    public Map<String, Element> getHiddenElements(ProgressListener progress) throws DatabaseServiceException {
        // A null name collection means no filter, so every note type is returned.
        return getHiddenElements(null, progress);
    }

    public Map<String, Element> getHiddenElements(@Nullable Collection<String> elementNames, ProgressListener progress) throws DatabaseServiceException {
        // The set gives fast membership checks; null is kept to mean include all names.
        final Set<String> names = elementNames == null ? null : new HashSet<>(elementNames);
        // The request returns every note type keyed by name regardless of the filter, which is
        // applied below.
        final Map<String, DocumentNoteType> notesByName = workspace.execute(new NoteTypesRequest(progress));
        Map<String, Element> notesXml = new HashMap<>();
        for (Map.Entry<String, DocumentNoteType> e : notesByName.entrySet()) {
            String name = e.getKey();
            DocumentNoteType noteType = e.getValue();
            if(names == null || names.contains(name)) {
                assert noteType instanceof XMLSerializable;
                // Conversion to XML relies on each returned note type being XMLSerializable.
                notesXml.put(name, ((XMLSerializable)noteType).toXML());
            }
        }
        return notesXml;
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        // There is no progress parameter here, so the empty listener is used; the full map is
        // fetched only for its keys.
        final Map<String, DocumentNoteType> notesByName = workspace.execute(new NoteTypesRequest(ProgressListener.EMPTY));
        return notesByName.keySet().toArray(new String[0]);
    }

    public void updateHiddenElement(String name, Element updatedElement, ProgressListener progress) throws DatabaseServiceException {
        final DocumentNoteType type = converter.readNoteType(updatedElement);
        // Sends a single-entry map, so the stored name comes from the caller rather than from the
        // element.
        workspace.execute(new SetNoteTypesRequest(Map.of(type, name), progress));
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        // Every call throws, so callers hide a note type instead of removing it.
        throw new DatabaseServiceException("Note types should not be removed, they should just be made not visible", false);
    }
}
