/*
 * Helpers for reading token endpoint replies. The first walks a JSON object flatly with Jackson
 * and turns its fields into Properties, and the flow classes run it on every token reply. The
 * second reads a stream into a string. The third pulls only the named scalar tokens out of JSON
 * text by reading it as XML events through StAXON, logging at FINE on the adapter logger with
 * token values masked.
 */
package oracle.cloud.connector.impl.rest.security.oauth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import de.odysseus.staxon.json.JsonXMLInputFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;

public class OAuthUtil {

    private static final Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");

    @Deprecated
    public static Properties parseAccessTokenResponse(InputStream is) throws IOException {
        Properties props = new Properties();
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = jfactory.createJsonParser( is);
        try {
        //loop until token equal to "}" or the input ends
        JsonToken token;
        while ((token = jParser.nextToken()) != null && token != JsonToken.END_OBJECT){
            String fieldname = jParser.getCurrentName();
             
            // Tokens with no current name, such as the opening brace, are skipped so that only
            // name and value pairs are stored.
            if ( fieldname == null ) continue;
            
            // move to the field's value
            jParser.nextToken();
            // getText gives the literal text of numbers and booleans, but only the bracket or
            // brace for an array or object value.
            String value = jParser.getText();
            props.setProperty(fieldname, value);
        }
        }
        finally {
            jParser.close();            
        }
        return props;
    }

    /**
     * Reads in 1024-byte chunks and decodes each chunk on its own with the platform default
     * charset; e.g. 2500 bytes arrive as 1024, 1024 and 452. The stream is closed even when a read
     * fails.
     */
    public static String readStream(InputStream is) throws IOException {
        byte[] b = new byte[1024];
        String result =  "";
        int i = 0;
        try {
         while((i=is.read(b))!=-1){
             result = result+new String(b,0,i);
        }
        }
        finally {
            is.close();
        }
      return result;
    }


    
    /**
     * Returns a map of found names to values, possibly partial. It is empty when no names are
     * asked for or when CommonUtils.isNull judges the json empty. Any exception while reading,
     * including the scalar check below, is logged at FINE and swallowed, so the caller gets
     * whatever was found before it. E.g. asking for access_token in
     * {"access_token":"a","refresh_token":"r"} yields {access_token=a}.
     */
    public static Map<String /*token name */, String /*token value */> 
    fechTokensFromResponse(String json, List<String> tokensToFetch) throws Exception {
        Map<String /*token name */, 
            String /*token value */> tokenData = new HashMap<String, String>();
        XMLStreamReader reader = null;
        try {
            if ( tokensToFetch == null || tokensToFetch.size() == 0 ) {
                _soaLogger.log(Level.FINE,"[FetchTokesnFromResponse] There are no tokensToFetch.");
                return tokenData;
            }
            _soaLogger.log(Level.FINE,"[fetchTokensFromResponse] fetch the named tokens from the json input."+tokensToFetch);
            if ( CommonUtils.isNull(json)) {
                _soaLogger.log(Level.FINE, "[FetchTokesnFromResponse] The input is null or empty. Cannot fetch tokens.");
                return tokenData;
            }
            XMLInputFactory factory = new JsonXMLInputFactory();
            reader = factory.createXMLStreamReader(new StringReader(json));                                               
            String token_name = null;
          // nextTag moves past the document start to the first element before the scan begins.
          if (reader.getEventType() == XMLStreamConstants.START_DOCUMENT ) {
              reader.nextTag();
              while(true) {
                if ( reader.getEventType() == XMLStreamConstants.END_DOCUMENT ) {  
                    break;
                }
                // Stops once as many names are stored as were asked for, so the rest of the input
                // is not read.
                if ( tokenData.size() == tokensToFetch.size() ) {
                    break;
                }
                if (reader.isStartElement() 
                    && tokensToFetch.contains(reader.getLocalName())) {
                        
                    token_name = reader.getLocalName();
                    // The event right after a matching start element must be its text; an object
                    // or array value produces some other event and ends the scan by exception.
                    reader.next();                    
                    // below check ensures that we only support scalar tokens.
                    if (!reader.isCharacters()) {
                        throw new UnsupportedOperationException("only scalar tokens are supported.");
                    }
                    _soaLogger.log(Level.FINE,"[fetchTokensFromResponse] Found token_name " + token_name);
                    _soaLogger.log(Level.FINE,"[fetchTokensFromResponse] Found token value " + AuthUtil.mask(reader.getText()));
                    tokenData.put(token_name,reader.getText());
                }
                  reader.next();
              }     
          }
        } 
        catch (Exception e) { 
           _soaLogger.log(Level.FINE, "[FetchTokesnFromResponse] An error was realized while "+
                "retrieving a token from the json body."+e.getMessage());
        }
        finally {
            // A close failure is logged and ignored, so it cannot replace the collected result.
            try {
                if ( reader != null ) {
                    reader.close();                               
                }
            } catch (Exception ignore) {
                _soaLogger.log(Level.FINE, "[FetchTokesnFromResponse] reader close error. Ignoring... "+ignore.getMessage());

            }
        }
            
        return tokenData;
    }

}
