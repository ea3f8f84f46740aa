package it.csi.wso2.apiman.oauth2.helper.extra.axis1;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.OauthHelper;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryRoundTrip;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;

import java.net.URL;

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
		Axis1Impl provider = new Axis1Impl();
		TokenRetryManager manager = TokenRetryRoundTrip.run(provider, new TokenRetryRoundTrip.Client() {
			public Object port(String address) throws Exception {
				return new EchoStub(address);
			}

			public String echo(Object port, String word) throws Exception {
				return ((EchoStub) port).echo(word);
			}
		}, true, true, true);
		assertEquals(OauthHelper.getVersion() + " with " + provider.getProviderId(), manager.getVersion());
		assertFalse(manager.isUnauthorized(new AxisFault("(500)Internal Server Error")));
		assertFalse(manager.isUnauthorized(new RuntimeException("(401)Unauthorized")));
	}
}
