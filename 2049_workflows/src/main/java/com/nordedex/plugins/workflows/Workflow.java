/*
 * Holds one workflow's steps, metadata, icon, sharing flags and per-service permissions, and
 * converts it to and from a jdom element. Loading happens only in the element constructors, since
 * fromXML throws. A workflow saved by a newer Geneious keeps its original XML and skips parsing of
 * its steps, description and icon, and a deleted one skips them too. Server and cloud sharing are
 * two separate SharingState objects, chosen per service by getSharingFor. isRemotelyShared
 * combines the local-sharing flag, the permissions map and the attached database service, and
 * collectDependencies walks steps that run other workflows.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.VersionFormatter;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.VersionUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jdom.Element;

/**
 * Represents a set of steps that can be run together to perform a more complex task in one step.
 */
public class Workflow implements XMLSerializable {

    private String uniqueId;
    /**
     * Starts at 1 for new workflows; the element constructor rejects XML without a revisionNumber
     * attribute.
     */
    private int revisionNumber = 1;
    private List<WorkflowElement> workflowElements = new ArrayList<WorkflowElement>();
    private String name;
    private String author;
    private Icons icon;
    private String description = "";
    /**
     * Set when the stored version compares greater than the running one; toXMLWithOwner then
     * writes back originalXml instead of rebuilding the element.
     */
    private boolean createdByNewerVersion = false;
    /**
     * Clone of the element this workflow was loaded from, kept so a newer-version workflow can be
     * saved without losing content this version didn't parse.
     */
    private Element originalXml;
    private String geneiousVersion;
    /**
     * Sharing on the default server; cloudSharing below is tracked separately, and isShared is
     * true if either is set.
     */
    private SharingState sharing = new SharingState();
    private SharingState cloudSharing = new SharingState();
    /**
     * When true, the saved XML holds only identity, revision and sharing attributes, with no
     * description, steps or icon.
     */
    private boolean deleted = false;
    // Not saved in XML
    private boolean locallyShared = false;
    // Not saved in XML
    private boolean expanded = false;
    /**
     * The user who shared the workflow. May be null.
     */
    private String owner = null;
    /**
     * Any non-null service here makes isRemotelyShared return true.
     */
    private WritableDatabaseService databaseService;
    /**
     * Per-service permissions; setPermission never lets a later READ replace a stronger entry.
     */
    private final Map<WritableDatabaseService, WorkflowPermissions> permissionsByService = new HashMap<>();
    /**
     * Read from the displayNew attribute when loading; toXMLWithOwner does not write it.
     */
    private boolean displayNew = false;

    /**
     * A new workflow is stamped with the running Geneious version and a fresh random UUID.
     */
    public Workflow() {
        updateVersion();
        generateUniqueId();
    }

    /**
     * Generates a new unique id for this workflow
     */
    public void generateUniqueId() {
        uniqueId = UUID.randomUUID().toString();
    }

    /**
     * @param uniqueId The new unique id for this workflow
     */
    void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Sets the stored Geneious version to the version currently running.
     */
    public void updateVersion() {
        geneiousVersion = Geneious.getVersion();
    }

