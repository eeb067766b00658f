/*
 * Builds and fills LauncherActivity instances for Dagger's runtime graph. The linker calls attach
 * to resolve one binding per injected field plus a members binding for MeltelioBaseActivity.
 * getDependencies reports those bindings so the graph can check and link them. injectMembers
 * copies each binding's value into the activity's package-private fields and then delegates to the
 * supertype binding. attach has to run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.TermsOfServiceProvider;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A class implementing simple synchronous dependency injection through the Dagger framework.
 */
public final class LauncherActivity$$InjectAdapter extends Binding<LauncherActivity>
		implements MembersInjector<LauncherActivity>, Provider<LauncherActivity> {
	private Binding<SystemRepository> systemRepository;
	private Binding<ExtendSettings> settings;
	private Binding<TermsOfServiceProvider> termsOfServiceProvider;
	private Binding<ExecutorService> executorService;
	private Binding<MeltelioBaseActivity> supertype;

	/**
	 * The provide key and the members/ key both name LauncherActivity, and false marks the binding
	 * as not a singleton, so get builds a new activity on each call.
	 */
	public LauncherActivity$$InjectAdapter() {
		super("com.meltelio.android.onavoid.gui.activity.LauncherActivity",
				"members/com.meltelio.android.onavoid.gui.activity.LauncherActivity",
				false, LauncherActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		systemRepository = (Binding<SystemRepository>) linker
				.requestBinding(
						"com.meltelio.android.onavoid.storage.repository.SystemRepository",
						LauncherActivity.class, getClass().getClassLoader());
		settings = (Binding<ExtendSettings>) linker.requestBinding(
				"com.meltelio.android.onavoid.storage.ExtendSettings",
				LauncherActivity.class, getClass().getClassLoader());
        termsOfServiceProvider = (Binding<TermsOfServiceProvider>) linker.requestBinding(
                "com.meltelio.android.common.TermsOfServiceProvider",
                LauncherActivity.class, getClass().getClassLoader());
        executorService = (Binding<ExecutorService>) linker.requestBinding(
                "java.util.concurrent.ExecutorService", LauncherActivity.class,
                getClass().getClassLoader());
        // Requests members injection for the superclass rather than a provided instance, so fields
        // declared on MeltelioBaseActivity are filled by its own adapter.
        supertype = (Binding<MeltelioBaseActivity>) linker.requestBinding(
				"members/com.meltelio.android.onavoid.gui.activity.MeltelioBaseActivity",
				LauncherActivity.class, getClass().getClassLoader(), false,
				true);
	}

	/**
	 * All five bindings go into the members set. getBindings stays empty because LauncherActivity
	 * is built with its no-argument constructor and takes nothing by constructor injection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(systemRepository);
		injectMembersBindings.add(settings);
        injectMembersBindings.add(termsOfServiceProvider);
		injectMembersBindings.add(executorService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public LauncherActivity get() {
		LauncherActivity result = new LauncherActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(LauncherActivity object) {
		object.systemRepository = systemRepository.get();
		object.settings = settings.get();
        object.termsOfServiceProvider = termsOfServiceProvider.get();
		object.executorService = executorService.get();
		// Runs after this class's own fields are set, so superclass fields are filled last.
		supertype.injectMembers(object);
	}

}
