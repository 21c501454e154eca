package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.XmlUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This Runnable will query the database in order to link ids to urls.
 */
abstract class UrlLinkFetcher implements Runnable {

  String[] ids = new String[0];
  protected String database = null;

  private ArrayList<UrlListener> listeners = new ArrayList<UrlListener>();

  /**
   * @param ids
   *          an array of ids to be linked to urls.
   */
  final void setIds(String[] ids) {
    this.ids = ids;
  }

  /**
   * set the database string (eg, protein) that is to be used.
   *
   * @param database
   *          the database equal to a NCBI database.
   */
  final void setDatabase(String database) {
    this.database = database;
  }

  @Override
  public void run() {
    // Builds an elink prlinks request. The ids are joined with commas and marked idtype=acc, so
    // they are read as accessions. With the default empty ids array, the id parameter is empty.
    StringBuilder url = new StringBuilder();
    url.append(NCBIProperties.getEutilsLocation());
    url.append("entrez/eutils/elink.fcgi"); // the url to link to
    url.append(NCBIProperties.getToolParameters());
    url.append("&cmd=prlinks");
    url.append("&db=");
    url.append(database);
    url.append("&id=");

    boolean isFirst = true;
    for (String id : ids) {
      if (!isFirst) {
        url.append(",");
      }
      isFirst = false;
      url.append(id);
    }

    url.append("&idtype=acc");

    final String resultsString = url.toString();

    try {
      XmlUtilities utilities = new XmlUtilities();
      Element eDocSum = utilities.readRootElement(resultsString);
      // Any missing level (root, LinkSet, IdUrlList) returns at once, and onFinished is not called
      // on these paths.
      if (eDocSum == null) {
        return;
      }
      Element eLinkSet = eDocSum.getChild("LinkSet");
      if (eLinkSet == null){
        return;
      }
      Element eIdUrlList = eLinkSet.getChild("IdUrlList");
      if (eIdUrlList == null) {
        return;
      }

      @SuppressWarnings("unchecked")
      List<Element> eIdSetList = eIdUrlList.getChildren("IdUrlSet");
      for (Object object : eIdSetList) {
        if (object instanceof Element) {
          Element eIdUrlSet = (Element) object;
          String id = eIdUrlSet.getChildText("Id");
          Element eObjUrl = eIdUrlSet.getChild("ObjUrl");
          // Entries without an Id are skipped. An Id with no ObjUrl or Url is still reported, with
          // a null url.
          if (id != null) {
            String urlFound = null;
            if (eObjUrl != null) {
              urlFound = eObjUrl.getChildText("Url");
            }
            Logs.fine("found ID =" + id + "URL =" + (urlFound == null ? "none" : urlFound));
            notifyUrlFound(id, urlFound);
          }
        }
      }
    }
    catch (IOException e) {
      // gracefully ignore
    }
    catch (JDOMException e) {
      // gracefully ignore
    }catch(DatabaseServiceException e) {
        // gracefully ignore
    }

    // Runs after the loop or after a caught IO, JDOM or database exception, but not after the
    // early returns above.
    onFinished();
  }

  /**
   * add a listener to this fetcher, that will be informed when urls are found.
   * 
   * @param urlListener
   *          the listener to be informed that a url has been found.
   */
  public void addListener(UrlListener urlListener) {
    listeners.add(urlListener);
  }

  /**
   * remove the listener from the list of listeners to be informed when a url is
   * found.
   * 
   * @param urlListener
   *          the listener to be removed.
   */
  public void removeListener(UrlListener urlListener) {
    listeners.remove(urlListener);
  }
  
  /**
   * called when a UrlLink has been found for an ID.
   */
  protected abstract void onUrlFound(String id, String url);

  /**
   * called when the UrlFetcher has finished.
   */
  protected abstract void onFinished();

  /**
   * Inform listeners of a url that has been found.
   * 
   * @param url
   *          the url found.
   * @param id
   *          the id to which the url applies.
   */
  protected void notifyUrlFound(String id, String url) {
    // The subclass hook runs first, then each registered listener in the order it was added, all
    // with the same id and url.
    onUrlFound(id, url);
    
    for (UrlListener listener : listeners) {
      listener.onUrlFound(id, url);
    }
  }

  /**
   * Listens to the UrlFetcher.
   */ 
  public interface UrlListener{

    /**
     * called when a UrlLink has been found.
     *
     * @param id
     *          the ID of the item.
     * @param url
     *          the UrlLink for this document.
     */
    public void onUrlFound(String id, String url);
  }
}
