/*
 * Dagger binding that both builds an OverviewFragment and fills its injected fields. attach asks
 * the Linker for bindings to SizeFormatter, ExtendSettings and the members-only binding of
 * OverviewFragmentBase, and getDependencies reports all three as members-injection dependencies.
 * get() calls the no-argument constructor and then injectMembers, which sets this class's two
 * fields before handing the same object to the base binding for its inherited field. attach must
 * have run before get or injectMembers, since until then the three binding fields are null.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverviewFragment$$InjectAdapter extends Binding<OverviewFragment>
    implements MembersInjector<OverviewFragment>, Provider<OverviewFragment> {
  private Binding<SizeFormatter> mSizeFormatter;
  private Binding<ExtendSettings> mExtendSettings;
  private Binding<OverviewFragmentBase> supertype;

  public OverviewFragment$$InjectAdapter() {
    // The third argument is false, so the binding is not a singleton and each get() builds a new
    // fragment.
    super("com.meltelio.android.onavoid.gui.activity.OverviewFragment",
        "members/com.meltelio.android.onavoid.gui.activity.OverviewFragment",
        false,
        OverviewFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mSizeFormatter = (Binding<SizeFormatter>)linker.requestBinding(
        "com.meltelio.android.common.utils.SizeFormatter", OverviewFragment.class,
        getClass().getClassLoader());
    mExtendSettings = (Binding<ExtendSettings>)linker.requestBinding(
        "com.meltelio.android.onavoid.storage.ExtendSettings", OverviewFragment.class,
        getClass().getClassLoader());
    // The "members/" key asks for field injection of the base class, not for a provider of it.
    supertype = (Binding<OverviewFragmentBase>)linker.requestBinding(
        "members/com.meltelio.android.onavoid.gui.activity.OverviewFragmentBase", OverviewFragment.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSizeFormatter);
    injectMembersBindings.add(mExtendSettings);
    injectMembersBindings.add(supertype);
  }

  @Override
  public OverviewFragment get() {
    OverviewFragment result = new OverviewFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverviewFragment object) {
    object.mSizeFormatter = mSizeFormatter.get();
    object.mExtendSettings = mExtendSettings.get();
    // Runs last, so the inherited eventer field is set by the base binding after the subclass
    // fields.
    supertype.injectMembers(object);
  }

}
