/*
 * Builds JAX-WS client proxies for a SOAP database web service. A static block parses the built-in
 * WSDL address once. If that parse fails, it keeps the MalformedURLException wrapped in a
 * WebServiceException instead of failing during class loading. Constructors without a URL get the
 * address through __getWsdlLocation, which rethrows the stored exception; constructors given a URL
 * skip it. Callers construct the service, then call getGeneiousDatabaseWebServicePort for a typed
 * proxy.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "GeneiousDatabaseWebServiceService", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", wsdlLocation = "http://localhost:8080/GeneiousServer/services/GeneiousDatabaseWebService?wsdl")
public class GeneiousDatabaseWebServiceService
    extends Service
{

    private final static URL GENEIOUSDATABASEWEBSERVICESERVICE_WSDL_LOCATION;
    private final static WebServiceException GENEIOUSDATABASEWEBSERVICESERVICE_EXCEPTION;
    private final static QName GENEIOUSDATABASEWEBSERVICESERVICE_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "GeneiousDatabaseWebServiceService");

    static {
        // The locals let each static final be assigned exactly once, whichever branch runs. On
        // success the exception stays null; on failure the URL stays null.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:8080/GeneiousServer/services/GeneiousDatabaseWebService?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        GENEIOUSDATABASEWEBSERVICESERVICE_WSDL_LOCATION = url;
        GENEIOUSDATABASEWEBSERVICESERVICE_EXCEPTION = e;
    }

    /**
     * Both no-URL constructors use the built-in WSDL address, so they throw if that address failed
     * to parse.
     */
    public GeneiousDatabaseWebServiceService() {
        super(__getWsdlLocation(), GENEIOUSDATABASEWEBSERVICESERVICE_QNAME);
    }

    public GeneiousDatabaseWebServiceService(WebServiceFeature... features) {
        super(__getWsdlLocation(), GENEIOUSDATABASEWEBSERVICESERVICE_QNAME, features);
    }

    /**
     * Constructors taking a URL never read the stored exception, so they still work when the
     * built-in address is unusable.
     */
    public GeneiousDatabaseWebServiceService(URL wsdlLocation) {
        super(wsdlLocation, GENEIOUSDATABASEWEBSERVICESERVICE_QNAME);
    }

    public GeneiousDatabaseWebServiceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, GENEIOUSDATABASEWEBSERVICESERVICE_QNAME, features);
    }

    public GeneiousDatabaseWebServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public GeneiousDatabaseWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns GeneiousDatabaseWebService
     */
    @WebEndpoint(name = "GeneiousDatabaseWebServicePort")
    public GeneiousDatabaseWebService getGeneiousDatabaseWebServicePort() {
        // The port is looked up in the WSDL by this namespace and local name. A new QName is built
        // on each call.
        return super.getPort(new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "GeneiousDatabaseWebServicePort"), GeneiousDatabaseWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns GeneiousDatabaseWebService
     */
    @WebEndpoint(name = "GeneiousDatabaseWebServicePort")
    public GeneiousDatabaseWebService getGeneiousDatabaseWebServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "GeneiousDatabaseWebServicePort"), GeneiousDatabaseWebService.class, features);
    }

    /**
     * Rethrows the same stored exception instance on every call, so every no-URL construction
     * fails the same way after a bad parse.
     */
    private static URL __getWsdlLocation() {
        if (GENEIOUSDATABASEWEBSERVICESERVICE_EXCEPTION!= null) {
            throw GENEIOUSDATABASEWEBSERVICESERVICE_EXCEPTION;
        }
        return GENEIOUSDATABASEWEBSERVICESERVICE_WSDL_LOCATION;
    }

}
