package dratalix.jdbc.sqlserver.ce.azure.json;

/**
 * Data structure for the body of the Azure Key Vault Service decrypt and verify calls, and for
 * deserializing the decrypt response.
 * 
 * Example request: {"alg":"RSA-OAEP","value":"..."}; example response: {"kid":"...","value":"..."}
 * 
 */
public class DecryptObject {

    private static String footprint = "$Revision: #1 $";

    /**
     * The algorithm, e.g. RSA-OAEP for decrypt or RS256 for verify.
     */
    private String alg;

    /**
     * The base64url value: the cipher text or signature sent, or the plain text returned.
     */
    private String value;

    /**
     * The base64url digest whose signature is verified.
     */
    private String digest;

    /**
     * The setters fill a request body; value is the one field with a getter, read from the decrypt
     * response.
     */
    public void setAlg(String alg) {

        this.alg = alg;
    }

    public void setValue(String value) {

        this.value = value;
    }

    public void setDigest(String digest) {

        this.digest = digest;
    }

    /**
     * Holds the plain text once a decrypt response has been deserialized into this object.
     */
    public String getValue() {

        return value;
    }
}
