// Stand-in (stubs/): the maker's generated JAXB bindings are served by no registry. This is a
// plain JAXB class with only the members the library calls, written from its callers.
package com.calmelio.icm.xmlapi.sd.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The document root: a Version, then one of Request, Response or Notification.
 */
@XmlRootElement(name = "MCU_XML_API")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"version", "request", "response", "notification"})
public class MCUXMLAPIElement {
    @XmlElement(name = "Version")
    protected String version;
    @XmlElement(name = "Request")
    protected RequestType request;
    @XmlElement(name = "Response")
    protected ResponseType response;
    @XmlElement(name = "Notification")
    protected NotificationType notification;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequest(RequestType request) {
        this.request = request;
    }

    public ResponseType getResponse() {
        return response;
    }

    public NotificationType getNotification() {
        return notification;
    }
}
