/*
 * Maps rows of the `authme` table to users. Rows with a blank username, or with a password hash
 * that has an unrecognised prefix, are rejected. Accepted hashes get their prefix rewritten, and
 * the unique id is derived from the username, so the source table needs no id column.
 */
package com.evvolor.jpremium.proxy.migration.converter.implementation;

import com.evvolor.jpremium.proxy.migration.converter.Converter;
import com.evvolor.jpremium.proxy.migration.converter.User;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;

public class AuthMeConverter extends Converter {

    public AuthMeConverter(Logger logger, Properties properties) {
        super(logger, properties);
    }

    @Override
    protected String getCountQuery() {
        return "SELECT COUNT(realname) FROM authme";
    }

    @Override
    protected String getSelectQuery() {
        return "SELECT realname, password, totp, email, ip, regip, lastlogin, regdate FROM authme";
    }

    @Override
    protected Optional<User> convert(ResultSet resultSet) throws Exception {
        String username = resultSet.getString("realname");
        String password = resultSet.getString("password");
        String secret = resultSet.getString("totp");
        String email = resultSet.getString("email");
        String lastAddress = resultSet.getString("ip");
        String firstAddress = resultSet.getString("regip");
        // `getLong` returns 0 for SQL NULL, so a missing date becomes a `Timestamp` at the epoch
        // rather than null.
        long lastSeen = resultSet.getLong("lastlogin");
        long firstSeen = resultSet.getLong("regdate");

        if (username == null || username.isBlank()) {
            logger.info("A user has no username!");
            return Optional.empty();
        }

        // A null password passes through and the user is still migrated. Example: "$SHA$x$y" minus
        // its first 4 characters is "$x$y", giving "SHA256$x$y". Likewise "$2a$10$z" minus 3
        // characters gives "BCRYPT$10$z".
        if (password != null) {
            if (password.startsWith("$SHA$")) {
                password = "SHA256" + password.substring(4);
            } else if (password.startsWith("$2a$")) {
                password = "BCRYPT" + password.substring(3);
            } else {
                logger.info("User {} has invalid password hash!", username);
                return Optional.empty();
            }
        }

        // Offline-mode unique id derived from the username
        String uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes()).toString().replace("-", "");

        // The derived id is the name-based UUID of the prefixed name's bytes in the default
        // charset, with hyphens removed to 32 hex characters. `premiumId` is never set, so it is
        // always null.
        return Optional.of(User.builder()
                .uniqueId(uniqueId)
                .username(username)
                .email(email)
                .secret(secret)
                .password(password)
                .lastAddress(lastAddress)
                .firstAddress(firstAddress)
                .lastSeen(new Timestamp(lastSeen))
                .firstSeen(new Timestamp(firstSeen))
                .build());
    }
}
