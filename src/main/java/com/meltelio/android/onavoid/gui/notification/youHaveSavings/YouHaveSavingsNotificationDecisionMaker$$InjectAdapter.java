/*
 * Constructs YouHaveSavingsNotificationDecisionMaker for Dagger's object graph. The linker calls
 * attach to resolve the seven constructor dependencies by string key, then getDependencies to
 * report them, and get builds an instance from them. get relies on attach having run; otherwise
 * each binding field is still null. Each get call builds a new decision maker, since the binding
 * is marked non-singleton and nothing here caches the result.
 */
package com.meltelio.android.onavoid.gui.notification.youHaveSavings;

import android.content.Context;

import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.utils.Clock;
import com.meltelio.android.common.utils.OneTimeExecutor;
import com.meltelio.android.common.utils.ProcessUtils;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} representing an injection point for a {@link javax.inject.Provider}.
 */
public final class YouHaveSavingsNotificationDecisionMaker$$InjectAdapter
		extends Binding<YouHaveSavingsNotificationDecisionMaker>
		implements Provider<YouHaveSavingsNotificationDecisionMaker> {
	private Binding<Clock> clock;
	private Binding<ExtendSettings> extendSettings;
	private Binding<ProcessUtils> processUtils;
	private Binding<Context> context;
	private Binding<ExperimentStorage> experimentStorage;
	private Binding<OneTimeExecutor> oneTimeExecutor;
	private Binding<EagerEventer> eagerEventer;

	public YouHaveSavingsNotificationDecisionMaker$$InjectAdapter() {
		// Both a provide key and a members key are given, so the graph can supply this type by its
		// class name as well as inject members into it; false means no singleton scoping.
		super("com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotificationDecisionMaker", "members/com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotificationDecisionMaker", false, YouHaveSavingsNotificationDecisionMaker.class);
	}
	
	@Override
	public void attach(Linker linker) {
		clock = (Binding<Clock>) linker.requestBinding("com.meltelio.android.common.utils.Clock", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
		extendSettings = (Binding<ExtendSettings>) linker.requestBinding("com.meltelio.android.onavoid.storage.ExtendSettings", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
		processUtils = (Binding<ProcessUtils>) linker.requestBinding("com.meltelio.android.common.utils.ProcessUtils", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
		context = (Binding<Context>) linker.requestBinding("android.content.Context", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
		experimentStorage = (Binding<ExperimentStorage>) linker.requestBinding("com.meltelio.android.common.service.experiment.ExperimentStorage", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
		oneTimeExecutor = (Binding<OneTimeExecutor>) linker.requestBinding("com.meltelio.android.common.utils.OneTimeExecutor", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
		eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", YouHaveSavingsNotificationDecisionMaker.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into getBindings because each one is a constructor argument
		// fetched with get(). injectMembersBindings stays empty.
		getBindings.add(clock);
		getBindings.add(extendSettings);
		getBindings.add(processUtils);
		getBindings.add(context);
		getBindings.add(experimentStorage);
		getBindings.add(oneTimeExecutor);
		getBindings.add(eagerEventer);
	}

	@Override
	public YouHaveSavingsNotificationDecisionMaker get() {
		// The arguments must follow the constructor's parameter order, so this list has to change
		// whenever the constructor signature changes.
		YouHaveSavingsNotificationDecisionMaker result = new 
				YouHaveSavingsNotificationDecisionMaker(clock.get(), extendSettings.get(), processUtils.get(), context.get(), experimentStorage.get(), oneTimeExecutor.get(), eagerEventer.get());
		return result;
	}

}
