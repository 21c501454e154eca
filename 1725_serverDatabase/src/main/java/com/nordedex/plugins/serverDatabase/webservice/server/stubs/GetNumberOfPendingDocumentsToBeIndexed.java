/*
 * JAXB request wrapper for the getNumberOfPendingDocumentsToBeIndexed operation; having no fields,
 * it sends no arguments.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getNumberOfPendingDocumentsToBeIndexed")
public class GetNumberOfPendingDocumentsToBeIndexed {


}
