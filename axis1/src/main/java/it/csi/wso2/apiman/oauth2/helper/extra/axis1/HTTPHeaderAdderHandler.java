/*
 * Axis request handler that applies the map Axis1Impl stored for the current thread to each
 * outgoing message: a bearer Authorization header, a transport URL override and any extra headers.
 * When the thread has no stored map, the message passes through unchanged.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.axis1;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.MimeHeaders;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/** effettua l'iniezione del token di accesso nell'HTTP Header con
 * "Authorization","Bearer "+token"
 */
public class HTTPHeaderAdderHandler extends BasicHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

	@Override
	public void invoke(MessageContext mc) throws AxisFault {
	Map config = (Map)Axis1Impl.perThreadHeaders.get();
        if (config!=null) {
            MimeHeaders mh=mc.getMessage().getMimeHeaders();
            // addHeader appends rather than replaces, so any Authorization header already present
            // stays alongside this one.
            mh.addHeader("Authorization","Bearer "+config.get("token"));
            String url = (String)config.get("transport.url");
            if (url!=null&&url.trim().length()>0){
                // Setting transport.url on the message context sends this call to the endpoint
                // given to injectEndpoint; a blank value keeps the stub's own URL.
                mc.setProperty("transport.url",config.get("transport.url"));
            }
            Map extra = (Map)config.get("extra");
            if(extra!=null && extra.size() > 0) {
                Set es = extra.entrySet();
                Iterator i = es.iterator();
                while (i.hasNext()){
                    Map.Entry e  = (Map.Entry)i.next(); 
                    // Extra keys and values must be Strings, or these casts throw
                    // ClassCastException.
                    mh.addHeader((String)e.getKey(),(String)e.getValue());
                }
            }
        }
    }

}
