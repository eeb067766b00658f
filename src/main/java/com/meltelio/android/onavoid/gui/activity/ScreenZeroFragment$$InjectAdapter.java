package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.EagerEventer;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of members injections from a class hierarchy.
 */
public final class ScreenZeroFragment$$InjectAdapter extends Binding<ScreenZeroFragment>
    implements MembersInjector<ScreenZeroFragment>, Provider<ScreenZeroFragment> {
  private Binding<EagerEventer> eagerEventer;
  private Binding<Bus> bus;

  public ScreenZeroFragment$$InjectAdapter() {
    // Provider key is the class name and members key has the "members/" prefix. False marks the
    // binding as not a singleton.
    super("com.meltelio.android.onavoid.gui.activity.ScreenZeroFragment", "members/com.meltelio.android.onavoid.gui.activity.ScreenZeroFragment", false, ScreenZeroFragment.class);
  }

  /**
   * Used internally by Dagger to fetch bindings.
   */
  @Override public void attach(Linker linker) {
    // Both bindings must be resolved here before injectMembers can call get() on them.
    eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", ScreenZeroFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ScreenZeroFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally by Dagger to make dependencies known it to sort them
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only field bindings are listed. Construction takes no arguments, so getBindings stays empty.
    injectMembersBindings.add(eagerEventer);
    injectMembersBindings.add(bus);
  }

  /**
   * Returns a new fully-injected instance of {@code ScreenZeroFragment}. Dependencies will
   * be fulfilled by calling {@code obtain()} on member injectors for each field and
   * method on {@code ScreenZeroFragment} in the class hierarchy.
   */
  @Override public ScreenZeroFragment get() {
    // Built with the no-argument constructor, then its fields are filled.
    ScreenZeroFragment result = new ScreenZeroFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Uses member injectors to satisfy all {@code @Inject} requests on {@code instance}. If this binding is attached
   * to a super class that class's member injectors are called as well.
   */
  @Override public void injectMembers(ScreenZeroFragment object) {
    // get() is called on every injection. Whether the same instance comes back is up to each
    // dependency's own binding.
    object.eagerEventer = eagerEventer.get();
    object.bus = bus.get();
  }
}
