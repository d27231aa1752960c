/*
 * Cancellable event that forwards a user and command sender to AsyncUserPreEvent and adds no
 * fields or methods of its own.
 */
package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import net.md_5.bungee.api.CommandSender;

@Deprecated
public class AsyncUserPreUnregisterEvent extends AsyncUserPreEvent {
    public AsyncUserPreUnregisterEvent(User user, CommandSender commandSender) {
        super(user, commandSender);
    }
}
