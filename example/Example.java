/*
 * Builds an HTTP configuration in code, wraps the factory's client in XMLServiceAPIProxy, sends
 * one MCU request and prints the ID found in the reply. The proxy turns request objects into XML
 * and turns replies back into objects.
 */
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.iview.xmlservice.client.AbstractClient;
import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.XMLServiceFactory;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.proxy.XMLServiceAPIProxy;
import com.calmelio.iview.xmlservice.client.util.XmlUtils;

/**
 * Sends one MCU request over HTTP and prints the RequestID of the reply.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        XMLServiceConfiguration config = new XMLServiceConfiguration();
        config.setConnectionType(AbstractClient.ConnectionType.HTTP);
        config.setServer("127.0.0.1");
        config.setPort(18080);
        config.setLoginID("admin");
        config.setMemberName("member");
        config.setPassword("secret");
        config.setLogLevel(Logger.LogLEVEL.WARN);

        XMLServiceAPIProxy proxy = new XMLServiceAPIProxy(XMLServiceFactory.getXMLServiceClient(config));
        MCURequestType request = new MCURequestType();
        // The reply echoes this ID, which ties the printed value to this request.
        request.setRequestID(XmlUtils.getRequestId());
        // sendMessage returns Object, and an MCU request comes back as MCURequestType.
        MCURequestType reply = (MCURequestType) proxy.sendMessage(request);
        System.out.println("Reply RequestID: " + reply.getRequestID());
    }
}
