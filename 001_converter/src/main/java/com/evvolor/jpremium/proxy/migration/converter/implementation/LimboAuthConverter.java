/*
 * Maps rows of the `AUTH` table to users. Rows lacking a UUID or a nickname are rejected, and
 * blank optional fields are normalised to null. Ids lose their hyphens, and only hashes starting
 * "$2a$" are accepted and re-prefixed. Dates are read as epoch-millisecond longs.
 */
package com.evvolor.jpremium.proxy.migration.converter.implementation;

import com.evvolor.jpremium.proxy.migration.converter.Converter;
import com.evvolor.jpremium.proxy.migration.converter.User;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;

public class LimboAuthConverter extends Converter {

    public LimboAuthConverter(Logger logger, Properties properties) {
        super(logger, properties);
    }

    @Override
    protected String getCountQuery() {
        return "SELECT COUNT(UUID) FROM AUTH";
    }

    @Override
    protected String getSelectQuery() {
        return "SELECT UUID, PREMIUMUUID, NICKNAME, HASH, TOTPTOKEN, IP, LOGINIP, LOGINDATE, REGDATE FROM AUTH";
    }

    @Override
    protected Optional<User> convert(ResultSet resultSet) throws Exception {
        String uniqueId = resultSet.getString("UUID");
        String premiumId = resultSet.getString("PREMIUMUUID");
        String username = resultSet.getString("NICKNAME");
        String password = resultSet.getString("HASH");
        String secret = resultSet.getString("TOTPTOKEN");
        String lastAddress = resultSet.getString("LOGINIP");
        String firstAddress = resultSet.getString("IP");
        // `getLong` yields 0 for SQL NULL, so a missing date becomes an epoch `Timestamp`.
        long lastSeen = resultSet.getLong("LOGINDATE");
        long firstSeen = resultSet.getLong("REGDATE");

        if (uniqueId == null || uniqueId.isBlank()) {
            logger.info("A user has no unique id!");
            return Optional.empty();
        }

        if (username == null || username.isBlank()) {
            logger.info("A user has no username!");
            return Optional.empty();
        }

        // Blank strings become null, so the destination stores NULL rather than an empty token or
        // id.
        if (secret == null || secret.isBlank()) {
            secret = null;
        }

        if (premiumId == null || premiumId.isBlank()) {
            premiumId = null;
        }

        if (premiumId != null) {
            premiumId = premiumId.replace("-", "");
        }

        uniqueId = uniqueId.replace("-", "");

        // `replace` rewrites every "$2a$" occurrence, so "$2a$10$abc" becomes "BCRYPT$10$abc". A
        // null or blank hash is stored as null and the user is kept.
        if (password != null && !password.isBlank()) {
            if (password.startsWith("$2a$")) {
                password = password.replace("$2a$", "BCRYPT$");
            } else {
                logger.info("User {} has invalid password hash!", uniqueId);
                return Optional.empty();
            }
        }
        else {
            password = null;
        }

        // `email` is never set, so it is always null for these users.
        return Optional.of(User.builder()
                .uniqueId(uniqueId)
                .premiumId(premiumId)
                .username(username)
                .secret(secret)
                .password(password)
                .lastAddress(lastAddress)
                .firstAddress(firstAddress)
                .lastSeen(new Timestamp(lastSeen))
                .firstSeen(new Timestamp(firstSeen))
                .build());
    }
}
