// Stand-in (stubs/): the maker's generated JAXB bindings are served by no registry. This is a
// plain JAXB class with only the members the library calls, written from its callers.
package com.calmelio.icm.xmlapi.extensions.bindings;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "MCUNotification")
@XmlType(name = "MCUNotificationType")
public class MCUNotificationType {
}
