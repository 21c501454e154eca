/*
 * Registers a chromatogram plugin made of an importer that recognises ABI and SCF files by their
 * leading characters, two exporters that write one ABI or SCF document to a file, and a
 * chromatogram document type. Each imported document goes through checkChromatogramValidity. If
 * the check throws, resolveInvalid offers a radio-option dialog with three choices: keep the
 * sequence only, sort the site positions, or sort positions together with residues and qualities.
 * The repaired document, or a plain sequence built from it, goes to the import callback. A file
 * whose leading characters match no known marker adds nothing and raises no error.
 */
package com.nordedex.plugins.abi;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class ChromatographPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Chromatogram importer and viewer";
    }

    public String getDescription() {
        return "Imports Chromatogram documents";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new DocumentFileImporter() {

                    public final String getFileTypeDescription() {
                        return "Chromatogram";
                    }


                    public String[] getPermissibleExtensions() {
                        return new String[]{
                                ".ab",
                                ".abi",
                                ".ab1",
                                ".scf",
                        };
                    }

                    public final AutoDetectStatus tentativeAutoDetect(File f, String firstFourHundredCharacters) {
                        // Autodetection looks only at the start of the text: ABIF or .scf there
                        // means accept, and anything else means reject.
                        if(!(firstFourHundredCharacters.startsWith("ABIF") || firstFourHundredCharacters.startsWith(".scf"))){
                            return AutoDetectStatus.REJECT_FILE;
                        }
                        return AutoDetectStatus.ACCEPT_FILE;
                    }

                    public final void importDocuments(File f, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
                        FileReader inputReader = new FileReader(f);
                        char[] fourChars = new char[4];
                        // The first four characters choose the format, and the reader is left
                        // positioned after them.
                        int read = inputReader.read(fourChars, 0, fourChars.length);
                        assert read == 4;
                        String firstFourChars = new String(fourChars, 0, read);
                        PluginDocument doc = null;

                        if (firstFourChars.equals("ABIF")) {
                            doc = new ABIPluginDocument(f, 0);
                        } else if (firstFourChars.equals(".scf")) {
                            doc = new SCFPluginDocument(f);
                        } else {
                            // see if an ABIF header follows a 128 byte prefix

                            char[] buf = new char[128];
                            // The reader is already 4 characters in, so buf covers file characters
                            // 4 to 131 and its last four (indices 124 to 127) are file characters
                            // 128 to 131, where ABIF sits after a 128-character prefix.
                            int read2 = inputReader.read(buf,0, buf.length);
                            if(read2 == 128 && new String(buf, 128 - 4, 4).equals("ABIF")){
                                // ABIF is there
                                doc = new ABIPluginDocument(f, 128);
                            }
                        }
                        if(doc != null) {
                            try {
                                // Any exception from the check, not only a specific one, sends the
                                // document to the repair dialog.
                                DefaultNucleotideGraphSequence.checkChromatogramValidity((NucleotideGraphSequenceDocument) doc);
                            } catch (Exception e) {
                                // The result can be a different object, such as a plain
                                // DefaultNucleotideSequence without graph data.
                                doc = resolveInvalidDocument(ChromatographPlugin.this, ((NucleotideGraphSequenceDocument) doc));//pops up for user to fix broken info in their chromatogram
                            }
                            if(doc != null){
                                callback.addDocument(doc);

                            }
                        }
                        

                    }
                }
        };
    }

    @SuppressWarnings("unchecked")
    private NucleotideSequenceDocument resolveInvalid(final NucleotideGraphSequenceDocument doc){
        // These two names are compared against the chosen option's name; the third option's name
        // is never compared and is reached through the final else branch.
        final String SEQUENCE_ONLY = "SEQUENCE_ONLY";
        final String REORDER_POSITIONS_ONLY = "REORDER_POSITIONS_ONLY";
        Options.OptionValue[] optionValues = new Options.OptionValue[]{
                new Options.OptionValue(SEQUENCE_ONLY, "Import sequence information only"),
                new Options.OptionValue(REORDER_POSITIONS_ONLY, "Reorder the base positions but leave the sequence intact"),
                new Options.OptionValue("REORDER_POSITIONS_AND RESIDUES", "Reorder the base positions and corresponding residues")
        };
        final Options options = new Options(ChromatographPlugin.class);
        final String makeInvalidValidOption = "MAKE_VALID";
        // The first option, sequence only, is preselected.
        options.addRadioOption(makeInvalidValidOption,"", optionValues, optionValues[0], Options.Alignment.VERTICAL_ALIGN );

        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(GuiUtils.getMainFrame(), Dialogs.a, "Invalid Chromatogram Information", 3);
        final AtomicBoolean pressedOks = new AtomicBoolean(false);
        try {
            // invokeAndWait builds and shows the panel on the Swing event thread and blocks this
            // import thread until run returns.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JPanel panel = new GPanel();
                    panel.setLayout(new BorderLayout());
                    panel.add(new GLabel("This file contains invalid chromatogram information.\nHow do you want to proceed?", false), BorderLayout.NORTH);
                    panel.add(options.getPanel());
                    Dialogs.a(dialogOptions, panel);
                    // Set only if run gets past the Dialogs.a call; an exception in run (reported
                    // as InvocationTargetException) or an interrupt leaves it false and leads to
                    // the sequence-only fallback.
                    pressedOks.set(true);
                }
            });
        } catch (InterruptedException ignore) {
        } catch (InvocationTargetException ignore) {
        }
        if (!pressedOks.get()) {
            //they hit cancel.  Assume they want to import the sequence only
            Dialogs.a(GuiUtils.getMainFrame(), "This file contains invalid chromatogram information.  Sequence information only will be imported.", "Invalid Chromatogram", 2);
            // The fallback keeps the name, description and sequence string, but gets the current
            // time as its date and no graph data.
            return new DefaultNucleotideSequence(doc.getName(), doc.getDescription(), doc.getSequenceString(), new Date());
        }
        String makeValidChoice = ((Options.OptionValue)options.getValue(makeInvalidValidOption)).getName();
        if(SEQUENCE_ONLY.equals(makeValidChoice)){
            return new DefaultNucleotideSequence(doc.getName(), doc.getDescription(), doc.getSequenceString(), new Date());
        }
        else if(REORDER_POSITIONS_ONLY.equals(makeValidChoice)){
            int[] graphPositions = doc.getGraphSitePositions();
            // Sorts the returned array in place and stores it through the setter, leaving residues
            // where they were: positions [10, 30, 20] become [10, 20, 30] while the sequence is
            // unchanged.
            Arrays.sort(graphPositions);
            // The concrete type chooses the setter, and anything that is not an ABIPluginDocument
            // is cast to SCFPluginDocument.
            if(doc instanceof ABIPluginDocument){
                ((ABIPluginDocument) doc).setGraphSitePositions(graphPositions);
            }else{
                ((SCFPluginDocument) doc).setGraphSitePositions(graphPositions);
            }

            return doc;
        }
        else{
            List<ChromatographPlugin$ResidueInfo> residueInfos = new ArrayList<ChromatographPlugin$ResidueInfo>();
            String sequence = doc.getSequenceString();
            int[] graphPositions = doc.getGraphSitePositions();
            int[] qualities = doc.getGraphQualities();
            // The position and quality arrays must be at least as long as the sequence, since they
            // are indexed by each residue index.
            for(int i = 0; i < sequence.length(); i++){
                residueInfos.add(new ChromatographPlugin$ResidueInfo(this, sequence.charAt(i), graphPositions[i], qualities[i]));
            }
            // Example: "ACG" with positions [10, 30, 20] and qualities [40, 35, 20] sorts to A@10,
            // G@20, C@30, giving "AGC", [10, 20, 30] and [40, 20, 35].
            Collections.sort(residueInfos);
            StringBuilder newSequence = new StringBuilder();
            for(int i = 0; i < sequence.length(); i++){
                ChromatographPlugin$ResidueInfo residueInfo = residueInfos.get(i);
                newSequence.append(ChromatographPlugin$ResidueInfo.getResidue(residueInfo));
                // The sorted values are written back into the same arrays read from doc before
                // they are passed to the setters.
                graphPositions[i] = ChromatographPlugin$ResidueInfo.getSitePosition(residueInfo);
                qualities[i] = ChromatographPlugin$ResidueInfo.getQuality(residueInfo);
            }
            String hopefullyValidSequence = newSequence.toString();

            if(doc instanceof ABIPluginDocument){
                ((ABIPluginDocument) doc).setGraphSitePositions(graphPositions);
                ((ABIPluginDocument) doc).setGraphQualities(qualities);
                ((ABIPluginDocument) doc).setSequenceStringAndAnnotations(hopefullyValidSequence, doc.getSequenceAnnotations());
            }else{

                ((SCFPluginDocument) doc).setGraphSitePositions(graphPositions);
                ((SCFPluginDocument) doc).setGraphQualities(qualities);
                ((SCFPluginDocument) doc).setSequenceStringAndAnnotations(hopefullyValidSequence, doc.getSequenceAnnotations());//maybe better to make the seqs EditableNucleotideGraphSequenceDocuments
            }

            return doc;
        }
    }

    /**
     * Built once per plugin instance and returned as-is by getDocumentFileExporters.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
         new DocumentFileExporter() {
             private final DocumentSelectionSignature[] selectionSignatures = {new DocumentSelectionSignature(ABIPluginDocument.class, 1, 1)};

             public String getFileTypeDescription() {
                 return "ABI";
             }

             public String getDefaultExtension() {
                 return ".ab";
             }

             public DocumentSelectionSignature[] getSelectionSignatures() {
                 return selectionSignatures;
             }

             public void export(File saveFile, PluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
                 // Only the first selected document is written, and ABIPluginDocument.export
                 // throws an IOException if its sequence was overridden.
                 ABIPluginDocument dt = (ABIPluginDocument)annotatedDocuments[0];
                 dt.export(new FileOutputStream(saveFile));
             }
         },
          new DocumentFileExporter() {
              private final DocumentSelectionSignature[] selectionSignatures = {new DocumentSelectionSignature(SCFPluginDocument.class, 1, 1)};

              public String getFileTypeDescription() {
                  return "SCF";
              }

              public String getDefaultExtension() {
                  return ".scf";
              }

              public DocumentSelectionSignature[] getSelectionSignatures() {
                  return selectionSignatures;
              }

              public void export(File saveFile, PluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
                  SCFPluginDocument dt = (SCFPluginDocument)annotatedDocuments[0];
                  dt.a(new FileOutputStream(saveFile));
              }
          }
    };

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType(
                        "Chromatogram",
                        ChromatogramDocument.class,
                        GuiUtils.getIcons("chromatogram32.png")
                )
        };
    }

    /**
     * Delegates to p.resolveInvalid; the importer passes ChromatographPlugin.this as p.
     */
    public static NucleotideSequenceDocument resolveInvalidDocument(ChromatographPlugin p, NucleotideGraphSequenceDocument doc){
        return p.resolveInvalid(doc);
    }
}
