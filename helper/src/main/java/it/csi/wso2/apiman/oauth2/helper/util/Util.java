package it.csi.wso2.apiman.oauth2.helper.util;

import it.csi.wso2.apiman.oauth2.helper.OauthHelper;

public class Util
{
    /**
     * Keeps the first four characters and masks each later one with '*'; null stays null.
     */
    public static String maskForLog (String s)
    {
        if (s == null)
            return null;

        StringBuffer masked = new StringBuffer (s.substring (0, Math.min (4, s.length ())));
        for (int i = masked.length (); i < s.length (); i++)
            masked.append ('*');

        return masked.toString ();
    }

    public static String getVersion ()
    {
        return OauthHelper.getVersion ();
    }
}
