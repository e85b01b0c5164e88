/* Stand-in for the REST converters' XSD-to-JSON-schema function, on xsom and Jackson. */
package oracle.soa.rest.converters.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSAttGroupDecl;
import com.sun.xml.xsom.XSAttributeDecl;
import com.sun.xml.xsom.XSAttributeUse;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSIdentityConstraint;
import com.sun.xml.xsom.XSListSimpleType;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSRestrictionSimpleType;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.XSXPath;
import com.sun.xml.xsom.visitor.XSFunction;

/**
 * Turns XSD components into Swagger 2.0 (JSON schema) nodes.
 * <ul>
 * <li>An element gives {@code {"<name>": <schema>}}; a named complex type is referenced as
 * {@code {"$ref": "#/definitions/<type name>"}} and its schema is kept in {@link #getCache()}
 * under the type name (applying a named complex type fills the cache as well).</li>
 * <li>A complex type gives {@code {"type":"object","properties":{..},"required":[..]}}; an element
 * that may repeat becomes {@code {"type":"array","items":..}}; attributes become properties named
 * "@name" and simple content next to attributes the property "$" (the JSON/XML convention of
 * the translator).</li>
 * <li>Simple types map to string / integer / number / boolean (with "format" where one applies),
 * enumerations to "enum", list types to arrays of their item type.</li>
 * </ul>
 */
public class SchemaFunction implements XSFunction<JsonNode> {

    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    private final Map<String, JsonNode> cache = new LinkedHashMap<String, JsonNode>();
    private final Set<XSComplexType> typesInProgress = new HashSet<XSComplexType>();
    private final Set<XSElementDecl> elementsInProgress = new HashSet<XSElementDecl>();

    /** Schemas of the named complex types seen so far, by type name. */
    public Map<String, JsonNode> getCache() {
        return cache;
    }

    @Override
    public JsonNode elementDecl(XSElementDecl decl) {
        ObjectNode result = F.objectNode();
        result.set(decl.getName(), elementSchema(decl));
        return result;
    }

    /** The schema of an element's content (not wrapped in its name). */
    private ObjectNode elementSchema(XSElementDecl decl) {
        XSType type = decl.getType();
        if (type == null) {
            return objectSchema();
        }
        if (type.isSimpleType()) {
            return simpleSchema(type.asSimpleType());
        }
        XSComplexType ct = type.asComplexType();
        if (isAnyType(ct)) {
            return objectSchema();
        }
        if (ct.isGlobal() && ct.getName() != null) {
            if (!cache.containsKey(ct.getName()) && !typesInProgress.contains(ct)) {
                complexType(ct);
            }
            ObjectNode ref = F.objectNode();
            ref.put("$ref", "#/definitions/" + ct.getName());
            return ref;
        }
        if (!elementsInProgress.add(decl)) {
            // the element contains itself through an anonymous type: stop here
            return objectSchema();
        }
        try {
            return complexSchema(ct);
        } finally {
            elementsInProgress.remove(decl);
        }
    }

    @Override
    public JsonNode complexType(XSComplexType ct) {
        if (isAnyType(ct)) {
            return objectSchema();
        }
        boolean named = ct.isGlobal() && ct.getName() != null;
        if (named && cache.containsKey(ct.getName())) {
            return cache.get(ct.getName());
        }
        if (named) {
            typesInProgress.add(ct);
        }
        try {
            ObjectNode schema = complexSchema(ct);
            if (named) {
                cache.put(ct.getName(), schema);
            }
            return schema;
        } finally {
            if (named) {
                typesInProgress.remove(ct);
            }
        }
    }

