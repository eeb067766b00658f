/*
 * Dagger binding that builds and fills a PackageReplacedReceiver. attach asks the linker for the
 * InstallUtils and CommonSettings bindings, getDependencies reports both as members-injection
 * dependencies, and injectMembers copies their current values into the receiver's package-visible
 * fields. get constructs a receiver with its no-argument constructor and then injects it, so
 * attach has to run before get or injectMembers, or the binding fields are still null.
 */
package com.meltelio.android.onavoid.receivers;

import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.InstallUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PackageReplacedReceiver$$InjectAdapter extends Binding<PackageReplacedReceiver> implements MembersInjector<PackageReplacedReceiver>, Provider<PackageReplacedReceiver> {
  private Binding<InstallUtils> installUtils;
  private Binding<CommonSettings> commonSettings;

  public PackageReplacedReceiver$$InjectAdapter() {
    // The first key is the provides key and the second the members key; false marks the binding as
    // not a singleton, so each get returns a new receiver.
    super("com.meltelio.android.onavoid.receivers.PackageReplacedReceiver", "members/com.meltelio.android.onavoid.receivers.PackageReplacedReceiver", false, PackageReplacedReceiver.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and the receiver class is passed as the one requiring
    // the binding.
    installUtils = (Binding<InstallUtils>) linker.requestBinding("com.meltelio.android.common.utils.InstallUtils", PackageReplacedReceiver.class, getClass().getClassLoader());
    commonSettings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", PackageReplacedReceiver.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set and none into the get set, because the receiver is built with a
    // plain constructor and only its fields are injected.
    injectMembersBindings.add(installUtils);
    injectMembersBindings.add(commonSettings);
  }

  @Override
  public PackageReplacedReceiver get() {
    PackageReplacedReceiver result = new PackageReplacedReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PackageReplacedReceiver object) {
    object.installUtils = installUtils.get();
    object.commonSettings = commonSettings.get();
  }

}
