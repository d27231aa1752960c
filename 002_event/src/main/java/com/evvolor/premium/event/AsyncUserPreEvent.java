/*
 * Cancellable BungeeCord event that holds a user and an optional command sender, both fixed at
 * construction; after that, only the cancelled flag can change, through setCancelled.
 */
package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

@Deprecated
public class AsyncUserPreEvent extends Event implements Cancellable {
    private final User user;
    private final CommandSender commandSender;
    private boolean cancelled;

    public User getUser() {
        return this.user;
    }

    public CommandSender getCommandSender() {
        return this.commandSender;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns false when the sender was passed as null, so callers can test this before using
     * getCommandSender.
     */
    public boolean hasCommandSender() {
        return this.commandSender != null;
    }

    public AsyncUserPreEvent(User user, CommandSender commandSender) {
        this.user = user;
        this.commandSender = commandSender;
    }
}
