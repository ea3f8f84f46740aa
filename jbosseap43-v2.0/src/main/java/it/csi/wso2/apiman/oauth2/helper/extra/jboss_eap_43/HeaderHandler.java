/*
 * Adds an HTTP Authorization header carrying the bearer token given at construction to outbound
 * SOAP messages; inbound messages and faults pass through untouched, and each callback returns
 * true so the handler chain keeps running.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.jboss_eap_43;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Insert into the client code to intercept messages
 */
public class HeaderHandler implements SOAPHandler<SOAPMessageContext> {

	/**
	 * Token placed after the Bearer prefix, set once by the constructor.
	 */
	String token;

	public HeaderHandler(String t) {
		super();
		this.token = t;
	}

	@Override
	public void close(MessageContext messageContext) {
		// ignore
	}

	@Override
	public boolean handleFault(SOAPMessageContext messageContext) {
		// ignore
		return true;
	}

	/**
	 * Adds the bearer token to outbound messages
	 */
	@Override
	public boolean handleMessage(SOAPMessageContext msgCtx) {
		System.out.println("handleMessage");

		Boolean outboundProperty = (Boolean) msgCtx.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        /*
         * Add header
         */
		if (outboundProperty) {
			msgCtx.getMessage();

			MimeHeaders headers = msgCtx.getMessage().getMimeHeaders();
			// Goes into the MIME headers, so the token travels as an HTTP header, not inside the
			// SOAP envelope.
			headers.addHeader("Authorization", "Bearer " + token);
		}
		return true;
	}

	@Override
	public Set<QName> getHeaders() {
		return null;
	}
}
