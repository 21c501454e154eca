/*
 * Keeps a static registry that maps document classes to display names and icons, in two tiers:
 * types added through add, and base types registered in the static block. getName and getIcons
 * look up a class directly first. Failing that, they take the first class assignable from it that
 * they meet in map iteration order, searching the specific tier before the base tier. A hit is
 * cached in the base-tier map and a miss in a negative set. The public add clears those negative
 * sets so that newly registered types can be found. getAll hands out a read-only view of the map
 * from name to class.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * All of the document types which have been found so far.
 */

public class DocumentTypeManager {
    private static Map all = new HashMap();
    /**
     * Cached read-only view of all. add and addBaseType set it to null, and getAll rebuilds it on
     * the next call.
     */
    private static Map forGetter = null;
    private static Map typeNames = new HashMap();
    private static Map typeIcons = new HashMap();
    private static Map baseTypeNames = new HashMap();
    private static Map baseTypeIcons = new HashMap();
    /**
     * Classes already known to have no icon or no name, so later lookups skip the assignability
     * scans.
     */
    private static Set dontHaveIcons = new HashSet();
    private static Set dontHaveNames = new HashSet();

    public static final String NUCLEOTIDE_NICE_NAME = "Nucleotide Sequence";
    public static final String PROTEIN_NICE_NAME = "Amino Acid Sequence";

    public static void add(DocumentType type) {
        add(type.classOfDocument, type.humanReadableName, type.documentIcon);
        // A new type may now match classes that previously found nothing, so the miss caches are
        // emptied.
        dontHaveNames.clear();
        dontHaveIcons.clear();
    }

    private static void add(Class clazz, String name, Icons icon) {
        // Keyed by display name, so registering a second class under the same name replaces the
        // first in getAll and getNames.
        all.put(name, clazz);
        typeNames.put(clazz, name);
        forGetter = null;
        if (icon != null) typeIcons.put(clazz, icon);

    }

    private static void addBaseType(Class clazz, String name, Icons icon) {
        all.put(name, clazz);
        baseTypeNames.put(clazz, name);
        forGetter = null;
        if (icon != null) baseTypeIcons.put(clazz, icon);

    }

    public static Map getAll() {
        if (forGetter == null) {
            forGetter = Collections.unmodifiableMap(all);
        }
        return forGetter;
    }

    public static String[] getNames() {
        List list = new ArrayList(all.keySet());
        // Covers names from both tiers, sorted without regard to case.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Example: a class that implements only TreeDocument has no direct entry, but TreeDocument is
     * assignable from it, so the result is "Tree". A class matching nothing is added to dontHave
     * and returns null.
     */
    private static Object getObject(Class clazz, Map mostSpecific, Map moreGeneric, Set dontHave) {
        Object ret = mostSpecific.get(clazz);
        if (ret == null) {
            ret = moreGeneric.get(clazz); //look in the base docs
        }
        // Once a class is recorded as having no entry, the scans are skipped and null is returned.
        if (ret == null && !dontHave.contains(clazz)) {   //if it is already determined to not have an entry, never mind
            //search for the most specific matches
            Map.Entry specificBest = null;
            for (Iterator iterator = mostSpecific.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Class) entry.getKey()).isAssignableFrom(clazz)) {
                    specificBest = entry;
                    break;
                }
            }
            if (specificBest == null) { //if no specific ones have it
                for (Iterator iterator = moreGeneric.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (((Class) entry.getKey()).isAssignableFrom(clazz)) {
                        specificBest = entry;
                        break;
                    }
                }
            }
            if (specificBest != null) {
                ret = specificBest.getValue();
            } else {
                dontHave.add(clazz);
            }
        }

        return ret;
    }

    public static String getName(Class clazz) {
        final String name = (String) getObject(clazz, typeNames, baseTypeNames, dontHaveNames);
        // Caches the result in the base map, which is consulted after typeNames, so a later direct
        // registration still takes precedence.
        if (name != null && !typeNames.containsKey(clazz)) baseTypeNames.put(clazz, name); //speed gains
        return name;
    }

    public static Icons getIcons(Class type) {
        Icons ret = (Icons) getObject(type, typeIcons, baseTypeIcons, dontHaveIcons);
        if (ret != null && !typeIcons.containsKey(type)) baseTypeIcons.put(type, ret); //speed gains
        // Falls back to the default document icon when no icon was found.
        if (ret == null) ret = documentIcon;
        return ret;
    }

    //default icon
    private static Icons documentIcon = GuiUtils.getIcons("document.png");

    static {

        add(MolecularStructureDocument.class, "3D structure", GuiUtils.getIcons("3dstructure32.png"));
        add(TreeDocument.class, "Tree", GuiUtils.getIcons("tree32.png"));
        try {
            // Loaded by name. If the class is missing, the static block throws and the whole class
            // fails to initialise.
            Class contigClass = Class.forName("com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument$Contig");
            DocumentTypeManager.add(contigClass, "Contig", GuiUtils.getIcons("contig16.png", "contig32.png"));
        } catch (ClassNotFoundException e) {
            //should never happen
            throw new RuntimeException(e);
        }

        // Sequence and Article are registered without icons, so icon lookups for them fall through
        // to the assignability search or to the default icon.
        addBaseType(SequenceDocument.class, "Sequence", null);
        addBaseType(NucleotideSequenceDocument.class, NUCLEOTIDE_NICE_NAME, GuiUtils.getIcons("nucleotide32.png"));
        addBaseType(AminoAcidSequenceDocument.class, PROTEIN_NICE_NAME, GuiUtils.getIcons("protein32.png"));
        addBaseType(SequenceAlignmentDocument.class, "Alignment", GuiUtils.getIcons("alignment32.png"));
        addBaseType(TaxonomyDocument.class, "Taxonomy", GuiUtils.getIcons("tree32.png"));
        addBaseType(JournalArticleDocument.class, "Article", null);
        addBaseType(PublicationDocument.class, "Publication", GuiUtils.getIcons("publication32.png"));
    }


    /**
     * Get the icon to represent all the given document types
     *
     * @param documentClasses The classes of the document types to get the icon for
     * @return the icon representing them
     */
    public static Icon getIconForDocuments(Class<? extends AnnotatedDocument>[] documentClasses) {
        // Starts from the generic document icon; a single class uses its own 32-pixel icon if it
        // has one.
        Icon icon = GuiUtils.getIcons("document").getIcon32();
        if(documentClasses.length == 1) {
            Icons icons = getIcons(documentClasses[0]);
            if(icons != null) {
                Icon icon32 = icons.getIcon32();
                if (icon32 != null) {
                    icon = icon32;
                }
            }
        } else {
            // The array must have at least one element. Icons are compared by reference: for
            // example, [Tree, Tree] gives the tree icon, while [Tree, Alignment] keeps the
            // default.
            Icons returnIcon = getIcons(documentClasses[0]);
            for (Class<? extends AnnotatedDocument> c : documentClasses) {
                Icons current = getIcons(c);
                if(current != returnIcon) {
                    returnIcon = null;
                    break;
                }
            }
            if(returnIcon != null) {
                icon = returnIcon.getIcon32();
            }
        }
        return icon;
    }

}
