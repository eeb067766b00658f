package com.meltelio.android.onavoid.gui.notification;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<VpnNeedsApprovalNotification>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting {@code @Inject}-annotated members on VpnNeedsApprovalNotification instances.</li>
 * </ul>
 */
public final class VpnNeedsApprovalNotification$$InjectAdapter extends Binding<VpnNeedsApprovalNotification>
    implements MembersInjector<VpnNeedsApprovalNotification> {
  /**
   * Both bindings are set in attach() before injectMembers runs.
   */
  private Binding<Eventer> eventer;
  private Binding<MeltelioNotification> supertype;

  public VpnNeedsApprovalNotification$$InjectAdapter() {
    // Provider key is null because the class has no @Inject constructor; this binding only injects
    // members.
    super(null, "members/com.meltelio.android.onavoid.gui.notification.VpnNeedsApprovalNotification", false,
        VpnNeedsApprovalNotification.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked in the first initialization step. This is where
   * we link to the dependencies of VpnNeedsApprovalNotification.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    eventer = (Binding<Eventer>)
        linker.requestBinding("com.meltelio.android.common.storage.Eventer",
            VpnNeedsApprovalNotification.class, getClass().getClassLoader());
      // In Dagger 1 the trailing flags mean the superclass need not have injections and is
      // resolved as a library binding.
      supertype = (Binding<MeltelioNotification>)
        linker.requestBinding("members/com.meltelio.android.onavoid.gui.notification.MeltelioNotification",
            VpnNeedsApprovalNotification.class, getClass().getClassLoader(),
            false, true);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked in the first initialization step. This is where
   * we identify our direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies; nothing here is constructed through a provider.
    injectMembersBindings.add(eventer);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked in the final initialization step. This is where
   * we actually inject the {@code @Inject}-annotated members of the instance.
   * The {@code @Inject}-annotated members of the instance's superclasses will also have
   * been similarly injected.
   */
  @Override
  public void injectMembers(VpnNeedsApprovalNotification object) {
    // Sets this class's field first, then runs injection for the MeltelioNotification members.
    object.eventer = eventer.get();
    supertype.injectMembers(object);
  }

}
