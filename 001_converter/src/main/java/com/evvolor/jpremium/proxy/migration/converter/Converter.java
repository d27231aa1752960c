/*
 * Copies user records from a source database into a destination `user_profiles` table, with
 * subclasses supplying the source queries and the per-row mapping. `convert()` opens the source
 * and destination connections from properties under the "migration" and "jpremium" prefixes. It
 * runs the subclass count query to record a total, then streams the select query's rows through
 * the subclass mapper and inserts each produced `User`. Two thread-safe counters track the rows
 * that were inserted and the rows that were skipped or failed, and callers read them through the
 * getters once `convert()` returns.
 */
package com.evvolor.jpremium.proxy.migration.converter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public abstract class Converter {

    /**
     * Keys are upper-cased storage types; `getConnection` rejects any type that is not a key here
     * before loading the driver class it maps to.
     */
    protected static final Map<String, String> DRIVERS = Map.of(
            "H2", "org.h2.Driver",
            "SQLITE", "org.sqlite.JDBC",
            "MYSQL", "com.mysql.cj.jdbc.Driver",
            "MARIADB", "org.mariadb.jdbc.Driver",
            "POSTGRESQL", "org.postgresql.Driver"
    );
    protected final Logger logger;
    protected final Properties properties;
    private final AtomicLong failedMigratedCount;
    private final AtomicLong successfulMigratedCount;
    /**
     * Set only by `convert()`, and left at 0 if the count query returns no row.
     */
    private long totalCount;

    public Converter(Logger logger, Properties properties) {
        this.failedMigratedCount = new AtomicLong(0);
        this.successfulMigratedCount = new AtomicLong(0);
        this.logger = logger;
        this.properties = properties;
    }

    protected abstract String getCountQuery();

    protected abstract String getSelectQuery();

    /**
     * An empty result makes the caller skip the row and count it as failed. A thrown exception is
     * also caught per row and counted as failed, so one bad row never stops the run.
     */
    protected abstract Optional<User> convert(ResultSet resultSet) throws Exception;

    public long getTotalCount() {
        return this.totalCount;
    }

    public long getFailedMigratedCount() {
        return this.failedMigratedCount.get();
    }

    public long getSuccessfulMigratedCount() {
        return this.successfulMigratedCount.get();
    }

    public void convert() throws Exception{
        try(Connection sourceConnection = this.getConnection("migration");
            Connection destinationConnection = this.getConnection("jpremium");
            Statement statement = sourceConnection.createStatement()) {

            // The count runs to completion and its result set is closed before the select reuses
            // the same `Statement`, since re-executing a JDBC statement closes its current result
            // set.
            try(ResultSet resultSet = statement.executeQuery(this.getCountQuery())) {
                if(resultSet.next()) {
                    this.totalCount = resultSet.getLong(1);
                }
            }

            try(ResultSet resultSet = statement.executeQuery(this.getSelectQuery())) {
                while(resultSet.next()) {
                    // Catches `Throwable` per row, so a mapping error or a failed insert only
                    // bumps the failed counter and logs the message, and the loop moves on to the
                    // next row.
                    try {
                        Optional<User> user = this.convert(resultSet);
                        if(user.isEmpty()) {
                            this.failedMigratedCount.incrementAndGet();
                            continue;
                        }

                        this.migrate(destinationConnection, user.get());
                    } catch (Throwable exception) {
                        this.failedMigratedCount.incrementAndGet();
                        this.logger.warn("An exception occurred during migrating a user: {}", exception.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Runs one insert per user. The parameter order follows the column list, mapping `username` to
     * `lastNickname`, `email` to `mailAddress`, `secret` to `verificationToken` and `password` to
     * `hashedPassword`.
     */
    private void migrate(Connection connection, User user) throws Exception{
        try(PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO user_profiles (uniqueId, premiumId, lastNickname, mailAddress, verificationToken, hashedPassword, lastAddress, firstAddress, lastSeen, firstSeen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            preparedStatement.setString(1, user.uniqueId());
            preparedStatement.setString(2, user.premiumId());
            preparedStatement.setString(3, user.username());
            preparedStatement.setString(4, user.email());
            preparedStatement.setString(5, user.secret());
            preparedStatement.setString(6, user.password());
            preparedStatement.setString(7, user.lastAddress());
            preparedStatement.setString(8, user.firstAddress());
            preparedStatement.setTimestamp(9, user.lastSeen());
            preparedStatement.setTimestamp(10, user.firstSeen());
            preparedStatement.executeUpdate();

            // Counted only after `executeUpdate` returns. If the insert throws, this is skipped
            // and the caller counts the row as failed instead.
            this.successfulMigratedCount.incrementAndGet();
        }
    }
    private Connection getConnection(String prefix) throws Exception {
        String type = properties.getProperty(prefix + ".storage.type").toUpperCase(Locale.ROOT);
        String location = properties.getProperty(prefix + ".storage.local.location");
        String address = properties.getProperty(prefix + ".storage.remote.address");
        String username = properties.getProperty(prefix + ".storage.remote.username");
        String password = properties.getProperty(prefix + ".storage.remote.password");
        String database = properties.getProperty(prefix + ".storage.remote.database");
        String settings = properties.getProperty(prefix + ".storage.remote.settings");

        if(!DRIVERS.containsKey(type)){
            throw new IOException("Invalid storage type: " + type);
        }

        // Loads the driver class, so a missing driver jar fails here with `ClassNotFoundException`
        // before any URL is built.
        Class.forName(DRIVERS.get(type));

        Connection connection;

        switch (type) {
            case "H2" -> connection = DriverManager.getConnection(
                    "jdbc:h2:" + location
            );
            case "SQLITE" -> connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + location
            );
            case "MYSQL", "MARIADB", "POSTGRESQL" -> {
                connection = DriverManager.getConnection(
                        "jdbc:%s://%s/%s?%s".formatted(type.toLowerCase(), address, database, settings),
                        username,
                        password
                );
            }
            // Reachable only if `DRIVERS` gains a key with no case here.
            default -> throw new IllegalStateException("Unexpected storage type: " + type);
        }

        return connection;
    }

}
