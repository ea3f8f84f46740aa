/*
 * Applies the shared OAuth2 token, and any extra headers, to a caller-supplied client object
 * through a WsProvider. The first init on an instance also sets the endpoint and uses the
 * provider's first-injection method. Later init calls re-read the possibly cached token and use
 * the other injection method. rebuild forces a new token and injects it the same way as the first
 * call.
 */
package it.csi.wso2.apiman.oauth2.helper;

import it.csi.wso2.apiman.oauth2.helper.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TokenRetryManager
{

   protected static Logger logger = Logger.getLogger ("tokenRetry");

   public static final String X_AUTH = "X-Authorization";
   public static final String AUTH = "Authorization";

   protected OauthHelper oauthHelper;
   protected WsProvider wsProvider;
   /**
    * This flag is per instance and is not synchronized, so two threads making the first call
    * together could both take the first-call path.
    */
   private boolean firstCall = true;

   /**
    * The header map is passed by reference to each provider injection. It is created lazily by
    * putHeader, or replaced with setExtraHeader.
    */
   private Map extraHeader;

   public OauthHelper getOauthHelper ()
   {
      return oauthHelper;
   }

   public void setOauthHelper (OauthHelper oauthHelper)
   {
      this.oauthHelper = oauthHelper;
   }

   public WsProvider getWsProvider ()
   {
      return wsProvider;
   }

   public void setWsProvider (WsProvider wsProvider)
   {
      this.wsProvider = wsProvider;
   }

   public void init (Object inner, String endPoint)
   {
      // Only the first call sets the endpoint. Later calls assume the endpoint has already been
      // set on the same client object.
      if (firstCall)
         init_internal (inner, endPoint);
      else
      {
         String token = oauthHelper.getToken ();
         logger.info ("[TokenRetryManager::init] token is: " + Util.maskForLog (token) + " expires in " + OauthHelper.getExpires ());
         // The token comes from the cache unless getToken decides that it has expired.
         wsProvider.iniectTokenOther (inner, token, extraHeader);
      }
      firstCall = false;
   }

   public void rebuild (Object inner)
   {
      // getNewToken discards the cached token, so this always makes a network request. If that
      // request fails, null is injected.
      String token = oauthHelper.getNewToken ();
      wsProvider.iniectTokenFirst (inner, token, extraHeader);
   }

   private void init_internal (Object inner, String endPoint)
   {
      logger.info ("[TokenRetryManager::init_internal]");
      // The endpoint is injected before the token.
      wsProvider.injectEndpoint (inner, endPoint);
      String token = oauthHelper.getToken ();
      logger.info ("[TokenRetryManager::init_internal] token " + Util.maskForLog(token));
      wsProvider.iniectTokenFirst (inner, token, extraHeader);
   }

   public boolean isUnauthorized (Throwable ex)
   {
      return wsProvider.isUnauthorized (ex);
   }

   public String getVersion ()
   {
      if (wsProvider != null)
         return Util.getVersion () + " with " + wsProvider.getProviderId ();

      return Util.getVersion ();
   }

   public synchronized String putHeader (String headerName, String value)
   {
      // The check ignores case, so "authorization" is rejected too. "X-Authorization" is not
      // blocked.
      if (AUTH.equalsIgnoreCase (headerName))
         throw new RuntimeException ("Header Authorization has a special internal meaning");

      if (extraHeader == null)
         extraHeader = new HashMap ();

      // Returns the value previously stored under this name, or null if there was none.
      return (String) extraHeader.put (headerName, value);
   }

   public synchronized String getHeader (String headerName)
   {
      if (AUTH.equalsIgnoreCase (headerName))
         throw new RuntimeException ("Header Authorization has a special internal meaning");

      if (extraHeader != null)
         return (String) extraHeader.get (headerName);

      return null;
   }

   public synchronized String removeHeader (String headerName)
   {
      if (AUTH.equalsIgnoreCase (headerName))
         throw new RuntimeException ("Header Authorization has a special internal meaning");

      if (extraHeader != null)
         return (String) extraHeader.remove (headerName);

      return null;
   }

   public void setExtraHeader (Map extraHeader)
   {
      // This replaces the whole map, including headers added with putHeader. It is not
      // synchronized, unlike the header accessors.
      this.extraHeader = extraHeader;
   }

}
