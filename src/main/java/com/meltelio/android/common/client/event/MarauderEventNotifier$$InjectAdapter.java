/*
 * Provides MarauderEventNotifier the same way: attach requests the MeltelioMarauderClient.Factory
 * binding, getDependencies lists it as a construction dependency, and get hands its value to the
 * constructor, so attach has to come first.
 */
package com.meltelio.android.common.client.event;

import com.meltelio.android.common.client.MeltelioMarauderClient;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 injection adapter. Note that this class belongs to Dagger and not to us (it is just in the same package),
 * see {@link MarauderEventNotifier}.
 */
public final class MarauderEventNotifier$$InjectAdapter extends Binding<MarauderEventNotifier> implements Provider<MarauderEventNotifier> {
  private Binding<MeltelioMarauderClient.Factory> marauderClientFactory;

  public MarauderEventNotifier$$InjectAdapter() {
    super("com.meltelio.android.common.client.event.MarauderEventNotifier", "members/com.meltelio.android.common.client.event.MarauderEventNotifier", false, MarauderEventNotifier.class);
  }

  @Override public void attach(Linker linker) {
    // The key uses the binary name with '$' because Factory is nested inside
    // MeltelioMarauderClient.
    marauderClientFactory = (Binding<MeltelioMarauderClient.Factory>) linker.requestBinding("com.meltelio.android.common.client.MeltelioMarauderClient$Factory", MarauderEventNotifier.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(marauderClientFactory);
  }

  /**
   * Builds a new notifier on every call, and so calls the factory's create again each time.
   */
  @Override public MarauderEventNotifier get() {
    MarauderEventNotifier result = new MarauderEventNotifier(marauderClientFactory.get());
    return result;
  }

}
