package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SnapGeneImporterPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static void chunk(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(type);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(data);
    }

    private static void chunk(ByteArrayOutputStream out, int type, String text) {
        chunk(out, type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Header chunk and a circular nucleotide sequence chunk. */
    private static ByteArrayOutputStream dnaFile(String residues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, 0x09, new byte[]{'S', 'n', 'a', 'p', 'G', 'e', 'n', 'e', 0, 1, 0, 0x0f, 0, 0x13});
        chunk(out, 0x00, "\u0001" + residues);
        return out;
    }

    private List<AnnotatedPluginDocument> importWithOptions(String fileName, byte[] contents) throws Exception {
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents);
        DocumentFileImporter importer = new SnapGeneImporterPlugin().getDocumentFileImporters()[0];
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE,
                importer.tentativeAutoDetect(file, new String(contents, 0, 13, StandardCharsets.ISO_8859_1)));
        Options options = importer.getOptions(Collections.singletonList(file), ProgressListener.EMPTY);
        final List<AnnotatedPluginDocument> documents = new ArrayList<>();
        importer.importDocuments(options, file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                fail("documents are handed over annotated");
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument);
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    @Test
    public void dnaFileBecomesSequenceWithFeaturesPrimersAndNotes() throws Exception {
        ByteArrayOutputStream out = dnaFile("ACGTACGTACGTGAATTCAA");
        chunk(out, 0x0a, "<Features><Feature name=\"xyz\" type=\"gene\" directionality=\"1\"><Segment range=\"1-6\" type=\"standard\"/></Feature></Features>");
        chunk(out, 0x05, "<Primers><Primer name=\"p1\" sequence=\"ttACGTAC\"><bindingSite location=\"0-5\" boundStrand=\"0\" meltingTemperature=\"40\"/></Primer></Primers>");
        chunk(out, 0x06, "<Notes><Description>a test plasmid</Description><UUID>abc-1</UUID></Notes>");
        List<AnnotatedPluginDocument> documents = importWithOptions("pTest.dna", out.toByteArray());

        assertEquals(1, documents.size());
        assertEquals("a test plasmid", documents.get(0).getFieldValue(DocumentField.DESCRIPTION_FIELD));
        assertEquals("abc-1", documents.get(0).getDocumentNotes(false).getNote("snapGeneNotes").getFieldValue("UUID"));
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) documents.get(0).getDocument();
        assertEquals("pTest", sequence.getName());
        assertEquals("ACGTACGTACGTGAATTCAA", sequence.getSequenceString());
        assertTrue(sequence.isCircular());
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        assertEquals(2, annotations.size());
        assertEquals("gene", annotations.get(0).getType());
        assertEquals(6, annotations.get(0).getInterval().getMaximumIndex());
        SequenceAnnotation primer = annotations.get(1);
        assertEquals("primer_bind", primer.getType());
        assertEquals(1, primer.getInterval().getMinimumIndex());
        assertEquals("ACGTAC", primer.getQualifierValue("Binding Region"));
        assertEquals("TT", primer.getQualifierValue("Extension"));
    }

    @Test
    public void enzymeSetIsImportedAndItsSitesAnnotated() throws Exception {
        EnzymeSet known = new EnzymeSet("known", Collections.singletonList(RestrictionEnzyme.forNameAndRebaseDescriptor("EcoRI", "G^AATTC")));
        EnzymeSet.setAllEnzymes(known);
        ByteArrayOutputStream out = dnaFile("ACGTACGTACGTGAATTCAA");
        chunk(out, 0x0e, "<EnzymeSets><CustomEnzymeSet name=\"Mine\" enzymeNames=\"EcoRI NoSuchEnzyme\"/></EnzymeSets>");
        List<AnnotatedPluginDocument> documents;
        try {
            documents = importWithOptions("pCut.dna", out.toByteArray());
        } finally {
            EnzymeSet.setAllEnzymes(new EnzymeSet("All enzymes"));
        }

        assertEquals(2, documents.size());
        SequenceAnnotation site = ((SequenceDocument) documents.get(0).getDocument()).getSequenceAnnotations().get(0);
        assertEquals(SequenceAnnotation.TYPE_RESTRICTION_SITE, site.getType());
        assertEquals("EcoRI", site.getName());
        assertEquals(13, site.getInterval().getMinimumIndex());
        assertEquals(18, site.getInterval().getMaximumIndex());
        EnzymeSetDocument set = (EnzymeSetDocument) documents.get(1).getDocument();
        assertEquals("Mine", set.getName());
        assertEquals(1, set.enzymes().size());
    }

    @Test
    public void truncatedSequenceChunkIsRejected() throws Exception {
        ByteArrayOutputStream out = dnaFile("ACGT");
        out.write(0x0a);
        out.writeBytes(ByteBuffer.allocate(4).putInt(500).array());
        out.writeBytes("<Features>".getBytes(StandardCharsets.UTF_8));
        try {
            importWithOptions("broken.dna", out.toByteArray());
            fail("a truncated file must not import");
        } catch (DocumentImportException e) {
            assertEquals("File appears truncated", e.getMessage());
        }
    }
}
