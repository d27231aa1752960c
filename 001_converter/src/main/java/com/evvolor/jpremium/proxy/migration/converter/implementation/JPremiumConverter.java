/*
 * Copies rows from another `user_profiles` table into the destination column for column, with no
 * validation or rewriting, so every row read becomes a user.
 */
package com.evvolor.jpremium.proxy.migration.converter.implementation;

import com.evvolor.jpremium.proxy.migration.converter.Converter;
import com.evvolor.jpremium.proxy.migration.converter.User;

import java.sql.ResultSet;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;

public class JPremiumConverter extends Converter {

    public JPremiumConverter(Logger logger, Properties properties) {
        super(logger, properties);
    }

    @Override
    protected String getCountQuery() {
        return "SELECT COUNT(uniqueId) from user_profiles";
    }

    @Override
    protected String getSelectQuery() {
        return "SELECT uniqueId, premiumId, lastNickname, mailAddress, verificationToken, hashedPassword, lastAddress, firstAddress, lastSeen, firstSeen FROM user_profiles";
    }

    @Override
    protected Optional<User> convert(ResultSet resultSet) throws Exception {
        // Never returns empty. Null columns pass through unchanged, and only a failing column read
        // throws, which the caller counts as a failed row.
        return Optional.of(User.builder()
                .uniqueId(resultSet.getString("uniqueId"))
                .premiumId(resultSet.getString("premiumId"))
                .username(resultSet.getString("lastNickname"))
                .email(resultSet.getString("mailAddress"))
                .secret(resultSet.getString("verificationToken"))
                .password(resultSet.getString("hashedPassword"))
                .lastAddress(resultSet.getString("lastAddress"))
                .firstAddress(resultSet.getString("firstAddress"))
                .lastSeen(resultSet.getTimestamp("lastSeen"))
                .firstSeen(resultSet.getTimestamp("firstSeen"))
                .build());
    }
}
