/*
 * Sorts a caller's list of documents in place by the value of one user-chosen field, and the
 * options built in the constructor say which field, which direction, and how to trim the result.
 * The constructor fills a combo box with every displayable field in case-insensitive name order
 * and adds the check boxes and the count limit. sortDocuments reads those options when it is
 * called. It splits documents by whether they have the field, sorts each group, joins the groups
 * and then cuts the list to the limit.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SortOptions extends Options {


    private final BooleanOption reverseSort;
    private final ComboBoxOption<OptionValue> sortByField;
    private final BooleanOption applyMaximum;
    private final IntegerOption maximumToKeep;
    private final BooleanOption onlyKeepWithField;

    public SortOptions() {

        Map<String, OptionValue> fieldCodeNameMap = new LinkedHashMap<String, OptionValue>();

        // Needs at least one displayable field, because the get(0) below throws on an empty list.
        List<DocumentField> allDisplayFields = new ArrayList<DocumentField>(DocumentUtilities.getAllDisplayableFields());
        Collections.sort(allDisplayFields, new Comparator() {
            public int compareFieldNames(DocumentField o1, DocumentField o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }

            public int compare(Object o1, Object o2) {
                return compareFieldNames((DocumentField) o1, (DocumentField) o2);
            }});

        // Keyed by code, so if two fields share a code the later field's value takes that code's
        // place, while the entry keeps the position where the code was first seen.
        for (DocumentField field : allDisplayFields) {
            fieldCodeNameMap.put(field.getCode(), new OptionValue(field.getCode(), field.getName(), field.getDescription()));
        }

        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        for (OptionValue optionValue : fieldCodeNameMap.values()) {
            optionValues.add(optionValue);
        }
        // The default is the first field alphabetically, unless an option's getName matches the
        // name field's code. If several match, the last one wins.
        OptionValue selected = optionValues.get(0);
        for (OptionValue optionValue : optionValues) {
            if (optionValue.getName().equals(DocumentField.NAME_FIELD.getCode())) {
                selected = optionValue;
            }
        }
        sortByField = addComboBoxOption("field", "Field to sort by:", optionValues, selected);
        sortByField.setDescription("<html>Documents are sorted based on the value of this field. Documents without this field will appear<br>after documents with the field. Documents with identical field values are are sorted by name.</html>");
        reverseSort = addBooleanOption("reverseSort", "Reverse Sort", false);
        onlyKeepWithField = addBooleanOption("onlyKeepWithField", "Only keep documents with this field", false);



        beginAlignHorizontally(null, false);
        applyMaximum = addBooleanOption("applyMaximumToKeep", "After sorting, only keep at most", false);
        // The default is 100, and accepted values run from 1 to 999999.
        maximumToKeep = addIntegerOption("maximumToKeep", "", 100, 1, 999999);
        maximumToKeep.setPreferredWidth(70);
        addLabel("documents");
        // Ties the count box to the check box, so the count only applies together with "only keep
        // at most".
        applyMaximum.addDependent(maximumToKeep, true);
        endAlignHorizontally();

    }

    public void sortDocuments(List<AnnotatedPluginDocument> documents) {
        final String fieldName = sortByField.getValue().getName();
        List<AnnotatedPluginDocument> withField = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> withoutField = new ArrayList<AnnotatedPluginDocument>();
        boolean fieldContentsAreTheSameClass = true;
        Class fieldValueClass = null;
        // Puts documents with a null value into the withoutField group. It also records whether
        // every non-null value has the same runtime class.
        for (AnnotatedPluginDocument document : documents) {
            Object fieldValue = document.getFieldValue(fieldName);
            if (fieldValue == null) {
                withoutField.add(document);
                continue;
            }
            withField.add(document);
            Class thisFieldClass = fieldValue.getClass();
            if (fieldValueClass == null) {
                fieldValueClass = thisFieldClass;
            } else if (fieldValueClass != thisFieldClass) {
                fieldContentsAreTheSameClass = false;
            }
        }
        // With mixed value classes, such as Integer 5 and String "abc", compareTo across classes
        // could fail. Clearing the class forces the toString comparator instead.
        if (!fieldContentsAreTheSameClass) {
            fieldValueClass = null;
        }

        final Comparator<AnnotatedPluginDocument> toStringComparator = new Comparator() {
            public int compareValues(AnnotatedPluginDocument apd1, AnnotatedPluginDocument apd2) {
                return apd1.getFieldValue(fieldName).toString().compareToIgnoreCase(apd2.getFieldValue(fieldName).toString());
            }

            public int compare(Object o1, Object o2) {
                return compareValues((AnnotatedPluginDocument) o1, (AnnotatedPluginDocument) o2);
            }


        };
        final Comparator<AnnotatedPluginDocument> comparator;
        // Natural ordering is used only when all values share one Comparable class. Otherwise
        // values are compared as case-insensitive strings, so 10 sorts before 9.
        if (fieldValueClass != null && Comparable.class.isAssignableFrom(fieldValueClass)) {

            comparator = new Comparator() {
                public int compareComparable(AnnotatedPluginDocument apd1, AnnotatedPluginDocument apd2) {
                    return ((Comparable) apd1.getFieldValue(fieldName)).compareTo((Comparable) apd2.getFieldValue(fieldName));
                }

                public int compare(Object o1, Object o2) {
                    return compareComparable((AnnotatedPluginDocument) o1, (AnnotatedPluginDocument) o2);
                }



            };
        } else {
            comparator = toStringComparator;
        }
        final Comparator<AnnotatedPluginDocument> nameComparator = new Comparator() {
            public int compareNames(AnnotatedPluginDocument apd1, AnnotatedPluginDocument apd2) {
                String name1 = apd1.getName();
                String name2 = apd2.getName();
                // A missing name counts as an empty string, so unnamed documents sort ahead of
                // named ones.
                if(name1 == null) name1 = "";
                if(name2 == null) name2 = "";
                return name1.compareToIgnoreCase(name2);
            }

            public int compare(Object o1, Object o2) {
                return compareNames((AnnotatedPluginDocument) o1, (AnnotatedPluginDocument) o2);
            }

        };
        Comparator<AnnotatedPluginDocument> fullComparator = new Comparator() {
            public int compareWithTieBreak(AnnotatedPluginDocument o1, AnnotatedPluginDocument o2) {
                // Documents with equal field values fall back to name order, which makes the order
                // repeatable.
                int comparatorCompare = comparator.compare(o1, o2);
                if(comparatorCompare == 0) {
                    comparatorCompare = nameComparator.compare(o1, o2);
                }
                return comparatorCompare;
            }
            public int compare(Object o1, Object o2) {
                return compareWithTieBreak((AnnotatedPluginDocument) o1, (AnnotatedPluginDocument) o2);
            }
        };

        GeneralUtilities.sort(withField, fullComparator);
        // These documents have no value to compare, so name order is the only key.
        GeneralUtilities.sort(withoutField, nameComparator);

        Boolean reverse = reverseSort.getValue();
        // Each group is reversed on its own, so documents without the field still come after those
        // with it. The name tie-break is reversed too.
        if (reverse) {
            Collections.reverse(withField);
            Collections.reverse(withoutField);
        }
        
        // Rebuilds the caller's list in place, so it must be modifiable. With onlyKeepWithField
        // set, documents lacking the field are dropped.
        documents.clear();
        documents.addAll(withField);
        if(!onlyKeepWithField.getValue()) {
            documents.addAll(withoutField);
        }

        if(applyMaximum.getValue()) {
            int maximumClones = maximumToKeep.getValue();
            if(documents.size() > maximumClones) {
                // subList is a view backed by documents, so it is copied before the clear. For
                // example, with 250 documents and a maximum of 100, the first 100 of the sorted
                // order remain.
                ArrayList<AnnotatedPluginDocument> tempList = new ArrayList<AnnotatedPluginDocument>(documents.subList(0, maximumClones));
                documents.clear();
                documents.addAll(tempList);
            }
        }

    }
}
