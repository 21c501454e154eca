/*
 * Builds JDOM documents with the Piccolo SAX driver, without validation, and with a FastSAXHandler
 * sized by an expected input size. Each build override stores that size in a field before
 * delegating to SAXBuilder, because the content handler created during that build reads it. After
 * every build, whether it succeeds or not, a tiny throwaway document is parsed. Static counters
 * shared by all instances add up build time, build-plus-clear time and build count for
 * logTotalBuildTimes.
 */
package com.nordedex.saxbuilder;

import com.nordedex.geneious.common.logs.Logs;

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
 * SAXBuilder that uses the Piccolo parser and a {@link FastSAXHandler}, and keeps totals of build times.
 */
public class FastSaxBuilder extends SAXBuilder{
    private JDOMFactory factory = new DefaultJDOMFactory();
    private long maximumExpectedSize;

    /**
     * Static, so the totals cover every instance; the two times are in milliseconds.
     */
    private static long totalBuildTime = 0;
    private static long totalBuildAndClearTime = 0;
    private static long totalBuildCount = 0;

    public FastSaxBuilder() {
        super("com.bluecast.xml.Piccolo", false);
    }

    protected SAXHandler createContentHandler() {
        FastSAXHandler fastSAXHandler = new FastSAXHandler(factory, maximumExpectedSize);
        fastSAXHandler.setIgnoreBoundaryWhitespaceWithSiblings(true);
        return fastSAXHandler;
    }

    public Document build(InputStream in, long maximumExpectedSize) throws JDOMException, IOException {
        this.maximumExpectedSize = maximumExpectedSize;
        long time = System.currentTimeMillis();
        try {
            return super.build(in);
        } finally {
            // Measured before the clearing parse, so the gap to totalBuildAndClearTime is the cost
            // of clearing.
            totalBuildTime += System.currentTimeMillis() - time;
            clearBuilderMemory();
            totalBuildAndClearTime += System.currentTimeMillis() - time;
            totalBuildCount++;
        }
    }

    public Document build(Reader reader, long maximumExpectedSize) throws JDOMException, IOException{
        this.maximumExpectedSize = maximumExpectedSize;
        long time = System.currentTimeMillis();
        try {
            return super.build(reader);
        } finally {
            totalBuildTime += System.currentTimeMillis() - time;
            clearBuilderMemory();
            totalBuildAndClearTime += System.currentTimeMillis() - time;
            totalBuildCount++;
        }
    }

    public Document build(File file) throws JDOMException, IOException {
        // The file's byte length stands in as the expected character count for the handler.
        maximumExpectedSize = file.length();
        long time = System.currentTimeMillis();
        try {
            return super.build(file);
        } finally {
            totalBuildTime += System.currentTimeMillis() - time;
            clearBuilderMemory();
            totalBuildAndClearTime += System.currentTimeMillis() - time;
            totalBuildCount++;
        }
    }

    // Parses a trivial document so the parser no longer holds on to the previous input
    private void clearBuilderMemory() throws JDOMException, IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><clear/>";
        // Calls SAXBuilder.build(Reader) directly rather than the timed overrides here, so this
        // parse is never counted as a build of its own.
        super.build(new StringReader(xml));
    }

    public static void logTotalBuildTimes(final String sourceOfBuilds) {
        Logs.temp(sourceOfBuilds+" SAX build time = %,d/%,d millis, count=%,d", totalBuildTime, totalBuildAndClearTime, totalBuildCount);
    }
}
