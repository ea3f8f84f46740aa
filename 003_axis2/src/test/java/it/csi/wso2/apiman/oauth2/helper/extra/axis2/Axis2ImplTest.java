package it.csi.wso2.apiman.oauth2.helper.extra.axis2;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.OauthHelper;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;
import it.csi.wso2.apiman.oauth2.helper.stubs.GatewayStub;

import java.util.Collections;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.junit.Test;

public class Axis2ImplTest {

	/** what WSDL2Java would generate for a one-operation service */
	static class EchoStub extends Stub {
		EchoStub(String address) throws AxisFault {
			_serviceClient = new ServiceClient();
			_serviceClient.getOptions().setTo(new EndpointReference(address));
			_serviceClient.getOptions().setCallTransportCleanup(true);
		}

		String echo(String word) throws AxisFault {
			OMElement request = OMAbstractFactory.getOMFactory().createOMElement(new QName("urn:echo", "echo"));
			request.setText(word);
			return _serviceClient.sendReceive(request).getFirstElement().getText();
		}
	}

	@Test
	public void callsWithTokenAndHeadersAndRetriesAfter401() throws Exception {
		GatewayStub gateway = new GatewayStub(0, "client", "secret", 60);
		try {
			OauthHelper helper = new OauthHelper(gateway.getBaseUrl() + "/token", "client", "secret");
			TokenRetryManager manager = new TokenRetryManager();
			manager.setOauthHelper(helper);
			manager.setWsProvider(new Axis2Impl());
			manager.putHeader("X-Trace", "7");
			EchoStub stub = new EchoStub(gateway.getBaseUrl() + "/svc/echo");

			manager.init(stub, gateway.getBaseUrl() + "/svc/echo");
			assertEquals("/svc/echo X-trace=7 hello", stub.echo("hello"));
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			gateway.revoke(helper.getToken());
			manager.init(stub, gateway.getBaseUrl() + "/svc/echo");
			try {
				stub.echo("again");
				fail("a revoked token was accepted");
			} catch (AxisFault fault) {
				assertTrue(manager.isUnauthorized(fault));
				manager.rebuild(stub);
			}
			assertEquals("/svc/echo X-trace=7 again", stub.echo("again"));
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			assertFalse(manager.isUnauthorized(new AxisFault("Transport error: 500 Error: Internal Server Error")));
		} finally {
			gateway.stop();
		}
	}
}
