/*
 * Lets callers attach an OAuth2 bearer token to an Axis2 client stub as an HTTP Authorization
 * header, and detect faults whose message mentions 401. The token is stored in the HTTP_HEADERS
 * list of the stub's service-client options, which is then written back to the client. Endpoint
 * injection does nothing.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.axis2;

import it.csi.wso2.apiman.oauth2.helper.WsProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.Stub;
import org.apache.commons.httpclient.Header;

public class Axis2Impl implements WsProvider {

	public void iniectToken(Object port, String token) {
		// A port that is not an Axis2 Stub fails here with ClassCastException.
		Stub stub = (Stub) port;
		Options options = stub._getServiceClient().getOptions();
		
		Object headers = options.getProperty("HTTP_HEADERS");
		
		Header newHeader = new Header();
		newHeader.setName("Authorization");
		newHeader.setValue("Bearer " + token);
		
		
		// The unchecked cast assumes any existing property holds commons-httpclient Header
		// objects.
		List<Header> list = (List<Header>) headers;
		if (list != null) {
			
			boolean found = false;
			
			// replace an existing Authorization header, otherwise append one
			for (Header current:list) {
				if ("Authorization".equals(current.getName())) {
					current.setValue(newHeader.getValue());
					found = true;
					break;
				}
			}
			if (!found)
				list.add(newHeader);
		} else {
			
			list = new ArrayList<Header>();
			list.add(newHeader);
		}
		
		
		// Needed when the list was newly created; a reused list is already held by the options.
		options.setProperty("HTTP_HEADERS", list);
		stub._getServiceClient().setOptions(options);
		
		
	}
	public void injectEndpoint (Object port, String endpoint) {
		
	}

	public boolean isUnauthorized(Throwable ex) {
		
		boolean ret = false;
		
		if (ex instanceof AxisFault) {
				AxisFault af = (AxisFault) ex; 
				// The null check avoids an exception for faults without a message.
				if (af.getMessage()!=null && af.getMessage().contains("401"))
					ret = true;
			
		}
		
		return ret;
	}
	public String getProviderId() {
		return "Axis2 V1.5.4 WSprovider V2.0 built on 20140423";
	}
	
}
