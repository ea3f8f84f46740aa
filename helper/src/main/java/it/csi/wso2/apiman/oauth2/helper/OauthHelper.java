/*
 * Obtains an OAuth2 client-credentials access token by POSTing the consumer key and secret as form
 * fields to a configured token URL, and caches it so that later calls can reuse it. The token, its
 * server expiry, the fetch time and the counters are static, so every instance shares one cached
 * token whatever URL or credentials it was built with. getToken and getNewToken lock on the shared
 * static lock and then call getTokenInternal, which performs the HTTP request and sets or clears
 * the cached state.
 */
package it.csi.wso2.apiman.oauth2.helper;

import it.csi.wso2.apiman.oauth2.helper.util.JsonMap;
import it.csi.wso2.apiman.oauth2.helper.util.Util;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.log4j.Logger;

public class OauthHelper
{

    protected static Logger logger = Logger.getLogger ("tokenRetry");
    /**
     * The local validity cap is 4*60*60*1000 = 14,400,000 ms, which fits in int arithmetic. It
     * applies on top of the server's expires_in, so a longer server expiry is cut to four hours.
     */
    public final long TOKEN_TIME_VALIDITY = 4 * 60 * 60 * 1000; //4 hours

    public static final String ACCESS_TOKEN = "access_token";
    public static final String OAUTH2_GRANT_TYPE = "grantType";
    public static final String OAUTH2_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";

    private String oauthURL;
    private String consumerKey;
    private String consumerSecret;
    private int timeout;

    /**
     * The cached token and its timing are read and written under the shared lock in getToken and
     * getNewToken. The static getters read them without taking the lock.
     */
    private static volatile String token = null;
    private static volatile long timeWhenGet;
    private static volatile Long   expires;

    /**
     * These counters are only used in the debug line that getTokenInternal logs.
     */
    private static volatile long   reuseCount = 0;
    private static volatile long   reuseCountSinceFetch = 0;
    private static volatile long   fetchCount = 0;

    public OauthHelper (String oauthURL, String consumerKey, String consumerSecret, int timeout)
    {
        // Surrounding whitespace is trimmed, and a null argument stays null.
        this.oauthURL       = (oauthURL     != null ? oauthURL.trim() : oauthURL);
        this.consumerKey    = (consumerKey  != null ? consumerKey.trim() : consumerKey);
        this.consumerSecret = (consumerSecret != null ? consumerSecret.trim() : consumerSecret);
        this.timeout = timeout;
    }

    public OauthHelper (String oauthURL, String consumerKey, String consumerSecret)
    {
        // Uses a 30000 ms socket and connection-manager timeout.
        this (oauthURL,consumerKey,consumerSecret,30000);
    }

    public static long getTimeWhenGet ()
    {
        return timeWhenGet;
    }

    public static long getExpires ()
    {
        // Returns 0 when there is no expiry, for example before the first fetch or after a failed
        // one.
        if (expires != null)
            return expires.longValue();

        return 0;
    }

    /**
     * Returns the cached token while it is still fresh. It fetches a new one when there is no
     * token, no expiry, or either time limit has passed.
     */
    public String getToken ()
    {
        synchronized (lock)
        {
            if (token != null)
            {
                long time = System.currentTimeMillis ();
                long delta = time - timeWhenGet;
                // refresh when the server-side expiry (seconds) or the local validity window has passed
                boolean req = (expires == null || (delta / 1000 > expires.longValue ()) || delta > TOKEN_TIME_VALIDITY);
                if (logger.isDebugEnabled ())
                    logger.debug ("[OauthHelper.getToken] expires " + expires + " timeWhenGet " + timeWhenGet + " time " + time + " delta " + delta + " req " + req + " count "+ reuseCountSinceFetch);
                // Example: with expires = 3600 and delta = 3,600,999 ms, the integer division
                // gives 3600, which is not greater than 3600, so the token is reused. At delta =
                // 3,601,000 ms, 3601 > 3600 and a new token is fetched.
                if (req)
                {
                    // This count is reset only on a timed refresh. The branch with no token goes
                    // straight to the fetch and leaves it unchanged.
                    reuseCountSinceFetch = 0;

                    return getTokenInternal ();
                }
                else
                {
                    reuseCount += 1;
                    reuseCountSinceFetch += 1;
                }

                return token;
            }
            else
                return getTokenInternal ();
        }
    }

    public String getNewToken ()
    {
        synchronized (lock)
        {
            // Clearing the token first means that a transport or protocol exception inside
            // getTokenInternal returns null, not the old token.
            token = null;
            return getTokenInternal ();
        }
    }

