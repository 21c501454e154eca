package com.nordedex.plugins.ncbi.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class with static methods for retrieving and parsing XML data from a URL
 */
public class JDomURLRetriever {

    /**
     * Takes effect on the next request; a request already placed in a window keeps the delay
     * computed from the old size.
     */
    public static void setWindowSeconds(int windowSeconds) {
      JDomURLRetriever.windowSeconds = windowSeconds;
    }

    public static void setRequestsPerWindow(int requestsPerWindow) {
      JDomURLRetriever.requestsPerWindow = requestsPerWindow;
    }

    // Implementation of a rate limiting algorithm - by default a limit of four requests for every six seconds
    private static volatile int windowSeconds = 6;                 // 6 seconds  = window
    private static volatile int requestsPerWindow = 4;            // 4 requests allowed every window
    private static volatile int requestsInWindow = 0;                  // number of requests in this window
    private static volatile long nextWindowStart = 0;                   // start of the next window
    private static final Object lock = new Object();

    /**
     * Each path is a slash-separated list of local names from the document root down. The handler
     * receives a matched element only after its subtree is complete, for example "a/b" matches
     * every b directly under root a.
     */
    public static void retrieveMatchingElements(URL url, final List pathList, final ElementHandler handler,
                                                ProgressListener listener) throws IOException, JDOMException {

        // The anonymous SAXHandler tracks the local-name path of the current element so matches
        // can be tested on end tags.
        fetchDocument(url, new SAXHandler() {
            int depth = 0;
            String[] elementPath;
            String[][] targetPaths = new String[pathList.size()][];
            int maxDepth = 0;
            {
                int i = 0;
                for(String path : (List<String>)pathList) {
                    targetPaths[i] = path.split("/");
                    maxDepth = Math.max(maxDepth,targetPaths[i].length);
                    i++;
                }
                // Only the first maxDepth levels are recorded, since no target path is deeper; an
                // empty pathList gives maxDepth 0 and nothing ever matches.
                elementPath = new String[maxDepth];
            }

            public final void startElement(String namespaceURI, String localName,
                                           String qName, Attributes atts) throws org.xml.sax.SAXException {
                // Deeper elements are still counted in depth but not stored, which would overflow
                // the array.
                if(depth < maxDepth) {
                    elementPath[depth] = localName;
                }
                depth++;
                super.startElement(namespaceURI, localName, qName, atts);
            }

            public final void endElement(String namespaceURI, String localName,
                                         String qName) throws org.xml.sax.SAXException {
                boolean match = false;
                Element matchedElement = null;
                // Depth is still the depth of the closing element here, so it equals the length of
                // a target path exactly when that path could end at this element.
                if(depth <= maxDepth) {
                  for(String[] target : targetPaths) {
                    if(depth == target.length) {
                      match = true;
                      for(int j = 0; j < depth; j++) {
                          if(!target[j].equals(elementPath[j])) {
                            match = false;
                          }
                      }
                      if(match) {
                        break;
                      }
                    }
                  }
                }
                // The element must be taken before super.endElement, which moves the current
                // element back to the parent.
                if(match) {
                    matchedElement = getCurrentElement();
                }
                super.endElement(namespaceURI,localName,qName);
                depth--;
                // The handler is called after the builder has finished the element, so it sees the
                // complete subtree.
                if(match) {
                  handler.handleElement(matchedElement);
                }
            }
        },listener);
    }

    /**
     * Retrieves document and constructs a JDOM Element tree. Calls are rate limited.
     *
     * @param url the url to fetch as an XML document
     * @param handler the SAXHandler to be called back as this document is parsed
     * @param listener the progress listener
     * @return the root element of the parsed document
     * @throws IOException if there is a failure communicating with the url
     * @throws JDOMException if the XML is not well formed
     */
    private static Element fetchDocument(URL url,final SAXHandler handler,ProgressListener listener) throws IOException, JDOMException {

        long delay = 0;

        // All threads share one window count, so the check and update must be atomic.
        synchronized(lock) {
          long now;
          if((now = System.currentTimeMillis()) < nextWindowStart) {
            if(requestsInWindow < requestsPerWindow) {
                // Requests spread through a window by one second each, for example with a 6 second
                // window starting now, the second request waits 0, and if nextWindowStart is 7000
                // ms away the delay is 7000-6000+1000 = 2000 ms.
                delay = nextWindowStart-now-windowSeconds*1000 + 1000;
                if(delay < 0) {
                    delay = 0;
                }
                requestsInWindow++;
            } else {
              ////////////////////  new window /////////////////////
              delay = nextWindowStart - now;
              requestsInWindow = 1;
              nextWindowStart+=windowSeconds*1000;
            }
          } else {  // previous window has passed - so create a new window!
            requestsInWindow = 1;
            // Nothing is waiting, so this request starts a fresh window and runs without delay.
            nextWindowStart = now+windowSeconds*1000;
          }
        }
        // The sleep happens outside the lock so other callers can reserve their own slots
        // meanwhile.
        if(delay > 0) {
          Logs.a("Delaying request for "+delay+" milliseconds to be nice to NCBI: "+url);
          try {
             Thread.sleep(delay);
          } catch(InterruptedException ex) {
             // do nothing
          }
          Logs.a("finished delaying request: "+url);
        } else {
          Logs.b("Requesting url: "+url);
        }
        // Sub-class of SAXBuilder so the given handler is used as the content handler
        SAXBuilder builder = new SAXBuilder() {
            public final SAXHandler createContentHandler() {
                return handler;
            }
        };
        builder.setValidation(false);

        // Just override resolve entity to return blank
        builder.setEntityResolver(new EntityResolver() {
            public final InputSource resolveEntity(String s, String s1) throws SAXException, IOException {
                Logs.b("resolve ="+s+" system ="+s1);
                return new InputSource(new StringReader(""));
            }
        });
        builder.setExpandEntities(false);
        Logs.b("opening connection to "+url);
        URLConnection connection = url.openConnection();
        Logs.b("requesting content length");
        long length = connection.getContentLength();
        Logs.b("partial length ="+length);
        // Header names and values are added to the body length; a length of -1 (unknown) skips
        // this and stays -1.
        if(length > 0) {
           for(Map.Entry entry : connection.getHeaderFields().entrySet()) {
             String key = (String)entry.getKey();
             Logs.b("key ="+key);
             if(key != null) {
               length+=key.length();
             }
             for(String v: (List<String>)entry.getValue()) {
               if(v != null) {
                 length+=v.length();
               }
             }
           }
        }
        long contentLength = length;
        Logs.b("length ="+contentLength);
        // delegating listener that tolerates a null listener
        ProgressListener progressListener = new ProgressListener() {
             public final void onProgress(long l) {
               if(listener != null) {
                  listener.onProgress(l);
               }
             }
             public final boolean isCancelled() {
               if(listener != null) {
                  return listener.isCancelled();
               }
               return false;
            }
        };

        // Progress and cancellation are checked on every read the parser makes.
        Document d = builder.build(new ProgressInputStream(progressListener,connection.getInputStream()));
        return d.getRootElement();
    }

    /**
  	 * Retrieves document and constructs a JDOM Element tree.
  	 * @param url the url to fetch as an XML document
  	 * @return the root element of the parsed document
  	 * @throws IOException if there is a failure communicating with the url
  	 * @throws JDOMException if the XML is not well formed
  	 */
  	public static Element retrieveElement(String url) throws IOException, JDOMException {
  	    return fetchDocument(new URL(url),new SAXHandler(),null);
  	}

    public interface ElementHandler {
        public void handleElement(Element e);
    }
}
