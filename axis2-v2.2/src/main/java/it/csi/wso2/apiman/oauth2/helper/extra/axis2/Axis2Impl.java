/*
 * Adds an OAuth2 bearer token and optional extra HTTP headers to an Axis2 client stub, and
 * recognizes unauthorized faults. iniectTokenFirst reads the stub's HTTP_HEADERS option, sets or
 * appends Authorization and each extra header by name, and stores the list back in the options.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.axis2;

import it.csi.wso2.apiman.oauth2.helper.WsProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.Stub;
import org.apache.commons.httpclient.Header;

public class Axis2Impl implements WsProvider {

	/* (non-Javadoc)
	 * @see it.csi.wso2.apiman.oauth2.helper.WsProvider#iniectTokenFirst(java.lang.Object, java.lang.String, java.util.Map)
	 */
	public void iniectTokenFirst(Object port, String token, Map extra) {
		// The port must be an Axis2 Stub, otherwise this cast throws ClassCastException.
		Stub s=(Stub)port;
		Options o=s._getServiceClient().getOptions();
		Object p=o.getProperty("HTTP_HEADERS");
		Header header=new Header();
		header.setName("Authorization");
        header.setValue("Bearer "+token);
		// An existing list is edited in place, so an Authorization header already present keeps
		// its position and only gets the new value.
		List<Header> list=(List<Header>)p;
		if(list!=null) {
			boolean found=false;
			for(Header h: list) {
				if("Authorization".equals(h.getName())) {
					h.setValue(header.getValue());
					found=true;
					break;
				}
			}
			if(!found) list.add(header);
		} else {
			list=new ArrayList<Header>();
			list.add(header);
		}
		// Extra keys and values must be Strings; names match exactly, so {"X-A":"1"} overwrites an
		// existing X-A header or is appended.
		if(extra!=null && extra.size()>0) {
			Set es=extra.entrySet();
			Iterator i=es.iterator();
			while(i.hasNext()) {
				Map.Entry e=(Map.Entry)i.next();
				header=new Header();
				header.setName((String)e.getKey());
				header.setValue((String)e.getValue());
				boolean found=false;
				for(Header h: list) {
					if(header.getName().equals(h.getName())) {
						h.setValue(header.getValue());
						found=true;
						break;
					}
				}
				if(!found) list.add(header);
			}
		}
		// Needed when the list was newly created, since it is not yet in the options.
		o.setProperty("HTTP_HEADERS", list);
		s._getServiceClient().setOptions(o);
	}

	/* (non-Javadoc)
	 * @see it.csi.wso2.apiman.oauth2.helper.WsProvider#iniectTokenOther(java.lang.Object, java.lang.String, java.util.Map)
	 */
	public void iniectTokenOther(Object port, String token, Map extra) {
	}

	/* (non-Javadoc)
	 * @see it.csi.wso2.apiman.oauth2.helper.WsProvider#isUnauthorized(java.lang.Throwable)
	 */
	public boolean isUnauthorized(Throwable ex) {
		boolean ret=false;
		if(ex instanceof AxisFault) {
			AxisFault af=(AxisFault)ex;
			// Any message containing 401 counts as unauthorized; other throwables or a null
			// message give false.
			if(af.getMessage()!=null && af.getMessage().contains("401")) ret=true;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see it.csi.wso2.apiman.oauth2.helper.WsProvider#injectEndpoint(java.lang.Object, java.lang.String)
	 */
	public void injectEndpoint(Object port, String ep) {
	}

	/* (non-Javadoc)
	 * @see it.csi.wso2.apiman.oauth2.helper.WsProvider#getProviderId()
	 */
	public String getProviderId() {
		return "Axis2 V1.5.4 WSprovider V2.2.0 built on 20180419";
	}

}