    public void incrementRevision() {
        revisionNumber++;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    /**
     * Copies by round-tripping through toXML, so only XML-saved state carries over: permissions,
     * database service, the locally shared and expanded flags, and the owner are not copied. The
     * copy keeps the same unique id, and its version becomes the running one unless the source
     * came from a newer version.
     */
    public Workflow(Workflow workflow) {
        this(workflow.toXML());
    }

    public Workflow(Element element) {
        this("unknown", element);
    }

    /**
     * Missing geneiousVersion defaults to 7.0.0. A missing revisionNumber raises
     * IllegalArgumentException naming fileNameForDebugging, and a non-numeric one makes parseInt
     * throw.
     */
    public Workflow(String fileNameForDebugging, Element element) {
        this.originalXml = (Element)element.clone();
        geneiousVersion = element.getAttributeValue("geneiousVersion");
        if (geneiousVersion == null) {
            geneiousVersion = "7.0.0";
        }
        name = element.getAttributeValue("name");
        author = element.getAttributeValue("author");
        uniqueId = element.getAttributeValue("uniqueId");
        displayNew = Boolean.parseBoolean(element.getAttributeValue("displayNew"));
        String revisionAttributeValue = element.getAttributeValue("revisionNumber");
        if (revisionAttributeValue == null) {
            throw new IllegalArgumentException("Invalid workflow '" + fileNameForDebugging + "'. Contents=" + StringUtilities.formatElement(element));
        }
        revisionNumber = Integer.parseInt(revisionAttributeValue);
        deleted = "true".equals(element.getAttributeValue("deleted"));
        sharing.shared = "true".equals(element.getAttributeValue("shared"));
        // A workflow stored as shared is always treated as ever shared, even if wasEverShared is
        // absent.
        sharing.wasEverShared = sharing.shared || "true".equals(element.getAttributeValue("wasEverShared"));
        owner = element.getAttributeValue("owner");
        cloudSharing.shared = "true".equals( element.getAttributeValue("sharedToCloud"));
        cloudSharing.wasEverShared = cloudSharing.shared || "true".equals(element.getAttributeValue("wasEverSharedToCloud"));

        // Attributes read above are kept, but returning here leaves description empty, the step
        // list empty and the icon null, so only originalXml preserves that content.
        if (VersionUtilities.compare(geneiousVersion, Geneious.getVersion()) > 0) {
            //check if last modified by newer version, in which case the original XML is kept unchanged
            createdByNewerVersion = true;
            return;
        }

        if (deleted) {
            return;
        }

        description = element.getAttributeValue("description");

        // Each workflowElement child is deserialized in document order; one failure aborts the
        // whole load with a RuntimeException.
        for (Object childObject : element.getChildren("workflowElement")) {
            Element child = (Element) childObject;
            try {
                WorkflowElement workflowElement = XMLSerializer.classFromXML(child, WorkflowElement.class);
                workflowElements.add(workflowElement);

            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
        }

        // A bundled icon name takes precedence; an embedded icon element is decoded only when no
        // bundled name is present.
        String bundledIconName = element.getAttributeValue("bundledIconName");
        if(bundledIconName != null) {
            icon = IconChooser.getBundledIcons(bundledIconName);
        } else {
            Element iconElement = element.getChild("icon");
            if (iconElement != null) {
                icon = WorkflowIcons.decodeIcons(iconElement.getText());
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * For a workflow from a newer version the stored version is appended, e.g. name "Trim" becomes
     * "Trim (from …)" with the formatted version.
     */
    public String getDisplayName() {
        String displayName = name;
        if(isFromNewerVersion()) {
            displayName += " (from " + VersionFormatter.format(geneiousVersion, false) + ")";
        }
        return displayName;
    }

    public String getAuthor() {
        return author != null ? author : "";
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Only remotely shared workflows with a known owner get the suffix, and then the display name
     * is trimmed to 30 characters first.
     */
    public String getLabel() {
        String label = getDisplayName();
        if (isRemotelyShared() && owner != null) {
            label = StringUtilities.trimToLength(getDisplayName(), 30, true) + " (shared by " + owner + ")";
        }
        return label;
    }

    public Icons getIcon() {
        return icon;
    }

    public void setIcon(Icons icon) {
        this.icon = icon;
    }

    public Element toXML() {
        return toXMLWithOwner(null);
    }

    /**
     * The owner attribute is written only when server sharing is on and ownerDebugInfo is
     * non-null. For a newer-version workflow only the name is updated, on the stored clone itself,
     * which is returned rather than a copy.
     */
    public Element toXMLWithOwner(String ownerDebugInfo) {
        if(createdByNewerVersion) {
            originalXml.setAttribute("name", name);
            return originalXml;
        }

        Element element = new Element("XMLSerialisableRootElement");
        element.setAttribute("name", name);
        if (author != null) {
            element.setAttribute("author", author);
        }
        // The running version is written, not the stored geneiousVersion field, so saving marks
        // the workflow as last modified by this version.
        element.setAttribute("geneiousVersion", Geneious.getVersion());
        element.setAttribute("uniqueId", uniqueId);
        element.setAttribute("revisionNumber", "" + revisionNumber);

        if (sharing.shared) {
            element.setAttribute("shared", "true");
            if (ownerDebugInfo != null) {
                element.setAttribute("owner", ownerDebugInfo);
            }
        }
        if (sharing.wasEverShared) {
            element.setAttribute("wasEverShared", "true");
        }
        if (cloudSharing.shared) {
            element.setAttribute("sharedToCloud", "true");
        }
        if (cloudSharing.wasEverShared) {
            element.setAttribute("wasEverSharedToCloud", "true");
        }
        
        if (deleted) {
            element.setAttribute("deleted", "true");
        } else {
            element.setAttribute("description", description);

            for (WorkflowElement workflowElement : workflowElements) {
                element.addContent(XMLSerializer.classToXML("workflowElement", workflowElement));
            }

            // An icon recognized as bundled is saved by name; otherwise it is embedded as base64,
            // and it is left out entirely if encoding yields null.
            if(icon != null) {
                Icon icons = icon.getOriginalIcon();
                String bundledIconName = IconChooser.getBundledIconName(icons);
                if(bundledIconName != null) {
                    element.setAttribute("bundledIconName", bundledIconName);
                } else {
                    String stringEncodedIcons = WorkflowIcons.encodeIconAsBase64(icons);
                    if (stringEncodedIcons != null) {
                        element.addContent(new Element("icon").setText(stringEncodedIcons));
                    }
                }
            }
        }

        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The html check ignores case; e.g. "Trims reads" becomes "<html>Trims reads</html>", while
     * "<HTML>x" and "" are returned unchanged.
     */
    public String getDescriptionHtml() {
        // ensure the description is valid html
        if (description.isEmpty() || description.toLowerCase().startsWith("<html>")) {
            return description;
        }
        return "<html>"+description+"</html>";
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public List<WorkflowElement> getWorkflowElements() {
        return workflowElements;
    }

    public void setWorkflowElements(List<WorkflowElement> workflowElements) {
        this.workflowElements = workflowElements;
    }

    public boolean isFromNewerVersion() {
        return createdByNewerVersion;
    }

    public boolean isDisplayNew() {
        return displayNew;
    }

    public String getGeneiousVersion() {
        return geneiousVersion;
    }

    /**
     * True as soon as any step is a custom code element.
     */
    public boolean hasCustomCode() {
        for (WorkflowElement element : workflowElements) {
            if (element instanceof WorkflowElementCustomCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the code of every custom code step in order, with a blank line between
     * consecutive pieces; with no such steps the result is empty.
     */
    public String getCustomCode() {
        StringBuilder code = new StringBuilder();
        for (WorkflowElement element : workflowElements) {
            if (element instanceof WorkflowElementCustomCode) {
                if (code.length() > 0) {
                    code.append("\n\n");
                }
                code.append(((WorkflowElementCustomCode)element).getCode());
            }
        }
        return code.toString();
    }

    /**
     * Collects each custom code step's hash into a set, so steps with identical code contribute
     * one entry.
     */
    public Set<String> getCustomCodeClassNames() {
        Set<String> hashes = new HashSet<String>();
        for (WorkflowElement element : workflowElements) {
            if (element instanceof WorkflowElementCustomCode) {
                hashes.add(((WorkflowElementCustomCode)element).getCodeHash());
            }
        }
        return hashes;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return A file name safe version of the name followed by the unique id
     */
    public String getFileName() {
        // Uses the display name, so a newer-version suffix also ends up in the file name; the
        // appended UUID keeps names of workflows with equal names distinct.
        return FileUtilities.getLegalFileName(getDisplayName(), "_") + "_" + uniqueId;
    }

    /**
     * @return Whether the workflow is marked as shared (locally or in the cloud)
     */
    public boolean isShared() {
        return sharing.shared || cloudSharing.shared;
    }

    /**
     * Clears all sharing options
     */
    public void clearSharing() {
        // Resets both shared and wasEverShared for server and cloud by replacing the state
        // objects, so references obtained earlier from getSharing no longer affect this workflow.
        sharing = new SharingState();
        cloudSharing = new SharingState();
    }

    /**
     * Gets the state of sharing in the default Geneious server rather than the cloud.
     *
     * @return The sharing state
     */
    public SharingState getSharing() {
        return sharing;
    }

    /**
     * Gets the state of sharing in the cloud
     *
     * @return The sharing state
     */
    public SharingState getCloudSharing() {
        return cloudSharing;
    }

    /**
     * Gets the state of a sharing in a particular file root
     *
     * @param service The file root for which the sharing state is needed
     * @return The sharing state
     */
    public SharingState getSharingFor(WritableDatabaseService service) {
        // Local databases fail the assertion; with assertions disabled a fresh state marked shared
        // and ever-shared is returned, and changes to it are not stored.
        if (service.isLocal()) {
            assert false : "Sharing options don't apply to local database";
            SharingState sharing = new SharingState();
            sharing.shared = true;
            sharing.wasEverShared = true;
            return sharing;
        }
        if(PrivateApi.isCloud(service)) {
            return cloudSharing;
        }
        return sharing;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The revision is bumped only when the flag actually changes and incrementRevision is true;
     * the flag itself is set either way.
     */
    public void setDeleted(boolean deleted, boolean incrementRevision) {
        if(this.deleted != deleted) {
            // We only need to increment the revision if it actually changes
            if(incrementRevision) {
                incrementRevision();
            }
        }
        this.deleted = deleted;
    }

    /**
     * Does the workflow come from any form of sharing.
     * @return Whether the workflow was shared to this user by someone else
     */
    public boolean isRemotelyShared() {
        // Checks in order: local sharing when sample workflows can't be saved, then cloud sharing
        // with recorded permissions but no cloud write permission, then an attached database
        // service.
        if (locallyShared && !WorkflowManager.canSaveSampleWorkflows()) {
            return true;
        }
        if(cloudSharing.shared && !permissionsByService.isEmpty()) {
            if(!hasCloudWritePermission()) {
                return true;
            }
        }
        if(databaseService != null) {
            return true;
        }
        return false;
    }

    /**
     * True when there are no cloud entries or no cloud entry is READ; e.g. one cloud READ_WRITE
     * plus one cloud READ gives false.
     */
    private boolean hasCloudWritePermission() {
        //make sure we have at least one cloud permission that is set to read/write or full
        List<Map.Entry<WritableDatabaseService, WorkflowPermissions>> containCloudPermissions = permissionsByService.entrySet().stream().filter(serviceWorkflowPermissionsEntry -> serviceWorkflowPermissionsEntry.getKey().isCloud()).collect(Collectors.toList());

        // If there are no cloud permissions, default to having write permission
        return containCloudPermissions.isEmpty() || containCloudPermissions.stream()
                .allMatch(entry -> entry.getValue() != WorkflowPermissions.READ);
    }

    public void setLocallyShared(boolean isLocallyShared) {
        this.locallyShared = isLocallyShared;
    }

    /**
     * @return Whether the workflow is marked as locally shared
     */
    public boolean isLocallyShared() {
        return locallyShared;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Copies in the permissions from another workflow to this one.
     *
     * @param from The workflow to copy permissions from
     */
    public void copyPermissionsFrom(Workflow from) {
        // Entries from the other workflow overwrite this one's for the same service, including a
        // READ replacing a stronger permission.
        permissionsByService.putAll(from.permissionsByService);
    }
    
    /**
     * FULL and READ_WRITE always overwrite, while READ is stored only if the service has no entry
     * yet; e.g. READ then READ_WRITE gives READ_WRITE, but READ_WRITE then READ stays READ_WRITE.
     */
    public void setPermission(WritableDatabaseService service, WorkflowPermissions permission) {
        switch(permission) {
            case FULL:
            case READ_WRITE:
                permissionsByService.put(service, permission);
                break;
            case READ:
                permissionsByService.putIfAbsent(service, permission);
                break;
            default:
                assert false : "A new permission was added but not handled: "+permission;
                permissionsByService.putIfAbsent(service, permission);
        }
    }
    
    /**
     * For cloud services only an explicit READ denies writing, and a missing entry counts as
     * writable. For other services a missing entry defaults to READ_WRITE, and only READ_WRITE
     * returns true.
     */
    public boolean canWrite(WritableDatabaseService service) {
        if(service.isCloud()) {
            WorkflowPermissions permissions = permissionsByService.get(service);
            return permissions != WorkflowPermissions.READ;
        }
        WorkflowPermissions permissions = permissionsByService.getOrDefault(service, WorkflowPermissions.READ_WRITE);
        return permissions == WorkflowPermissions.READ_WRITE;
    }

    /**
     * Removes any permissions for the given service.
     *
     * @param serviceToRemove The file root for which permissions should be removed
     */
    public void removePermission(WritableDatabaseService serviceToRemove) {
        permissionsByService.remove(serviceToRemove);
    }

    public WritableDatabaseService getDatabaseService() {
        return databaseService;
    }

    public void setDatabaseService(WritableDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * @return The user who shared this workflow. May be null.
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the owner of the workflow.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Recursively collect workflows on which the current workflow depends.
     *
     * @param out The set to collect the workflows in to.
     */
    public void collectDependencies(Set<Workflow> out) {
        // The contains check stops repeats and cycles between workflows; since equals is not
        // overridden, membership is by object identity, so different instances of the same
        // workflow are both added.
        for (WorkflowElement element : workflowElements) {
            if (element instanceof DocumentOperationWorkflowElement) {
                DocumentOperation documentOperation = ((DocumentOperationWorkflowElement) element).getOperation();
                if(documentOperation instanceof WorkflowDocumentOperation) {
                    Workflow operationWorkflow = ((WorkflowDocumentOperation)documentOperation).getWorkflow();
                    if(!out.contains(operationWorkflow)) {
                        out.add(operationWorkflow);
                        operationWorkflow.collectDependencies(out);
                    }
                }
            }
        }
    }

    /**
     * The flags are written directly by Workflow when loading and through the setters otherwise.
     */
    public static final class SharingState {
        private boolean shared;
        private boolean wasEverShared;

        public boolean isSharedFlag() {
            return shared;
        }

        /**
         * Turning sharing on also records wasEverShared; turning it off leaves wasEverShared as it
         * was.
         */
        public void setSharedFlag(boolean sharedFlag) {
            shared = sharedFlag;
            if(sharedFlag) {
                wasEverShared = true;
            }
        }
        
        public void setWasEverShared(boolean wasEverShared) {
            this.wasEverShared = wasEverShared;
        }
        
        public boolean wasEverSharedFlag() {
            return wasEverShared;
        }
    }

    public enum WorkflowPermissions {
        READ,
        READ_WRITE,
        FULL
    }
}
