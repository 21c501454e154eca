package com.nordedex.plugins.feedback.webservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

/**
 * A connection to the feedback web service, see {@link FeedbackServiceImplService#getFeedbackServiceImplPort()}.
 * Calls are SOAP document/literal messages: a {@code sendFeedback} element answered by a
 * {@code sendFeedbackResponse} element.
 */
public class FeedbackService {

    static final String NAMESPACE = "http://webservice.feedback.plugins.nordedex.com/";

    private static JAXBContext context;

    private final Dispatch<Object> dispatch;

    FeedbackService(Service service, QName port) {
        this.dispatch = service.createDispatch(port, getContext(), Service.Mode.PAYLOAD);
    }

    private static synchronized JAXBContext getContext() {
        if (context == null) {
            try {
                context = JAXBContext.newInstance(SendFeedback.class, SendFeedbackResponse.class);
            } catch (JAXBException e) {
                throw new WebServiceException(e);
            }
        }
        return context;
    }

    /**
     * Sends a feedback report.
     *
     * @param feedbackXml the report, as XML text
     * @param attachments files sent with it
     * @throws WebServiceException if the service cannot be reached or refuses the report
     */
    public void sendFeedback(String feedbackXml, List<FeedbackAttachment> attachments) {
        SendFeedback request = new SendFeedback();
        request.feedbackXml = feedbackXml;
        request.attachments = new ArrayList<FeedbackAttachment>(attachments);
        dispatch.invoke(request);
    }

    /** The request message. */
    @XmlRootElement(name = "sendFeedback", namespace = NAMESPACE)
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SendFeedback {
        @XmlElement(name = "feedbackXml")
        private String feedbackXml;
        @XmlElement(name = "attachments")
        private List<FeedbackAttachment> attachments;
    }

    /** The (empty) answer to a request. */
    @XmlRootElement(name = "sendFeedbackResponse", namespace = NAMESPACE)
    public static class SendFeedbackResponse {
    }
}
