/*
 * Builds JDOM documents with the Piccolo SAX parser, validation off, and installs a FastSaxHandler
 * that is given the expected input size. Each build overload stores that size before delegating to
 * SAXBuilder, which calls createContentHandler during the build. After a successful parse, a tiny
 * document is parsed to reset the parser. Static counters add up parse time, total time and build
 * count across all instances, and getTotalBuildTimes reports them.
 */
package com.nordedex.geneious.publicapi.utilities.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.JDOMFactory;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;

/**
 * A SAXBuilder that uses FastSaxHandler as its content handler.
 */
public class FastSaxBuilder extends SAXBuilder {
    private JDOMFactory jdomFactory = new DefaultJDOMFactory();
    private long inputSize;

    private static long parseMillis = 0;
    private static long totalMillis = 0;
    private static long buildCount = 0;

    public FastSaxBuilder() {
        super("com.bluecast.xml.Piccolo", false);
    }

    protected SAXHandler createContentHandler() {
        // The handler is created inside super.build, so it sees whatever inputSize the calling
        // overload set just before.
        FastSaxHandler handler = new FastSaxHandler(jdomFactory, inputSize);
        handler.setIgnoreBoundaryWhitespaceWithSiblings(true);
        return handler;
    }

    public Document build(InputStream inputStream, long inputSize) throws JDOMException, IOException {
        this.inputSize = inputSize;
        Document doc = null;
        long t0 = System.currentTimeMillis();
        try {
            doc = super.build(inputStream);
        } finally {
            // parseMillis covers only the real parse; totalMillis below also includes the reset
            // parse, e.g. a 40 ms parse plus a 2 ms reset adds 40 and 42.
            parseMillis += System.currentTimeMillis() - t0;
            // Parse a small empty doc to reset any state left in the XML parser
            if (doc != null) {
                parseEmptyDocument();
            }
            totalMillis += System.currentTimeMillis() - t0;
            // Runs in the finally block, so builds that threw are counted too.
            buildCount++;
        }
        return doc;
    }

    public Document build(Reader reader, long inputSize) throws JDOMException, IOException {
        this.inputSize = inputSize;
        Document doc = null;
        long t0 = System.currentTimeMillis();
        try {
            doc = super.build(reader);
        } finally {
            parseMillis += System.currentTimeMillis() - t0;
            // Parse a small empty doc to reset any state left in the XML parser
            if (doc != null) {
                parseEmptyDocument();
            }
            totalMillis += System.currentTimeMillis() - t0;
            buildCount++;
        }
        return doc;
    }

    @Override
    public Document build(File file) throws JDOMException, IOException {
        // File.length gives the byte size, or 0 if the file does not exist.
        this.inputSize = file.length();
        Document doc = null;
        long t0 = System.currentTimeMillis();
        try {
            doc = super.build(file);
        } finally {
            parseMillis += System.currentTimeMillis() - t0;
            // Parse a small empty doc to reset any state left in the XML parser
            if (doc != null) {
                parseEmptyDocument();
            }
            totalMillis += System.currentTimeMillis() - t0;
            buildCount++;
        }
        return doc;
    }

    private void parseEmptyDocument() throws JDOMException, IOException {
        String emptyString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><clear/>";
        // Calls SAXBuilder's own build, so none of the timing counters change and inputSize keeps
        // the previous build's value.
        super.build(new StringReader(emptyString));
    }

    public static String getTotalBuildTimes() {
        // The %,d format groups digits, e.g. "SAX build time = 1,200/1,350 millis, count=15".
        return String.format("SAX build time = %,d/%,d millis, count=%,d", parseMillis, totalMillis, buildCount);
    }
}
