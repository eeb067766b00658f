package com.meltelio.android.onavoid.utils;

import android.content.Context;

import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding<T>} implementation which will
 * inject the annotated fields of an {@code Object} of type <T>.
 */
public final class CacheHelper$$InjectAdapter extends Binding<CacheHelper>
    implements MembersInjector<CacheHelper>, Provider<CacheHelper> {
  /**
   * These stay null until attach() has run, so get() and injectMembers() depend on the linker
   * calling attach() first.
   */
  private Binding<CompressionRepositoryInterface> compressionRepository;
  private Binding<Eventer> eventer;
  private Binding<SizeFormatter> sizeFormatter;
  private Binding<Context> context;

  public CacheHelper$$InjectAdapter() {
    // Passes the provider key, the members key and false for not singleton, so get() builds a new
    // CacheHelper on every request.
    super("com.meltelio.android.onavoid.utils.CacheHelper", "members/com.meltelio.android.onavoid.utils.CacheHelper", false, CacheHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key string must equal the fully qualified name of the field's type. Renaming or moving
    // a type without updating these strings breaks linking.
    compressionRepository = (Binding<CompressionRepositoryInterface>) linker.requestBinding("com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface", CacheHelper.class, getClass().getClassLoader());
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", CacheHelper.class, getClass().getClassLoader());
    sizeFormatter = (Binding<SizeFormatter>) linker.requestBinding("com.meltelio.android.common.utils.SizeFormatter", CacheHelper.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", CacheHelper.class, getClass().getClassLoader());
  }

  /**
   * Visits the {@code @Inject} annotated members in {@link CacheHelper}.  This leaves
   * the right members (or their proxy) in {@code CacheHelper}'s {@code compressionRepository}, {@code eventer}
   * etc. fields for use when {@link #get get} is called.  We do not visit superclasses
   * of CacheHelper.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members bindings, because CacheHelper receives them through fields and not
    // through its constructor.
    injectMembersBindings.add(compressionRepository);
    injectMembersBindings.add(eventer);
    injectMembersBindings.add(sizeFormatter);
    injectMembersBindings.add(context);
  }

  /**
   * Returns a fully injected instance of CacheHelper.  This method is
   * invoked on each request for a CacheHelper instance.
   *
   * <p>This implementation allocates a new CacheHelper instance and
   * immediately {@link #injectMembers injects} its {@code @Inject} annotated
   * members.
   */
  @Override
  public CacheHelper get() {
    // The no-argument constructor leaves every field null until injectMembers below fills them.
    CacheHelper result = new CacheHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} marked fields and methods of {@code CacheHelper}.
   */
  @Override
  public void injectMembers(CacheHelper object) {
    // Assigns package-visible fields directly, so this adapter must stay in CacheHelper's package.
    object.compressionRepository = compressionRepository.get();
    object.eventer = eventer.get();
    object.sizeFormatter = sizeFormatter.get();
    object.context = context.get();
  }

}
