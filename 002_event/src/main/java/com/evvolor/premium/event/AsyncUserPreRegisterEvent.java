/*
 * Cancellable event that hands its user and command sender to AsyncUserPreEvent and adds no state
 * or behaviour.
 */
package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import net.md_5.bungee.api.CommandSender;

@Deprecated
public class AsyncUserPreRegisterEvent extends AsyncUserPreEvent {
    public AsyncUserPreRegisterEvent(User user, CommandSender commandSender) {
        super(user, commandSender);
    }
}
