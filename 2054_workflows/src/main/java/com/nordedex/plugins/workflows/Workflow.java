/*
 * Holds one workflow's definition and its sharing and deletion state, and turns it into a JDOM
 * element and back. The definition is a name, an HTML-capable description, an icon and an ordered
 * list of steps. The XML constructor reads header attributes first, rejects input without a
 * revisionNumber, and returns early for entries flagged by O.a or marked deleted. It keeps a clone
 * of the input so toXML can hand that back for those later-version entries. The copy constructor
 * round-trips through toXML, and isRemote combines the attached database with the sharedLocally
 * flag.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.O;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jdom.Element;

public class Workflow implements XMLSerializable{
    /**
     * Child element name used both when toXML writes each step and when the XML constructor reads
     * them back, so the two sides must match.
     */
    private static final String ELEMENT_WORKFLOW_ELEMENT = "workflowElement";

    /**
     * A random UUID for a new workflow, or the value read from XML; getUniqueFileName appends it
     * to the name, and the operation class uses that string as its id.
     */
    private String uniqueId;
    /**
     * Starts at 1 for new workflows, is mandatory in XML, and otherwise changes only through
     * incrementRevisionNumber, including the call from setDeleted.
     */
    private int revisionNumber = 1;
    private List<WorkflowElement> workflowElements = new ArrayList<WorkflowElement>();

    private String name;
    private Icons icon;
    private String description = "";
    /**
     * Set when O.a on the stored and running version strings returns a positive value; such a
     * workflow cannot be run, and toXML returns originalXml instead of rebuilding.
     */
    private boolean fromLaterVersion = false;
    private Element originalXml;

    private String geneiousVersion;
    private boolean shared = false;
    private boolean deleted = false;
    private boolean sharedLocally = false;
    private boolean unsaved = false;
    /**
     * Read from XML and shown by getMenuName; toXML does not write this field but the owner
     * argument it is given.
     */
    private String owner = null;

    private WritableDatabaseService database;

    /**
     * A new workflow gets the running version, a fresh UUID and revision 1.
     */
    public Workflow() {
        updateGeneiousVersion();
        generateUniqueId();
    }

    public void generateUniqueId() {
        this.uniqueId = UUID.randomUUID().toString();
    }

    public void updateGeneiousVersion() {
        this.geneiousVersion = Geneious.getVersion();
    }

    public void incrementRevisionNumber() {
        this.revisionNumber++;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    /**
     * Serializes and re-parses, so the copy keeps the same uniqueId and revision; a normal
     * source's copy records the running version, because toXML always writes it.
     */
    public Workflow(Workflow workflow) {
        this(workflow.toXML());
    }

    public Workflow(Element xml) {
        this("unknown", xml);
    }

    /**
     * A missing geneiousVersion defaults to "7.0.0"; a missing revisionNumber throws with the
     * database name and the element text, and non-numeric text makes parseInt throw
     * NumberFormatException.
     */
    @SuppressWarnings("unchecked")
    public Workflow(String originatingDatabaseName, Element xml) {
        originalXml = (Element) xml.clone();
        geneiousVersion = xml.getAttributeValue("geneiousVersion");
        if(geneiousVersion == null) {
            geneiousVersion = "7.0.0";
        }
        name = xml.getAttributeValue("name");
        uniqueId = xml.getAttributeValue("uniqueId");
        String revisionString = xml.getAttributeValue("revisionNumber");
        if(revisionString != null) {
            revisionNumber = Integer.parseInt(revisionString);
        } else {
            throw new IllegalArgumentException("Invalid workflow '" + originatingDatabaseName + "'. Contents=" + StringUtilities.formatElement(xml));
        }
        // Only the exact string "true" sets these flags; an absent attribute or any other text
        // leaves them false.
        deleted = "true".equals(xml.getAttributeValue("deleted"));
        shared = "true".equals(xml.getAttributeValue("shared"));
        owner = xml.getAttributeValue("owner");

        // Returning here skips description, steps and icon, so they keep their defaults: empty
        // description, empty list, null icon.
        if(O.a(geneiousVersion, Geneious.getVersion()) > 0) {
            fromLaterVersion = true;
            return;
        }
        // A deleted entry keeps only its header attributes, which matches toXML writing no body
        // for deleted workflows.
        if(deleted) {
            return;
        }
        description = xml.getAttributeValue("description");
        
        // Steps are deserialized in document order, which is their run order; one failing step
        // aborts the whole constructor through a RuntimeException.
        for (Element element : (List<Element>)xml.getChildren(ELEMENT_WORKFLOW_ELEMENT)) {
            try {
                workflowElements.add(XMLSerializer.classFromXML(element, WorkflowElement.class));
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
        }
        Element iconElement = xml.getChild("icon");
        if(iconElement != null) {
            // Only an existing icon child is read, through x.b on its text; without it icon stays
            // null.
            icon = x.b(iconElement.getText());
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Appends " (from Geneious " + stored version + ")" only for workflows flagged from a later
     * version; otherwise returns the plain name.
     */
    public String getNameWithVersion() {
        String name = this.name;
        if(isFromLaterVersion()) {
            name += " (from Geneious " + geneiousVersion + ")";
        }
        return name;
    }

    /**
     * Only remote workflows with a known owner change: the versioned name is cut to 30 characters
     * by trimToLength, then " (shared by " + owner + ")" is appended.
     */
    public String getMenuName() {
        String name = getNameWithVersion();
        if(isRemote() && owner != null){
            name = StringUtilities.trimToLength(getNameWithVersion(), 30, true) + " (shared by " + owner + ")";
        }
        return name;
    }

    public Icons getIcon() {
        return icon;
    }

    public void setIcon(Icons icon) {
        this.icon = icon;
    }

    /**
     * Passes null, so no owner attribute is written even for shared workflows.
     */
    public Element toXML() {
        return toXML(null);
    }

    /**
     * For a later-version workflow the kept clone itself is returned after its name is
     * overwritten, so a rename is saved but nothing else is. Otherwise a new element always
     * carries the running version, the owner attribute only when shared and an owner is given, and
     * either deleted="true" or the description, steps and icon.
     */
    public Element toXML(String owner) {
        if(fromLaterVersion) {
            originalXml.setAttribute("name", name);
            return originalXml;
        }
        Element element = new Element("XMLSerialisableRootElement");
        element.setAttribute("name", name);
        element.setAttribute("geneiousVersion", Geneious.getVersion());
        element.setAttribute("uniqueId", uniqueId);
        element.setAttribute("revisionNumber", revisionNumber + "");
        if(shared) {
            element.setAttribute("shared", "true");
            if(owner != null) {
                element.setAttribute("owner", owner);
            }
        }
        if(deleted) {
            element.setAttribute("deleted", "true");
        } else {
            element.setAttribute("description", description);
            for (WorkflowElement workflowElement : workflowElements) {
                element.addContent(XMLSerializer.classToXML(ELEMENT_WORKFLOW_ELEMENT, workflowElement));
            }
            if(icon != null) {
                // The icon is written only when x.a gives a non-null name for its original icon.
                String iconName = x.a(icon.getOriginalIcon());
                if(iconName != null) {
                    element.addContent(new Element("icon").setText(iconName));
                }
            }
        }
        return element;
    }

    /**
     * Always throws; a Workflow is rebuilt from XML only through its constructors.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An empty description stays empty so callers can test isEmpty, as buildOptions does. The
     * "<html>" prefix check ignores case, and other text is wrapped: "Trims reads" becomes
     * "<html>Trims reads</html>".
     */
    public String getDescriptionHtml() {
        if(description.isEmpty()) {
            return description;
        }
        if(description.toLowerCase().startsWith("<html>")) {
            return description;
        } else {
            return "<html>" + description + "</html>";
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so edits change both what toXML writes and what runs.
     */
    public List<WorkflowElement> getWorkflowElements() {
        return workflowElements;
    }

    public void setWorkflowElements(List<WorkflowElement> workflowElements) {
        this.workflowElements = workflowElements;
    }

    public boolean isFromLaterVersion() {
        return fromLaterVersion;
    }

    public String getGeneiousVersion() {
        return geneiousVersion;
    }

    /**
     * Joins b_4() from each WorkflowElementCustomCode step in order, separated by a blank line;
     * with no such step it returns "", which confirmCustomCode reads as no custom code.
     */
    public String getCustomCode() {
        StringBuilder customCode = new StringBuilder();
        for (WorkflowElement element : workflowElements) {
            if(element instanceof WorkflowElementCustomCode) {
                if(customCode.length() > 0) {
                    customCode.append("\n\n");
                }
                customCode.append(((WorkflowElementCustomCode) element).b_4());
            }
        }
        return customCode.toString();
    }

    /**
     * Collects g() from each custom-code step; equal values collapse into one entry.
     */
    public Set<String> getCustomCodeClassNames() {
        Set<String> classNames = new HashSet<String>();
        for (WorkflowElement element : workflowElements) {
            if(element instanceof WorkflowElementCustomCode) {
                classNames.add(((WorkflowElementCustomCode) element).g());
            }
        }
        return classNames;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The name is made file-legal with "_" as the replacement, then "_" and the UUID are appended,
     * so two workflows with the same name still differ.
     */
    public String getUniqueFileName() {
        return FileUtilities.getLegalFileName(getNameWithVersion(), "_") + "_" + uniqueId;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The revision rises only when the flag actually changes and the caller asks for it: at
     * revision 3, setDeleted(true, true) on a live workflow gives 4, and repeating the call leaves
     * it at 4.
     */
    public void setDeleted(boolean deleted, boolean incrementRevision) {
        if(this.deleted != deleted && incrementRevision) {
            incrementRevisionNumber();
        }
        this.deleted = deleted;
    }

    /**
     * True when a database is attached, or when the workflow is sharedLocally and
     * WorkflowManager.a() returns false.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isRemote() {
        if(database != null || (sharedLocally && !WorkflowManager.a())) {
            return true;
        }
        return false;
    }

    public void setSharedLocally(boolean sharedLocally) {
        this.sharedLocally = sharedLocally;
    }

    public boolean isSharedLocally() {
        return sharedLocally;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public WritableDatabaseService getDatabase() {
        return database;
    }

    public void setDatabase(WritableDatabaseService database) {
        this.database = database;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
