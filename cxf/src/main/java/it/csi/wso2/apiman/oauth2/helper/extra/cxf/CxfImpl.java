/*
 * Configures a JAX-WS port, cast to BindingProvider, by writing into its request context: a bearer
 * Authorization header with any extra headers, an empty SOAPAction and optionally the endpoint
 * address. isUnauthorized walks an exception's cause chain to decide whether a call failed with
 * HTTP 401.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.cxf;

import it.csi.wso2.apiman.oauth2.helper.WsProvider;

import java.io.IOException;
import java.net.HttpRetryException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

/*
 * WsProvider implementation that injects the OAuth2 token and the endpoint into a CXF ws stub.
 *
 */
public class CxfImpl implements WsProvider {
	
	protected static Logger logger = Logger.getLogger("tokenRetry");

	public void iniectTokenFirst(Object port, String token, Map extra) {
		logger.info("[CxfImpl::iniectTokenFirst] token injected");


		// add the Authorization header
		BindingProvider bp = (BindingProvider) port;
		Map<String, Object> map = bp.getRequestContext();
		
		Map<String, Object> hs = new HashMap<String, Object>();
		// Each header maps to a list of values, so token "abc" becomes ["Bearer abc"].
		hs.put("Authorization", Arrays.asList(new String[] {"Bearer "+token}));
		
		// add also the extra params as headers
		if (extra != null && extra.size()>0) {
			Set entries = extra.entrySet();
			Iterator iterator = entries.iterator();
			while(iterator.hasNext()) {
				Map.Entry entry =(Map.Entry)iterator.next();
				// An extra entry keyed "Authorization" overwrites the bearer header, because it
				// goes into the same map afterwards.
				hs.put((String) entry.getKey(), Arrays.asList(new Object[]{entry.getValue()}));
			}
		}
		// Replaces any header map already in the request context instead of merging with it.
		map.put("javax.xml.ws.http.request.headers", hs);
	}

	public void iniectTokenOther(Object port, String token, Map extra) {
	}
	
	public boolean isUnauthorized(Throwable ex) {
		boolean  ret = false;
		// first I find the WebService Exception
		Throwable cause = ex;
		// Stops at the first WebServiceException in the chain; if there is none, the method
		// returns false.
		while (true) {
			if (cause == null) break;
			if (cause instanceof WebServiceException) break;
			cause = cause.getCause();
		}
		if (cause == null) return false;
		
		// Only the direct cause of that WebServiceException is examined.
		cause = cause.getCause();
		if (cause == null) return false;
		
		System.out.println("th "+cause.getClass().getName());

		// case 1: CXF HTTPException with a 401 response
		if (cause.getClass().getName().equals("org.apache.cxf.transport.http.HTTPException")) {
			// Matching by class name avoids a compile-time dependency on CXF.
			if (cause.getMessage().contains("HTTP response '401:")) ret = true;
		} else {
			// case 2: IOException caused by an HttpRetryException with code 401
			if (cause != null &&  cause instanceof IOException) {
				// Needs the chain WebServiceException, then IOException, then HttpRetryException
				// with code 401.
				cause = cause.getCause();
				if (cause == null) return false;
				if (cause instanceof HttpRetryException) {
					HttpRetryException  hre = (HttpRetryException)cause;
					if (hre.responseCode()==401) ret = true;
					
				}
				
			}
		}
		
		return ret;

	}

	
	public String getProviderId() {
		return "Cxf WSprovider for CXF 2.2.12 & 2.7 V2.2.0 built on 20180419";
	}

	@Override
	public void injectEndpoint(Object port, String endPoint) {
		BindingProvider bp = (BindingProvider) port;
		Map<String, Object> map = bp.getRequestContext();
		map.put("javax.xml.ws.soap.http.soapaction.uri", "");
		// A null endpoint leaves the existing address unchanged, while the SOAPAction is still
		// reset.
		if (endPoint != null) map.put("javax.xml.ws.service.endpoint.address", endPoint);
		
	}

}
