/*
 * Sets up Always Encrypted keys and a table in the StandInServer, then writes and reads encrypted
 * columns through the driver with columnEncryption=Enabled. createTable wraps a fresh 32-byte
 * column encryption key with the master key's RSA public key and signs the key path and wrapped
 * key with the private key. It then issues the CREATE statements over a plain connection. Most
 * tests insert through PreparedStatement parameters and read plain values back, with the master
 * key either in a PKCS12 file made by keytool or in a KeyVaultServer. Others check that a wrong
 * key-store password and an unsupported wrapping algorithm are refused. Each test gets its own
 * server, so the fixed names cmk, cek and ae never clash.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.KeyVaultServer;
import stubs.StandInServer;

/**
 * Always Encrypted against the stand-in: a deterministic and a randomized column written through
 * parameters and read back as plain text, with the master key in a Java key store or in the vault
 * stand-in.
 */
class ColumnEncryptionTest {

    /**
     * A new server for each test, set in start and closed in stop; url is its plain JDBC URL, and
     * tests append the encryption properties to it.
     */
    private StandInServer server;
    private String url;

    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        url = "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb";
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    @Test
    void javaKeyStoreColumnsRoundTripAndAWrongPasswordIsRefused() throws Exception {
        // keytool from the running JDK writes a 2048-bit RSA pair under alias cmk into a PKCS12
        // store, using one password for both store and key.
        Path store = dir.resolve("cmk.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "cmk", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=cmk", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "storepass", "-keypass", "storepass").start();
        // A non-zero exit means no key store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "storepass".toCharArray());
        }
        // The key path recorded is the alias cmk; with 2048-bit RSA the wrapped key is 256 bytes.
        createTable("MSSQL_JAVA_KEYSTORE", "cmk", ks.getCertificate("cmk").getPublicKey(), (PrivateKey) ks.getKey("cmk", "storepass".toCharArray()));
        // The secret is left open at the end so the same text can take the right password for
        // roundTrip and a wrong one below.
        String keyStore = ";columnEncryption=Enabled;AEKeyStoreLocation=" + store + ";AEKeyStoreSecret=";
        roundTrip(url + keyStore + "storepass");
        // With the wrong secret the connection still opens; the failure is expected only when the
        // encrypted column d is read, which is why the select and read run inside assertThrows.
        try (Connection c = DriverManager.getConnection(url + keyStore + "wrong", "sa", "secret");
                Statement s = c.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> {
                try (ResultSet rs = s.executeQuery("select d from ae")) {
                    rs.next();
                    rs.getString(1);
                }
            });
            assertEquals(7062, e.getErrorCode(), e.getMessage());
        }
    }

    @Test
    void keyVaultColumnsRoundTrip() throws Exception {
        // The vault is started with a principal id and secret that the URL then passes as
        // AEKeyStorePrincipalId and AEKeyStoreClientSecret; its keyPath is what the master key
        // records.
        try (KeyVaultServer vault = KeyVaultServer.start("app", "app-secret")) {
            KeyPair key = vault.keyPair();
            createTable("AZURE_KEY_VAULT", vault.keyPath(), key.getPublic(), key.getPrivate());
            roundTrip(url + ";columnEncryption=Enabled;AEKeyStorePrincipalId=app;AEKeyStoreClientSecret=app-secret");
        }
    }

    /**
     * Template for one encrypted column, where %s takes DETERMINISTIC or RANDOMIZED; equality
     * lookups in these tests use only deterministic columns, which also carry a BIN2 collation.
     */
    private static final String ENCRYPTED = " ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek, ENCRYPTION_TYPE = %s, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256')";

    @Test
    void encryptedDecimalReadsBackAsWritten() throws Exception {
        try (KeyVaultServer vault = KeyVaultServer.start("app", "app-secret")) {
            createTable("AZURE_KEY_VAULT", vault.keyPath(), vault.keyPair().getPublic(), vault.keyPair().getPrivate(), "RSA_OAEP",
                    "id int, m decimal(10,2)" + String.format(ENCRYPTED, "RANDOMIZED"));
            // The values are a positive number, a small negative one and the largest value
            // decimal(10,2) holds: 99999999.99 has 8 digits before the point and 2 after, 10 in
            // all.
            String[] values = { "12345.67", "-0.05", "99999999.99" };
            try (Connection c = DriverManager.getConnection(url + ";columnEncryption=Enabled;AEKeyStorePrincipalId=app;AEKeyStoreClientSecret=app-secret", "sa", "secret")) {
                try (PreparedStatement ps = c.prepareStatement("insert into ae (id, m) values (?, ?)")) {
                    for (int i = 0; i < values.length; i++) {
                        ps.setInt(1, i);
                        ps.setBigDecimal(2, new BigDecimal(values[i]));
                        ps.executeUpdate();
                    }
                }
                try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select m from ae order by id")) {
                    for (String v : values) {
                        assertTrue(rs.next());
                        // BigDecimal.equals compares scale as well, so each value must come back
                        // with scale 2 as written; 12345.670 would fail.
                        assertEquals(new BigDecimal(v), rs.getBigDecimal(1));
                    }
                }
            }
        }
    }

    @Test
    void setStringIntoAnEncryptedNvarcharIsSentAsUnicode() throws Exception {
        try (KeyVaultServer vault = KeyVaultServer.start("app", "app-secret")) {
            createTable("AZURE_KEY_VAULT", vault.keyPath(), vault.keyPair().getPublic(), vault.keyPair().getPrivate(), "RSA_OAEP",
                    "id int, ds nvarchar(40) COLLATE Latin1_General_BIN2" + String.format(ENCRYPTED, "DETERMINISTIC"));
            try (Connection c = DriverManager.getConnection(url + ";columnEncryption=Enabled;AEKeyStorePrincipalId=app;AEKeyStoreClientSecret=app-secret", "sa", "secret")) {
                try (PreparedStatement ps = c.prepareStatement("insert into ae (id, ds) values (?, ?)")) {
                    ps.setInt(1, 1);
                    // Unlike roundTrip, this URL has no sendStringParametersAsUnicode=false, so
                    // setString takes the driver's default string handling into the nvarchar
                    // column.
                    ps.setString(2, "Dave");
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("select id, ds from ae where ds = ?")) {
                    // The lookup value must encrypt to the same bytes as the stored one, so it has
                    // to be sent with the same type and encoding as the insert.
                    ps.setString(1, "Dave");
                    try (ResultSet rs = ps.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals("Dave", rs.getString(2));
                    }
                }
            }
        }
    }

    @Test
    void nullFloatAndBitIntoEncryptedColumnsReadBackAsNull() throws Exception {
        try (KeyVaultServer vault = KeyVaultServer.start("app", "app-secret")) {
            createTable("AZURE_KEY_VAULT", vault.keyPath(), vault.keyPair().getPublic(), vault.keyPair().getPrivate(), "RSA_OAEP",
                    "id int, f float" + String.format(ENCRYPTED, "RANDOMIZED") + ", b bit" + String.format(ENCRYPTED, "RANDOMIZED"));
            try (Connection c = DriverManager.getConnection(url + ";columnEncryption=Enabled;AEKeyStorePrincipalId=app;AEKeyStoreClientSecret=app-secret", "sa", "secret")) {
                try (PreparedStatement ps = c.prepareStatement("insert into ae (id, f, b) values (?, ?, ?)")) {
                    ps.setInt(1, 1);
                    // Nulls for the encrypted float and bit columns, typed as DOUBLE and BIT; the
                    // row count must still be 1.
                    ps.setNull(2, java.sql.Types.DOUBLE);
                    ps.setNull(3, java.sql.Types.BIT);
                    assertEquals(1, ps.executeUpdate());
                }
                try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select f, b from ae")) {
                    assertTrue(rs.next());
                    assertNull(rs.getObject(1));
                    assertNull(rs.getObject(2));
                }
            }
        }
    }

    @Test
    void keyWrappedWithAnUnknownAlgorithmIsRefusedBeforeTheVaultIsAsked() throws Exception {
        KeyVaultServer vault = KeyVaultServer.start("app", "app-secret");
        // The key is still wrapped with SHA-1 OAEP, but its metadata names RSA_OAEP_256, which the
        // test expects the driver to refuse.
        createTable("AZURE_KEY_VAULT", vault.keyPath(), vault.keyPair().getPublic(), vault.keyPair().getPrivate(), "RSA_OAEP_256",
                "id int, n int" + String.format(ENCRYPTED, "RANDOMIZED"));
        vault.close(); // a request to it would fail with another error
        try (Connection c = DriverManager.getConnection(url + ";columnEncryption=Enabled;AEKeyStorePrincipalId=app;AEKeyStoreClientSecret=app-secret", "sa", "secret");
                PreparedStatement ps = c.prepareStatement("insert into ae (id, n) values (?, ?)")) {
            ps.setInt(1, 1);
            ps.setInt(2, 2);
            // @P2 is the second parameter, the one bound to the encrypted column n, and the error
            // must come when the statement executes.
            SQLException e = assertThrows(SQLException.class, ps::executeUpdate);
            assertTrue(e.getMessage().endsWith("]The key encryption algorithm of @P2 is not supported."), e.getMessage()); // 7060
        }
    }

    @Test
    void keyVaultSecretWithFormCharactersGetsItsToken() throws Exception {
        // The secret holds +, /, =, & and %, characters that have their own meaning in URL-encoded
        // text.
        String secret = "Ab3+xY/9==&%";
        try (KeyVaultServer vault = KeyVaultServer.start("app", secret)) {
            createTable("AZURE_KEY_VAULT", vault.keyPath(), vault.keyPair().getPublic(), vault.keyPair().getPrivate(), "RSA_OAEP",
                    "id int, n int" + String.format(ENCRYPTED, "RANDOMIZED"));
            Properties p = new Properties();
            p.setProperty("user", "sa");
            p.setProperty("password", "secret");
            // The secret is passed through Properties so that it does not have to be written into
            // the URL text.
            p.setProperty("AEKeyStoreClientSecret", secret);
            try (Connection c = DriverManager.getConnection(url + ";columnEncryption=Enabled;AEKeyStorePrincipalId=app", p);
                    PreparedStatement ps = c.prepareStatement("insert into ae (id, n) values (?, ?)")) {
                ps.setInt(1, 1);
                ps.setInt(2, 5);
                // The insert needs the column encryption key, so a row count of 1 shows the vault
                // issued a token for this secret.
                assertEquals(1, ps.executeUpdate());
            }
        }
    }

    /** Creates the keys and the table ae with a deterministic varchar and randomized nvarchar and int columns. */
    private void createTable(String provider, String keyPath, PublicKey publicKey, PrivateKey privateKey) throws Exception {
        // The wrapping algorithm is named RSA_OAEP, matching the SHA-1 OAEP wrap done below; id
        // stays plain, and the collation on d lets roundTrip look rows up by it.
        createTable(provider, keyPath, publicKey, privateKey, "RSA_OAEP", "id int, d varchar(40) COLLATE Latin1_General_BIN2" + String.format(ENCRYPTED, "DETERMINISTIC")
                + ", r nvarchar(40)" + String.format(ENCRYPTED, "RANDOMIZED") + ", n int" + String.format(ENCRYPTED, "RANDOMIZED"));
    }

    /** Creates the master key, the column encryption key (wrapped with the named algorithm) and the table ae. */
    private void createTable(String provider, String keyPath, PublicKey publicKey, PrivateKey privateKey, String algorithm, String columns) throws Exception {
        // A fresh random 32-byte key on each call, the key size AES-256 uses.
        byte[] cek = new byte[32];
        new SecureRandom().nextBytes(cek);
        // OAEP with SHA-1 and MGF1 padding; with a 2048-bit key the wrapped output is 256 bytes.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] wrapped = rsa.doFinal(cek);
        // The key path in UTF-16LE takes two bytes per char, so cmk gives 6 bytes.
        byte[] path = keyPath.getBytes(StandardCharsets.UTF_16LE);
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The header is version byte 1, then the path length and the wrapped-key length, each
        // written as two bytes low byte first; for path cmk and a 256-byte wrapped key the header
        // is 1, 6, 0, 0, 1.
        value.write(new byte[] { 1, (byte) path.length, (byte) (path.length >> 8), (byte) wrapped.length, (byte) (wrapped.length >> 8) });
        value.write(path);
        value.write(wrapped);
        // SHA256withRSA signs header, path and wrapped key with the private key; the signature is
        // appended last, after everything it covers.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update(value.toByteArray());
        value.write(signer.sign());
        // Builds the hex literal for ENCRYPTED_VALUE with each byte as two upper-case digits, so
        // byte -1 gives FF.
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : value.toByteArray())
            hex.append(String.format("%02X", b));
        // A connection without columnEncryption is enough here, since these statements only create
        // key metadata and the table.
        try (Connection c = DriverManager.getConnection(url, "sa", "secret"); Statement s = c.createStatement()) {
            // The provider name says where the master key lives: MSSQL_JAVA_KEYSTORE or
            // AZURE_KEY_VAULT in these tests.
            s.execute("CREATE COLUMN MASTER KEY cmk WITH (KEY_STORE_PROVIDER_NAME = N'" + provider + "', KEY_PATH = N'" + keyPath + "')");
            // ALGORITHM records the name passed in, even where it differs from how the key was
            // actually wrapped.
            s.execute("CREATE COLUMN ENCRYPTION KEY cek WITH VALUES (COLUMN_MASTER_KEY = cmk, ALGORITHM = '" + algorithm + "', ENCRYPTED_VALUE = " + hex + ")");
            s.execute("create table ae (" + columns + ")");
        }
    }

    /**
     * Writes two rows through parameters, finds one by its deterministic column, reads the last one
     * through a server cursor, and checks that H2 holds ciphertext.
     */
    private void roundTrip(String encryptedUrl) throws Exception {
        // d is varchar: its strings go as varchar, as the server takes no other type into it
        try (Connection c = DriverManager.getConnection(encryptedUrl + ";sendStringParametersAsUnicode=false", "sa", "secret")) {
            // Two rows with id 1 and 2: d gets plain 1 and plain 2, r a string with accented and
            // CJK characters, and n gets 41 and 42.
            try (PreparedStatement ps = c.prepareStatement("insert into ae (id, d, r, n) values (?, ?, ?, ?)")) {
                for (int i = 1; i <= 2; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "plain " + i);
                    // setNString marks r as a national string, so its non-Latin characters survive
                    // even with sendStringParametersAsUnicode=false.
                    ps.setNString(3, "\u00e9t\u00e9 \u4e2d " + i);
                    ps.setInt(4, 40 + i);
                    assertEquals(1, ps.executeUpdate());
                }
            }
            // Equality on the deterministic d must return only the id 2 row; the assertFalse after
            // it shows that plain 1 did not match.
            try (PreparedStatement ps = c.prepareStatement("select id, d, r, n from ae where d = ?")) {
                ps.setString(1, "plain 2");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(2, rs.getInt(1));
                    assertEquals("plain 2", rs.getString(2));
                    assertEquals("\u00e9t\u00e9 \u4e2d 2", rs.getString(3));
                    assertEquals(42, rs.getInt(4));
                    assertFalse(rs.next());
                }
            }
            // A scroll-insensitive cursor lets last() jump to the final row in id order, id 2,
            // whose n is 42.
            try (Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ResultSet rs = s.executeQuery("select n, r from ae order by id")) {
                assertTrue(rs.last());
                assertEquals(42, rs.getInt(1));
                assertEquals("\u00e9t\u00e9 \u4e2d 2", rs.getString(2));
            }
        }
        // A connection without columnEncryption reads d's stored bytes as they are.
        try (Connection c = DriverManager.getConnection(url, "sa", "secret");
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select d from ae where id = 2")) {
            assertTrue(rs.next());
            // ISO-8859-1 maps each byte to one char, so contains finds the ASCII text plain only
            // if those bytes are stored unchanged.
            assertFalse(new String(rs.getBytes(1), StandardCharsets.ISO_8859_1).contains("plain"));
        }
    }
}
