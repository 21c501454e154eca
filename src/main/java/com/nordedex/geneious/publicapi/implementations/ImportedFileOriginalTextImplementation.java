/*
 * Keeps the original text of an imported file with its format name and a block ordinal, and can
 * re-parse that text later into trees or aligned sequences with the format's importer. The state
 * is immutable and round-trips through an OriginalSource XML element: addTo writes format, ordinal
 * and text children and get reads them back. setImplementation registers a factory so
 * ImportedFileOriginalText.Factory creates these holders from either raw values or XML.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.ClustalDocumentImporter;
import com.nordedex.importers.NewickDocumentImporter;
import com.nordedex.importers.PileUpDocumentImporter;
import com.nordedex.importers.RSFDocumentImporter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ImportedFileOriginalTextImplementation implements ImportedFileOriginalText {
        public final static String NEXUS_FORMAT = "nexus";
        public final static String NEWICK_FORMAT = "newick";
        public final static String CLUSTAL_FORMAT = "clustal";
        public final static String PILEUP_FORMAT = "pileup";
        public final static String RSF_FORMAT = "rsf";

        /**
         * Compared case-sensitively against the constants above; a format matching none of them
         * yields no trees, no alignments and no callback.
         */
        private final String sourceFormat;
        private final String sourceText;
        /**
         * Picks which block of a Nexus text to read; the other formats ignore it.
         */
        private final int ordinalNumber;

        public ImportedFileOriginalTextImplementation(String format, String text, int ordinalNumber) {
            this.sourceText = text;
            this.sourceFormat = format;
            this.ordinalNumber = ordinalNumber;
        }

        /**
         * Reads the children written by addTo; a missing or non-numeric ordinal throws
         * NumberFormatException.
         */
        private ImportedFileOriginalTextImplementation(Element xml) {
            this.sourceFormat = xml.getChildText("format");
            this.ordinalNumber = new Integer(xml.getChildText("ordinal"));
            this.sourceText = xml.getChildText("text");
        }

        /**
         * Returns null when the element has no OriginalSource child, and Factory.create(Element)
         * passes that null on.
         */
        public static ImportedFileOriginalTextImplementation get(Element xml) {
            Element childTag = xml.getChild("OriginalSource");
            if(childTag != null) {
                return new ImportedFileOriginalTextImplementation(childTag);
            } else {
                return null;
            }
        }

        /**
         * Child order is format, ordinal, text; the ordinal is written in decimal, so 3 becomes
         * the text 3 that the XML constructor parses back.
         */
        public void addTo(Element xml) {
            Element tag = new Element("OriginalSource");
            tag.addContent(new Element("format").setText(sourceFormat));
            tag.addContent(new Element("ordinal").setText(""+ordinalNumber));
            tag.addContent(new Element("text").setText(sourceText));
            xml.addContent(tag);
        }

        public static void setImplementation() {
            // The anonymous factory maps raw values to the public constructor and XML to get.
            Factory.setImplementation(new Factory.FactoryImplementation() {
                public ImportedFileOriginalText create(String format, String text, int ordinalNumber) {
                    return new ImportedFileOriginalTextImplementation(format, text, ordinalNumber);
                }

                public ImportedFileOriginalText create(Element xml) {
                    return ImportedFileOriginalTextImplementation.get(xml);
                }
            });
        }

        /**
         * Nexus text is read through a callback wanting trees only and returns whatever list it
         * received, or null if setTrees was never called; Newick text gives the parsed trees in a
         * fresh list; any other format gives null.
         */
        public List getTrees() throws DocumentImportException {
            if(sourceFormat.equals(NEXUS_FORMAT)) {
                final List[] trees = { null }; // hack so that inner class can set return value
                NexusDocumentImporter.getBlock(sourceText, ordinalNumber, new ImportedFileOriginalText.BlockReaderCallback() {
                    public boolean wantTrees() {
                        return true;
                    }

                    public boolean wantAlign() {
                        return false;
                    }

                    public void setTrees(List trees2) {
                        trees[0] = trees2;
                    }

                    public void setAlignedSequences(List ss) {
                    }
                });
                return trees[0];
            } else if(sourceFormat.equals(NEWICK_FORMAT)) {
                // Capacity 1 is only an initial size; the list grows as needed.
                List list = new ArrayList(1);
                list.addAll(NewickDocumentImporter.parseNewick(sourceText));
                return list;
            } else {
                return null;
            }
        }
        /**
         * Only Nexus text is parsed here, returning the list passed to setAlignedSequences or
         * null; Clustal, PileUp and RSF alignments are reachable only through get.
         */
        public List getAlignments() throws DocumentImportException {
            if(sourceFormat.equals(NEXUS_FORMAT)) {
                final List[] align = { null }; // hack so that inner class can set return value
                NexusDocumentImporter.getBlock(sourceText, ordinalNumber, new ImportedFileOriginalText.BlockReaderCallback() {
                    public boolean wantTrees() {
                        return false;
                    }

                    public boolean wantAlign() {
                        return true;
                    }

                    public void setTrees(List trees2) {
                    }

                    public void setAlignedSequences(List ss) {
                        align[0] = ss;
                    }
                });
                return align[0];
            } else {
                return null;
            }
        }
        /**
         * Nexus hands the caller's callback straight to the block reader; other formats deliver
         * only alignments and only when wantAlign is true, so trees never reach the callback this
         * way.
         */
        public void get(ImportedFileOriginalText.BlockReaderCallback callback) throws DocumentImportException {
            if(sourceFormat.equals(NEXUS_FORMAT)) {
                NexusDocumentImporter.getBlock(sourceText, ordinalNumber, callback);
            } else if(callback.wantAlign()){
                if(sourceFormat.equals(CLUSTAL_FORMAT)) {
                    // A DocumentImportException in any of these branches trips the assertion when
                    // assertions are enabled; otherwise it is swallowed and the callback receives
                    // nothing.
                    try {
                        List ss = ClustalDocumentImporter.getAlignmentSequences(sourceText);
                        callback.setAlignedSequences(ss);
                    } catch (DocumentImportException e) {
                        assert false :"bug"; // should never happen
                    }
                } else if(sourceFormat.equals(PILEUP_FORMAT)) {
                    try {
                        List ss = PileUpDocumentImporter.parse(sourceText);
                        callback.setAlignedSequences(ss);
                    } catch (DocumentImportException e) {
                        assert false :"bug"; // should never happen
                    }
                } else if(sourceFormat.equals(RSF_FORMAT)) {
                    try {
                        List ss = RSFDocumentImporter.getAlignmentSequences(sourceText);
                        callback.setAlignedSequences(ss);
                    } catch (DocumentImportException e) {
                        assert false :"bug"; // should never happen
                    }
                }
            }
        }

        public String getSourceText() {
            return sourceText;
        }

        public String getSourceFormat() {
            return sourceFormat;
        }

        public int getOrdinalNumber() {
            return ordinalNumber;
        }

        /**
         * Contract for block readers: wantTrees and wantAlign say which results to deliver, and
         * setTrees and setAlignedSequences receive them.
         */
        public interface BlockReaderCallback {
            public boolean wantTrees();
            public boolean wantAlign();
            public void setTrees(List trees);
            public void setAlignedSequences(List ss);
        }
    }
