/*
 * Reads the settings of one verb-resource operation out of an invocation context's flat operation
 * property map, where each operation's keys are its operation name, one separator character and
 * then the property name. The constructor captures the context's property map once.
 * getOperationNames splits the comma-separated "operations" value into operation names.
 * getRESTOperationProperties turns one operation's prefixed keys back into plain keys and adds a
 * fixed set of shared, unprefixed proxy keys.
 */
package oracle.cloud.connector.impl.rest.mvrp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudInvocationContext;

/**
 * This is a facade around cloudInvocationContext, to read properties
 * of a single verb-resource combination (operation)
 */
public class MultiResourceCloudInvocationContextFacade {
    /**
     * Unprefixed keys that belong to no single operation; getRESTOperationProperties copies them
     * unchanged into every operation's map.
     */
    private final Set<String> proxyProperties =  new HashSet<String>() {{
                                                      add("targetOperation");
                                                      add("operationPath");
                                                      add("restEndpointDescription");
                                                      add("operations");
                                                }};
    private CloudInvocationContext cloudInvocationContext;
    private Map<String, String> cloudOperationProperties;

    public MultiResourceCloudInvocationContextFacade(CloudInvocationContext cloudInvocationContext) {
        this.cloudInvocationContext = cloudInvocationContext;
        this.cloudOperationProperties = cloudInvocationContext.getCloudOperationProperties();
    }

    public Map<String, String> getRESTOperationProperties(String operationName) {
        Map<String, String> restOperationProperties = new HashMap<String, String>();
        // The operation name goes in first under "name", so a prefixed property whose suffix is
        // also name replaces it.
        restOperationProperties.put("name", operationName);
        String restOperationProperty = null;
        for (String property : cloudOperationProperties.keySet()) {
            if (property.startsWith(operationName)) {
                // Drops the operation name and the one character after it without checking that
                // character: for operation op1, the key op1.RequestElementNS becomes
                // RequestElementNS.
                restOperationProperty = property.substring(operationName.length() + 1);
                restOperationProperties.put(restOperationProperty, cloudOperationProperties.get(property));
            } else if (proxyProperties.contains(property)) {
                restOperationProperties.put(property, cloudOperationProperties.get(property));
            }
        }
        return restOperationProperties;
    }

    public String[] getOperationNames() {
        String operations = cloudOperationProperties.get("operations");
        if (!CommonUtils.isNull(operations)) { 
            // Entries are not trimmed, so "a, b" gives "a" and " b"; String.split drops trailing
            // empty entries, so "a," gives just "a".
            return operations.split(","); 
        }
        // Null rather than an empty array when CommonUtils.isNull reports no operations list.
        return null;
    }
}
