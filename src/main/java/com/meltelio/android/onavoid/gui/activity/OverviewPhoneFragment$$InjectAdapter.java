/*
 * Dagger binding that creates OverviewPhoneFragment instances and fills their injected eventer
 * field. attach asks the linker for the Eventer binding, getDependencies reports it as a
 * members-injection dependency, and get builds a fragment and passes it to injectMembers. attach
 * has to run before get or injectMembers, because the eventer binding stays null until then.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverviewPhoneFragment$$InjectAdapter extends Binding<OverviewPhoneFragment>
    implements Provider<OverviewPhoneFragment>, MembersInjector<OverviewPhoneFragment> {
  private Binding<Eventer> eventer;

  public OverviewPhoneFragment$$InjectAdapter() {
    // The two keys are the provider key and the members key; false marks the binding as not a
    // singleton.
    super("com.meltelio.android.onavoid.gui.activity.OverviewPhoneFragment", "members/com.meltelio.android.onavoid.gui.activity.OverviewPhoneFragment", false, OverviewPhoneFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", OverviewPhoneFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventer);
  }

  @Override
  public OverviewPhoneFragment get() {
    OverviewPhoneFragment result = new OverviewPhoneFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverviewPhoneFragment object) {
    // Only the eventer field is set, and each call asks the Eventer binding for a value again.
    object.eventer = eventer.get();
  }

}
