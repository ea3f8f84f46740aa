package it.csi.wso2.apiman.oauth2.helper.extra.jboss_eap_43;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.TokenRetryRoundTrip;
import it.csi.wso2.apiman.oauth2.helper.stubs.JbossMimeHeadersInterceptor;

import java.io.IOException;
import java.net.HttpRetryException;

import javax.xml.ws.WebServiceException;

import org.junit.Test;

public class JbossImplTest {

	@Test
	public void callsWithTokenHeadersAndEndpointAndRebuildsAfterRevoke() throws Exception {
		JbossMimeHeadersInterceptor.install();
		TokenRetryRoundTrip.run(new JbossImpl(), TokenRetryRoundTrip.DISPATCH, true, true, false);
	}

	@Test
	public void unauthorizedIsTheChainJbossRaisesOn401() {
		JbossImpl provider = new JbossImpl();
		assertTrue(provider.isUnauthorized(new RuntimeException(new WebServiceException(new IOException(new HttpRetryException("Unauthorized", 401))))));
		assertTrue(provider.isUnauthorized(new WebServiceException(new IOException(new Exception(new Exception("HTTP 401 Unauthorized"))))));
		assertFalse(provider.isUnauthorized(new WebServiceException(new IOException(new HttpRetryException("Forbidden", 403)))));
		assertFalse(provider.isUnauthorized(new WebServiceException(new IOException(new Exception("HTTP 401 Unauthorized")))));
		assertFalse(provider.isUnauthorized(new WebServiceException(new RuntimeException(new HttpRetryException("Unauthorized", 401)))));
		assertFalse(provider.isUnauthorized(new IOException(new HttpRetryException("Unauthorized", 401))));
	}
}
