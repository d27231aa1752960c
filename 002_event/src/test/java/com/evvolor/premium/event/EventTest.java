/*
 * Posts one event of each of the four types through a real EventBus to a recording listener. It
 * then checks the delivery order, the user and sender that each pre-event carries, that only
 * events whose handlers call setCancelled(true) come back cancelled, and that the post-unregister
 * event has no sender.
 */
package com.evvolor.premium.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvolor.premium.api.User;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventBus;
import net.md_5.bungee.event.EventHandler;
import org.junit.jupiter.api.Test;

class EventTest {

    public static class RecordingListener implements Listener {
        /**
         * Records each delivered event in arrival order, which the test compares with the posting
         * order.
         */
        private final List<Object> seen = new ArrayList<>();

        @EventHandler
        public void onPreLogin(AsyncUserPreLoginEvent event) {
            this.seen.add(event);
            event.setCancelled(true);
        }

        @EventHandler
        public void onPreRegister(AsyncUserPreRegisterEvent event) {
            // Not cancelling here gives the test a pre-event whose isCancelled must stay false.
            this.seen.add(event);
        }

        @EventHandler
        public void onPreUnregister(AsyncUserPreUnregisterEvent event) {
            this.seen.add(event);
            event.setCancelled(true);
        }

        @EventHandler
        public void onPostUnregister(AsyncUserPostUnregisterEvent event) {
            this.seen.add(event);
        }
    }

    @Test
    void listenerReceivesEventsAndCancelsPreEvents() {
        EventBus eventBus = new EventBus();
        RecordingListener listener = new RecordingListener();
        eventBus.register(listener);
        User user = EventExample.user("Steve");
        CommandSender console = EventExample.sender("CONSOLE");

        AsyncUserPreLoginEvent login = new AsyncUserPreLoginEvent(user, console);
        AsyncUserPreRegisterEvent register = new AsyncUserPreRegisterEvent(user, console);
        AsyncUserPreUnregisterEvent unregister = new AsyncUserPreUnregisterEvent(user, console);
        AsyncUserPostUnregisterEvent postUnregister = new AsyncUserPostUnregisterEvent(user);
        for (Object event : List.of(login, register, unregister, postUnregister)) {
            eventBus.post(event);
        }

        // List equality also shows that each event reached exactly one handler, exactly once.
        assertEquals(List.of(login, register, unregister, postUnregister), listener.seen);
        for (AsyncUserPreEvent event : List.of(login, register, unregister)) {
            // assertSame: each event must hand back the exact User instance it was constructed
            // with, not an equal copy.
            assertSame(user, event.getUser());
            assertTrue(event.hasCommandSender());
            assertEquals("CONSOLE", event.getCommandSender().getName());
        }
        assertTrue(login.isCancelled());
        assertFalse(register.isCancelled());
        assertTrue(unregister.isCancelled());
        assertSame(user, postUnregister.getUser());
        // Built with the user only, so it must report no sender.
        assertFalse(postUnregister.hasCommandSender());
    }
}
