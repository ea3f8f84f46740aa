/*
 * Stand-in for one part of JBoss EAP 4.3's JAX-WS stack, which can't be had here: it sends the MIME
 * headers that a SOAPHandler adds to the SOAP message as HTTP headers; CXF, which stands in for the
 * rest of that stack, does not. install() puts this out-interceptor on CXF's default Bus, in a phase
 * after the handlers, where it copies those headers, Content-Type aside, into the HTTP headers.
 */
package it.csi.wso2.apiman.oauth2.helper.stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.BusFactory;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

public class JbossMimeHeadersInterceptor extends AbstractPhaseInterceptor<Message> {

	public JbossMimeHeadersInterceptor() {
		super(Phase.POST_PROTOCOL);
	}

	public static void install() {
		BusFactory.getDefaultBus().getOutInterceptors().add(new JbossMimeHeadersInterceptor());
	}

	public void handleMessage(Message message) {
		SOAPMessage soap = message.getContent(SOAPMessage.class);
		if (soap == null)
			return;
		Map headers = (Map) message.get(Message.PROTOCOL_HEADERS);
		headers = headers == null ? new TreeMap(String.CASE_INSENSITIVE_ORDER) : new TreeMap(headers);
		for (Iterator i = soap.getMimeHeaders().getAllHeaders(); i.hasNext();) {
			MimeHeader h = (MimeHeader) i.next();
			if (!"Content-Type".equalsIgnoreCase(h.getName())) {
				List values = headers.containsKey(h.getName()) ? new ArrayList((List) headers.get(h.getName())) : new ArrayList();
				values.add(h.getValue());
				headers.put(h.getName(), values);
			}
		}
		message.put(Message.PROTOCOL_HEADERS, headers);
	}
}
