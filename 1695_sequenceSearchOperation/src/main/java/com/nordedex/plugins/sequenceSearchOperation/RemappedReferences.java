/*
 * Holds a per-database map from old URNs to new URNs, stored as a hidden XML element on the root
 * of a WritableDatabaseService. Instances are cached in a static map keyed by that root service.
 * getRemappedReferences loads an instance lazily on first request. Callers add mappings in memory,
 * then call saveRemappedReferences to write the whole map back and replace the cache entry. toXML
 * and fromXML define the stored form: one "mapping" child per entry, holding a "from" and a "to"
 * URN element.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class RemappedReferences implements XMLSerializable {
    private static Logger logger = Logger.getLogger(SequenceSearchPlugin.class.getName());
    /**
     * Keying by root service lets every child service of one database share a single instance; the
     * synchronized blocks make check-then-put atomic.
     */
    private static final Map<WritableDatabaseService, RemappedReferences> referencesByService = Collections.synchronizedMap(new HashMap<WritableDatabaseService, RemappedReferences>());
    private static final String hiddenElementName = "sequenceSearchRemappedReferences";
    private Map<URN, URN> mappings;
    private static final String FROM_ELEMENT_NAME = "from";
    private static final String TO_ELEMENT_NAME = "to";

    /**
     * Any service under the same root gets the same instance, so mappings added through one are
     * visible through the others before saving.
     */
    public static RemappedReferences getRemappedReferences(WritableDatabaseService service) throws DatabaseServiceException {
        WritableDatabaseService rootService = service.getDatabaseRoot();
        // Without this lock two threads could each load an instance, and the mappings added to the
        // one not cached would be lost.
        synchronized (referencesByService) {
            RemappedReferences remappedReferences = referencesByService.get(rootService);
            if(remappedReferences == null) {
                remappedReferences = loadRemappedReferences(rootService);
                referencesByService.put(rootService, remappedReferences);
            }
            return remappedReferences;
        }
    }

    private static RemappedReferences loadRemappedReferences(WritableDatabaseService service) throws DatabaseServiceException {
        // If no element has been stored, an empty map is returned without reading anything.
        if(!Arrays.asList(service.getHiddenElementNames()).contains(hiddenElementName)) {
            return new RemappedReferences();
        }
        Element hiddenElement = service.getHiddenElement(hiddenElementName, ProgressListener.EMPTY);
        try {
            return new RemappedReferences(hiddenElement);
        } catch (XMLSerializationException e) {
            logger.log(Level.WARNING, "RemappedReferences XML corrupted for " + service.getUniqueID() + ".  Starting over with fresh map", e);
            e.printStackTrace();
            return new RemappedReferences();
        }
    }

    public static void saveRemappedReferences(WritableDatabaseService service, RemappedReferences remappedReferences) throws DatabaseServiceException {
        WritableDatabaseService rootService = service.getDatabaseRoot();
        // The write and the cache update share the lock, so a concurrent get cannot cache an older
        // copy in between; a null argument caches null, which makes the next get reload from the
        // service.
        synchronized ((referencesByService)) {
            rootService.addHiddenElement(hiddenElementName, remappedReferences == null ? null : remappedReferences.toXML(), ProgressListener.EMPTY);
            referencesByService.put(rootService, remappedReferences);
        }
    }

    /**
     * After clearing, the next getRemappedReferences call reloads from the service.
     */
    static void clearCache() {
        synchronized (referencesByService) {
            referencesByService.clear();
        }
    }

    private RemappedReferences() {
        this.mappings = new HashMap<>();
    }

    public synchronized Map<URN, URN> getMappings() {
        // This is a read-only view rather than a copy, so later addMapping calls show through it.
        return Collections.unmodifiableMap(mappings);
    }

    public synchronized void addMapping(URN oldUrn, URN newUrn) {
        // A repeated oldUrn replaces its previous target, and nothing is persisted until
        // saveRemappedReferences.
        this.mappings.put(oldUrn, newUrn);
    }

    public Element toXML() {
        // fromXML ignores this root's name and reads every child, so only the child layout
        // matters.
        Element root = new Element("XMLSerialisableRootElement");
        for (Map.Entry<URN, URN> entry : mappings.entrySet()) {
            Element mapping = new Element("mapping");
            mapping.addContent(entry.getKey().toXML(FROM_ELEMENT_NAME));
            mapping.addContent(entry.getValue().toXML(TO_ELEMENT_NAME));
            root.addContent(mapping);
        }
        return root;
    }

    public void fromXML(Element root) throws XMLSerializationException {
        List<Element> mappingElements = root.getChildren();
        // Loading replaces any existing map rather than merging into it, and every child is
        // treated as a mapping whatever its name.
        mappings = new HashMap<>(mappingElements.size());
        for (Element mappingRoot: mappingElements) {
            Element from = mappingRoot.getChild(FROM_ELEMENT_NAME);
            // One incomplete entry aborts the whole load; through loadRemappedReferences that
            // yields an empty map.
            if(from == null) throw new XMLSerializationException("Missing from element");
            Element to = mappingRoot.getChild(TO_ELEMENT_NAME);
            if(to == null) throw new XMLSerializationException("Missing to element");
            try {
                mappings.put(URN.fromXML(from), URN.fromXML(to));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Bad URN in XML: " + e.getMessage(), e);
            }
        }
    }

    /**
     * This constructor is used when loading and throws if any entry is missing a part or holds a
     * malformed URN.
     */
    public RemappedReferences(Element root) throws XMLSerializationException {
        fromXML(root);
    }
}
