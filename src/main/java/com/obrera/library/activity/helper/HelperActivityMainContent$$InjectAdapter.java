/*
 * Connects HelperActivityMainContent to the Dagger 1 object graph. attach looks up one binding per
 * injected field by key string, getDependencies reports those bindings to the graph, and get or
 * injectMembers fill a HelperActivityMainContent's fields from them. The Linker has to call attach
 * before get or injectMembers, because the binding fields stay null until then and any use before
 * that throws NullPointerException. Each @Inject field of HelperActivityMainContent has a binding
 * field, a requestBinding call, a dependency entry and an assignment here. Adding, renaming or
 * removing an injected field therefore means changing all four places together.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.DatabaseManager;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SupportRequestManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.widget.rate.HelperRate;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} to inject fields annotated with {@code @Inject} in
 * {@code HelperActivityMainContent} and build dependencies.
 */
public final class HelperActivityMainContent$$InjectAdapter extends Binding<HelperActivityMainContent> {
	/**
	 * One binding per injected field of HelperActivityMainContent, named the same as the target
	 * field. Each is set in attach and then read in getDependencies and injectMembers.
	 */
	private Binding<Synchronization> synchronization;
	private Binding<HelperFragment> helperFragment;
	private Binding<HelperUI> helperUI;
	private Binding<UserManager> userManager;
	private Binding<Bus> bus;
	private Binding<SupportRequestManager> supportRequestManager;
	private Binding<Lazy<LogRecordManager>> logRecordManager;
	private Binding<ProjectManager> projectManager;
	private Binding<MenuManager> menuManager;
	private Binding<HelperRate> helperRate;
	private Binding<HelperPayment> helperPayment;
	private Binding<PaymentManager> paymentManager;
	private Binding<HelperActivity> helperActivity;
	private Binding<ApplicationConfiguration> configuration;
	private Binding<DataManager> dataManager;
	private Binding<HelperLicensing> helperLicensing;
	private Binding<InstallationManager> installationManager;
	private Binding<StatisticsManager> statisticsManager;
	private Binding<HelperExportToFile> helperExportToFile;
	private Binding<DatabaseManager> databaseManager;
	private Binding<HelperPermissions> helperPermissions;
	private Binding<HelperImageChooser> helperImageChooser;
	private Binding<BusEventHandler> eventHandler;

	/**
	 * Creates a binding to {@code HelperActivityMainContent}.
	 */
	public HelperActivityMainContent$$InjectAdapter() {
		// Passes the class name as the provide key and the same name with a "members/" prefix as
		// the members-injection key. The false flag means the graph does not keep a single shared
		// instance, and the class itself is passed as the requiredBy value.
		super("com.obrera.library.activity.helper.HelperActivityMainContent", "members/com.obrera.library.activity.helper.HelperActivityMainContent", false,
				HelperActivityMainContent.class);
	}

