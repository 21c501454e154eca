package com.nordedex.plugins.feedback.webservice;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

/**
 * Client for the feedback web service. The service's address is read from the system property
 * {@value #ADDRESS_PROPERTY} (for instance {@code http://localhost:8080/feedback}); without it no
 * feedback can be sent.
 */
public class FeedbackServiceImplService {

    /** The system property that holds the address of the feedback service. */
    public static final String ADDRESS_PROPERTY = "com.nordedex.plugins.feedback.serviceUrl";

    private static final QName SERVICE = new QName(FeedbackService.NAMESPACE, "FeedbackServiceImplService");
    private static final QName PORT = new QName(FeedbackService.NAMESPACE, "FeedbackServiceImplPort");

    private final String address = System.getProperty(ADDRESS_PROPERTY);

    /**
     * @return a connection to the service at the configured address
     * @throws WebServiceException if no address is set for the service
     */
    public FeedbackService getFeedbackServiceImplPort() {
        if (address == null) {
            throw new WebServiceException("No address is set for the feedback service (system property " + ADDRESS_PROPERTY + ")");
        }
        Service service = Service.create(SERVICE);
        service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, address);
        return new FeedbackService(service, PORT);
    }
}
