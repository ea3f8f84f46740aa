package it.csi.wso2.apiman.oauth2.helper;

import static org.junit.Assert.*;

import it.csi.wso2.apiman.oauth2.helper.stubs.GatewayStub;

import org.junit.Test;

public class OauthHelperTest
{
    @Test
    public void tokenIsReusedUntilItsLifetimePasses () throws Exception
    {
        GatewayStub gateway = new GatewayStub (0, "client", "secret", 1);
        try
        {
            OauthHelper helper = new OauthHelper (gateway.getBaseUrl () + "/token", "client", "secret");
            String first = helper.getToken ();
            assertNotNull (first);
            assertEquals (1, OauthHelper.getExpires ());
            assertEquals (first, helper.getToken ());
            String second = helper.getNewToken ();
            assertNotNull (second);
            assertNotEquals (first, second);
            Thread.sleep (2100);
            String third = helper.getToken ();
            assertNotNull (third);
            assertNotEquals (second, third);
        }
        finally
        {
            gateway.stop ();
        }
    }

    @Test
    public void refusedOrUnreachableTokenRequestGivesNull () throws Exception
    {
        GatewayStub gateway = new GatewayStub (0, "client", "secret", 60);
        String tokenUrl = gateway.getBaseUrl () + "/token";
        try
        {
            assertNotNull (new OauthHelper (tokenUrl, "client", "secret").getNewToken ());
            assertNull (new OauthHelper (tokenUrl, "client", "wrong").getNewToken ());
            assertEquals (0, OauthHelper.getExpires ());
        }
        finally
        {
            gateway.stop ();
        }
        assertNull (new OauthHelper (tokenUrl, "client", "secret").getNewToken ());
    }

    @Test
    public void authorizationIsRefusedAsAnExtraHeader ()
    {
        TokenRetryManager manager = new TokenRetryManager ();
        manager.putHeader ("X-Authorization", "kept");
        for (final String name : new String[] {"Authorization", "aUTHORIZATION"})
        {
            assertThrows (RuntimeException.class, () -> manager.putHeader (name, "Bearer x"));
            assertThrows (RuntimeException.class, () -> manager.getHeader (name));
            assertThrows (RuntimeException.class, () -> manager.removeHeader (name));
        }
        assertEquals ("kept", manager.getHeader ("X-Authorization"));
        assertEquals ("kept", manager.removeHeader ("X-Authorization"));
        assertNull (manager.getHeader ("X-Authorization"));
    }
}
