/*
 * Reads the shared leading part of a Vector NTI record from one BufferedReader and hands the rest
 * to a subclass. read builds two objects from the reader, then collects organism, taxonomy and
 * custom fields into a map, calling d.a between steps. Because every step is given the same
 * reader, the call order fixes which part of the input each one sees. readDocument, implemented by
 * subclasses, receives everything gathered and produces the final document.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the organism, taxonomy and custom fields shared by Vector NTI records before delegating to subclasses.
 */
abstract class AbstractVectorNtiReader
{
    /**
     * Subclass hook called last by read, with the reader as read leaves it, the two objects built
     * at the start and the collected fields.
     */
    protected abstract AnnotatedPluginDocument readDocument(BufferedReader reader, f documentFactory, d base,
     Map<DocumentField, String> customFields) throws DocumentImportException, IOException;

    /**
     * The steps must stay in this order; moving or dropping one shifts what every later step reads
     * from the shared reader.
     */
    protected AnnotatedPluginDocument read(BufferedReader reader) throws IOException, DocumentImportException
    {
        f documentFactory = new f(reader);
        d base = new d(reader);

        com.nordedex.plugins.fileimportexport.vectorntiimporter.d.a(reader, 8);

        // Keys are only added for values that were actually found, so an absent organism or
        // taxonomy leaves no entry rather than a null.
        Map<DocumentField,String> customFields = new HashMap<DocumentField,String>();

        String organism = readOrganism(reader);
        if(organism != null)
        {
            customFields.put(DocumentField.ORGANISM_FIELD, organism);
        }

        com.nordedex.plugins.fileimportexport.vectorntiimporter.d.a(reader, 4);

        String taxonomy = readTaxonomy(reader);
        if(taxonomy != null)
        {
            customFields.put(DocumentField.TAXONOMY_FIELD, taxonomy);
        }

        com.nordedex.plugins.fileimportexport.vectorntiimporter.d.a(reader, 8);

        // Entries from readCustomFields go in after organism and taxonomy.
        customFields.putAll(readCustomFields(reader));

        return readDocument(reader, documentFactory, base, customFields);
    }

    /**
     * Passes its arguments straight to documentFactory.a, reordered as annotations before the
     * graph, and returns that result unchanged.
     */
    public static AnnotatedPluginDocument createDocument(f documentFactory,
                                                         NucleotideGraph nucleotideGraph, String name, List<SequenceAnnotation> annotations,
                                                         Map<DocumentField, String> customFields) throws DocumentImportException
    {
        return documentFactory.a(name, annotations,
                                     nucleotideGraph, customFields);
    }

    private static String readOrganism(BufferedReader reader) throws DocumentImportException, IOException
    {
        com.nordedex.plugins.fileimportexport.vectorntiimporter.a organismReader = new com.nordedex.plugins.fileimportexport.vectorntiimporter.a(reader);

        String organism = null;
        // The organism is read only when a_2(2) returns exactly 1; any other value leaves it null.
        if(organismReader.a_2(2) == 1)
        {
            organism = organismReader.a(3);
        }

        // Called in both branches, so it runs whether or not an organism was present.
        com.nordedex.plugins.fileimportexport.vectorntiimporter.d.a(reader, 1);
        return organism;
    }

    private static String readTaxonomy(BufferedReader reader) throws DocumentImportException, IOException
    {
        com.nordedex.plugins.fileimportexport.vectorntiimporter.a taxonomyReader = new com.nordedex.plugins.fileimportexport.vectorntiimporter.a(reader);

        String taxonomy = null;
        // A nonzero count n means n entries are read, starting at index 3.
        int taxonomyLength = taxonomyReader.a_2(2);

        if(taxonomyLength != 0)
        {
            StringBuilder taxonomyBuilder = new StringBuilder(taxonomyReader.a(3));
            // For n = 3 the entries at indices 3, 4 and 5 are joined as "x;y;z"; for n = 1 the
            // result is only the entry at index 3.
            for (int i = 1; i < taxonomyLength; i++) {
                taxonomyBuilder.append(";").append(taxonomyReader.a(3+i));
            }
            taxonomy = taxonomyBuilder.toString();
        }

        com.nordedex.plugins.fileimportexport.vectorntiimporter.d.a(reader, 1);
        return taxonomy;
    }

    private static Map<DocumentField, String> readCustomFields(BufferedReader reader) throws DocumentImportException, IOException
    {
        Map<DocumentField, String> customFields = new HashMap<DocumentField, String>();

        com.nordedex.plugins.fileimportexport.vectorntiimporter.a fieldsReader = new com.nordedex.plugins.fileimportexport.vectorntiimporter.a(reader);
        int uFieldCount = fieldsReader.a_2(2);
        // Any count other than 2 returns an empty map, though the trailing d.a call still runs.
        if (uFieldCount == 2)
        {
            String field1 = fieldsReader.a(3);
            // The regex matches a literal backslash followed by v, so "KEY\vvalue" splits into
            // "KEY" and "value".
            String[] splits = field1.split("\\\\v");
            // Both an exact two-part split and a key equal to the uppercased name are required;
            // otherwise this field is ignored.
            if (splits.length == 2 && splits[0].equals(com.nordedex.plugins.fileimportexport.vectorntiimporter.e.b.c().toUpperCase()))
            {
                customFields.put(com.nordedex.plugins.fileimportexport.vectorntiimporter.e.b.a(), splits[1]);
            }

            String field2 = fieldsReader.a(4);
            // Only when field2 equals the uppercased name is the value at index 5 read and stored.
            if (field2.equals(com.nordedex.plugins.fileimportexport.vectorntiimporter.e.a.c().toUpperCase()))
            {
                String mimeType = fieldsReader.a(5);
                customFields.put(com.nordedex.plugins.fileimportexport.vectorntiimporter.e.a.a(), mimeType);
            }
        }

        com.nordedex.plugins.fileimportexport.vectorntiimporter.d.a(reader, 1);

        return customFields;
    }
}
