package it.csi.wso2.apiman.oauth2.helper.extra.jboss_eap_43;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.TokenRetryRoundTrip;
import it.csi.wso2.apiman.oauth2.helper.TokenRetryManager;
import it.csi.wso2.apiman.oauth2.helper.stubs.JbossMimeHeadersInterceptor;

import java.io.IOException;
import java.net.HttpRetryException;

import javax.xml.ws.WebServiceException;

import org.junit.Test;

public class JbossImplTest {

	@Test
	public void version20SendsTheTokenOnlyAndRebuildsAfterRevoke() throws Exception {
		JbossMimeHeadersInterceptor.install();
		TokenRetryManager manager = TokenRetryRoundTrip.run(new JbossImpl(), TokenRetryRoundTrip.DISPATCH, true, false, false);
		assertTrue(manager.isUnauthorized(new WebServiceException(new IOException(new HttpRetryException("Unauthorized", 401)))));
		assertFalse(manager.isUnauthorized(new WebServiceException(new IOException(new HttpRetryException("Forbidden", 403)))));
	}
}
