package it.csi.wso2.apiman.oauth2.helper.extra.jboss_eap_43;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.OauthHelper;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;
import it.csi.wso2.apiman.oauth2.helper.stubs.GatewayStub;
import it.csi.wso2.apiman.oauth2.helper.stubs.JbossMimeHeadersInterceptor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpRetryException;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.Test;

public class JbossImplTest {

	static String echo(Dispatch<Source> port, String word) throws Exception {
		StringWriter reply = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(
				port.invoke(new StreamSource(new StringReader("<echo xmlns=\"urn:echo\">" + word + "</echo>"))), new StreamResult(reply));
		return reply.toString();
	}

	@Test
	public void version20SendsTheTokenOnlyAndRebuildsAfterRevoke() throws Exception {
		JbossMimeHeadersInterceptor.install();
		GatewayStub gateway = new GatewayStub(0, "client", "secret", 60);
		try {
			OauthHelper helper = new OauthHelper(gateway.getBaseUrl() + "/token", "client", "secret");
			TokenRetryManager manager = new TokenRetryManager();
			manager.setOauthHelper(helper);
			manager.setWsProvider(new JbossImpl());
			manager.putHeader("X-Trace", "7");
			QName portName = new QName("urn:echo", "EchoPort");
			Service service = Service.create(new QName("urn:echo", "EchoService"));
			service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, gateway.getBaseUrl() + "/stub/own");
			Dispatch<Source> port = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);

			manager.init(port, gateway.getBaseUrl() + "/svc/injected");
			assertTrue(echo(port, "hello").contains(">/svc/injected hello<"));
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			gateway.revoke(helper.getToken());
			manager.init(port, gateway.getBaseUrl() + "/svc/injected");
			try {
				echo(port, "again");
				fail("a revoked token was accepted");
			} catch (WebServiceException ex) {
				manager.rebuild(port);
			}
			assertTrue(echo(port, "again").contains(">/svc/injected again<"));
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			assertTrue(manager.isUnauthorized(new WebServiceException(new IOException(new HttpRetryException("Unauthorized", 401)))));
			assertFalse(manager.isUnauthorized(new WebServiceException(new IOException(new HttpRetryException("Forbidden", 403)))));
		} finally {
			gateway.stop();
		}
	}
}
