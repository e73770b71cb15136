/*
 * Checks EventQueue's first-in first-out order, its per-type limit, and its three ways of dropping
 * events.
 */
package com.ralvidor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventQueueTest
{
  @Test
  public void keepsTheOrderAndDropsWhatPassesTheLimitOfItsType()
  {
    // The queue is static, so each test starts with a fresh one.
    EventQueue.init(11);
    EventQueue.post(3, 1, -1, null, 1, 2);
    EventQueue.post(8, 50, -1, "key", 15, 8);
    EventQueue.post(3, 2, -1, null, 1, 2);
    // Two type 3 events are already queued at limit 2, so this one is dropped and never polled.
    EventQueue.post(3, 3, -1, null, 1, 2);
    assertTrue(EventQueue.contains(8));
    assertFalse(EventQueue.contains(1));
    assertEquals(1, EventQueue.poll().code);
    EventQueue key = EventQueue.poll();
    assertEquals(8, key.type);
    assertEquals(50, key.code);
    assertEquals("key", key.data);
    assertEquals(2, EventQueue.poll().code);
    assertTrue(EventQueue.isEmpty());
    assertNull(EventQueue.poll());
  }

  @Test
  public void removesByEventByTypeAndByDelivery()
  {
    EventQueue.init(11);
    EventQueue.post(2, 1, 7, null, 1, 2);
    EventQueue.post(2, 2, 7, null, 1, 2);
    EventQueue.post(3, -1, -1, null, 1, 2);
    EventQueue.post(4, -1, -1, null, 15, 1);
    EventQueue.post(12, -1, -1, null, 8, 8);
    EventQueue.remove(2, 1, 7);
    // The value 8 matches nothing, so nothing goes.
    EventQueue.remove(2, 2, 8);
    EventQueue.removeAll(3);
    assertEquals(2, EventQueue.poll().code);
    assertFalse(EventQueue.contains(3));
    // 19 is binary 10011: delivery 15 shares bits 1 and 2 and drops the type 4, while delivery 8
    // shares none and keeps the type 12.
    EventQueue.clear(19);
    assertEquals(12, EventQueue.poll().type);
    assertTrue(EventQueue.isEmpty());
  }
}