    private ObjectNode complexSchema(XSComplexType ct) {
        XSContentType content = ct.getContentType();
        Collection<? extends XSAttributeUse> attributes = ct.getAttributeUses();
        XSSimpleType simpleContent = content == null ? null : content.asSimpleType();
        if (simpleContent != null && (attributes == null || attributes.isEmpty())) {
            return simpleSchema(simpleContent);
        }
        ObjectNode schema = objectSchema();
        ObjectNode properties = F.objectNode();
        ArrayNode required = F.arrayNode();
        if (attributes != null) {
            for (XSAttributeUse use : attributes) {
                XSAttributeDecl att = use.getDecl();
                properties.set("@" + att.getName(), simpleSchema(att.getType()));
                if (use.isRequired()) {
                    required.add("@" + att.getName());
                }
            }
        }
        if (simpleContent != null) {
            properties.set("$", simpleSchema(simpleContent));
        } else if (content != null && content.asParticle() != null) {
            addParticle(content.asParticle(), properties, required, false);
        }
        if (properties.size() > 0) {
            schema.set("properties", properties);
        }
        if (required.size() > 0) {
            schema.set("required", required);
        }
        return schema;
    }

    /** Adds the elements a particle allows to the properties (model groups are flattened). */
    private void addParticle(XSParticle particle, ObjectNode properties, ArrayNode required, boolean optional) {
        XSTerm term = particle.getTerm();
        boolean repeated = isRepeated(particle);
        boolean particleOptional = optional || particle.getMinOccurs().signum() == 0;
        if (term.isElementDecl()) {
            XSElementDecl decl = term.asElementDecl();
            ObjectNode schema = elementSchema(decl);
            if (repeated) {
                ObjectNode array = F.objectNode();
                array.put("type", "array");
                array.set("items", schema);
                schema = array;
            }
            properties.set(decl.getName(), schema);
            if (!particleOptional) {
                required.add(decl.getName());
            }
        } else if (term.isModelGroup() || term.isModelGroupDecl()) {
            XSModelGroup group = term.isModelGroup() ? term.asModelGroup() : term.asModelGroupDecl().getModelGroup();
            boolean choice = group.getCompositor() == XSModelGroup.Compositor.CHOICE;
            for (XSParticle child : group.getChildren()) {
                addParticle(child, properties, required, particleOptional || choice);
            }
        }
        // wildcards add no named property
    }

    private static boolean isRepeated(XSParticle particle) {
        return particle.isRepeated() || particle.getMaxOccurs().intValue() > 1 ||
            particle.getMaxOccurs().intValue() == XSParticle.UNBOUNDED;
    }

    private static boolean isAnyType(XSComplexType ct) {
        return ct != null && XSD_NS.equals(ct.getTargetNamespace()) && "anyType".equals(ct.getName());
    }

    private static ObjectNode objectSchema() {
        ObjectNode schema = F.objectNode();
        schema.put("type", "object");
        return schema;
    }

    /** JSON schema of a simple type. */
    private ObjectNode simpleSchema(XSSimpleType type) {
        ObjectNode schema = F.objectNode();
        if (type == null) {
            schema.put("type", "string");
            return schema;
        }
        if (type.isList()) {
            XSListSimpleType list = type.asList();
            schema.put("type", "array");
            schema.set("items", simpleSchema(list.getItemType()));
            return schema;
        }
        if (type.isUnion()) {
            schema.put("type", "string");
            return schema;
        }
        String builtin = builtinName(type);
        mapBuiltin(builtin, schema);
        if (type.isRestriction()) {
            XSRestrictionSimpleType restriction = type.asRestriction();
            List<XSFacet> enums = restriction.getDeclaredFacets(XSFacet.FACET_ENUMERATION);
            if (enums != null && !enums.isEmpty()) {
                ArrayNode values = F.arrayNode();
                for (XSFacet facet : enums) {
                    values.add(facet.getValue().value);
                }
                schema.set("enum", values);
            }
        }
        return schema;
    }

    /** The nearest built-in XSD type the simple type derives from. */
    private static String builtinName(XSSimpleType type) {
        XSType current = type;
        int guard = 0;
        while (current != null && guard++ < 64) {
            if (XSD_NS.equals(current.getTargetNamespace()) && current.getName() != null) {
                return current.getName();
            }
            XSType base = current.getBaseType();
            if (base == current) {
                break;
            }
            current = base;
        }
        return "string";
    }

