package com.meltelio.android.common.starrating;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of type
 * {@link com.meltelio.android.common.starrating.InternalStarRatingThankYouDialog}
 */
public final class InternalStarRatingThankYouDialog$$InjectAdapter extends Binding<InternalStarRatingThankYouDialog> implements MembersInjector<InternalStarRatingThankYouDialog>, Provider<InternalStarRatingThankYouDialog> {
    private Binding<Eventer> eventer;

    public InternalStarRatingThankYouDialog$$InjectAdapter() {
        super("com.meltelio.android.common.starrating.InternalStarRatingThankYouDialog", "members/com.meltelio.android.common.starrating.InternalStarRatingThankYouDialog", false, InternalStarRatingThankYouDialog.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", InternalStarRatingThankYouDialog.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(eventer);
    }

    /**
     * Returns a fully injected instance of {@code InternalStarRatingThankYouDialog}.
     */
    @Override
    public InternalStarRatingThankYouDialog get() {
        InternalStarRatingThankYouDialog result = new InternalStarRatingThankYouDialog();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively injecting all of its superclasses and interfaces.
     */
    @Override
    public void injectMembers(InternalStarRatingThankYouDialog object) {
        object.eventer = eventer.get();
    }
}
