package it.csi.wso2.apiman.oauth2.helper;

import java.util.Map;

/**
 * Writes the endpoint, the token and the extra headers into a web-service client object.
 * Version 2.2 providers implement iniectTokenFirst / iniectTokenOther, version 2.0 providers
 * iniectToken; the default methods let either generation run under TokenRetryManager.
 */
public interface WsProvider
{
    public void injectEndpoint (Object port, String endPoint);

    public default void iniectTokenFirst (Object port, String token, Map extra)
    {
        iniectToken (port, token);
    }

    public default void iniectTokenOther (Object port, String token, Map extra)
    {
        iniectToken (port, token);
    }

    public default void iniectToken (Object port, String token)
    {
        iniectTokenFirst (port, token, null);
    }

    public boolean isUnauthorized (Throwable ex);

    public String getProviderId ();
}
