/*
 * Lets Dagger build an EventNotificationActiveQueue: attach looks up the EventNotifier binding,
 * getDependencies reports it as needed for construction, and get passes its value to the
 * constructor. attach must run before get, or the binding field is still null.
 */
package com.meltelio.android.common.client.event;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 injection adapter. Note that this class belongs to Dagger and not to us (it is just in the same package),
 * see {@link EventNotificationActiveQueue}.
 */
public final class EventNotificationActiveQueue$$InjectAdapter extends Binding<EventNotificationActiveQueue> implements Provider<EventNotificationActiveQueue> {
  private Binding<EventNotifier> eventNotifier;

  public EventNotificationActiveQueue$$InjectAdapter() {
    super("com.meltelio.android.common.client.event.EventNotificationActiveQueue", "members/com.meltelio.android.common.client.event.EventNotificationActiveQueue", false, EventNotificationActiveQueue.class);
  }

  @Override public void attach(Linker linker) {
    eventNotifier = (Binding<EventNotifier>) linker.requestBinding("com.meltelio.android.common.client.event.EventNotifier", EventNotificationActiveQueue.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(eventNotifier);
  }

  /**
   * Returns a new queue on each call; it does not touch the static instance that getInstance
   * keeps.
   */
  @Override public EventNotificationActiveQueue get() {
    EventNotificationActiveQueue result = new EventNotificationActiveQueue(eventNotifier.get());
    return result;
  }

}
