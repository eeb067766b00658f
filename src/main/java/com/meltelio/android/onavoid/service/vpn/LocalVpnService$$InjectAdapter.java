/*
 * Dagger 1 binding for LocalVpnService that fills its injected compressionRepository field. attach
 * must run first: it asks the Linker for the CompressionRepositoryInterface binding.
 * getDependencies then reports that binding as a member-injection dependency. get builds the
 * service with its no-argument constructor, and injectMembers copies the resolved value into the
 * field.
 */
package com.meltelio.android.onavoid.service.vpn;

import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalVpnService$$InjectAdapter extends Binding<LocalVpnService> implements MembersInjector<LocalVpnService>, Provider<LocalVpnService> {
  private Binding<CompressionRepositoryInterface> compressionRepository;

  public LocalVpnService$$InjectAdapter() {
    // The false argument marks this binding as not singleton, so each get call builds a new
    // service object.
    super("com.meltelio.android.onavoid.service.vpn.LocalVpnService", "members/com.meltelio.android.onavoid.service.vpn.LocalVpnService", false, com.meltelio.android.onavoid.service.vpn.LocalVpnService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    compressionRepository = (Binding<CompressionRepositoryInterface>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface", com.meltelio.android.onavoid.service.vpn.LocalVpnService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(compressionRepository);
  }

  @Override
  public com.meltelio.android.onavoid.service.vpn.LocalVpnService get() {
    com.meltelio.android.onavoid.service.vpn.LocalVpnService result = new com.meltelio.android.onavoid.service.vpn.LocalVpnService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.meltelio.android.onavoid.service.vpn.LocalVpnService object) {
    // Reads the repository binding on each call, so this fails unless attach has already set
    // compressionRepository.
    object.compressionRepository = compressionRepository.get();
  }

}
