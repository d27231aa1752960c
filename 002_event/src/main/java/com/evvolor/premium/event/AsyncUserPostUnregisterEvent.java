/*
 * Holds a user and an optional command sender, passing both unchanged to AsyncUserPostEvent's
 * constructor.
 */
package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import net.md_5.bungee.api.CommandSender;

@Deprecated
public class AsyncUserPostUnregisterEvent extends AsyncUserPostEvent {
    public AsyncUserPostUnregisterEvent(User user) {
        // No sender is given here, so null is passed on as the sender.
        super(user, null);
    }

    public AsyncUserPostUnregisterEvent(User user, CommandSender commandSender) {
        super(user, commandSender);
    }
}
