/*
 * Integration tests that run each converter against real databases held in a JUnit temporary
 * folder. files() points the migration.storage.* and jpremium.storage.* properties at two local
 * database files and creates an empty user_profiles in the destination. Each test then builds a
 * source table with raw JDBC, runs convert(), and compares the counters and the destination rows,
 * which profiles() reads back as pipe-joined strings, with expected rows. The fields source and
 * destination are the two JDBC URLs that files() sets, so files() must run first in every test.
 */
package com.evvolor.jpremium.proxy.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvolor.jpremium.proxy.migration.converter.Converter;
import com.evvolor.jpremium.proxy.migration.converter.implementation.AuthMeConverter;
import com.evvolor.jpremium.proxy.migration.converter.implementation.JPremiumConverter;
import com.evvolor.jpremium.proxy.migration.converter.implementation.LibreLoginConverter;
import com.evvolor.jpremium.proxy.migration.converter.implementation.LimboAuthConverter;
import com.evvolor.jpremium.proxy.migration.converter.implementation.NLoginConverter;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MigrationTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrationTest.class);
    /**
     * Destination schema. Columns 9 and 10 are the only TIMESTAMP columns, which is why profiles()
     * reads every column above 8 with getTimestamp.
     */
    private static final String USER_PROFILES = "CREATE TABLE user_profiles (uniqueId VARCHAR(32) PRIMARY KEY, premiumId VARCHAR(32), lastNickname VARCHAR(16), mailAddress VARCHAR(255), verificationToken VARCHAR(32), hashedPassword VARCHAR(255), lastAddress VARCHAR(40), firstAddress VARCHAR(40), lastSeen TIMESTAMP NULL, firstSeen TIMESTAMP NULL)";
    private static final Timestamp LAST = Timestamp.valueOf("2023-11-14 22:13:20");
    private static final Timestamp FIRST = Timestamp.valueOf("2020-09-13 12:26:40");

    /**
     * JUnit injects a fresh folder for each test, so the database files named migration and
     * jpremium never carry over from one test to the next.
     */
    @TempDir
    Path folder;

    /**
     * JDBC URLs of the source and destination database files; both stay null until files() runs.
     */
    private String source;
    private String destination;

    /**
     * Source and destination are files in the temporary folder; the destination holds an empty
     * user_profiles.
     */
    private Properties files(String sourceType, String destinationType) throws Exception {
        Properties properties = new Properties();
        this.source = this.file(properties, "migration", sourceType);
        this.destination = this.file(properties, "jpremium", destinationType);
        // Only the destination gets a table here; each test creates its own source table
        // afterwards.
        execute(this.destination, USER_PROFILES);
        return properties;
    }

    /**
     * Sets <prefix>.storage.type and <prefix>.storage.local.location and returns the matching URL.
     * For example, prefix jpremium with type H2 gives location <folder>/jpremium and URL
     * jdbc:h2:<folder>/jpremium. The tests rely on the converter opening that same file from these
     * two properties.
     */
    private String file(Properties properties, String prefix, String type) {
        String location = this.folder.resolve(prefix).toString();
        properties.setProperty(prefix + ".storage.type", type);
        properties.setProperty(prefix + ".storage.local.location", location);
        // Lower-casing turns a property type such as SQLITE into the jdbc:sqlite: subprotocol.
        return "jdbc:" + type.toLowerCase() + ":" + location;
    }

    /**
     * Opens a new connection for each statement and binds values by position, starting at 1 as
     * JDBC requires. Nothing is returned, so this serves only DDL and inserts, each committed by
     * the connection's default auto-commit.
     */
    private static void execute(String url, String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, userOf(url), null);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < values.length; index++) {
                statement.setObject(index + 1, values[index]);
            }
            statement.execute();
        }
    }

    private static String userOf(String url) {
        // Picks the login from the URL prefix: postgres for PostgreSQL, root for anything starting
        // with jdbc:m (mysql and mariadb), and an empty user for the file databases. The password
        // is null in every case.
        return url.startsWith("jdbc:postgresql") ? "postgres" : url.startsWith("jdbc:m") ? "root" : "";
    }

    /**
     * Every user_profiles row, ordered by name, as its ten columns joined with "|".
     */
    private static List<String> profiles(String url) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, userOf(url), null);
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT uniqueId, premiumId, lastNickname, mailAddress, verificationToken, hashedPassword, lastAddress, firstAddress, lastSeen, firstSeen FROM user_profiles ORDER BY lastNickname")) {
            while (resultSet.next()) {
                Object[] row = new Object[10];
                for (int column = 1; column <= 10; column++) {
                    // Columns 9 and 10 (lastSeen and firstSeen) are read as Timestamp, so their
                    // String.valueOf text matches that of the Timestamp constants in the expected
                    // rows. A SQL NULL in any column becomes the text null.
                    row[column - 1] = column > 8 ? resultSet.getTimestamp(column) : resultSet.getString(column);
                }
                rows.add(row(row));
            }
        }
        return rows;
    }

    private static String row(Object... values) {
        // String.valueOf turns null into the text null, so expected rows pass null wherever a
        // column must hold SQL NULL.
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining("|"));
    }

    private static String offlineId(String username) {
        // Type-3 (MD5) name-based UUID of OfflinePlayer:<name> with the dashes removed, giving the
        // 32-character form that fits uniqueId VARCHAR(32). getBytes() uses the platform default
        // charset.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes()).toString().replace("-", "");
    }

    private static void assertCounts(Converter converter, long total, long successful, long failed) {
        // Comparing the three counters as one list puts all of them in a failure message at once.
        assertEquals(List.of(total, successful, failed), List.of(converter.getTotalCount(), converter.getSuccessfulMigratedCount(), converter.getFailedMigratedCount()));
    }

    /**
     * Source table in which lastlogin and regdate are BIGINT columns; the tests store
     * Timestamp.getTime() milliseconds in them.
     */
    private static final String AUTHME = "CREATE TABLE authme (realname VARCHAR(255), password VARCHAR(255), totp VARCHAR(32), email VARCHAR(255), ip VARCHAR(40), regip VARCHAR(40), lastlogin BIGINT, regdate BIGINT)";
    private static final String AUTHME_ROW = "INSERT INTO authme VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    @Test
    void authMeThroughMain() throws Exception {
        // An SQLite source and an H2 destination, so this run crosses database engines. The
        // properties are then written to a file because main only accepts a path.
        Properties properties = this.files("SQLITE", "H2");
        execute(this.source, AUTHME);
        execute(this.source, AUTHME_ROW, "Steve", "$SHA$salt$hash", "TOTP", "steve@example.com", "1.1.1.1", "2.2.2.2", LAST.getTime(), FIRST.getTime());
        execute(this.source, AUTHME_ROW, "Alex", "$2a$10$abc", null, null, null, null, null, null);
        // Carl has no password but is still expected in the output, with hashedPassword null.
        execute(this.source, AUTHME_ROW, "Carl", null, null, null, null, null, null, null);
        // The one-blank username here and Bob's $MD5$ hash on the next row are both missing from
        // the expected rows.
        execute(this.source, AUTHME_ROW, " ", "$2a$10$abc", null, null, null, null, null, null);
        execute(this.source, AUTHME_ROW, "Bob", "$MD5$abc", null, null, null, null, null, null);
        Path file = this.folder.resolve("migration.properties");
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        }

        // Runs the full command-line path, including the reflective class lookup. main only logs
        // the counts, so this test checks the rows alone.
        Migration.main(new String[]{"AuthMeConverter", file.toString()});

        // Alex and Carl have null lastlogin and regdate, yet both are expected with Timestamp 0 in
        // both time columns. Steve's milliseconds come back as LAST and FIRST.
        Timestamp epoch = new Timestamp(0);
        // Expected mapping: $2a$10$abc becomes BCRYPT$10$abc and $SHA$salt$hash becomes
        // SHA256$salt$hash. totp goes to verificationToken, ip to lastAddress and regip to
        // firstAddress. Alex and Carl get offline ids, while Steve's id is written as a literal.
        assertEquals(List.of(
                row(offlineId("Alex"), null, "Alex", null, null, "BCRYPT$10$abc", null, null, epoch, epoch),
                row(offlineId("Carl"), null, "Carl", null, null, null, null, null, epoch, epoch),
                row("5627dd98e6be3c21b8a8e92344183641", null, "Steve", "steve@example.com", "TOTP", "SHA256$salt$hash", "1.1.1.1", "2.2.2.2", LAST, FIRST)
        ), profiles(this.destination));
    }

    @Test
    void jPremiumCopiesColumnForColumn() throws Exception {
        // H2 to SQLite, the reverse of the engine pair used by the main-path test.
        Properties properties = this.files("H2", "SQLITE");
        this.fillSourceProfiles();

        Converter converter = new JPremiumConverter(LOGGER, properties);
        converter.convert();

        assertCounts(converter, 2, 2, 0);
        // The destination must equal the source row for row, with nulls and both timestamps
        // preserved.
        assertEquals(profiles(this.source), profiles(this.destination));
    }

    @Test
    void libreLoginJoinsSaltAndAlgorithm() throws Exception {
        Properties properties = this.files("H2", "H2");
        // Source schema. Hash, salt and algorithm sit in separate columns, and there is a single
        // ip column.
        execute(this.source, "CREATE TABLE librepremium_data (uuid VARCHAR(36), premium_uuid VARCHAR(36), hashed_password VARCHAR(255), salt VARCHAR(255), algo VARCHAR(32), last_nickname VARCHAR(16), joined TIMESTAMP, last_seen TIMESTAMP, last_server VARCHAR(32), secret VARCHAR(32), ip VARCHAR(40), last_authentication TIMESTAMP, email VARCHAR(255))");
        String insert = "INSERT INTO librepremium_data (uuid, premium_uuid, hashed_password, salt, algo, last_nickname, joined, last_seen, secret, ip, email) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Row A fills every mapped column. joined is FIRST and last_seen is LAST, and the expected
        // row puts them into firstSeen and lastSeen.
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000001", "bbbbbbbb-0000-0000-0000-000000000001", "h", "s", "SHA-256", "A", FIRST, LAST, "TOTP", "1.1.1.1", "a@example.com");
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000002", null, "h", "s", "SHA-512", "B", null, null, null, null, null);
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000003", null, "xyzhash", "salt", "BCrypt-2A", "C", null, null, null, null, null);
        // Row D has null hash, salt and algo but is still expected to migrate, with hashedPassword
        // null.
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000004", null, null, null, null, "D", null, null, null, null, null);
        // The ARGON2 row, the blank-uuid row and the empty-nickname row below it are the three
        // that the counts expect to fail.
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000005", null, "h", "s", "ARGON2", "E", null, null, null, null, null);
        execute(this.source, insert, " ", null, "h", "s", "SHA-256", "F", null, null, null, null, null);
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000007", null, "h", "s", "SHA-256", "", null, null, null, null, null);

        Converter converter = new LibreLoginConverter(LOGGER, properties);
        converter.convert();

        // 7 rows read, 4 written and 3 failed.
        assertCounts(converter, 7, 4, 3);
        // Dashes are removed from both ids. SHA-256 and SHA-512 become SHA256$s$h and SHA512$s$h,
        // that is algorithm, then salt, then hash. The BCrypt-2A row with hash xyzhash and salt
        // salt is expected as BCRYPT$10$salthash. The single ip fills both address columns.
        assertEquals(List.of(
                row("aaaaaaaa000000000000000000000001", "bbbbbbbb000000000000000000000001", "A", "a@example.com", "TOTP", "SHA256$s$h", "1.1.1.1", "1.1.1.1", LAST, FIRST),
                row("aaaaaaaa000000000000000000000002", null, "B", null, null, "SHA512$s$h", null, null, null, null),
                row("aaaaaaaa000000000000000000000003", null, "C", null, null, "BCRYPT$10$salthash", null, null, null, null),
                row("aaaaaaaa000000000000000000000004", null, "D", null, null, null, null, null, null, null)
        ), profiles(this.destination));
    }

    @Test
    void limboAuthKeepsOnlyBcryptAndNullsBlanks() throws Exception {
        Properties properties = this.files("H2", "H2");
        // Upper-case source schema. The insert below leaves LOWERCASENICKNAME null.
        execute(this.source, "CREATE TABLE AUTH (UUID VARCHAR(36), PREMIUMUUID VARCHAR(36), NICKNAME VARCHAR(16), LOWERCASENICKNAME VARCHAR(16), HASH VARCHAR(255), TOTPTOKEN VARCHAR(32), IP VARCHAR(40), LOGINIP VARCHAR(40), LOGINDATE BIGINT, REGDATE BIGINT)");
        String insert = "INSERT INTO AUTH (UUID, PREMIUMUUID, NICKNAME, HASH, TOTPTOKEN, IP, LOGINIP, LOGINDATE, REGDATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Row A maps LOGINIP to lastAddress and IP to firstAddress, LOGINDATE to lastSeen and
        // REGDATE to firstSeen.
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000001", "bbbbbbbb-0000-0000-0000-000000000001", "A", "$2a$10$abc", "TOTP", "2.2.2.2", "1.1.1.1", LAST.getTime(), FIRST.getTime());
        // A blank PREMIUMUUID, a blank HASH and an empty TOTPTOKEN all come out as null rather
        // than failing the row.
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000002", " ", "B", " ", "", null, null, LAST.getTime(), FIRST.getTime());
        // Row C with a $SHA$ hash and row D with an empty UUID are the two rows counted as failed.
        execute(this.source, insert, "aaaaaaaa-0000-0000-0000-000000000003", null, "C", "$SHA$salt$hash", null, null, null, null, null);
        execute(this.source, insert, "", null, "D", "$2a$10$abc", null, null, null, null, null);

        Converter converter = new LimboAuthConverter(LOGGER, properties);
        converter.convert();

        assertCounts(converter, 4, 2, 2);
        assertEquals(List.of(
                row("aaaaaaaa000000000000000000000001", "bbbbbbbb000000000000000000000001", "A", null, "TOTP", "BCRYPT$10$abc", "1.1.1.1", "2.2.2.2", LAST, FIRST),
                row("aaaaaaaa000000000000000000000002", null, "B", null, null, null, null, null, LAST, FIRST)
        ), profiles(this.destination));
    }

    @Test
    void nLoginMovesSaltFirst() throws Exception {
        Properties properties = this.files("H2", "H2");
        // The ai auto-increment column fills itself, so the insert names every other column.
        execute(this.source, "CREATE TABLE nlogin (ai INT AUTO_INCREMENT PRIMARY KEY, last_name VARCHAR(16), unique_id VARCHAR(36), mojang_id VARCHAR(36), password VARCHAR(255), last_ip VARCHAR(40), last_seen TIMESTAMP, creation_date TIMESTAMP, email VARCHAR(255))");
        String insert = "INSERT INTO nlogin (last_name, unique_id, mojang_id, password, last_ip, last_seen, creation_date, email) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // Stored as $SHA256$hash$salt; the expected row below has the salt moved before the hash.
        execute(this.source, insert, "A", "a1", "m1", "$SHA256$h$s", "1.1.1.1", LAST, FIRST, "a@example.com");
        execute(this.source, insert, "B", "b2", null, "$SHA512$h$s", null, null, null, null);
        execute(this.source, insert, "C", "c3", null, "$2a$10$abc", null, null, null, null);
        // A $MD5$ hash and, on the next row, a null last_name are the two rows expected to fail.
        execute(this.source, insert, "D", "d4", null, "$MD5$abc", null, null, null, null);
        execute(this.source, insert, null, "e5", null, "$2a$10$abc", null, null, null, null);

        Converter converter = new NLoginConverter(LOGGER, properties);
        converter.convert();

        assertCounts(converter, 5, 3, 2);
        // unique_id values have no dashes and are kept as they are. last_ip fills both address
        // columns, last_seen goes to lastSeen and creation_date to firstSeen.
        assertEquals(List.of(
                row("a1", "m1", "A", "a@example.com", null, "SHA256$s$h", "1.1.1.1", "1.1.1.1", LAST, FIRST),
                row("b2", null, "B", null, null, "SHA512$s$h", null, null, null, null),
                row("c3", null, "C", null, null, "BCRYPT$10$abc", null, null, null, null)
        ), profiles(this.destination));
    }

    @Test
    void failedInsertIsCountedAndRunGoesOn() throws Exception {
        Properties properties = this.files("H2", "H2");
        execute(this.source, AUTHME);
        // Both Steve rows map to the same offline id, which is the primary key of user_profiles,
        // so the second insert must fail. Zed comes after it and shows that the run continues.
        for (String username : List.of("Steve", "Steve", "Zed")) {
            execute(this.source, AUTHME_ROW, username, null, null, null, null, null, LAST.getTime(), FIRST.getTime());
        }

        Converter converter = new AuthMeConverter(LOGGER, properties);
        converter.convert();

        assertCounts(converter, 3, 2, 1);
        // Compares only the first column, the uniqueId, in nickname order.
        assertEquals(List.of(offlineId("Steve"), offlineId("Zed")), profiles(this.destination).stream().map(row -> row.split("\\|")[0]).toList());
    }

    @Test
    void unknownStorageTypeEndsTheRun() throws Exception {
        Properties properties = this.files("H2", "H2");
        // oracle is not among the types these tests use. Either the constructor or convert() must
        // throw an IOException whose message starts with Invalid storage type.
        properties.setProperty("migration.storage.type", "oracle");

        IOException exception = assertThrows(IOException.class, () -> new JPremiumConverter(LOGGER, properties).convert());
        assertTrue(exception.getMessage().startsWith("Invalid storage type"));
    }

    /**
     * Moves user_profiles from an H2 file to the server and from there into another H2 file.
     */
    @ParameterizedTest
    @CsvSource({"MYSQL, 127.0.0.1:3306, root, useSSL=false&allowPublicKeyRetrieval=true", "MARIADB, 127.0.0.1:3306, root, ''", "POSTGRESQL, 127.0.0.1:5432, postgres, sslmode=disable"})
    void serverIsSourceAndDestination(String type, String address, String username, String settings) throws Exception {
        // toServer redirects the destination to the server and fromServer redirects the source.
        // The first run therefore copies file to server and the second copies server to file.
        Properties toServer = this.files("H2", "H2");
        this.fillSourceProfiles();
        Properties fromServer = new Properties();
        // Copying before the overrides lets both property sets keep the same local file settings
        // for their other side.
        fromServer.putAll(toServer);
        Map.of("type", type, "remote.address", address, "remote.username", username, "remote.password", "", "remote.database", "test", "remote.settings", settings).forEach((key, value) -> {
            toServer.setProperty("jpremium.storage." + key, value);
            fromServer.setProperty("migration.storage." + key, value);
        });
        // URL for preparing the table directly. The MariaDB row passes an empty settings string,
        // which leaves the URL ending in ?.
        String server = "jdbc:%s://%s/test?%s".formatted(type.toLowerCase(), address, settings);
        // Dropping first means a table left by an earlier run cannot make the CREATE TABLE fail.
        execute(server, "DROP TABLE IF EXISTS user_profiles");
        execute(server, USER_PROFILES);
        try {
            new JPremiumConverter(LOGGER, toServer).convert();
            Converter converter = new JPremiumConverter(LOGGER, fromServer);
            converter.convert();

            // Counts are checked only on the second run, which reads the two rows back from the
            // server.
            assertCounts(converter, 2, 2, 0);
            assertEquals(profiles(this.source), profiles(this.destination));
        } finally {
            // Drops the table even when an assertion or conversion fails.
            execute(server, "DROP TABLE user_profiles");
        }
    }

    /**
     * One fully filled row and one with only uniqueId and lastNickname, so both values and nulls
     * are checked through the copy.
     */
    private void fillSourceProfiles() throws Exception {
        execute(this.source, USER_PROFILES);
        execute(this.source, "INSERT INTO user_profiles VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "a1", "p1", "Steve", "steve@example.com", "TOTP", "SHA256$s$h", "1.1.1.1", "2.2.2.2", LAST, FIRST);
        execute(this.source, "INSERT INTO user_profiles (uniqueId, lastNickname) VALUES (?, ?)", "b2", "Alex");
    }
}
