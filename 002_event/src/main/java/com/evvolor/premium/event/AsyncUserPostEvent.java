package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Event;

/**
 * Base for the post-events. It reports what has already happened, so it cannot be cancelled. The
 * sender may be null.
 */
@Deprecated
public class AsyncUserPostEvent extends Event {
    private final User user;
    private final CommandSender commandSender;

    public User getUser() {
        return this.user;
    }

    public CommandSender getCommandSender() {
        return this.commandSender;
    }

    /**
     * The sender is null when the event was built without one, so check this before calling
     * getCommandSender().
     */
    public boolean hasCommandSender() {
        return this.commandSender != null;
    }

    public AsyncUserPostEvent(User user, CommandSender commandSender) {
        this.user = user;
        this.commandSender = commandSender;
    }
}
