/*
 * Defines the search query objects and their JDOM XML form. SearchQueryFactory builds field,
 * similarity, basic, browse, AND and OR queries. Most types keep an optional map of extended
 * options that getExtendedOptionValue reads, while BasicQuery and CompoundQuery always return
 * null. Each toXML writes named child elements (field, condition, values, extendedOptions,
 * sequenceType, childQuery, operator), and the matching fromXML reads those same names back, so
 * the two must change together. The no-argument constructors leave every field unset until fromXML
 * fills it in.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

@SuppressWarnings({"ClassTooDeepInInheritanceTree", "WeakerAccess"})
public interface SearchQuery extends AdvancedSearchQueryTerm{
    // A single shared Field wrapping DocumentField.ALL, which every SimilarityQuery searches.
    static final Field allFields = new Field(DocumentField.ALL);

    @SuppressWarnings("StaticMethodOnlyUsedInOneClass")
    static class SearchQueryFactory {
        private SearchQueryFactory() {

        }

        public static SearchQuery createFieldQuery(Field field, Condition condition, Object[] values) {
            // The field query gets a new, empty, mutable map, so it serializes an empty
            // extendedOptions element and every lookup returns null.
            return new FieldQuery(new HashMap<String, Object>(), field, condition, values);
        }

        public static SearchQuery createFieldQueryWithOptions(Field field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            // The given map is stored as it is, not copied, so later changes made by the caller
            // show up in the query.
            return new FieldQuery(extendedOptions, field, condition, values);
        }

        public static BasicSearchQuery createBasicQuery(String searchText, Map<String, Object> extendedOptions) {
            return new BasicQueryWithExtendedOptions(extendedOptions, searchText);
        }

        public static BasicSearchQuery createBrowseQuery() {
            Map<String, Object> extendedOptions = new HashMap<String, Object>();
            // Browse mode is only a flag in the options map; isBrowse tests for a non-null value
            // under this key.
            extendedOptions.put(BasicQuery.BROWSE_OPTION, true);
            return new BasicQueryWithExtendedOptions(extendedOptions, "");
        }

        public static Query createAndQuery(Query[] children, Map<String, Object> extendedOptions) {
            // A single child is returned itself, with no wrapper, so the extendedOptions passed in
            // are dropped. Zero children or two or more children give a compound AND, which may be
            // empty.
            if(children.length != 1) {
                return new CompoundQueryWithExtendedOptions(extendedOptions, children, CompoundSearchQuery.Operator.AND); 
            }else {
                return children[0];
            }
        }

        public static SimilarityQuery createSimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptions) {
            return new SimilarityQuery(extendedOptions, alphabet, Condition.CONTAINS, new String[] {
                    sequence
            });
        }

        public static Query createOrQuery(Query[] queries, Map<String, Object> extendedOptions) {
            // This follows the same rule as createAndQuery: one query is returned unwrapped, and
            // any other count is wrapped in an OR compound.
            if(queries.length != 1) {
                return new CompoundQueryWithExtendedOptions(extendedOptions, queries, CompoundSearchQuery.Operator.OR);
            }else {
                return queries[0];
            }

        }

        public static Object[] getQueryValues(CompoundSearchQuery query) {
            // Only the first child is followed. Nested compounds are walked down until a term is
            // found: for AND(OR(field query with values [a, b], …), …) the result is [a, b].
            // AdvancedSearchQueryTerm is tested before BasicSearchQuery, and any other child type
            // throws.
            Query children = query.getChildren().get(0);
            if(children instanceof CompoundSearchQuery) {
                CompoundSearchQuery csq = (CompoundSearchQuery)children;
                return getQueryValues(csq);
            } else if(children instanceof AdvancedSearchQueryTerm) {
                return ((AdvancedSearchQueryTerm) children).getValues();
            } else if(children instanceof BasicSearchQuery) {
                BasicSearchQuery bsq = (BasicSearchQuery)children;
                return new Object[] {bsq.getSearchText()};
            }
            throw new IllegalArgumentException("Unkown compound query term class");
        }
    }
    
    // Holds the plain search text and writes it as a SimpleQuery element with a SearchOption
    // child. Its getExtendedOptionValue always returns null, so isBrowse is false unless a
    // subclass supplies options.
    public static abstract class BasicQuery implements BasicSearchQuery {
        private String text;
        static final String BROWSE_OPTION = "isBrowse";

        @SuppressWarnings("unused")
        public BasicQuery() {}

        BasicQuery(String text) {
            this.text = text;
        }

        public String getSearchText() {
            return text;
        }

        public Element toXML() {
            Element element = new Element("SimpleQuery");
            Element option = new Element("SearchOption");
            option.setText(text);
            element.addContent(option);
            return element;
        }

        public void fromXML(Element element) {
            // The element needs a SearchOption child; without one, getChild returns null and this
            // line throws NullPointerException.
            text = element.getChild("SearchOption").getText();
        }

        @Override
        public String toString() {
            return "Basic search for '" + text +"'";
        }

        @Override
        public Object getExtendedOptionValue(String key) {
            return null;
        }

        @Override
        public boolean isBrowse() {
            // Only the presence of a non-null value counts, not its truth: a stored Boolean.FALSE
            // still makes this return true.
            return getExtendedOptionValue(BROWSE_OPTION) != null;
        }
    }

    // A query on one field with a condition and an array of values, plus an optional map of
    // extended options.
    static class FieldQuery implements SearchQuery {
        private Map<String, Object> extendedOptions;
        private Field field;
        private Condition condition;
        private Object[] values;


        private FieldQuery(Map<String, Object> extendedOptions, Field field, Condition condition, Object[] values) {
            this.extendedOptions = extendedOptions;
            this.field = field;
            this.condition = condition;
            this.values = values;
        }

        public FieldQuery() {
        }

        public com.nordedex.geneious.publicapi.documents.DocumentField getField() {
            return field.asDocumentField();
        }

        public com.nordedex.geneious.publicapi.documents.Condition getCondition() {
            return condition;
        }

        public Object[] getValues() {
            // Returns a new array each time, so callers cannot change the stored values. The
            // elements themselves are shared.
            Object[] values = new Object[this.values.length];
            System.arraycopy(this.values, 0, values, 0, values.length);
            return values;
        }

        @Override
        public String toString() {
            // Values are quoted and joined. With values a and b the output is "<field name>
            // <condition name> 'a',  'b'", where the separator ", " followed by the leading space
            // gives two spaces.
            StringBuilder builder = new StringBuilder(field.getName() + " " + condition.name);
            for(int i = 0; i < values.length; i++) {
                builder.append(" '" + values[i]+"'");
                if(i+1 < values.length) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        }

        public Element toXML() {
            Element element = new Element("FieldQuery");
            // The XML is written for the version that is running now, not for a fixed format
            // version.
            Geneious.MajorVersion majorVersion = Geneious.getMajorVersion();
            element.addContent(XMLSerializerImplementation.classToXML(majorVersion, "field", field, ProgressListener.EMPTY));
            element.addContent(XMLSerializerImplementation.enumToXML(majorVersion, "condition", condition));
            element.addContent(XMLSerializerImplementation.arrayToXML(majorVersion, "values", values));
            // When the map is null no extendedOptions element is written. fromXML then leaves the
            // field as it was, which is null for a new instance.
            if(extendedOptions != null) {
                element.addContent(XMLSerializerImplementation.mapToXML(majorVersion, "extendedOptions", extendedOptions));
            }
            return element;
        }

        public void fromXML(Element element) {
            field = (Field) XMLSerializerImplementation.classFromXMLIgnoreException(Field.class, element.getChild("field"));
            condition = Condition.valueOf(element.getChild("condition").getText());
            values = XMLSerializerImplementation.arrayFromXML(element.getChild("values"));
            Element extendedOptionsElement = element.getChild("extendedOptions");
            if(extendedOptionsElement != null) {
                extendedOptions = (Map<String, Object>)XMLSerializerImplementation.mapFromXML(extendedOptionsElement);
            }
        }

        @Override
        public Object getExtendedOptionValue(String key) {
            if(extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(key);
        }

        @Override
        public boolean isBrowse() {
            return false;
        }

        @Override
        @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
        public boolean equals(Object o) {
            if (this == o) return true;
            // The instanceof test lets a SimilarityQuery compare equal to a FieldQuery with the
            // same field, condition, values and options; alphabet is not compared.
            if (!(o instanceof FieldQuery)) return false;

            FieldQuery that = (FieldQuery) o;

            if (condition != that.condition) return false;
            if (extendedOptions != null ? !extendedOptions.equals(that.extendedOptions) : that.extendedOptions != null)
                return false;
            if (!field.equals(that.field)) return false;
            if (!Arrays.equals(values, that.values)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, combined with the multiplier 31, so equal
            // queries get equal hashes.
            int result = extendedOptions != null ? extendedOptions.hashCode() : 0;
            result = 31 * result + field.hashCode();
            result = 31 * result + condition.hashCode();
            result = 31 * result + Arrays.hashCode(values);
            return result;
        }
    }

    // A field query that always searches allFields and stores the sequence alphabet next to it.
    static class SimilarityQuery extends FieldQuery {
        private SequenceDocument.Alphabet alphabet;

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        public SimilarityQuery(Map<String, Object> extendedOptions, SequenceDocument.Alphabet alphabet, Condition condition, Object[] values) {
            super(extendedOptions, allFields, condition, values);
            this.alphabet = alphabet;
        }

        @SuppressWarnings("unused")
        public SimilarityQuery() {
        }

        @Override
        public Element toXML() {
            Element superElement = super.toXML();
            Element seqElement = new Element("sequenceType");
            // The alphabet is stored by enum name, and fromXML reads it back with valueOf, so the
            // text must match a constant.
            seqElement.setText(""+alphabet.name());
            superElement.addContent(seqElement);
            return superElement;
        }

        @Override
        public void fromXML(Element element) {
            // The base fields are restored first; then the sequenceType child added by toXML is
            // read.
            super.fromXML(element);
            alphabet = SequenceDocument.Alphabet.valueOf(element.getChild("sequenceType").getText());
        }
    }

    static abstract class CompoundQuery implements CompoundSearchQuery {
        private List<Query> children;
        private Operator operator;

        private CompoundQuery(Query[] children, Operator operator) {
            // The children are wrapped in a read-only view backed by the caller's array, so
            // changes to that array show through.
            this.children = Collections.unmodifiableList(Arrays.asList(children));
            this.operator = operator;
        }

        @SuppressWarnings("unused")
        public CompoundQuery() {
        }

        public Element toXML() {
            Element root = new Element("CompoundQuery");
            Geneious.MajorVersion majorVersion = Geneious.getMajorVersion();
            for (Query child : children) {
                // Each child goes into its own childQuery element, followed by one operator
                // element that fromXML finds by name.
                root.addContent(XMLSerializerImplementation.classToXML(majorVersion, "childQuery", child, ProgressListener.EMPTY));
            }
            root.addContent(XMLSerializerImplementation.enumToXML(majorVersion, "operator", operator));
            return root;
        }

        public void fromXML(Element element) {
            // A new mutable list replaces the read-only one. Only childQuery elements that come
            // back as a SearchQuery are kept; anything else, including a null result, is skipped.
            children = new ArrayList<Query>();
            this.operator = Operator.valueOf(element.getChild("operator").getText());
            for(Object child : element.getChildren()) {
                if(child instanceof Element) {
                    Element childElement = (Element)child;
                    if(childElement.getName().equals("childQuery")) {
                        XMLSerializable childQuery = XMLSerializerImplementation.classFromXMLIgnoreException(null, childElement);
                        if(childQuery instanceof SearchQuery) {
                            children.add((SearchQuery)childQuery);
                        }
                    }
                }
            }
        }

        public List<? extends Query> getChildren() {
            return children;
        }

        public Operator getOperator() {
            return operator;
        }

        @Override
        public String toString() {
            // Children are joined with the operator surrounded by spaces, for example "q1 AND q2".
            return StringUtilities.join(" " + operator + " ", children);
        }

        @Override
        public Object getExtendedOptionValue(String key) {
            return null;
        }

        @Override
        public boolean isBrowse() {
            return false;
        }
    }

    // A BasicQuery whose extended options come from a stored map instead of always being null.
    static class BasicQueryWithExtendedOptions extends BasicQuery {
        private Map<String, Object> extendedOptions;

        @SuppressWarnings("unused")
        public BasicQueryWithExtendedOptions() {
        }

        @Override
        public Object getExtendedOptionValue(String key) {
            if(extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(key);
        }

        public BasicQueryWithExtendedOptions(Map<String, Object> extendedOptions, String searchText) {
            super(searchText);
            this.extendedOptions = extendedOptions;
        }

        @Override
        public void fromXML(Element element) {
            super.fromXML(element);
            Element child = element.getChild("extendedOptions");
            // A missing element makes the map null, and lookups then return null.
            extendedOptions = child != null ? (Map<String, Object>) XMLSerializerImplementation.mapFromXML(child) : null;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            if(extendedOptions != null) {
                element.addContent(XMLSerializerImplementation.mapToXML(Geneious.getMajorVersion(), "extendedOptions", extendedOptions));
            }
            return element;
        }
    }

    static class CompoundQueryWithExtendedOptions extends CompoundQuery {
        private Map<String, Object> extendedOptions;

        @SuppressWarnings("unused")
        public CompoundQueryWithExtendedOptions() {
        }

        public CompoundQueryWithExtendedOptions(Map<String, Object> extendedOptions, Query[] children, Operator operator) {
            super(children, operator);
            this.extendedOptions = extendedOptions;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            // The map is always written, with no null check, unlike the other query types.
            element.addContent(XMLSerializerImplementation.mapToXML(Geneious.getMajorVersion(), "extendedOptions", extendedOptions));
            return element;
        }


        public void fromXML(Element element) {
            super.fromXML(element);
            Element extendedOptions = element.getChild("extendedOptions");
            if(extendedOptions == null) {
                // A missing element gives an empty map, so getExtendedOptionValue can read it
                // without a null check.
                this.extendedOptions = new HashMap<String, Object>();
            }else {
                this.extendedOptions = (Map<String, Object>)XMLSerializerImplementation.mapFromXML(extendedOptions);
            }
        }

        @Override
        public Object getExtendedOptionValue(String key) {
            return extendedOptions.get(key);
        }


    }
}
