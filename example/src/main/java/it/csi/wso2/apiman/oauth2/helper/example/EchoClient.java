package it.csi.wso2.apiman.oauth2.helper.example;

import it.csi.wso2.apiman.oauth2.helper.OauthHelper;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;
import it.csi.wso2.apiman.oauth2.helper.extra.cxf.CxfImpl;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

import org.w3c.dom.Document;

/**
 * Calls the echo service behind the gateway once for each word, with the gateway's token, and
 * once more after a 401. Arguments: the gateway's base URL, client id, client secret, words.
 */
public class EchoClient {

	public static void main(String[] args) throws Exception {
		String base = args[0];
		TokenRetryManager manager = new TokenRetryManager();
		manager.setOauthHelper(new OauthHelper(base + "/token", args[1], args[2]));
		manager.setWsProvider(new CxfImpl());
		manager.putHeader("X-Client", "EchoClient");
		QName portName = new QName("urn:echo", "EchoPort");
		Service service = Service.create(new QName("urn:echo", "EchoService"));
		service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, base + "/services/echo");
		Dispatch<Source> port = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);

		for (int i = 3; i < args.length; i++) {
			manager.init(port, base + "/services/echo");
			try {
				try {
					System.out.println(echo(port, args[i]));
				} catch (WebServiceException ex) {
					if (!manager.isUnauthorized(ex))
						throw ex;
					manager.rebuild(port);
					System.out.println(echo(port, args[i]));
				}
			} catch (WebServiceException ex) {
				System.out.println("call for '" + args[i] + "' failed: " + (ex.getCause() != null ? ex.getCause() : ex));
			}
		}
	}

	static String echo(Dispatch<Source> port, String word) throws Exception {
		DOMResult reply = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(
				port.invoke(new StreamSource(new StringReader("<echo xmlns=\"urn:echo\">" + word + "</echo>"))), reply);
		return ((Document) reply.getNode()).getDocumentElement().getTextContent();
	}
}
