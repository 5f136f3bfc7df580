package dratalix.jdbc.sqlserver.ce.azure.json;

import com.google.gson.annotations.SerializedName;

/**
 * Data structure for serializing the access token returned by an Azure OAuth
 * service.
 *
 * Example response:
 *
 * {
 * "access_token": "ACCESS_TOKEN",
 * }
 *
 */
public class AccessTokenObject {

    /**
     * Gson fills this field by the JSON name access_token, so renaming the Java field does not
     * change the mapping.
     */
    @SerializedName("access_token")
    private String accessToken;

    /**
     * Getter for the access_token value.
     */
    public String getAccessToken() {
        return this.accessToken;
    }

};
