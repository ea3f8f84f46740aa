package it.csi.wso2.apiman.oauth2.helper;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.stubs.GatewayStub;

import java.io.StringReader;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import org.w3c.dom.Document;

/**
 * A client program's round trip through a provider, against the gateway stand-in: an extra
 * header, init with an endpoint other than the port's own, a call; once the token is revoked a
 * call that fails, rebuild, and a call with the new token.
 */
public class TokenRetryRoundTrip
{
    public interface Client
    {
        /** a client object of the provider's stack, pointing at address */
        Object port (String address) throws Exception;

        /** calls the echo service and gives back its answer */
        String echo (Object port, String word) throws Exception;
    }

    /** a JAX-WS Dispatch, the client of the CXF and JBoss providers' tests */
    public static final Client DISPATCH = new Client ()
    {
        public Object port (String address)
        {
            QName portName = new QName ("urn:echo", "EchoPort");
            Service service = Service.create (new QName ("urn:echo", "EchoService"));
            service.addPort (portName, SOAPBinding.SOAP11HTTP_BINDING, address);
            return service.createDispatch (portName, Source.class, Service.Mode.PAYLOAD);
        }

        public String echo (Object port, String word) throws Exception
        {
            DOMResult reply = new DOMResult ();
            TransformerFactory.newInstance ().newTransformer ().transform (((Dispatch<Source>) port).invoke (
                    new StreamSource (new StringReader ("<echo xmlns=\"urn:echo\">" + word + "</echo>"))), reply);
            return ((Document) reply.getNode ()).getDocumentElement ().getTextContent ();
        }
    };

    /**
     * @param injectsEndpoint false where the provider leaves the port's own address
     * @param sendsExtra false for the 2.0 providers, which send no extra headers
     * @param sees401 whether isUnauthorized knows the 401 of the stack the test runs on
     */
    public static TokenRetryManager run (WsProvider provider, Client client, boolean injectsEndpoint, boolean sendsExtra, boolean sees401) throws Exception
    {
        GatewayStub gateway = new GatewayStub (0, "client", "secret", 60);
        try
        {
            OauthHelper helper = new OauthHelper (gateway.getBaseUrl () + "/token", "client", "secret");
            TokenRetryManager manager = new TokenRetryManager ();
            manager.setOauthHelper (helper);
            manager.setWsProvider (provider);
            manager.putHeader ("X-Trace", "7");
            String endpoint = gateway.getBaseUrl () + "/svc/injected";
            Object port = client.port (injectsEndpoint ? gateway.getBaseUrl () + "/stub/own" : endpoint);
            String echoed = "/svc/injected " + (sendsExtra ? "X-trace=7 " : "");

            manager.init (port, endpoint);
            assertEquals (echoed + "hello", client.echo (port, "hello"));
            assertEquals (Collections.singletonList ("Bearer " + helper.getToken ()), gateway.lastHeaders.get ("Authorization"));

            gateway.revoke (helper.getToken ());
            manager.init (port, endpoint);
            try
            {
                client.echo (port, "again");
                fail ("a revoked token was accepted");
            }
            catch (Exception ex)
            {
                if (sees401)
                    assertTrue (manager.isUnauthorized (ex));
                manager.rebuild (port);
            }
            assertEquals (echoed + "again", client.echo (port, "again"));
            assertEquals (Collections.singletonList ("Bearer " + helper.getToken ()), gateway.lastHeaders.get ("Authorization"));
            return manager;
        }
        finally
        {
            gateway.stop ();
        }
    }
}
