/*
 * Immutable bundle of one user's profile fields passed from a converter to the insert; the builder
 * lets converters leave unset fields null.
 */
package com.evvolor.jpremium.proxy.migration.converter;

import java.sql.Timestamp;

import lombok.Builder;

@Builder(toBuilder = true)
public record User(String uniqueId, String premiumId, String username, String email, String secret, String password, String lastAddress, String firstAddress, Timestamp lastSeen, Timestamp firstSeen) {
}
