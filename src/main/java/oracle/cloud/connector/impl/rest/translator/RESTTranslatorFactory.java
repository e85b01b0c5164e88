/*
 * Picks and instantiates a translator for a media type. A fixed table maps known types to
 * translator classes. getTranslator tries an exact match, then a normalized type/subtype, then
 * falls back to octet-stream, and creates the chosen class reflectively with the schema element.
 * getAcceptedMediaType picks, from an ordered list, the first type the table can serve.
 */
package oracle.cloud.connector.impl.rest.translator;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import oracle.cloud.connector.impl.rest.RESTCustomMediaType;
import oracle.xml.parser.schema.XSDElement;

public class RESTTranslatorFactory {

    /**
     * Lookups rely on MediaType equality, which also compares parameters, so
     * application/json;charset=UTF-8 is not found as an exact key.
     */
    private static final Map<MediaType, Class<? extends RESTTranslator>> mTranslators;

    static {
        Map<MediaType, Class<? extends RESTTranslator>> map = new HashMap<MediaType, Class<? extends RESTTranslator>>(3);
        map.put(MediaType.APPLICATION_JSON_TYPE, JsonTranslator.class);
        map.put(MediaType.APPLICATION_XML_TYPE, XMLTranslator.class);
        map.put(MediaType.TEXT_XML_TYPE, XMLTranslator.class);
        map.put(MediaType.APPLICATION_FORM_URLENCODED_TYPE, URLEncodedTranslator.class);
        map.put(MediaType.WILDCARD_TYPE, XMLTranslator.class);
        map.put(RESTCustomMediaType.MESSAGE_RFC822_TYPE, GMailTranslator.class);
        map.put(MediaType.MULTIPART_FORM_DATA_TYPE, MultipartFormDataTranslator.class);
        map.put(MediaType.APPLICATION_OCTET_STREAM_TYPE, XMLTranslator.class);
        map.put(MediaType.valueOf("application/pdf"), XMLTranslator.class);
        map.put(MediaType.valueOf("application/msword"), XMLTranslator.class);
        map.put(MediaType.valueOf("image/jpeg"), XMLTranslator.class);
        map.put(MediaType.valueOf("image/png"), XMLTranslator.class);
        map.put(MediaType.valueOf("image/bmp"), XMLTranslator.class);
        map.put(MediaType.valueOf("image/gif"), XMLTranslator.class);
        map.put(MediaType.valueOf("application/javascript"), JsonTranslator.class);
        mTranslators = Collections.unmodifiableMap(map);
    }

    @SuppressWarnings("unchecked")
    public static RESTTranslator getTranslator(XSDElement rootElement, MediaType mediaType) throws Exception {
        //If the media type is null we throw an RTE instead of falling back to a default media type.
        if (mediaType == null) {
            throw new RuntimeException("Media type not present in the request headers");
        }

        Class<? extends RESTTranslator> mediaTypeClass = mTranslators.get(mediaType);
        
        //If NULL, then try finding with the Type & Sub type.
        //e.g., accept type is application/*, finding the type & sub type
        //should return the correct media type.
        if(mediaTypeClass == null){
            // Rebuilding from type and subtype drops any parameters. For example,
            // application/vnd.api+json contains json and becomes application/json, which gives
            // JsonTranslator, while application/atom+xml becomes application/xml.
            String subType = mediaType.getSubtype();
            if(subType.indexOf("xml")!=-1){
                subType ="xml" ;
            }else if(subType.indexOf("json")!=-1 || 
                        subType.indexOf("javascript")!=-1){
                subType  = "json" ;
            }
            
            mediaTypeClass = mTranslators.get(MediaType.valueOf(mediaType.getType()+"/"+subType));
            //If Sub type is "*" or some other e.g., application/*
            //we do default to XML media type.
            if(mediaTypeClass == null){
                mediaTypeClass = mTranslators.get(MediaType.APPLICATION_OCTET_STREAM_TYPE);
            }
        }
        RESTTranslator translator = null;
        Class[] params = { Class.forName("oracle.xml.parser.schema.XSDElement") };
        Constructor constructor = mediaTypeClass.getConstructor(params);
        // An exception thrown inside the translator constructor comes out wrapped in
        // InvocationTargetException.
        translator = (RESTTranslator) constructor.newInstance(rootElement);

        return translator;
    }

    public static MediaType getAcceptedMediaType(List<MediaType> mediaTypeList) throws Exception  {
        Class<? extends RESTTranslator> translatorClass = null;

        for(int i=0;i<mediaTypeList.size();i++){
            MediaType mediaType = mediaTypeList.get(i);
            translatorClass = mTranslators.get(mediaType);
            if(translatorClass == null){
                mediaType = MediaType.valueOf(mediaType.getType()+"/"+mediaType.getSubtype());
                translatorClass = mTranslators.get(mediaType);
            }
            if(translatorClass!=null){
                return mediaType;
            }
        }
        // An empty list, or one with no type the table can serve, ends in this exception.
        if(translatorClass == null){
            throw new RuntimeException("Unknown media types : "+ mediaTypeList);
        }
        return null;
    }
}
