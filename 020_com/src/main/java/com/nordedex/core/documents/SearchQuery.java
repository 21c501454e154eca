/*
 * Models searches as serializable query objects: plain text searches, field–condition–values
 * terms, sequence similarity terms, and AND/OR compounds of other queries. Callers build them
 * through the static factories in SearchQueries, which pick the concrete nested class and attach
 * an extended options map. Each query answers option lookups by id; only the text queries derive
 * isBrowse from an option, while field and compound queries always report false. Every class
 * writes itself with toXML and is rebuilt by fromXML on an instance from its no-argument
 * constructor, with IoHelper converting options, values and nested child queries to and from
 * elements.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.IoHelper;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public interface SearchQuery extends AdvancedSearchQueryTerm {

    /**
     * A single shared Field wrapping DocumentField.ALL; every SimilarityQuery searches through it.
     */
    public static final Field allField = new Field(DocumentField.ALL);

    /**
     * Holds only static factories and cannot be instantiated.
     */
    public static class SearchQueries {

        private SearchQueries() {
        }

        /**
         * Passes a new empty map rather than null, so toXML still writes an (empty)
         * extendedOptions element for these queries.
         */
        public static SearchQuery newFieldQuery(Field field, Condition condition, Object[] values) {
            return new FieldQuery(new HashMap<String, Object>(), field, condition, values);
        }

        public static SearchQuery newFieldQueryWithOptions(Field field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return new FieldQuery(extendedOptions, field, condition, values);
        }

        public static BasicSearchQuery newBasicQuery(String searchText, Map<String, Object> extendedOptions) {
            return new BasicQueryWithExtendedOptions(extendedOptions, searchText);
        }

        /**
         * Empty search text plus an isBrowse option, so isBrowse on the result returns true.
         */
        public static BasicSearchQuery newBrowseQuery() {
            Map<String, Object> extendedOptions = new HashMap<String, Object>();
            extendedOptions.put("isBrowse", true);
            return new BasicQueryWithExtendedOptions(extendedOptions, "");
        }


        /**
         * A single child is returned as is and the given options are dropped. With two or more
         * children, the result is an AND compound; an empty array is not special-cased and yields
         * a compound with no children.
         */
        public static Query newAndQuery(Query[] children, Map<String, Object> extendedOptions) {
            if(children.length == 1) {
                return children[0];
            }
            return new CompoundQueryWithExtendedOptions(extendedOptions, children, CompoundSearchQuery.Operator.AND);
        }

        /**
         * The query always uses allField and CONTAINS, and its only value is the sequence text.
         */
        public static SimilarityQuery newSimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptions) {
            return new SimilarityQuery(extendedOptions, alphabet, Condition.CONTAINS, new String[] {sequence});
        }

        /**
         * Same rules as newAndQuery: one child is returned unchanged, and otherwise an OR compound
         * is built.
         */
        public static Query newOrQuery(Query[] children, Map<String, Object> extendedOptions) {
            if(children.length == 1) {
                return children[0];
            }
            return new CompoundQueryWithExtendedOptions(extendedOptions, children, CompoundSearchQuery.Operator.OR);
        }

        /**
         * Follows the first child only, recursing through nested compounds until it reaches a
         * term. Values come from an advanced term, or a one-element array holding a basic query's
         * search text. Any other query class throws. The query needs at least one child for get(0)
         * to succeed.
         */
        public static Object[] getCompoundValues(CompoundSearchQuery query) {
            Query firstChild = query.getChildren().get(0);
            if (firstChild instanceof CompoundSearchQuery) {
                return getCompoundValues((CompoundSearchQuery) firstChild);
            } else if (firstChild instanceof AdvancedSearchQueryTerm) {
                return ((AdvancedSearchQueryTerm) firstChild).getValues();
            } else if (firstChild instanceof BasicSearchQuery) {
                BasicSearchQuery bsq = (BasicSearchQuery) firstChild;
                return new Object[]{bsq.getSearchText()};
            } else {
                throw new IllegalArgumentException("Unkown compound query term class");
            }
        }
    }

    static class BasicQueryWithExtendedOptions extends BasicQuery {

        private Map<String, Object> extendedOptions;

        public BasicQueryWithExtendedOptions() {
        }

        /**
         * A null map, which fromXML sets when the element is absent, means every option lookup
         * returns null.
         */
        @Override
        public Object getExtendedOptionValue(String extendedOptionId) {
            if(extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(extendedOptionId);
        }

        public BasicQueryWithExtendedOptions(Map<String, Object> extendedOptions, String searchText) {
            super(searchText);
            this.extendedOptions = extendedOptions;
        }

        /**
         * A missing extendedOptions element restores a null map, matching toXML, which omits the
         * element when the map is null.
         */
        public void fromXML(Element element) {
            super.fromXML(element);
            Element extendedOptionsElement = element.getChild("extendedOptions");
            extendedOptions = extendedOptionsElement != null ? IoHelper.elementToMap(extendedOptionsElement) : null;
        }

        public Element toXML() {
            Element element = super.toXML();
            if(extendedOptions != null) {
                element.addContent(IoHelper.valueToElement("extendedOptions", extendedOptions));
            }
            return element;
        }
    }

    static abstract class BasicQuery implements BasicSearchQuery {

        private String searchText;

        public BasicQuery(){}

        BasicQuery(String searchText) {
            this.searchText = searchText;
        }

        public String getSearchText() {
            return searchText;
        }

         /**
          * Writes a SimpleQuery element whose SearchOption child carries the text; fromXML reads
          * the same child name back.
          */
         public Element toXML() {
            Element queryElement = new Element("SimpleQuery");

               Element searchTextElement = new Element("SearchOption");
               searchTextElement.setText(searchText);
               queryElement.addContent(searchTextElement);

            return queryElement;
        }

        /**
         * Requires a SearchOption child; without one, the getText call fails.
         */
        public void fromXML(Element element) {
            Element child = element.getChild("SearchOption");
            searchText = child.getText();
        }

        @Override
        public String toString() {
            return "Basic search for '"+searchText+"'";
        }

        public Object getExtendedOptionValue(String extendedOptionId) {
            return null;
        }

        /**
         * Any non-null value of the isBrowse option counts, so the stored Boolean value itself is
         * never read.
         */
        public boolean isBrowse() {
            return getExtendedOptionValue("isBrowse") != null;
        }
    }

    static class CompoundQueryWithExtendedOptions extends CompoundQuery {
        private Map<String, Object> extendedOptions;

        public CompoundQueryWithExtendedOptions(){}

        public CompoundQueryWithExtendedOptions(Map<String, Object> extendedOptions, Query[] children, CompoundSearchQuery.Operator operator) {
            super(children, operator);
            this.extendedOptions = extendedOptions;
        }

        /**
         * Always writes an extendedOptions element, even for a null map, unlike the basic and
         * field queries.
         */
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(IoHelper.valueToElement("extendedOptions", extendedOptions));
            return element;
        }

        /**
         * An absent options element becomes an empty map, so getExtendedOptionValue below never
         * meets a null map after loading.
         */
        public void fromXML(Element element) {
            super.fromXML(element);
            Element extendedOptionsElement = element.getChild("extendedOptions");
            if(extendedOptionsElement == null) {
                extendedOptions = new HashMap<String, Object>();
            }
            else {
                extendedOptions = IoHelper.elementToMap(extendedOptionsElement);
            }
        }

        public Object getExtendedOptionValue(String extendedOptionId) {
            return extendedOptions.get(extendedOptionId);
        }
    }

    static abstract class CompoundQuery implements CompoundSearchQuery {
        private List<Query> children;
        private Operator operator;

        /**
         * Private, yet reachable from CompoundQueryWithExtendedOptions because both are nested in
         * the same interface. The children are wrapped read-only, whereas fromXML installs a plain
         * ArrayList.
         */
        private CompoundQuery(Query[] children, Operator operator) {
            this.children = Collections.unmodifiableList(Arrays.asList(children));
            this.operator = operator;
        }

        public CompoundQuery() {
        }

        /**
         * Each child is written as a childQuery element through IoHelper, followed by a single
         * operator element.
         */
        public Element toXML() {
            Element element = new Element("CompoundQuery");

            for(Query child : children) {
                element.addContent(IoHelper.serializableToElement("childQuery", child, ProgressListener.EMPTY));
            }

            element.addContent(IoHelper.valueToElement("operator", operator));
            return element;
        }

        /**
         * The operator is read by name with Operator.valueOf, which throws if the text matches no
         * constant. Only children named childQuery are considered; the operator and any other
         * elements are skipped.
         */
        public void fromXML(Element element) {
            children = new ArrayList<Query>();
            operator = Operator.valueOf(element.getChild("operator").getText());
            
            for(Element childElement : (List<Element>) (List) element.getChildren()) {
                if(childElement instanceof Element) {
                    Element childQueryElement = (Element)childElement;
                    if(childQueryElement.getName().equals("childQuery")) {
                        // The class is taken from the element itself, so no expected class is
                        // passed. Children that do not deserialize to a SearchQuery are not added.
                        XMLSerializable xmlSerializableQuery = IoHelper.elementToSerializable(null, childQueryElement);
                        if(xmlSerializableQuery instanceof SearchQuery) {
                            children.add((SearchQuery)xmlSerializableQuery);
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
        public String toString(){
            // Joins the children's own toString text, with the operator padded by spaces as the
            // separator.
            return StringUtilities.join(" "+operator+" ", children);
        }

        public Object getExtendedOptionValue(String extendedOptionId) {
            return null;
        }

        public boolean isBrowse() {
            return false;
        }

    }

    /**
     * A single search term: one field, one condition, and the values compared against it, plus
     * optional extended options that take part in equality.
     */
    static class FieldQuery implements SearchQuery {

        private Field field;
        private Condition condition;
        private Object[] values;
        private Map<String, Object> extendedOptions;

        // Publicly accessible constructor for serialization
        public FieldQuery() {
        }

        /**
         * Private and used by the SearchQueries factories and SimilarityQuery; extendedOptions may
         * be null.
         */
        private FieldQuery(Map<String, Object> extendedOptions, Field field, Condition condition, Object[] values) {
            this.extendedOptions = extendedOptions;
            this.field = field;
            this.condition = condition;
            this.values = values;
        }

        public DocumentField getField() {
            return field.asDocumentField();
        }

        public Condition getCondition() {
            return condition;
        }

        /**
         * Returns a shallow copy, so replacing entries in the returned array does not alter this
         * query.
         */
        public Object[] getValues() {
            Object[] returnedValues = new Object[values.length];
            System.arraycopy(values, 0, returnedValues, 0, returnedValues.length);
            return returnedValues;
        }

        @Override
        public String toString() {
            // For values {"a", "b"} this yields the field name, the condition name, then " 'a',
            // 'b'". The separator ", " is followed by the leading space of the next value, giving
            // two spaces.
            StringBuilder sb = new StringBuilder();
            sb.append(field.getName()+" "+condition.name);
            for(int i = 0; i < values.length; i++) {
                sb.append(" '"+values[i]+"'");
                if(i+1 < values.length) {
                    sb.append(", ");
                }
            }
            return sb.toString();
        }

        /**
         * Options are omitted when null, and fromXML leaves them null when the element is absent,
         * so a null map round-trips.
         */
        public Element toXML() {
            Element element = new Element("FieldQuery");
            element.addContent(IoHelper.serializableToElement("field", field, ProgressListener.EMPTY));
            element.addContent(IoHelper.valueToElement("condition", condition));
            element.addContent(IoHelper.valueToElement("values", values));
            if(extendedOptions != null) {
                element.addContent(IoHelper.valueToElement("extendedOptions", extendedOptions));
            }
            return element;
        }

        /**
         * The condition is rebuilt with Condition.valueOf on the element's text, so the text
         * IoHelper writes must be a form valueOf accepts.
         */
        public void fromXML(Element element) {
            field = (Field)IoHelper.elementToSerializable(Field.class, element.getChild("field"));
            Element child = element.getChild("condition");
            condition = Condition.valueOf(child.getText());

            Element valuesElement = element.getChild("values");
            this.values = IoHelper.elementToArray(valuesElement);

            Element extendedOptionsElement = element.getChild("extendedOptions");
            if(extendedOptionsElement != null) {
                extendedOptions = IoHelper.elementToMap(extendedOptionsElement);
            }
        }

        public Object getExtendedOptionValue(String extendedOptionId) {
            if(extendedOptions == null) {
                return null;
            }
            return extendedOptions.get(extendedOptionId);
        }

        public boolean isBrowse() {
            return false;
        }

        /**
         * Compares the same four members that hashCode combines, with arrays compared element by
         * element and null options equal only to null options, so equal queries hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FieldQuery)) return false;

            FieldQuery that = (FieldQuery) o;

            if (condition != that.condition) return false;
            if (extendedOptions != null ? !extendedOptions.equals(that.extendedOptions) : that.extendedOptions != null)
                return false;
            if (!field.equals(that.field)) return false;
            if (!Arrays.equals(values, that.values)) return false;

            return true;
        }

        /**
         * Combines options, field, condition and array contents with the usual multiply-by-31
         * scheme; null options contribute 0.
         */
        @Override
        public int hashCode() {
            int result = extendedOptions != null ? extendedOptions.hashCode() : 0;
            result = 31 * result + field.hashCode();
            result = 31 * result + condition.hashCode();
            result = 31 * result + Arrays.hashCode(values);
            return result;
        }
    }

    /**
     * A field query bound to allField that also records the sequence alphabet.
     */
    static class SimilarityQuery extends SearchQuery.FieldQuery {
        private SequenceDocument.Alphabet alphabet;

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        public SimilarityQuery(Map<String, Object> extendedOptions, SequenceDocument.Alphabet alphabet, Condition condition, Object[] values) {
            super(extendedOptions, SearchQuery.allField, condition, values);
            this.alphabet = alphabet;
        }

        public SimilarityQuery(){}

        /**
         * Appends the alphabet's enum constant name in a sequenceType element after everything
         * FieldQuery writes.
         */
        @Override
        public Element toXML() {
            Element superElement = super.toXML();
            Element alphabetElement = new Element("sequenceType");
            alphabetElement.setText(""+alphabet.name());
            superElement.addContent(alphabetElement);
            return superElement;
        }

        /**
         * Requires the sequenceType element; Alphabet.valueOf throws if its text is not a constant
         * name.
         */
        @Override
        public void fromXML(Element element) {
            super.fromXML(element);
            Element alphabetElement = element.getChild("sequenceType");
            alphabet = SequenceDocument.Alphabet.valueOf(alphabetElement.getText());
        }
    }

}
