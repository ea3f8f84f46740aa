/*
 * A JAX-WS SOAP handler that, only for outbound messages, adds an Authorization header of the form
 * "Bearer " plus the token, followed by each extra name/value pair, to the message's MIME headers.
 * Inbound messages and faults pass through unchanged.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.jboss_eap_43;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class HeaderHandler implements SOAPHandler<SOAPMessageContext> {
	
	private String token;
	/**
	 * May be null or empty. Every key and value is cast to String when it is added as a header.
	 */
	private Map extra;
	public HeaderHandler( String t, Map e) {
		token=t;
		extra=e;
	}

	public void close(MessageContext messageContext) {
	}

	public boolean handleFault(SOAPMessageContext messageContext) {
		return true;
	}

	public boolean handleMessage(SOAPMessageContext context) {
		
		System.out.println("handleMessage");

		Boolean outbound = (Boolean) context.get(
			MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		// This is true for requests this client sends, so responses get no headers.
		if (outbound) {
	       context.getMessage();
			MimeHeaders headers= context.getMessage().getMimeHeaders();
			headers.addHeader("Authorization", "Bearer "+token);
			
			if (extra!=null && extra.size()>0) {
				Set es = extra.entrySet();
				Iterator i = es.iterator();
				while (i.hasNext()) 
				{
					Map.Entry e = (Map.Entry) i.next();
					headers.addHeader((String)e.getKey(), (String)e.getValue());
				}
			}
		}
		
		// Returning true lets the rest of the handler chain and the call proceed.
		return true;
	}

    public Set<QName> getHeaders() {
        return null;
    }

}
