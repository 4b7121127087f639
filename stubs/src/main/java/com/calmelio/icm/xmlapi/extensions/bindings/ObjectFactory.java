// Stand-in (stubs/): the maker's generated JAXB bindings are served by no registry. This is a
// plain JAXB class with only the members the library calls, written from its callers.
package com.calmelio.icm.xmlapi.extensions.bindings;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Names every class of this package, so JAXBContext.newInstance(ObjectFactory.class) knows them.
 */
@XmlRegistry
public class ObjectFactory {

    public MCUXMLAPIElement createMCUXMLAPIElement() {
        return new MCUXMLAPIElement();
    }

    public RequestType createRequestType() {
        return new RequestType();
    }

    public ResponseType createResponseType() {
        return new ResponseType();
    }

    public NotificationType createNotificationType() {
        return new NotificationType();
    }

    public MCURequestType createMCURequestType() {
        return new MCURequestType();
    }

    public MCUNotificationType createMCUNotificationType() {
        return new MCUNotificationType();
    }

    public AIRPAIRXMLAPIElement createAIRPAIRXMLAPIElement() {
        return new AIRPAIRXMLAPIElement();
    }
}
