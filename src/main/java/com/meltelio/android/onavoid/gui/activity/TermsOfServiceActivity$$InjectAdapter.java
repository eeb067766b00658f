package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of members injections from a class hierarchy.
 */
public final class TermsOfServiceActivity$$InjectAdapter extends Binding<TermsOfServiceActivity>
    implements MembersInjector<TermsOfServiceActivity>, Provider<TermsOfServiceActivity> {
  private Binding<SystemRepository> systemRepository;
  private Binding<Bus> bus;
  private Binding<BaseFragmentActivity> supertype;

  public TermsOfServiceActivity$$InjectAdapter() {
    // The provide key is set because the class is concrete. So this binding also serves as a
    // Provider that builds new instances.
    super("com.meltelio.android.onavoid.gui.activity.TermsOfServiceActivity", "members/com.meltelio.android.onavoid.gui.activity.TermsOfServiceActivity", false, TermsOfServiceActivity.class);
  }

  /**
   * Used internally by Dagger to fetch bindings.
   */
  @Override public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", TermsOfServiceActivity.class, getClass().getClassLoader());
    systemRepository = (Binding<SystemRepository>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.SystemRepository", TermsOfServiceActivity.class, getClass().getClassLoader());
    // Binding for BaseFragmentActivity's members, so inherited @Inject fields are filled too.
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.meltelio.android.onavoid.gui.activity.BaseFragmentActivity", TermsOfServiceActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger to make dependencies known it to sort them
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members bindings. No constructor arguments go into getBindings.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(systemRepository);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new fully-injected instance of {@code TermsOfServiceActivity}. Dependencies will
   * be fulfilled by calling {@code obtain()} on member injectors for each field and
   * method on {@code TermsOfServiceActivity} in the class hierarchy.
   */
  @Override public TermsOfServiceActivity get() {
    // Built with the no-argument constructor, then all fields including inherited ones are
    // injected.
    TermsOfServiceActivity result = new TermsOfServiceActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Uses member injectors to satisfy all {@code @Inject} requests on {@code instance}. If this binding is attached
   * to a super class that class's member injectors are called as well.
   */
  @Override public void injectMembers(TermsOfServiceActivity object) {
    // Own fields are set first, then the superclass's through supertype.
    object.bus = bus.get();
    object.systemRepository = systemRepository.get();
    supertype.injectMembers(object);
  }
}
