package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class EsearchResponseStub {
    private String xmlContent;
    private boolean disabled=false;
    private static EsearchResponseStub instance=null;


    /**
     * Test stub that supplies the contents to return as XML from an Esearch query.
     * If null is passed, defaults to an empty eSearchResult.
     * @param xmlContent the xml file contents to return
     */
    public EsearchResponseStub(String xmlContent) {
        // Any non-null string is used as is, including an empty one.
        if (xmlContent != null) {
            this.xmlContent = xmlContent;
        } else {
            this.xmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                    "<!DOCTYPE eSearchResult PUBLIC \"-//NLM//DTD esearch 20060628//EN\" \"https://eutils.ncbi.nlm.nih." +
                    "gov/eutils/dtd/20060628/esearch.dtd\">\n" +
                    "<eSearchResult></eSearchResult>";

        }
    }

    /**
     * Returns the XML stream from the constructor. If {@link #setDisabled} has been
     * set to <code>true</code>, or not running in a test, will return <code>null</code>.
     * @param source the URL to open the request stream for (unused)
     * @return the stubbed out XML stream from the constructor
     */
    public ByteArrayInputStream openStream(URL source) {
        // Outside tests the stub never supplies content, so the caller uses the real connection.
        if(TestGeneious.isRunningTest() && xmlContent != null && !disabled) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
                return in;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the JVM, so this branch is not expected to run.
                throw new AssertionError("Test result could not be encoded with UTF-8. Make sure your testing input is correct.");
            }
        } else {
            return null;
        }
    }

    /**
     * Allows the actual stub to be disabled or enabled. 'True' returns null for
     * openStream, 'False' (default) allows the stub to return the given XML
     * stream as an Input
     * @param b whether to disable the Stub and avoid returning the XML stream
     */
    public void setDisabled(boolean b) {
        disabled=b;
    }

    /**
     * Allows the Stub to be set
     * @param stub the Esearch XML Stub to be used for testing
     */
    public static void setInstance(EsearchResponseStub stub){
        instance=stub;
    }


    /**
     * return the currently set Esearch stub only if running in a test. Otherwise
     * returns `null`
     * @return The last set test stub, or <code>null</code> if not running in a test
     */
    public static EsearchResponseStub getInstance(){
        // Returns null outside tests even if an instance has been set.
        if (TestGeneious.isRunningTest()){
            return instance;
        }
        return null;
    }
}
