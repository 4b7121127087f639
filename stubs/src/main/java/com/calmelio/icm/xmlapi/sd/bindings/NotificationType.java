// Stand-in (stubs/): the maker's generated JAXB bindings are served by no registry. This is a
// plain JAXB class with only the members the library calls, written from its callers.
package com.calmelio.icm.xmlapi.sd.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The Notification element: one payload element, bound to its class when the context knows it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationType")
public class NotificationType {
    @XmlAnyElement(lax = true)
    protected Object any;

    public Object getAny() {
        return any;
    }
}
