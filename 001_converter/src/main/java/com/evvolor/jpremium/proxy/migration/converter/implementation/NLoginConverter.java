/*
 * Maps rows of the `nlogin` table to users. Rows lacking a unique id or a name are rejected.
 * Hashes with a recognised prefix are rewritten, and any other hash rejects the row. Ids are
 * passed on without removing hyphens, and the single `last_ip` value fills both address fields.
 */
package com.evvolor.jpremium.proxy.migration.converter.implementation;

import com.evvolor.jpremium.proxy.migration.converter.Converter;
import com.evvolor.jpremium.proxy.migration.converter.User;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;

public class NLoginConverter extends Converter {

    public NLoginConverter(Logger logger, Properties properties) {
        super(logger, properties);
    }

    @Override
    protected String getCountQuery() {
        // Counts the `ai` column, which the select query does not read.
        return "SELECT COUNT(ai) FROM nlogin";
    }

    @Override
    protected String getSelectQuery() {
        return "SELECT last_name, unique_id, mojang_id, password, last_ip, last_seen, creation_date, email FROM nlogin";
    }

    @Override
    protected Optional<User> convert(ResultSet resultSet) throws Exception {
        String uniqueId = resultSet.getString("unique_id");
        String premiumId = resultSet.getString("mojang_id");
        String username = resultSet.getString("last_name");
        String password = resultSet.getString("password");
        String email = resultSet.getString("email");
        String address = resultSet.getString("last_ip");
        Timestamp lastSeen = resultSet.getTimestamp("last_seen");
        Timestamp firstSeen = resultSet.getTimestamp("creation_date");

        if (uniqueId == null || uniqueId.isBlank()) {
            logger.info("A user has no unique id!");
            return Optional.empty();
        }

        if (username == null || username.isBlank()) {
            logger.info("A user has no username!");
            return Optional.empty();
        }

        if (password != null) {
            if (password.startsWith("$SHA256$")) {
                // Splitting "$SHA256$a$b" on "$" gives ["", "SHA256", "a", "b"], so the result is
                // "SHA256$b$a" with the last two parts swapped. A hash with fewer parts throws
                // `ArrayIndexOutOfBoundsException`, which the caller counts as a failed row.
                String[] split = password.split("\\$");
                password = "SHA256$" + split[3] + "$" + split[2];
            } else if (password.startsWith("$SHA512$")) {
                String[] split = password.split("\\$");
                password = "SHA512$" + split[3] + "$" + split[2];
            } else if (password.startsWith("$2a$")) {
                // Every "$2a$" occurrence is replaced, so "$2a$10$x" becomes "BCRYPT$10$x".
                password = password.replace("$2a$", "BCRYPT$");
            } else {
                logger.info("User {} has invalid password hash!", uniqueId);
                return Optional.empty();
            }
        }

        // `secret` is never set, so it is always null.
        return Optional.of(User.builder()
                .uniqueId(uniqueId)
                .premiumId(premiumId)
                .username(username)
                .password(password)
                .email(email)
                .lastAddress(address)
                .firstAddress(address)
                .lastSeen(lastSeen)
                .firstSeen(firstSeen)
                .build());
    }
}
