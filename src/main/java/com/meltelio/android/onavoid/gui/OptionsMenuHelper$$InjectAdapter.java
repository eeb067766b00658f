package com.meltelio.android.onavoid.gui;

import com.meltelio.android.common.bugreporter.BugReporter;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OptionsMenuHelper>} implementation which satisfies
 * Dagger's requirements for field injection on instances of OptionsMenuHelper.
 */
public final class OptionsMenuHelper$$InjectAdapter extends Binding<OptionsMenuHelper>
    implements MembersInjector<OptionsMenuHelper> {

  private Binding<Eventer> eventer;
  private Binding<BugReporter> bugReporter;
  private Binding<CommonSettings> settings;

  public OptionsMenuHelper$$InjectAdapter() {
    // There is no provide key, only a members key, so this binding injects fields into an existing
    // OptionsMenuHelper but cannot construct one. The false marks it as not a singleton.
    super(null, "members/com.meltelio.android.onavoid.gui.OptionsMenuHelper", false, OptionsMenuHelper.class);
  }

  /**
   * Used internally by {@link Linker} to inject dependencies for {@code @Inject}
   * annotations on fields and methods discovered in the class hierarchy. Generated
   * bindings should not be injected individually.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names and must match the bound types. OptionsMenuHelper.class
    // is passed as the requiring class.
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", OptionsMenuHelper.class, getClass().getClassLoader());
    bugReporter = (Binding<BugReporter>) linker.requestBinding("com.meltelio.android.common.bugreporter.BugReporter", OptionsMenuHelper.class, getClass().getClassLoader());
    settings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", OptionsMenuHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally by {@link Linker} to retrieve bindings for all of the
   * statically injected members in the type hierarchy. Generated bindings
   * should not be injected individually.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members-injection dependencies; nothing is added to getBindings.
    injectMembersBindings.add(eventer);
    injectMembersBindings.add(bugReporter);
    injectMembersBindings.add(settings);
  }

  /**
   * Injects statically injected members in the given instance using the
   * fields and methods that are bound to this. Generated bindings should
   * not be injected individually.
   */
  @Override
  public void injectMembers(OptionsMenuHelper object) {
    // Writes the fields directly, so they must stay non-private and in this package.
    object.eventer = eventer.get();
    object.bugReporter = bugReporter.get();
    object.settings = settings.get();
  }

}
