// Stand-in (stubs/): the maker's generated JAXB bindings are served by no registry. This is a
// plain JAXB class with only the members the library calls, written from its callers.
package com.calmelio.icm.xmlapi.sd.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SDRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SDRequestType")
public class SDRequestType {
    @XmlElement(name = "RequestID")
    protected String requestID;

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }
}
