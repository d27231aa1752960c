/*
 * Cancellable event that passes a user and command sender straight to AsyncUserPreEvent and adds
 * no state of its own.
 */
package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import net.md_5.bungee.api.CommandSender;

@Deprecated
public class AsyncUserPreLoginEvent extends AsyncUserPreEvent {
    public AsyncUserPreLoginEvent(User user, CommandSender commandSender) {
        super(user, commandSender);
    }
}
