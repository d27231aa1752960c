/*
 * Runnable demo that registers one listener on an EventBus and posts three pre-events and one
 * post-event for a fake user and a fake console sender. It prints what the listener saw and
 * whether each pre-event came back cancelled. The sender is a dynamic proxy and the user an
 * anonymous User whose toString is its name, so no running proxy server is needed. EventTest
 * reuses user() and sender().
 */
package com.evvolor.premium.event;

import com.evvolor.premium.api.User;

import java.lang.reflect.Proxy;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventBus;
import net.md_5.bungee.event.EventHandler;

/**
 * Does the proxy's part: posts each event as the plugin would, to a listener on BungeeCord's event
 * bus. The listener cancels every pre-register event.
 */
public class EventExample {

    public static class PrintingListener implements Listener {

        @EventHandler
        public void onPreLogin(AsyncUserPreLoginEvent event) {
            print("pre-login", event.getUser(), event.hasCommandSender(), event.getCommandSender());
        }

        @EventHandler
        public void onPreRegister(AsyncUserPreRegisterEvent event) {
            print("pre-register", event.getUser(), event.hasCommandSender(), event.getCommandSender());
            // The only handler here that cancels, so among the pre-events only the register event
            // should print cancelled: true.
            event.setCancelled(true);
        }

        @EventHandler
        public void onPreUnregister(AsyncUserPreUnregisterEvent event) {
            print("pre-unregister", event.getUser(), event.hasCommandSender(), event.getCommandSender());
        }

        @EventHandler
        public void onPostUnregister(AsyncUserPostUnregisterEvent event) {
            print("post-unregister", event.getUser(), event.hasCommandSender(), event.getCommandSender());
        }

        private static void print(String name, User user, boolean hasCommandSender, CommandSender commandSender) {
            // hasCommandSender guards the getName call, so an event without a sender prints none
            // instead of calling a method on null.
            System.out.printf("listener saw %s of %s, sender: %s%n", name, user, hasCommandSender ? commandSender.getName() : "none");
        }
    }

    /**
     * The console as the proxy would hand it in; only getName() is called.
     */
    static CommandSender sender(String name) {
        // The handler answers by method name: getName returns the given name, and every other call
        // returns null.
        return (CommandSender) Proxy.newProxyInstance(CommandSender.class.getClassLoader(), new Class<?>[]{CommandSender.class},
                (proxy, method, arguments) -> method.getName().equals("getName") ? name : null);
    }

    static User user(String name) {
        // The anonymous class overrides only toString, which is what the printf in print shows for
        // the user.
        return new User() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    public static void main(String[] args) {
        EventBus eventBus = new EventBus();
        eventBus.register(new PrintingListener());
        User user = user("Steve");
        CommandSender console = sender("CONSOLE");

        for (AsyncUserPreEvent event : new AsyncUserPreEvent[]{
                new AsyncUserPreLoginEvent(user, console),
                new AsyncUserPreRegisterEvent(user, console),
                new AsyncUserPreUnregisterEvent(user, console)}) {
            eventBus.post(event);
            // post runs the handlers before it returns, so the flag read here is the listener's
            // answer.
            System.out.printf("%s came back cancelled: %s%n", event.getClass().getSimpleName(), event.isCancelled());
        }

        // The post-event is built without a sender, so its handler prints none.
        eventBus.post(new AsyncUserPostUnregisterEvent(user));
    }
}
