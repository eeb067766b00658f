/*
 * Lets the Dagger linker create a NewSettingsActivity and fill its seven injected fields. attach
 * must run first, because it asks the Linker for one binding per field by its exact key string.
 * getDependencies then reports those bindings as members-injection dependencies. injectMembers
 * copies each binding's current value into the matching field, and get uses it right after
 * constructing a new activity.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.client.ImageLevelChanger;
import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoid.utils.CacheHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NewSettingsActivity$$InjectAdapter extends Binding<NewSettingsActivity> implements MembersInjector<NewSettingsActivity>, Provider<NewSettingsActivity> {

	/**
	 * Each field holds the binding for the activity field of the same name; all stay null until
	 * attach runs.
	 */
	private Binding<CommonSettings> commonSettings;
	private Binding<CacheHelper> cacheHelper;
	private Binding<Provider<ImageLevelChanger>> imageLevelChanger;
	private Binding<SizeFormatter> sizeFormatter;
	private Binding<Eventer> eventer;
	private Binding<DebuggingRepositoryInterface> debuggingRepositoryInterface;
	private Binding<ExperimentStorage> experimentStorage;

	public NewSettingsActivity$$InjectAdapter() {
		// The first key is used when the activity itself is requested and the "members/" key when
		// only its fields are injected; false marks the binding as not a singleton.
		super("com.meltelio.android.onavoid.gui.activity.NewSettingsActivity", "members/com.meltelio.android.onavoid.gui.activity.NewSettingsActivity", false, NewSettingsActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		commonSettings = (Binding<CommonSettings>) linker.requestBinding("com.meltelio.android.common.storage.CommonSettings", NewSettingsActivity.class, getClass().getClassLoader());
		// The key is for a Provider, so the activity receives the provider and obtains an
		// ImageLevelChanger only when it calls get on it.
		imageLevelChanger = (Binding<Provider<ImageLevelChanger>>) linker.requestBinding("javax.inject.Provider<com.meltelio.android.common.client.ImageLevelChanger>", NewSettingsActivity.class, getClass().getClassLoader());
		sizeFormatter = (Binding<SizeFormatter>) linker.requestBinding("com.meltelio.android.common.utils.SizeFormatter", NewSettingsActivity.class, getClass().getClassLoader());
		eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", NewSettingsActivity.class, getClass().getClassLoader());
		debuggingRepositoryInterface = (Binding<DebuggingRepositoryInterface>) linker.requestBinding("com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface", NewSettingsActivity.class, getClass().getClassLoader());
		cacheHelper = (Binding<CacheHelper>) linker.requestBinding("com.meltelio.android.onavoid.utils.CacheHelper", NewSettingsActivity.class, getClass().getClassLoader());
		experimentStorage = (Binding<ExperimentStorage>) linker.requestBinding("com.meltelio.android.common.service.experiment.ExperimentStorage", NewSettingsActivity.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes to the members-injection set and none to getBindings, because the
		// activity is built with its no-argument constructor and only its fields are injected.
		injectMembersBindings.add(commonSettings);
		injectMembersBindings.add(imageLevelChanger);
		injectMembersBindings.add(sizeFormatter);
		injectMembersBindings.add(eventer);
		injectMembersBindings.add(debuggingRepositoryInterface);
		injectMembersBindings.add(cacheHelper);
		injectMembersBindings.add(experimentStorage);
	}

	@Override
	public NewSettingsActivity get() {
		NewSettingsActivity result = new NewSettingsActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(NewSettingsActivity object) {
		// The activity fields are package-private, which lets this adapter in the same package
		// assign them directly; calling this before attach fails on the null bindings.
		object.commonSettings = commonSettings.get();
		object.imageLevelChanger = imageLevelChanger.get();
		object.sizeFormatter = sizeFormatter.get();
		object.eventer = eventer.get();
		object.debuggingRepositoryInterface = debuggingRepositoryInterface.get();
		object.cacheHelper = cacheHelper.get();
		object.experimentStorage = experimentStorage.get();
	}

}