    private static void mapBuiltin(String name, ObjectNode schema) {
        switch (name) {
            case "boolean":
                schema.put("type", "boolean");
                break;
            case "int":
            case "unsignedShort":
            case "short":
            case "byte":
            case "unsignedByte":
                schema.put("type", "integer");
                schema.put("format", "int32");
                break;
            case "long":
            case "unsignedInt":
                schema.put("type", "integer");
                schema.put("format", "int64");
                break;
            case "integer":
            case "nonNegativeInteger":
            case "positiveInteger":
            case "nonPositiveInteger":
            case "negativeInteger":
            case "unsignedLong":
                schema.put("type", "integer");
                break;
            case "float":
                schema.put("type", "number");
                schema.put("format", "float");
                break;
            case "double":
                schema.put("type", "number");
                schema.put("format", "double");
                break;
            case "decimal":
                schema.put("type", "number");
                break;
            case "date":
                schema.put("type", "string");
                schema.put("format", "date");
                break;
            case "dateTime":
                schema.put("type", "string");
                schema.put("format", "date-time");
                break;
            case "base64Binary":
                schema.put("type", "string");
                schema.put("format", "byte");
                break;
            default:
                schema.put("type", "string");
                break;
        }
    }

    @Override
    public JsonNode simpleType(XSSimpleType simpleType) {
        return simpleSchema(simpleType);
    }

    @Override
    public JsonNode particle(XSParticle particle) {
        ObjectNode properties = F.objectNode();
        addParticle(particle, properties, F.arrayNode(), false);
        ObjectNode schema = objectSchema();
        schema.set("properties", properties);
        return schema;
    }

    @Override
    public JsonNode modelGroup(XSModelGroup group) {
        ObjectNode properties = F.objectNode();
        ArrayNode required = F.arrayNode();
        boolean choice = group.getCompositor() == XSModelGroup.Compositor.CHOICE;
        for (XSParticle child : group.getChildren()) {
            addParticle(child, properties, required, choice);
        }
        ObjectNode schema = objectSchema();
        schema.set("properties", properties);
        if (required.size() > 0) {
            schema.set("required", required);
        }
        return schema;
    }

    @Override
    public JsonNode modelGroupDecl(XSModelGroupDecl decl) {
        return modelGroup(decl.getModelGroup());
    }

    @Override
    public JsonNode empty(XSContentType empty) {
        return objectSchema();
    }

    @Override
    public JsonNode wildcard(XSWildcard wc) {
        return objectSchema();
    }

    @Override
    public JsonNode attributeDecl(XSAttributeDecl decl) {
        ObjectNode result = F.objectNode();
        result.set("@" + decl.getName(), simpleSchema(decl.getType()));
        return result;
    }

    @Override
    public JsonNode attributeUse(XSAttributeUse use) {
        return attributeDecl(use.getDecl());
    }

    @Override
    public JsonNode attGroupDecl(XSAttGroupDecl decl) {
        ObjectNode properties = F.objectNode();
        for (XSAttributeUse use : decl.getAttributeUses()) {
            properties.set("@" + use.getDecl().getName(), simpleSchema(use.getDecl().getType()));
        }
        return properties;
    }

    @Override
    public JsonNode schema(XSSchema schema) {
        ObjectNode definitions = F.objectNode();
        for (XSComplexType ct : schema.getComplexTypes().values()) {
            if (!isAnyType(ct)) {
                definitions.set(ct.getName(), complexType(ct));
            }
        }
        return definitions;
    }

    @Override
    public JsonNode annotation(XSAnnotation annotation) {
        return null;
    }

    @Override
    public JsonNode facet(XSFacet facet) {
        return null;
    }

    @Override
    public JsonNode notation(XSNotation notation) {
        return null;
    }

    @Override
    public JsonNode identityConstraint(XSIdentityConstraint constraint) {
        return null;
    }

    @Override
    public JsonNode xpath(XSXPath xpath) {
        return null;
    }
}
