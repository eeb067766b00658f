package com.meltelio.android.onavoid.gui.adapter;

import com.meltelio.android.onavoid.service.RegistrationManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<IntroductionScreenAdapter>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating IntroductionScreenAdapter instances for {@code @Inject}-annotated constructors.</li>
 * <li>Injecting {@code @Inject}-annotated members on IntroductionScreenAdapter instances.</li>
 * </ul>
 */
public final class IntroductionScreenAdapter$$InjectAdapter extends Binding<IntroductionScreenAdapter>
    implements Provider<IntroductionScreenAdapter> {
  /**
   * Linked in attach() and must be set before get() is called.
   */
  private Binding<RegistrationManager.Factory> registrationManagerFactory;

  public IntroductionScreenAdapter$$InjectAdapter() {
    // Provider key is the class name and the members key has the "members/" prefix. The false
    // makes this binding non-singleton, so every get() builds a new adapter.
    super("com.meltelio.android.onavoid.gui.adapter.IntroductionScreenAdapter",
        "members/com.meltelio.android.onavoid.gui.adapter.IntroductionScreenAdapter", false,
        IntroductionScreenAdapter.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked in the first initialization step. This is where
   * we link to the dependencies of IntroductionScreenAdapter.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key must match the binding name of RegistrationManager's nested Factory, hence the '$'.
    registrationManagerFactory = (Binding<RegistrationManager.Factory>)
        linker.requestBinding("com.meltelio.android.onavoid.service.RegistrationManager$Factory",
            IntroductionScreenAdapter.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked in the first initialization step. This is where
   * we identify our direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Needed by the constructor, so it goes into getBindings, not the members set.
    getBindings.add(registrationManagerFactory);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked in the first initialization step. This is where we
   * instantiate instances. The returned instances do not yet have injected
   * members.
   */
  @Override
  public IntroductionScreenAdapter get() {
    // Only constructor injection applies; no members are injected afterwards.
    IntroductionScreenAdapter result = new IntroductionScreenAdapter(registrationManagerFactory.get());
    return result;
  }

}
