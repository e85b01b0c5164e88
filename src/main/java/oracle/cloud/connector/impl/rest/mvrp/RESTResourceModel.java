/*
 * Builds one RESTConfiguration for each operation named in the context's "operations" list and
 * keeps it under that operation name. All of the work happens in the constructor: the facade
 * supplies each operation's unprefixed properties, and RESTConfiguration.getInstance turns them,
 * with the request URI and context, into a configuration. The configurations can then be read one
 * at a time, as the whole map, or grouped by resource URI. The model's description is taken from
 * the configuration built last.
 */
package oracle.cloud.connector.impl.rest.mvrp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.impl.rest.RESTConfiguration;

/**
 * RESTResourceModel holds a RESTConfiguration for each configured
 * verb-resource combination
 */
public class RESTResourceModel {
    /**
     * Insertion-ordered, so iteration follows the order of the operations list; a repeated
     * operation name replaces the earlier configuration but keeps its original position.
     */
    private Map<String, RESTConfiguration> resourceConfigs =
        new LinkedHashMap<String, RESTConfiguration>();
    private String description;

    public RESTResourceModel(String requestURI, CloudInvocationContext cloudInvocationContext) {
        MultiResourceCloudInvocationContextFacade ctxFacade =
            new MultiResourceCloudInvocationContextFacade(cloudInvocationContext);
        String[] operationNames = ctxFacade.getOperationNames();
        Map<String, String> restOperationProperties = null;
        RESTConfiguration restConfiguration = null;
        for (String operationName : operationNames) {
            restOperationProperties = ctxFacade.getRESTOperationProperties(operationName);
            restConfiguration =
                    RESTConfiguration.getInstance(requestURI, cloudInvocationContext, restOperationProperties);
            resourceConfigs.put(operationName, restConfiguration);
        }
        // Only the configuration of the last operation in the list supplies the description.
        this.setDescription(restConfiguration.getEndpointDescription());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RESTConfiguration.RESTRuntimeConfiguration getRuntimeConfigurationModel(String selectedOperation) {
        // Looks up the operation's configuration by name and returns its runtime part.
        return resourceConfigs.get(selectedOperation).getRuntimeConfiguration();
    }

    public RESTConfiguration getRESTConfiguration(String operationName) {
        return resourceConfigs.get(operationName);
    }

    public Map<String, RESTConfiguration> getResourceConfigs() {
        // Returns the live map, so changes made by a caller change this model.
        return resourceConfigs;
    }

    /*
      * Some of the verb resource combination might have the same path.for Eg:
      * 1)POST /abc/123
      * 2)GET /abc/{id}.
      * The resource configs are therefore grouped by their resource URI.
      */
    public Map<String, List<RESTConfiguration>> getPathResourceConfig() {
        // Groups are kept in a HashMap, so their order is unspecified. Within a group,
        // configurations keep the operations-list order: GET /x and then POST /x give one key /x
        // holding [GET, POST].
        Map<String, List<RESTConfiguration>> pathResourceConfigs = new HashMap<String, List<RESTConfiguration>>();
        Collection<RESTConfiguration> restConfigurations = resourceConfigs.values();
        String resourceURI = null; 
        for(RESTConfiguration restConfiguration : restConfigurations) {
            resourceURI = restConfiguration.getResourceURI();
            if(pathResourceConfigs.containsKey(resourceURI)) {
               List<RESTConfiguration> restConfigurationList = pathResourceConfigs.get(resourceURI);
               restConfigurationList.add(restConfiguration);
            } else {
               List<RESTConfiguration> restConfigurationList = new ArrayList<RESTConfiguration>();
               restConfigurationList.add(restConfiguration);
               pathResourceConfigs.put(resourceURI, restConfigurationList);
            }
        }
        return pathResourceConfigs;
    }
}
