package it.csi.wso2.apiman.oauth2.helper.extra.axis2;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.TokenRetryRoundTrip;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.junit.Test;

public class Axis2ImplTest {

	/** an Axis2 Stub, as WSDL2Java would generate it, on a ServiceClient */
	static final TokenRetryRoundTrip.Client STUB = new TokenRetryRoundTrip.Client() {
		public Object port(String address) throws Exception {
			Stub stub = new Stub() {};
			stub._setServiceClient(new ServiceClient());
			stub._getServiceClient().getOptions().setTo(new EndpointReference(address));
			stub._getServiceClient().getOptions().setCallTransportCleanup(true);
			return stub;
		}

		public String echo(Object port, String word) throws Exception {
			OMElement request = OMAbstractFactory.getOMFactory().createOMElement(new QName("urn:echo", "echo"));
			request.setText(word);
			return ((Stub) port)._getServiceClient().sendReceive(request).getFirstElement().getText();
		}
	};

	@Test
	public void callsWithTokenAndHeadersAndRetriesAfter401() throws Exception {
		TokenRetryManager manager = TokenRetryRoundTrip.run(new Axis2Impl(), STUB, false, true, true);
		assertFalse(manager.isUnauthorized(new AxisFault("Transport error: 500 Error: Internal Server Error")));
	}
}
