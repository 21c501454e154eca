/*
 * JAXB-bound reply type for setting a metadata property value; it declares no fields, so it
 * marshals to an empty element.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setMetadataPropertyValueResponse")
public class SetMetadataPropertyValueResponse {


}
