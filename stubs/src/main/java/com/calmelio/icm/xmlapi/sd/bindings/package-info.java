// Stand-in (stubs/): the maker's generated JAXB bindings are served by no registry. This package
// declaration gives the SD bindings their own namespace as the default one, so tags carry no prefix.
@XmlSchema(namespace = "urn:calmelio:icm:xmlapi:sd", elementFormDefault = XmlNsForm.QUALIFIED,
        xmlns = @XmlNs(prefix = "", namespaceURI = "urn:calmelio:icm:xmlapi:sd"))
package com.calmelio.icm.xmlapi.sd.bindings;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
