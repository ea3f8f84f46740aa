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

	@Test
	public void version20SendsTheTokenOnlyAndRetriesAfter401() throws Exception {
		GatewayStub gateway = new GatewayStub(0, "client", "secret", 60);
		try {
			OauthHelper helper = new OauthHelper(gateway.getBaseUrl() + "/token", "client", "secret");
			TokenRetryManager manager = new TokenRetryManager();
			manager.setOauthHelper(helper);
			manager.setWsProvider(new Axis2Impl());
			manager.putHeader("X-Trace", "7");
			Stub stub = new Stub() {};
			stub._setServiceClient(new ServiceClient());
			stub._getServiceClient().getOptions().setTo(new EndpointReference(gateway.getBaseUrl() + "/svc/echo"));
			stub._getServiceClient().getOptions().setCallTransportCleanup(true);
			OMElement request = OMAbstractFactory.getOMFactory().createOMElement(new QName("urn:echo", "echo"));
			request.setText("hello");

			manager.init(stub, gateway.getBaseUrl() + "/svc/echo");
			assertEquals("/svc/echo hello", stub._getServiceClient().sendReceive(request).getFirstElement().getText());
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			gateway.revoke(helper.getToken());
			manager.init(stub, gateway.getBaseUrl() + "/svc/echo");
			try {
				stub._getServiceClient().sendReceive(request);
				fail("a revoked token was accepted");
			} catch (AxisFault fault) {
				assertTrue(manager.isUnauthorized(fault));
				manager.rebuild(stub);
			}
			assertEquals("/svc/echo hello", stub._getServiceClient().sendReceive(request).getFirstElement().getText());
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));
		} finally {
			gateway.stop();
		}
	}
}
