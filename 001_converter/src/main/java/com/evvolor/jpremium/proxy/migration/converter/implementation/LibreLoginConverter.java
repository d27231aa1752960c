/*
 * Maps rows of `librepremium_data` to users. Rows lacking a unique id or a nickname are rejected.
 * Both ids have their hyphens stripped, and the separate hash, salt and algorithm columns are
 * combined into one prefixed password string. An unknown algorithm rejects the row.
 */
package com.evvolor.jpremium.proxy.migration.converter.implementation;

import com.evvolor.jpremium.proxy.migration.converter.Converter;
import com.evvolor.jpremium.proxy.migration.converter.User;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;

public class LibreLoginConverter extends Converter {

    public LibreLoginConverter(Logger logger, Properties properties) {
        super(logger, properties);
    }

    @Override
    protected String getCountQuery() {
        return "SELECT COUNT(uuid) FROM librepremium_data";
    }

    @Override
    protected String getSelectQuery() {
        return "SELECT uuid, premium_uuid, hashed_password, salt, algo, last_nickname, joined, last_seen, last_server, secret, ip, last_authentication, email FROM librepremium_data";
    }

    @Override
    protected Optional<User> convert(ResultSet resultSet) throws Exception {
        String uniqueId = resultSet.getString("uuid");
        String premiumId = resultSet.getString("premium_uuid");
        String username = resultSet.getString("last_nickname");
        String password = resultSet.getString("hashed_password");
        String salt = resultSet.getString("salt");
        String algorithm = resultSet.getString("algo");
        String secret = resultSet.getString("secret");
        String email = resultSet.getString("email");
        String address = resultSet.getString("ip");
        // Timestamps are read as-is and may be null when the columns are NULL.
        Timestamp lastSeen = resultSet.getTimestamp("last_seen");
        Timestamp firstSeen = resultSet.getTimestamp("joined");

        if (uniqueId == null || uniqueId.isBlank()) {
            logger.info("A user has no unique id!");
            return Optional.empty();
        }

        if (username == null || username.isBlank()) {
            logger.info("A user has no username!");
            return Optional.empty();
        }

        // Removes hyphens, so a 36-character UUID string becomes 32 characters.
        if (premiumId != null) {
            premiumId = premiumId.replace("-", "");
        }

        uniqueId = uniqueId.replace("-", "");

        // Only rewritten when hash, salt and algorithm are all present. Otherwise the raw hash,
        // possibly null, is kept and the row is still accepted. Example: SHA-256 with salt "s" and
        // hash "h" gives "SHA256$s$h".
        if (password != null && salt != null && algorithm != null) {
            if (algorithm.equalsIgnoreCase("SHA-256")) {
                password = "SHA256$" + salt + "$" + password;
            } else if (algorithm.equalsIgnoreCase("SHA-512")) {
                password = "SHA512$" + salt + "$" + password;
            } else if (algorithm.equalsIgnoreCase("BCrypt-2A")) {
                // Drops the hash's first 3 characters and puts the salt in front. For example,
                // salt "S" and hash "abcREST" give "BCRYPT$10$SREST".
                password = "BCRYPT$10$" + salt + password.substring(3);
            } else {
                // The logged id is the hyphen-stripped form.
                logger.info("User {} has invalid password hash!", uniqueId);
                return Optional.empty();
            }
        }

        return Optional.of(User.builder()
                .uniqueId(uniqueId)
                .premiumId(premiumId)
                .username(username)
                .email(email)
                .secret(secret)
                .password(password)
                .lastAddress(address)
                .firstAddress(address)
                .lastSeen(lastSeen)
                .firstSeen(firstSeen)
                .build());
    }
}
