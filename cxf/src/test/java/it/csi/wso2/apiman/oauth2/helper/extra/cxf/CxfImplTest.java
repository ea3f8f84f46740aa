package it.csi.wso2.apiman.oauth2.helper.extra.cxf;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.TokenRetryRoundTrip;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;

import javax.xml.ws.WebServiceException;

import org.junit.Test;

public class CxfImplTest {

	@Test
	public void callsWithTokenHeadersAndEndpointAndRetriesAfter401() throws Exception {
		TokenRetryManager manager = TokenRetryRoundTrip.run(new CxfImpl(), TokenRetryRoundTrip.DISPATCH, true, true, true);
		try {
			TokenRetryRoundTrip.DISPATCH.echo(TokenRetryRoundTrip.DISPATCH.port("http://127.0.0.1:1/refused"), "refused");
			fail("nothing listens there");
		} catch (WebServiceException ex) {
			assertFalse(manager.isUnauthorized(ex));
		}
	}
}
