/*
 * Implements WsProvider for JAX-WS ports by casting each port to BindingProvider. The token is
 * attached by installing a HeaderHandler as the binding's handler chain. The endpoint is set
 * through the request context. isUnauthorized decides whether a failure was an HTTP 401 by walking
 * the exception's cause chain.
 */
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

public class JbossImpl implements WsProvider{

	@Override
	public void iniectTokenFirst(Object port, String token, Map extra) {
		BindingProvider bp = (BindingProvider) port;
		
		 List<Handler> handlerChain= new ArrayList<Handler>();
		    handlerChain.add(new HeaderHandler(token, extra));
		    // This replaces any existing chain. Because iniectTokenOther is empty, the token given
		    // here is the one the handler sends.
		    bp.getBinding().setHandlerChain(handlerChain);
	}

	@Override
	public void iniectTokenOther(Object port, String token, Map extra) {
	}

	@Override
	public boolean isUnauthorized(Throwable ex) {
		boolean ret=false;
		// walk the cause chain up to the first WebServiceException
		Throwable th = ex;
		while (th !=null && !(th instanceof WebServiceException)) {
			th=th.getCause();
		}
		
		if (th==null ){
			return false;
		}
		// The 401 is searched for below the first WebServiceException. Its cause must be an
		// IOException, and that exception's cause must be either an HttpRetryException with
		// responseCode 401 or an exception whose own cause's text contains "401".
		th=th.getCause();
		if (th==null ){
			return false;
		}
		if (th instanceof IOException){
			th=th.getCause();
			System.out.println("th "+th);
			System.out.println("th "+(th!=null ? th.getClass().getName() : null));
				if( th!=null ) {	
					if (th instanceof HttpRetryException ){
						HttpRetryException hre =(HttpRetryException) th;
						if (hre.responseCode() == 401 ){
							ret=true;
						}
					} else if ( th.getCause()!=null  ) {
						// This is a substring test. For example, a cause printing "HTTP 401
						// Unauthorized" gives true.
						if (th.getCause().toString().contains("401")) {
							ret=true;
						}
					}
				}
		
		}
		
		return ret;
	}

	@Override
	public void injectEndpoint(Object port, String endPoint) {
		BindingProvider bp = (BindingProvider) port;
		Map<String, Object> map = bp.getRequestContext();
		// The SOAPAction URI is set to an empty string on every call, even when endPoint is null.
		map.put("javax.xml.ws.soap.http.soapaction.uri", "");
		// A null endPoint leaves the port's existing address unchanged.
		if (endPoint != null) {
			map.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endPoint);
		}

	}

	@Override
	public String getProviderId() {
		return "Jboss eap 4.3 WSprovider V2.2.0 built on 20180419";
	}

}
