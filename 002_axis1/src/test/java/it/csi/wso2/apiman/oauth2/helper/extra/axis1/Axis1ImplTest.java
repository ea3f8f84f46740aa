package it.csi.wso2.apiman.oauth2.helper.extra.axis1;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.OauthHelper;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;
import it.csi.wso2.apiman.oauth2.helper.stubs.GatewayStub;

import java.net.URL;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;
import org.junit.Test;

public class Axis1ImplTest {

	/** what WSDL2Java would generate for a one-operation service */
	static class EchoStub extends Stub {
		EchoStub(String address) throws Exception {
			service = new Service();
			cachedEndpoint = new URL(address);
		}

		String echo(String word) throws Exception {
			Call call = _createCall();
			call.setTargetEndpointAddress(cachedEndpoint);
			call.setOperationName(new QName("urn:echo", "echo"));
			call.addParameter("word", XMLType.XSD_STRING, ParameterMode.IN);
			call.setReturnType(XMLType.XSD_STRING);
			return (String) call.invoke(new Object[] {word});
		}
	}

	@Test
	public void callsWithTokenHeadersAndEndpointAndRetriesAfter401() throws Exception {
		GatewayStub gateway = new GatewayStub(0, "client", "secret", 60);
		try {
			OauthHelper helper = new OauthHelper(gateway.getBaseUrl() + "/token", "client", "secret");
			TokenRetryManager manager = new TokenRetryManager();
			manager.setOauthHelper(helper);
			Axis1Impl provider = new Axis1Impl();
			manager.setWsProvider(provider);
			assertEquals(OauthHelper.getVersion() + " with " + provider.getProviderId(), manager.getVersion());
			manager.putHeader("X-Trace", "7");
			EchoStub stub = new EchoStub(gateway.getBaseUrl() + "/stub/own");

			manager.init(stub, gateway.getBaseUrl() + "/svc/injected");
			assertEquals("/svc/injected X-trace=7 hello", stub.echo("hello"));
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			gateway.revoke(helper.getToken());
			manager.init(stub, gateway.getBaseUrl() + "/svc/injected");
			try {
				stub.echo("again");
				fail("a revoked token was accepted");
			} catch (AxisFault fault) {
				assertTrue(manager.isUnauthorized(fault));
				manager.rebuild(stub);
			}
			assertEquals("/svc/injected X-trace=7 again", stub.echo("again"));
			assertEquals(Collections.singletonList("Bearer " + helper.getToken()), gateway.lastHeaders.get("Authorization"));

			assertFalse(manager.isUnauthorized(new AxisFault("(500)Internal Server Error")));
			assertFalse(manager.isUnauthorized(new RuntimeException("(401)Unauthorized")));
		} finally {
			gateway.stop();
		}
	}
}
