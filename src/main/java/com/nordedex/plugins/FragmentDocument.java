/*
 * Keeps a named list of fragment records and converts it to and from a JDOM element: toXML writes
 * the name, an optional description, the creation time in milliseconds and one fragment element
 * per fragment, and fromXML reads these back, rebuilding each fragment through Fragment.fromXML. A
 * fragment element with a startEnzyme attribute becomes a fragment with enzymes and cut positions;
 * any other becomes a length-only fragment. The fragment list is copied on construction and handed
 * out only as a read-only view. The URN, HTML and field-value methods return null, and the
 * displayable fields are an empty list.
 */
package com.nordedex.plugins;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A document holding only the fragments of a digested molecule (their lengths, and where known the
 * enzymes that cut them), without the sequence itself.
 */
public class FragmentDocument implements PluginDocument {

    /**
     * One fragment of the molecule.
     */
    public static abstract class Fragment {
        public abstract int getLength();

        abstract Element toXML();

        /**
         * The subclass is chosen only by whether a startEnzyme attribute exists. A missing or
         * non-numeric position or length makes Integer.parseInt throw NumberFormatException, which
         * is rethrown as XMLSerializationException carrying the parse message.
         */
        static Fragment fromXML(Element element) throws XMLSerializationException {
            try {
                if (element.getAttribute("startEnzyme") != null) {
                    return new FragmentWithEnzymes(element.getAttributeValue("startEnzyme"), Integer.parseInt(element.getAttributeValue("start")),
                            element.getAttributeValue("endEnzyme"), Integer.parseInt(element.getAttributeValue("end")));
                }
                return new LengthOnlyFragment(Integer.parseInt(element.getAttributeValue("length")));
            } catch (NumberFormatException e) {
                throw new XMLSerializationException("Bad fragment: " + e.getMessage());
            }
        }
    }

    /**
     * A fragment of which only the length is known.
     */
    public static class LengthOnlyFragment extends Fragment {
        private final int length;

        public LengthOnlyFragment(int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        Element toXML() {
            // Writes only the length, so fromXML finds no startEnzyme attribute and restores a
            // length-only fragment.
            return new Element("fragment").setAttribute("length", Integer.toString(length));
        }
    }

    /**
     * A fragment between two cut positions, with the enzymes that cut at its start and end.
     */
    public static class FragmentWithEnzymes extends Fragment {
        private final String startEnzyme;
        private final int start;
        private final String endEnzyme;
        private final int end;

        public FragmentWithEnzymes(String startEnzyme, int start, String endEnzyme, int end) {
            this.startEnzyme = startEnzyme;
            this.start = start;
            this.endEnzyme = endEnzyme;
            this.end = end;
        }

        /**
         * Positions may come in either order; the absolute difference makes cuts at 250 and 100
         * give length 150, as do 100 and 250.
         */
        public int getLength() {
            return Math.abs(end - start);
        }

        public String getStartEnzyme() {
            return startEnzyme;
        }

        public String getEndEnzyme() {
            return endEnzyme;
        }

        Element toXML() {
            // Writes all four attributes, so fromXML takes the enzyme branch on reading and
            // restores both enzymes and both positions.
            return new Element("fragment").setAttribute("startEnzyme", startEnzyme).setAttribute("start", Integer.toString(start))
                    .setAttribute("endEnzyme", endEnzyme).setAttribute("end", Integer.toString(end));
        }
    }

    private String name;
    private String description;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Set when the object is made; fromXML replaces it with the saved time, or with the current
     * time when none was saved.
     */
    private Date creationDate = new Date();

    /**
     * For restoring from XML.
     */
    public FragmentDocument() {
    }

    public FragmentDocument(String name, String description, List<? extends Fragment> fragments) {
        this.name = name;
        this.description = description;
        // Copies the passed list, so later changes to the caller's list do not reach this
        // document.
        this.fragments = new ArrayList<Fragment>(fragments);
    }

    public List<Fragment> getFragments() {
        // The view wraps the current list; a view taken before fromXML keeps showing the old
        // fragments, since fromXML swaps in a new list instead of clearing this one.
        return Collections.unmodifiableList(fragments);
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String toHTML() {
        return null;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public Element toXML() {
        Element element = new Element("FragmentDocument");
        element.addContent(new Element("name").setText(name));
        if (description != null) {
            element.addContent(new Element("description").setText(description));
        }
        // Stores milliseconds since the epoch as decimal text, which fromXML reads back with
        // Long.parseLong.
        element.addContent(new Element("created").setText(Long.toString(creationDate.getTime())));
        for (Fragment fragment : fragments) {
            element.addContent(fragment.toXML());
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        // getChildText gives null for an absent child, so a document saved without a description
        // reads back with a null one, matching toXML's omission.
        description = element.getChildText("description");
        String created = element.getChildText("created");
        try {
            // A missing created element falls back to the current time instead of failing, but a
            // non-numeric one raises XMLSerializationException.
            creationDate = created == null ? new Date() : new Date(Long.parseLong(created));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Bad creation date: " + created);
        }
        // Starts from a fresh list, so restored fragments never mix with earlier ones; direct
        // fragment children are read in document order.
        fragments = new ArrayList<Fragment>();
        for (Object child : element.getChildren("fragment")) {
            fragments.add(Fragment.fromXML((Element) child));
        }
    }
}
