/*
 * Declares the application's Dagger 1 module: it lists which classes may have their fields
 * injected and supplies the objects those fields receive. It holds the Application and
 * ApplicationConfiguration passed to its constructor and hands them out as singletons. It also
 * creates a main-thread event bus, a memory-sized bitmap cache and the ObreRa API object. Three
 * methods map interfaces to concrete classes that the graph supplies.
 */
package com.obrera.library.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrera.library.activity.GooglePlusAppAuthResponse;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.Project3DCardboard;
import com.obrera.library.activity.fragment.FragmentControllerActivitySwitch;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.dialog.DownloadModels;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.InstallationInfoDialog;
import com.obrera.library.activity.fragment.dialog.PermissionExplanation;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.fragment.dialog.RemovePersonalData;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.activity.fragment.dialog.about.SupportViewFactory;
import com.obrera.library.activity.fragment.dialog.about.SupportViewFactoryForm;
import com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.dialog.message.ConfirmMessage;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete;
import com.obrera.library.activity.fragment.dialog.message.UserMessage;
import com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.activity.fragment.dialog.wishlist.WishList;
import com.obrera.library.activity.fragment.gallery.GalleryPager;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.activity.fragment.menu.MainMenu;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.snapshots.SnapshotPager;
import com.obrera.library.activity.fragment.snapshots.SnapshotRender;
import com.obrera.library.activity.fragment.snapshots.SnapshotSetup;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.fragment.user.LoginRemind;
import com.obrera.library.activity.fragment.user.SignUp;
import com.obrera.library.activity.tutorial.Tutorial;
import com.obrera.library.activity.tutorial.TutorialPresenter;
import com.obrera.library.activity.tutorial.TutorialPresenterImpl;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.support.Builder;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.model.metricunit.MetricUnitFoot;
import com.obrera.library.model.metricunit.MetricUnitMeter;
import com.obrera.library.model.payments.Product;
import com.obrera.library.services.BusMainThread;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.licensing.LicenseCheckerFactoryStandard;
import com.obrera.library.services.renderrealistic.RenderProgress;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.share.PublicFileProvider;
import com.obrera.library.widget.LoginExternalView;
import com.obrera.library.widget.NumberPickerView;
import com.obrera.library.widget.colorpicker.ColorPickerView;
import com.obrera.library.widget.editor.catalog.CatalogSearchResultsView;
import com.obrera.library.widget.editor.catalog.CatalogView;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboard;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController;
import com.obrera.library.widget.editor.popup.floors.FloorsPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialPagerAdapter;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.preloader.PreloaderBoxView;
import com.squareup.otto.Bus;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * Every class listed here may be passed to the graph for field injection. Its default
 * complete=true means all their injected dependencies must be resolvable within this graph. The
 * list must be kept in step with the INJECTS keys of the module adapter.
 */
@dagger.Module(
		injects = {
				Application.class,
				Main.class,
				Projects.class,
				Project2D.class,
				Project3D.class,
				Login.class,
				LoginRemind.class,
				SignUp.class,
				About.class,
				MainMenu.class,
				Settings.class,
				ProjectSettings.class,
				FolderSelection.class,
				FolderEdit.class,
				FloorEdit.class,
				ProjectRename.class,
				Builder.class,
				ColorPickerView.class,
				SnapshotList.class,
				SnapshotPager.class,
				SnapshotSetup.class,
				SnapshotSetupComplete.class,
				SnapshotRender.class,
				GalleryProjects.class,
				GallerySnapshots.class,
				GalleryPager.class,
				Editor2D.class,
				TextureManager.class,
				LoginExternalView.class,
				CatalogView.class,
				MaterialPagerAdapter.class,
				ItemPropertiesPopupView.class,
				ItemRoomPropertiesPopupView.class,
				FloorsPopupView.class,
				ListItemFolderView.class,
				Editor3DCardboard.class,
				Editor3DCardboardController.class,
				FragmentControllerActivitySwitch.class,
				UserMessage.class,
				PermissionExplanation.class,
				Message.class,
				DownloadModels.class,
				PurchaseRequiredMessage.class,
				PrivacyMessage.class,
				RemovePersonalData.class,
				WishList.class,
				LicenseCheck.class,
				Tutorial.class,
				Project3DCardboard.class,
				InstallationInfoDialog.class,
				ConfirmMessage.class,
				ConfirmDeleteMessage.class,
				PurchaseDialog.class,
				ItemInfo.class,
				PreloaderBoxView.class,
				RenderVariant.class,
				RenderProgress.class,
				MetricUnit.class,
				MetricUnitFoot.class,
				MetricUnitMeter.class,
				Product.class,
				NumberPickerView.class,
				LogRecordManager.class,
				PublicFileProvider.class,
				CatalogSearchResultsView.class,
				GooglePlusAppAuthResponse.class,
		})
public class DaggerConfiguration {

	// Returned by provideApplication and used to reach the application context for preferences.
	private Application application;
	// Never null once construction succeeds; returned by provideConfig.
	private ApplicationConfiguration configuration;

	// The fields are assigned before the check, but a null configuration still aborts
	// construction, so no module with a missing configuration can be used to build a graph. A null
	// application is not checked here.
	public DaggerConfiguration(Application application, ApplicationConfiguration configuration) {
		this.application = application;
		this.configuration = configuration;
		if (configuration == null) {
			throw new RuntimeException("Config not provided - probably application not set for this app");
		}
	}

	// Returns a BusMainThread as the Bus type; the singleton scope gives one bus per graph.
	@Provides @Singleton public Bus provideBus() {
		return new BusMainThread();
	}

	// Singleton scope only caches the same stored reference.
	@Provides @Singleton public Application provideApplication() {
		return this.application;
	}

	// Not scoped, so this runs on every injection, each time reading the default preference file
	// for the application context.
	@Provides public SharedPreferences provideSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
	}

	// Resolves Builder through Application.get, so the graph must already be usable when ObreRa
	// is first requested. Because of @Singleton, build() runs only once per graph.
	@Provides @Singleton public ObreRa provideObreRa() {
		return Application.get(Builder.class).build();
	}

	// Exposes the configuration passed to the constructor, which is non-null because of the
	// constructor check.
	@Provides @Singleton public ApplicationConfiguration provideConfig() {
		return this.configuration;
	}

	// Sizes the cache at one third of what getAvailableMemory reports, using long integer
	// division. For example, a reading of 100 gives a capacity of 33, because the remainder is
	// dropped.
	@Provides @Singleton public BitmapCache provideBitmapCache() {
		return new BitmapCache(com.obrera.library.services.utility.System.getAvailableMemory() / 3L);
	}

	// Binds the interface to TutorialPresenterImpl. The graph builds the implementation, and
	// because this method is unscoped, each injection gets whatever that implementation binding
	// produces.
	@Provides public TutorialPresenter provideTutorialPresenter(TutorialPresenterImpl implementation) {
		return implementation;
	}

	// Maps LicenseCheckerFactory to LicenseCheckerFactoryStandard, so the checker factory
	// implementation can be swapped here without changing any class that injects the interface.
	@Provides public LicenseCheckerFactory provideLicenseCheckerFactory(LicenseCheckerFactoryStandard factory) {
		return factory;
	}

	// Maps SupportViewFactory to SupportViewFactoryForm; like the two methods above it adds no
	// scope, so caching depends on how SupportViewFactoryForm itself is bound.
	@Provides public SupportViewFactory provideSupportViewFactory(SupportViewFactoryForm factory) {
		return factory;
	}
}
