package it.csi.wso2.apiman.oauth2.helper.util;

import java.io.IOException;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Decodes a JSON object into a Map; integers come back as Long.
 */
public class JsonMap
{
    public Map decode (String text) throws IOException
    {
        Object decoded;
        try
        {
            decoded = new JSONParser ().parse (text);
        }
        catch (ParseException e)
        {
            throw new IOException ("not a JSON object at position " + e.getPosition ());
        }
        if (!(decoded instanceof Map))
            throw new IOException ("not a JSON object");

        return (Map) decoded;
    }
}
