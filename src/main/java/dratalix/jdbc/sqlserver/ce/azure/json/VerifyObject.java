package dratalix.jdbc.sqlserver.ce.azure.json;

/**
 * Data structure for deserializing response from the Azure Key Vault Service
 * verify call.
 * 
 * Example response: {"value":"true"}
 * 
 */
public class VerifyObject {

    /**
     * Value of the json verification result.
     */
    private String value;

    /**
     * Getter for the value.
     */
    public String getValue() {

        // Kept as text; the caller treats only "true", ignoring case, as success.
        return value;
    }
}