    /**
     * This is a single monitor for all instances. It serialises every token read and fetch in the
     * process.
     */
    static String lock = "lock";

    /**
     * Returns null on a non-200 status, an "error" field, or missing access_token or expires_in.
     * On HttpException or IOException, token is left as it was and returned, and expires is
     * cleared so that the next getToken fetches again.
     */
    private String getTokenInternal ()
    {
        // Callers reach this method only while holding the lock, so the counter and the cached
        // fields are updated one caller at a time.
        fetchCount += 1;
        logger.info ("[OauthHelper.getTokenInternal]\noauthURL ......: " + oauthURL + "\n" +
                     "consumerKey ...: " + consumerKey + "\n" +
                     "consumerSecret : " + Util.maskForLog (consumerSecret) + "\n" +
                     "timeout .......: " + timeout);
        // Both limits are in milliseconds: the socket read timeout, and the wait for a connection
        // from the connection manager.
        HttpClientParams pars = new HttpClientParams ();
        pars.setSoTimeout (timeout);
        pars.setConnectionManagerTimeout (timeout);
        HttpClient httpclient = new HttpClient (pars);
        PostMethod method = new PostMethod (oauthURL);
        method.setRequestHeader ("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
        method.setRequestHeader ("Content-type", "application/x-www-form-urlencoded");
        // These are the standard OAuth2 client-credentials form fields: grant_type, client_id and
        // client_secret.
        method.setParameter ("grant_type", OAUTH2_GRANT_TYPE_CLIENT_CREDENTIALS);
        method.setParameter ("client_id", consumerKey);
        method.setParameter ("client_secret", consumerSecret);

        try
        {
            // Set before the request; a call that throws clears expires, so a kept token is not
            // taken as fresh.
            timeWhenGet = System.currentTimeMillis ();
            // Any status code is returned here. Only transport failures and protocol violations
            // throw, and they are handled by the catch blocks below.
            int statusCode = httpclient.executeMethod (method);
            if (logger.isDebugEnabled ())
                logger.debug ("[OauthHelper.getTokenInternal] statusCode " + statusCode);
            if (statusCode != 200)
            {
                logger.error ("wrong HTTP status code: " + statusCode + "\nStatusLine:" + method.getStatusLine ());
                token = null;
                expires = null;
                logger.warn ("OAUT2 token set to null");
                return token;
            }
            byte[] responseBody = method.getResponseBody ();
            // The body is decoded with the platform default charset.
            String rep = new String (responseBody);
            logger.info ("[OauthHelper.getTokenInternal] response " + Util.maskForLog (rep));

            if (logger.isDebugEnabled ())
            {
                logger.debug ("[OauthHelper.getTokenInternal] response " + Util.maskForLog (rep));
                logger.debug ("got: " + Util.maskForLog (rep));
            }
            JsonMap jm = new JsonMap ();
            Map result = jm.decode (rep);
            String error = (String) result.get ("error");
            if (error != null)
            {
                logger.error ("unexpected replay: " + rep);
                token = null;
                expires = null;
                logger.info ("OAUT2 token set to null");
                return token;
            }
            token = (String) result.get (ACCESS_TOKEN);
            // The cast needs the decoder to return expires_in as a Long. Any other type throws a
            // ClassCastException, which no catch block here handles.
            expires = (Long) result.get ("expires_in");
            // The fetch time is taken again after the response arrives, so the age checked in
            // getToken starts from the moment the token was received.
            timeWhenGet = System.currentTimeMillis ();
            if (token == null || expires == null)
            {
                logger.error ("unexpected replay: " + Util.maskForLog (rep));
                token = null;
                expires = null;
                logger.info ("OAUT2 token set to null");
                return token;
            }
        }
        catch (HttpException e)
        {
            logger.error ("Fatal protocol violation: " + e.getMessage ());
            expires = null;
        }
        catch (IOException e)
        {
            logger.error ("Fatal transport error: " + e.getMessage ());
            expires = null;
        }
        finally
        {
            // Release the connection.
            method.releaseConnection ();
        }

        // Records fetchCount, reuseCount and reuseCountSinceFetch with the masked token.
        String out = "token di accesso apiman[" + fetchCount + "," + reuseCount + "," + reuseCountSinceFetch + "] " + Util.maskForLog (token) + " expires in " + expires + " time when get " + timeWhenGet;
        if (logger.isDebugEnabled ())
            logger.debug (out);

        return token;
    }

    public static String getVersion ()
    {
        return "OauthHelper V3.0.1 for jdk 1.3 20220225 End of support 31/12/2022";
    }
}
