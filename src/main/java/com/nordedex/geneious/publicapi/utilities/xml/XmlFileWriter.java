package com.nordedex.geneious.publicapi.utilities.xml;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

    /**
     * Extension of {@link org.jdom.output.XMLOutputter} to allow manual outputting of an xml stream for a collection of {@link org.jdom.Element} objects
     * at a time, written to a file that is either plain, gzipped or a zip with a single entry,
     * through a BufferedWriter.
     */
    class XmlFileWriter extends XMLOutputter {
        private OutputStream outputStream;
        private Writer writer;
        private Format format;
        private final File file;
        private boolean zipped;
        private final String rootName;
        private final String rootAttributes;

        /**
         * rootAttributes is inserted verbatim right after the name, so it needs its own leading
         * space when it is not empty.
         */
        public XmlFileWriter(File file, boolean zipped, String rootName, String rootAttributes) throws IOException {
            this.file = file;
            this.zipped = zipped;
            this.rootName = rootName;
            this.rootAttributes = rootAttributes;
            open();
        }

        /**
         * opens the file, writing the xml declaration and the start tag
         * &lt;rootName rootAttributes&gt;;
         * the end tag is written when close() is called
         * @throws IOException if the file cannot be opened or written
         */
        private void open() throws IOException {
            try {
                outputStream = new FileOutputStream(file);
                if (zipped) {
                    String entryName = file.getName();
                    // A ".gz" name produces plain gzip. Any other name produces a zip with one
                    // entry named after the file with ".zip" removed.
                    if (entryName.toLowerCase().endsWith(".gz")) {
                        outputStream = new GZIPOutputStream(outputStream);
                    } else {
                        if (entryName.toLowerCase().endsWith(".zip")) {
                            entryName = entryName.substring(0, entryName.length() - ".zip".length());
                        }
                        ZipOutputStream zis = new ZipOutputStream(outputStream);
                        zis.putNextEntry(new ZipEntry(entryName));
                        outputStream = zis;
                    }
                }

                // uses the encoding of JDOM's pretty format
                format = Format.getPrettyFormat();
                // The same encoding is used for the writer and for the declaration, so the file is
                // read back correctly.
                String encoding = format.getEncoding();
                writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(outputStream), encoding));
                setFormat(format);
                printDeclaration(writer, null, encoding);
                writer.write("<" + rootName + rootAttributes + ">");
                writer.write(format.getLineSeparator());
            } catch(IOException e) {
                // Closes the partly built stream chain if a later setup step throws.
                if (outputStream != null) {
                    outputStream.close();
                }
                throw e;
            }
        }

        /**
         * Each element is written as it arrives, followed by a separator, so the whole collection
         * never has to be in memory.
         */
        public void output(Element element) throws IOException {
            super.output(element, writer);
            writer.write(format.getLineSeparator());
        }

        public void close() throws IOException {
            // Must be called exactly once after the last output. Without it the root is never
            // closed and the zip entry is left unfinished.
            writer.write("</" + rootName + ">");
            writer.flush();
            outputStream.close();
        }

    }