	/**
	 * Links to {@code HelperActivityMainContent}'s dependencies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified type name. The cast is unchecked because requestBinding
		// returns an untyped binding. HelperActivityMainContent.class records which class asked,
		// and this adapter's class loader is used to load the named type.
		synchronization = (Binding<Synchronization>) linker.requestBinding("com.obrera.library.api.synchronization.Synchronization", HelperActivityMainContent.class, getClass().getClassLoader());
		helperFragment = (Binding<HelperFragment>) linker.requestBinding("com.obrera.library.activity.helper.HelperFragment", HelperActivityMainContent.class, getClass().getClassLoader());
		helperUI = (Binding<HelperUI>) linker.requestBinding("com.obrera.library.activity.helper.HelperUI", HelperActivityMainContent.class, getClass().getClassLoader());
		userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperActivityMainContent.class, getClass().getClassLoader());
		bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperActivityMainContent.class, getClass().getClassLoader());
		supportRequestManager = (Binding<SupportRequestManager>) linker.requestBinding("com.obrera.library.model.manager.SupportRequestManager", HelperActivityMainContent.class, getClass().getClassLoader());
		// For a Lazy field the key wraps the element type in dagger.Lazy<...>, so the graph
		// supplies a Lazy wrapper. LogRecordManager itself is not built until the target calls
		// get() on that wrapper.
		logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", HelperActivityMainContent.class, getClass().getClassLoader());
		projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", HelperActivityMainContent.class, getClass().getClassLoader());
		menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperActivityMainContent.class, getClass().getClassLoader());
		helperRate = (Binding<HelperRate>) linker.requestBinding("com.obrera.library.widget.rate.HelperRate", HelperActivityMainContent.class, getClass().getClassLoader());
		helperPayment = (Binding<HelperPayment>) linker.requestBinding("com.obrera.library.activity.helper.HelperPayment", HelperActivityMainContent.class, getClass().getClassLoader());
		paymentManager = (Binding<PaymentManager>) linker.requestBinding("com.obrera.library.model.payments.PaymentManager", HelperActivityMainContent.class, getClass().getClassLoader());
		helperActivity = (Binding<HelperActivity>) linker.requestBinding("com.obrera.library.activity.helper.HelperActivity", HelperActivityMainContent.class, getClass().getClassLoader());
		configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperActivityMainContent.class, getClass().getClassLoader());
		dataManager = (Binding<DataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.DataManager", HelperActivityMainContent.class, getClass().getClassLoader());
		helperLicensing = (Binding<HelperLicensing>) linker.requestBinding("com.obrera.library.activity.helper.HelperLicensing", HelperActivityMainContent.class, getClass().getClassLoader());
		installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", HelperActivityMainContent.class, getClass().getClassLoader());
		statisticsManager = (Binding<StatisticsManager>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsManager", HelperActivityMainContent.class, getClass().getClassLoader());
		helperExportToFile = (Binding<HelperExportToFile>) linker.requestBinding("com.obrera.library.activity.helper.HelperExportToFile", HelperActivityMainContent.class, getClass().getClassLoader());
		databaseManager = (Binding<DatabaseManager>) linker.requestBinding("com.obrera.library.model.manager.DatabaseManager", HelperActivityMainContent.class, getClass().getClassLoader());
		helperPermissions = (Binding<HelperPermissions>) linker.requestBinding("com.obrera.library.activity.helper.HelperPermissions", HelperActivityMainContent.class, getClass().getClassLoader());
		helperImageChooser = (Binding<HelperImageChooser>) linker.requestBinding("com.obrera.library.activity.helper.HelperImageChooser", HelperActivityMainContent.class, getClass().getClassLoader());
		eventHandler = (Binding<BusEventHandler>) linker.requestBinding("com.obrera.library.activity.helper.BusEventHandler", HelperActivityMainContent.class, getClass().getClassLoader());
	}

	/**
	 * Adds this object's {@code @Inject} dependencies to the list.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All twenty-three bindings go to injectMembersBindings and none go to getBindings. This
		// is because the target is built with a no-argument constructor and receives every
		// dependency only through its fields.
		injectMembersBindings.add(synchronization);
		injectMembersBindings.add(helperFragment);
		injectMembersBindings.add(helperUI);
		injectMembersBindings.add(userManager);
		injectMembersBindings.add(bus);
		injectMembersBindings.add(supportRequestManager);
		injectMembersBindings.add(logRecordManager);
		injectMembersBindings.add(projectManager);
		injectMembersBindings.add(menuManager);
		injectMembersBindings.add(helperRate);
		injectMembersBindings.add(helperPayment);
		injectMembersBindings.add(paymentManager);
		injectMembersBindings.add(helperActivity);
		injectMembersBindings.add(configuration);
		injectMembersBindings.add(dataManager);
		injectMembersBindings.add(helperLicensing);
		injectMembersBindings.add(installationManager);
		injectMembersBindings.add(statisticsManager);
		injectMembersBindings.add(helperExportToFile);
		injectMembersBindings.add(databaseManager);
		injectMembersBindings.add(helperPermissions);
		injectMembersBindings.add(helperImageChooser);
		injectMembersBindings.add(eventHandler);
	}

	/**
	 * Builds a new instance with the no-argument constructor and then fills its fields. Each call
	 * therefore returns a separate, fully injected object, which matches the false singleton flag
	 * passed to super.
	 */
	@Override
	public HelperActivityMainContent get() {
		HelperActivityMainContent result = new HelperActivityMainContent();
		injectMembers(result);
		return result;
	}

	/**
	 * Assigns each field from its binding's get(), in declaration order. Nothing here catches
	 * exceptions, so if one binding throws, the fields after it stay unassigned.
	 */
	@Override
	public void injectMembers(HelperActivityMainContent object) {
		object.synchronization = synchronization.get();
		object.helperFragment = helperFragment.get();
		object.helperUI = helperUI.get();
		object.userManager = userManager.get();
		object.bus = bus.get();
		object.supportRequestManager = supportRequestManager.get();
		// Stores the Lazy wrapper, not a LogRecordManager, so the manager behind it is created on
		// first use.
		object.logRecordManager = logRecordManager.get();
		object.projectManager = projectManager.get();
		object.menuManager = menuManager.get();
		object.helperRate = helperRate.get();
		object.helperPayment = helperPayment.get();
		object.paymentManager = paymentManager.get();
		object.helperActivity = helperActivity.get();
		object.configuration = configuration.get();
		object.dataManager = dataManager.get();
		object.helperLicensing = helperLicensing.get();
		object.installationManager = installationManager.get();
		object.statisticsManager = statisticsManager.get();
		object.helperExportToFile = helperExportToFile.get();
		object.databaseManager = databaseManager.get();
		object.helperPermissions = helperPermissions.get();
		object.helperImageChooser = helperImageChooser.get();
		object.eventHandler = eventHandler.get();
	}
}
