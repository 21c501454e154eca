/*
 * Checked exception declared as a JAX-WS web fault whose detail is a RemoteOperationFaultBean;
 * each constructor passes the message, and optionally the cause, to Exception and keeps the bean
 * for getFaultInfo.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.ws.WebFault;

/**
 * Web service fault carrying a RemoteOperationFaultBean
 */
@WebFault(
        name = "RemoteOperationFaultBean", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/"
)
public class RemoteDatabaseException extends Exception {

    /**
     * Kept apart from the Throwable cause, and null if a caller passes null.
     */
    private RemoteOperationFaultBean faultInfo;


    public RemoteDatabaseException(String message, RemoteOperationFaultBean faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RemoteDatabaseException(String message, RemoteOperationFaultBean faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     *
     * @return
     *     returns fault bean: RemoteOperationFaultBean
     */
    public RemoteOperationFaultBean getFaultInfo() {
        return faultInfo;
    }

}
