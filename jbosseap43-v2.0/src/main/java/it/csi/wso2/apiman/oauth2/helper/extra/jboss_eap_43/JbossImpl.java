package it.csi.wso2.apiman.oauth2.helper.extra.jboss_eap_43;

import it.csi.wso2.apiman.oauth2.helper.WsProvider;

import java.io.IOException;
import java.net.HttpRetryException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;

public class JbossImpl implements WsProvider {

	/**
	 * Installs a handler that adds the bearer token to outgoing requests
	 */
	@Override
	public void iniectToken(Object port, String token) {
		BindingProvider bp = (BindingProvider)port;
		List<Handler> hcList = new ArrayList<Handler>();
		hcList.add(new HeaderHandler(token));
		// Replaces the whole handler chain: handlers already set on the port are dropped, and a
		// later call keeps only its own token.
		bp.getBinding().setHandlerChain(hcList);
	}

	/**
	 * Check for 401 from eclipse webservice implementation Ie. jboss
	 */
	@Override
	public boolean isUnauthorized(Throwable ex) {
		boolean ret = false;

		Throwable th = ex;

		//search for webservice exception
		while (th != null && !(th instanceof WebServiceException) )
			th = th.getCause();
		if (th == null)
			return false;

		//bad formatted response
		th = th.getCause();
		// Only the first WebServiceException in the chain counts, and only when its direct cause
		// is an IOException.
		if (th == null || !(th instanceof IOException))
			return ret;

		//ricerca la causa effettiva
		th = th.getCause();
		System.out.println("th " + th);
		if (th != null)
			System.out.println("th " + th.getClass().getName());
		if (th != null) {
			//401 error from axis and eclipse implementation of ws
			if ( th instanceof HttpRetryException) {
				HttpRetryException hre = (HttpRetryException)th;
				if (hre.responseCode() == 401)
					return true;
			} else {
				// otherwise look for the status code in the message of the cause
				if (th.getCause() != null && th.getCause().toString().contains("401"))
					return true;
			}
		}
		return ret;
	}

	/**
	 * Inject the endpoint into client
	 */
	@Override
	public void injectEndpoint(Object port, String endPoint) {
		BindingProvider bp = (BindingProvider)port;
		Map<String, Object> map = bp.getRequestContext();

		/**
		 * Sets an empty soap action.
		 */
		map.put(BindingProvider.SOAPACTION_URI_PROPERTY, "");

		// A null endpoint leaves the configured address unchanged.
		if (endPoint != null)
			map.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endPoint);

	}

	@Override
	public String getProviderId() {
		return "Jboss eap 4.3 WSprovider V2.0 built on 20140423";
	}
}
