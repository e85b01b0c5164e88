/*
 * Encodes and decodes URL text as UTF-8, returning the input unchanged whenever a step throws.
 * Query parameter values are either form-encoded or quoted by URI's query rules, depending on the
 * flag. Decoding always uses form decoding. encode decodes a full URL, re-quotes only its path
 * through URI, and rebuilds the URL with URLBuilder, which takes each part not explicitly set from
 * the original URL.
 */
package oracle.cloud.connector.impl.rest;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URLEncoder Decoder Util
 */
public class URLEncoderDecoder {

    /**
     * Util method to encode query parameter
     * 
     * @param paramValue
     * @param isJersey1Client - use form URL encoding
     * @return
     */
    public static String encodeQueryParamValue(String paramValue, boolean isJersey1Client) {
        String encodedParamValue = paramValue;
        try {
            if (paramValue == null) {
                return paramValue;
            }

            if (isJersey1Client) {
                // Form encoding turns a space into '+' and escapes reserved characters; for
                // example, "a b&c" becomes "a+b%26c".
                encodedParamValue = URLEncoder.encode(paramValue, "UTF-8");
            } else {
                // This constructor quotes only characters that are illegal in a query, so "a b&c"
                // becomes "a%20b&c". A value that cannot form a URI throws, and the catch returns
                // it as given.
                URI uri = new URI(null, null, null, paramValue, null);
                encodedParamValue = uri.getRawQuery();
            }
            return encodedParamValue;
        } catch (Exception e) {
            return paramValue;
        }
    }

    /**
     * Util method to decode query parameter
     * 
     * @param paramValue
     * @param isJersey1Client
     * @return
     */
    public static String decodeQueryParamValue(String paramValue, boolean isJersey1Client) {
        String decodedParamValue = paramValue;
        try {
            if (paramValue == null) {
                return paramValue;
            }
            // isJersey1Client is not consulted. Form decoding turns '+' into a space and each %xx
            // escape into UTF-8 characters, and a malformed escape such as %zz throws, returning
            // the input.
            decodedParamValue = URLDecoder.decode(paramValue, "UTF-8");
            return decodedParamValue;
        } catch (Exception e) {
            return paramValue;
        }
    }

    /**
     * Util method to encode un-encoded URL
     * 
     * @param arg un-encoded URL
     * @return
     */
    public static String encode(String arg) {
        
      String decoded = null;
      String path = "";
      URL url;
      try {
          
          //decode to get decoded string
          decoded = decode(arg.replace("+", "%2B"));
          URL decodedUrl = new URL(decoded);
          
          // The still-encoded original supplies the protocol, host, port, query and fragment for
          // the rebuilt URL; only its path is replaced.
          url = new URL(arg);

          // validates the decoded URL components
          URI uri = new URI(decodedUrl.getProtocol(), decodedUrl.getUserInfo(),
                  decodedUrl.getHost(), decodedUrl.getPort(), decodedUrl.getPath(), decodedUrl.getQuery(),
                  decodedUrl.getRef());
        
          // A URI built from the decoded path alone quotes illegal characters, and toASCIIString
          // also escapes non-ASCII ones, so "/a+b c" becomes "/a+b%20c".
          uri = new URI(null, null, null, -1, decodedUrl.getPath(), null, null);
          path = uri.toASCIIString();
      } catch (Exception e) {
          e.printStackTrace();
          // Any parse or syntax failure above returns the URL exactly as given.
          return arg;
      }

      URLBuilder builder = new URLBuilder(url);
      builder.setPath(path);
      
      try {
        
        url = builder.build();
        return url.toString();
      } catch (MalformedURLException e) {
          e.printStackTrace();
      }
      return arg;
  }
    
    /**
     * Util method to decode un-decoded URL
     * 
     * @param arg un-decoded URL
     * @return
     */
    public static String decode(String arg) {
        
        String decoded = null;
        try {
            decoded = URLDecoder.decode(arg, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return arg;
        }
        return decoded;
    }
    
    //inner class to encode path phrase / preserve query
    public static class URLBuilder {
        
        private URL baseUrl;
        private String protocol;
        private String host;
        private int port = -1;
        private String path;
        private String ref;
        private String query;
        /**
         * build writes the assembled URL text into this buffer.
         */
        final StringBuilder s = new StringBuilder();
        
        public URLBuilder(URL url) {
            baseUrl = url;
        }
        
        public URLBuilder setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }
            
        public URLBuilder setHost(String host) {
            this.host = host;
            return this;
        }
        
        public URLBuilder setPort(int port) {
            this.port = port;
            return this;
        }
        
        public URLBuilder setPath(String path) {
            this.path = path;
            return this;
        }
        
        public URLBuilder setRef(String ref) {
            this.ref = ref;
            return this;
        }
        
        public URLBuilder setQuery(String query) {
            this.query = query;
            return this;
        }
        
        private boolean isNull(String s) {
            // Blank strings count as unset, so a part set to "" or spaces falls back to the base
            // URL's value.
            return s == null || s.trim().length() == 0;
        }
        
        public URL build() throws MalformedURLException {
            protocol = isNull(protocol)? baseUrl.getProtocol(): protocol;
            s.append(protocol);
            s.append("://");
            host = isNull(host)? baseUrl.getHost() : host;
            s.append(host);
            // -1 means no port was set. The base port is used only when the base URL names one
            // explicitly, so an absent port stays out of the text.
            if(port != -1) { 
                s.append(":").append(port);
            } else if (baseUrl.getPort() != -1) {
                port = baseUrl.getPort();
                s.append(":").append(port);
            }
            path = isNull(path)? baseUrl.getPath(): path;
            // A path without a leading slash gets one, so it does not run into the host.
            if(path != null && path.length() > 0 && !path.startsWith("/")) {
                s.append("/");
            }
            s.append(path);
            query = isNull(query) ? baseUrl.getQuery() : query;
            // URL.getQuery returns null when the base has no query, and then no '?' is written.
            if(query != null) {
                s.append("?").append(query);
            }
            ref = isNull(ref) ? baseUrl.getRef() : ref;
            if (ref != null) {
                // A '#' is added only when the fragment lacks one; for example, ref "top" becomes
                // "#top".
                if (!ref.startsWith("#")) {
                    s.append("#");
                }
                s.append(ref);
            }
            return new URL(s.toString());
        }
    }
}
