package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Client of the server BLAST web service. The service description is read from the address in the system
 * property {@value #WSDL_PROPERTY} when it is set; otherwise the port is built from {@link GeneiousServerBlast}
 * alone. Callers set the endpoint address of the port to the server they use.
 */
public class GeneiousServerBlastService extends Service {
    public static final String WSDL_PROPERTY = "geneiousServerBlast.wsdl";
    private static final String NAMESPACE = "http://blast.server.ncbi.plugins.nordedex.com/";
    private static final QName SERVICE_NAME = new QName(NAMESPACE, "GeneiousServerBlastService");
    private static final QName PORT_NAME = new QName(NAMESPACE, "GeneiousServerBlastPort");

    public GeneiousServerBlastService() {
        super(wsdlLocation(), SERVICE_NAME);
    }

    private static URL wsdlLocation() {
        String location = System.getProperty(WSDL_PROPERTY);
        if (location == null || location.isEmpty()) {
            return null;
        }
        try {
            return new URL(location);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid " + WSDL_PROPERTY + ": " + location, e);
        }
    }

    public GeneiousServerBlast getGeneiousServerBlastPort() {
        return getPort(PORT_NAME, GeneiousServerBlast.class);
    }
}
