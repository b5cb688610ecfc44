package com.braririx.iviewercore.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The bus delivers an event to a subscriber keyed on a sender only when that sender publishes it, and to every
 * subscriber when one of them subscribes while it is called.
 */
public class EventBusTest {

    static class Recorder extends EventRunnable {
        final List<Object> seen = new ArrayList<>();

        @Override
        public void run() {
            seen.add(getEvent().getData());
        }
    }

    @Test
    public void senderKeyedSubscriptionSeesOnlyItsSender() {
        Object gui = new Object();
        Object otherGui = new Object();
        Object receiver = new Object();
        Recorder task = new Recorder();

        EventBus.subscribe("guiLoadingSucceeded", gui, receiver, task);
        EventBus.publish("guiLoadingSucceeded", otherGui, null);
        EventBus.publish("guiLoadingSucceeded", gui, null);
        assertEquals(1, task.seen.size());
        assertSame(gui, task.seen.get(0));

        EventBus.unsubscribeBoth("guiLoadingSucceeded", receiver, gui);
        EventBus.publish("guiLoadingSucceeded", gui, null);
        assertEquals(1, task.seen.size());
    }

    @Test
    public void aSubscriberThatSubscribesWhileCalledLeavesTheOthersTheirEvent() {
        Recorder later = new Recorder();
        EventBus.subscribe("appLaunch", null, this, new EventRunnable() {
            @Override
            public void run() {
                EventBus.subscribe("appLaunch", null, this, new Recorder());
            }
        });
        EventBus.subscribe("appLaunch", null, later, later);
        EventBus.publish("appLaunch", "link", null);
        assertEquals(1, later.seen.size());
    }
}
