package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding of members injections from a class hierarchy.
 */
public final class TabbedCycleReportsFragment$$InjectAdapter extends Binding<TabbedCycleReportsFragment>
    implements MembersInjector<TabbedCycleReportsFragment> {
  private Binding<Eventer> eventer;
  private Binding<FragmentTabsPagerBaseFragment> supertype;

  public TabbedCycleReportsFragment$$InjectAdapter() {
    // The provide key is null because the class is abstract. Only members injection is offered,
    // with no Provider.
    super(null, "members/com.meltelio.android.onavoid.gui.activity.TabbedCycleReportsFragment", false, TabbedCycleReportsFragment.class);
  }

  /**
   * Used internally by Dagger to fetch bindings.
   */
  @Override public void attach(Linker linker) {
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", TabbedCycleReportsFragment.class, getClass().getClassLoader());
    // Binding for the superclass's members, so its @Inject fields are also filled.
    supertype = (Binding<FragmentTabsPagerBaseFragment>) linker.requestBinding("members/com.meltelio.android.onavoid.gui.activity.FragmentTabsPagerBaseFragment", TabbedCycleReportsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger to make dependencies known it to sort them
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventer);
    injectMembersBindings.add(supertype);
  }

  /**
   * Uses member injectors to satisfy all {@code @Inject} requests on {@code instance}. If this binding is attached
   * to a super class that class's member injectors are called as well.
   */
  @Override public void injectMembers(TabbedCycleReportsFragment object) {
    object.eventer = eventer.get();
    // This class's field is set first, then the superclass fields through supertype.
    supertype.injectMembers(object);
  }
}
