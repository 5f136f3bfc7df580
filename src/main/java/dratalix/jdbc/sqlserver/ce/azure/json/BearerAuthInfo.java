package dratalix.jdbc.sqlserver.ce.azure.json;

/**
 *
 * Represents the bearer authentication information needed to connect to an Azure Key Vault.
 * 
 */
public class BearerAuthInfo {

    /**
     * Bearer authorization URL from the response
     * 
     * <eg.>
     * "https://login.windows.net/MYAUTHSERVER.COM/oauth2/authorize" 
     */
    private String bearerAuthorization;
    public String getBearerAuthorization() {
        return bearerAuthorization;
    }
    /**
     * Set from the authorization value of a WWW-Authenticate Bearer challenge; the token request
     * appends /oauth2/token to it.
     */
    public void setBearerAuthorization(String authURL) {
        this.bearerAuthorization = authURL;
    }

    /**
     * Resource for the auth info
     */
    private String resource;
    public String getResource() {
        return resource;
    }
    /**
     * Sent as the resource form field of the client-credentials token request.
     */
    public void setResource(String resource) {
        this.resource = resource;
    }
}
