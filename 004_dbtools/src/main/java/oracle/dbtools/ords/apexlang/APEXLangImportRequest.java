/*
 * Holds the JSON body of an import request, with Jackson mapping snake_case property names onto
 * the private fields. Handlers read the values through getters, and setters exist only for the
 * file id, application id, name, alias, build status and parsing schema. Subscription mappings are
 * kept as a raw JsonNode tree so any JSON shape binds here, and they can be rendered back to JSON
 * text for passing along as a string. toString exposes all bean properties as a map for logging.
 */
package oracle.dbtools.ords.apexlang;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import oracle.dbtools.common.util.Maps;

public class APEXLangImportRequest {

    @JsonProperty(value="file_uuid")
    private String fileUUID;
    @JsonProperty(value="application_id")
    private BigDecimal applicationId;
    @JsonProperty(value="parsing_schema")
    private String parsingSchema;
    
    @JsonProperty(value="application_name")
    private String applicationName;
    @JsonProperty(value="application_alias")
    private String applicationAlias; 
    @JsonProperty(value="build_status")
    private String buildStatus;
    
    /**
     * Kept as an unparsed tree; no check here that it is an object rather than an array or scalar.
     */
    @JsonProperty(value="subscription_mappings")    
    private JsonNode subscriptionMappings;
    @JsonProperty(value="subscription_mode")
    private Integer subscriptionMode;
    
    
    

    public String getApplicationAlias() {
        return applicationAlias;
    }

    public String getFileUUID() {
        return fileUUID;
    }


    public BigDecimal getApplicationId() {
        return applicationId;
    }

    public void setFileUUID(String fileUUID) {
        this.fileUUID = fileUUID;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationAlias(String applicationAlias) {
        this.applicationAlias = applicationAlias;
    }

    public String getBuildStatus() {
        return buildStatus;
    }

    public void setApplicationId(BigDecimal applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setBuildStatus(String buildStatus) {
        this.buildStatus = buildStatus;
    }

    public String getParsingSchema() {
        return parsingSchema;
    }

    public JsonNode getSubscriptionMappings() {
        return subscriptionMappings;
    }

    public String getSubscriptionMappingsJsonStringify() {
        // Returns null when the property was absent; otherwise the tree's compact JSON text, e.g.
        // {"a":1}.
        return subscriptionMappings != null ? subscriptionMappings.toString() : null;
    }

    public Integer getSubscriptionMode() {
        return subscriptionMode;
    }

    public void setParsingSchema(String parsingSchema) {
        this.parsingSchema = parsingSchema;
    }

    @Override
    public String toString() {
        // Builds the string from the bean's properties, so any getter added later also shows up in
        // the output.
        return Maps.beanAsMap(this).toString();
    }

}
