/*
 * Fetches data from a fixed UCSC DAS server for the hg17 assembly and prints it to standard
 * output. main first pins the JAXP SAX parser implementation and then runs the types listing. Each
 * print method builds its own jDAS client, fetches from dasUrl and keeps only the first segment or
 * sequence in the reply. Features and types are grouped in a Guava ListMultimap, keyed by group id
 * or category, before printing one line per key.
 */
package unnamed;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.biodas.jdas.client.FeaturesClient;
import org.biodas.jdas.client.SequenceClient;
import org.biodas.jdas.client.TypesClient;
import org.biodas.jdas.exceptions.DASClientException;
import org.biodas.jdas.schema.features.FEATURE;
import org.biodas.jdas.schema.features.GROUP;
import org.biodas.jdas.schema.features.SEGMENT;
import org.biodas.jdas.schema.sequence.SEQUENCE;
import org.biodas.jdas.schema.types.TYPE;

/**
 * Demo client for retrieval of the DAS Types/sequence/features.
 */
public class DasClientDemo {
    private static final String dasUrl = "http://genome.ucsc.edu/cgi-bin/das/hg17";

    public static void main(String[] args) throws Exception {
        // The property is read when SAXParserFactory.newInstance is called, so it must be set
        // before any client parses XML.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        
          printTypes();
    }
            
    private static void printSequence() throws DASClientException {
        System.out.println("\n\nSequenceClient");
        // DAS segment syntax reference:start,stop, here bases 1 to 100 of reference 1.
        String segment = "1:1,100";
        SequenceClient sc = new SequenceClient();
        List<String> querys = new ArrayList<String>();
        querys.add(segment);

        // Only the first returned sequence is used; get(0) throws IndexOutOfBoundsException if the
        // reply holds none.
        SEQUENCE seq = sc.fetchData(dasUrl, querys).getSequence().get(0);
        System.out.println("SEQUENCE INFORMATION");
        System.out.println("id: " + seq.getId());
        System.out.println("start: " + seq.getStart().toString());
        System.out.println("stop: " + seq.getStop().toString());
        System.out.println("content: " + seq.getContent());
    }
    private static void printFeatures() throws DASClientException {
        System.out.println("\n\nFeaturesClient");
        String segmentid = "1:1,10";
        FeaturesClient fc = new FeaturesClient();
        List<String> querys2 = new ArrayList<String>();
        querys2.add(segmentid);

        System.out.println("ID | LABEL | TYPE CV ID | METHOD CV ID |START | END");
        SEGMENT segment = fc.fetchData(dasUrl, querys2).getGFF().getSegments().get(0);
        ListMultimap<String, FEATURE> groupToFeature = ArrayListMultimap.create();
        for (FEATURE f : segment.getFEATURE()) {
            List<GROUP> groups = f.getGROUP();
            // The assertion is checked only with -ea; a feature with several groups is filed under
            // each group id, and one with no group is not printed.
            assert groups.size() == 1;
            for (GROUP g2 : groups) {
                groupToFeature.put(g2.getId(), f);
            }
        }
        for (Map.Entry<String, Collection<FEATURE>> group2 : groupToFeature.asMap().entrySet()) {
            System.out.print(group2.getKey() + " || ");
            String label = null;
            for (FEATURE feature : group2.getValue()) {
                // The first feature's label becomes the reference, and later features in the same
                // group are compared against it only when assertions are on.
                if (label == null) {
                    label = feature.getLabel();
                } else {
                    assert label.equals(feature.getLabel());
                }
                // All features of a group print on one line, separated by "||", in the order the
                // server returned them.
                System.out.print(feature.getId() + " | " + feature.getLabel() + " | " + feature.getSTART() + " | " + feature.getEND() + " || ");
            }
            System.out.println();
        }
    }

    private static void printTypes() throws DASClientException {
        System.out.println("\n\nTypesClient");
        TypesClient tc = new TypesClient();

        System.out.println("ID | CATEGORY | CVID | DESCRIPTION");
        // TYPE = root.gff.segments[*].TYPE[*]
        List<TYPE> types = tc.fetchData(dasUrl).getGff().getSegments().get(0).getTYPE();
        ListMultimap<String, TYPE> categoryToTypes = ArrayListMultimap.create();
        for (TYPE type : types) {
            // ArrayListMultimap accepts a null key, so types without a category are grouped
            // together and print as "null".
            categoryToTypes.put(type.getCategory(), type);
        }

        // Category order follows the multimap's hash-based key order rather than server order,
        // while ids within a category keep the order they were fetched in.
        for (Map.Entry<String, Collection<TYPE>> category : categoryToTypes.asMap().entrySet()) {
            System.out.print(category.getKey() + " || ");
            for (TYPE type : category.getValue()) {
                System.out.print(type.getId() + " | ");
            }
            System.out.println();
        }
    }

}
