package com.meltelio.android.common.storage;

import com.meltelio.android.common.service.experiment.ExperimentStorage;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of type
 * {@link com.meltelio.android.common.storage.BaseEventer}
 */
public final class BaseEventer$$InjectAdapter extends Binding<BaseEventer> implements MembersInjector<BaseEventer> {
    private Binding<ExperimentStorage> experimentStorage;

    public BaseEventer$$InjectAdapter() {
        super(null, "members/com.meltelio.android.common.storage.BaseEventer", false, BaseEventer.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        experimentStorage = (Binding<ExperimentStorage>) linker.requestBinding("com.meltelio.android.common.service.experiment.ExperimentStorage", BaseEventer.class, getClass().getClassLoader());
    }

    /**
     * Returns the binding's transitive dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(experimentStorage);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * recursively injecting all of its superclasses and interfaces.
     */
    @Override
    public void injectMembers(BaseEventer object) {
        object.experimentStorage = experimentStorage.get();
    }
}
