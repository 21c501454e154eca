/*
 * Checked exception declared as a JAX-WS web fault whose detail is a RemoteDatabaseException, so a
 * caught fault reaches its RemoteOperationFaultBean through two getFaultInfo calls: first on this,
 * then on the returned exception.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.ws.WebFault;

/**
 * Web service fault wrapping a RemoteDatabaseException
 */
@WebFault(
        name = "RemoteDatabaseException", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/"
)
public class RemoteDatabaseException_Exception
        extends Exception {

    /**
     * Stored as given, and separate from the Throwable cause set by the three-argument
     * constructor.
     */
    private RemoteDatabaseException faultInfo;


    public RemoteDatabaseException_Exception(String message, RemoteDatabaseException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RemoteDatabaseException_Exception(String message, RemoteDatabaseException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     *
     * @return
     *     returns fault bean: RemoteDatabaseException
     */
    public RemoteDatabaseException getFaultInfo() {
        return faultInfo;
    }

}
