/*
 * Builds the dependency-injection bindings of the DaggerConfiguration module for the Dagger 1
 * runtime, so the object graph can call the module's provider methods without reflection.
 * getBindings registers one ProvidesBinding per provider method, each keyed by the fully qualified
 * name of the type it yields. Bindings whose provider method takes a parameter ask the Linker for
 * that parameter's binding in attach, report it in getDependencies, and pass its value into the
 * module method in get. Bindings without parameters only forward get to the module. All of them
 * share the single module instance handed to getBindings.
 */
package com.obrera.library.application;

import android.content.SharedPreferences;

import com.obrera.library.activity.fragment.dialog.about.SupportViewFactory;
import com.obrera.library.activity.fragment.dialog.about.SupportViewFactoryForm;
import com.obrera.library.activity.tutorial.TutorialPresenter;
import com.obrera.library.activity.tutorial.TutorialPresenterImpl;
import com.obrera.library.api.ObreRa;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.licensing.LicenseCheckerFactoryStandard;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * Module adapter exposing the bindings of {@link DaggerConfiguration}.
 */
public final class DaggerConfiguration$$ModuleAdapter extends ModuleAdapter<DaggerConfiguration> {
  /**
   * Members-injection keys, one per class in the module's injects list; the "members/" prefix
   * tells Dagger 1 these are targets whose injectable fields are filled, not types to construct.
   * They must match the injects array on DaggerConfiguration, or graph validation and runtime
   * lookups will disagree.
   */
  private static final String[] INJECTS = { "members/com.obrera.library.application.Application", "members/com.obrera.library.activity.Main", "members/com.obrera.library.activity.fragment.projects.Projects", "members/com.obrera.library.activity.fragment.projects.Project2D", "members/com.obrera.library.activity.fragment.projects.Project3D", "members/com.obrera.library.activity.fragment.user.Login", "members/com.obrera.library.activity.fragment.user.LoginRemind", "members/com.obrera.library.activity.fragment.user.SignUp", "members/com.obrera.library.activity.fragment.dialog.about.About", "members/com.obrera.library.activity.fragment.menu.MainMenu", "members/com.obrera.library.activity.fragment.Settings", "members/com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings", "members/com.obrera.library.activity.fragment.dialog.FolderSelection", "members/com.obrera.library.activity.fragment.dialog.FolderEdit", "members/com.obrera.library.activity.fragment.dialog.FloorEdit", "members/com.obrera.library.activity.fragment.dialog.ProjectRename", "members/com.obrera.library.api.support.Builder", "members/com.obrera.library.widget.colorpicker.ColorPickerView", "members/com.obrera.library.activity.fragment.snapshots.SnapshotList", "members/com.obrera.library.activity.fragment.snapshots.SnapshotPager", "members/com.obrera.library.activity.fragment.snapshots.SnapshotSetup", "members/com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete", "members/com.obrera.library.activity.fragment.snapshots.SnapshotRender", "members/com.obrera.library.activity.fragment.gallery.GalleryProjects", "members/com.obrera.library.activity.fragment.gallery.GallerySnapshots", "members/com.obrera.library.activity.fragment.gallery.GalleryPager", "members/com.obrera.library.widget.editor.editor2d.Editor2D", "members/com.obrera.library.model.manager.TextureManager", "members/com.obrera.library.widget.LoginExternalView", "members/com.obrera.library.widget.editor.catalog.CatalogView", "members/com.obrera.library.widget.editor.popup.properties.adapter.MaterialPagerAdapter", "members/com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView", "members/com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView", "members/com.obrera.library.widget.editor.popup.floors.FloorsPopupView", "members/com.obrera.library.widget.listitem.ListItemFolderView", "members/com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboard", "members/com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController", "members/com.obrera.library.activity.fragment.FragmentControllerActivitySwitch", "members/com.obrera.library.activity.fragment.dialog.message.UserMessage", "members/com.obrera.library.activity.fragment.dialog.PermissionExplanation", "members/com.obrera.library.activity.fragment.dialog.message.Message", "members/com.obrera.library.activity.fragment.dialog.DownloadModels", "members/com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage", "members/com.obrera.library.activity.fragment.dialog.message.PrivacyMessage", "members/com.obrera.library.activity.fragment.dialog.RemovePersonalData", "members/com.obrera.library.activity.fragment.dialog.wishlist.WishList", "members/com.obrera.library.activity.fragment.user.LicenseCheck", "members/com.obrera.library.activity.tutorial.Tutorial", "members/com.obrera.library.activity.Project3DCardboard", "members/com.obrera.library.activity.fragment.dialog.InstallationInfoDialog", "members/com.obrera.library.activity.fragment.dialog.message.ConfirmMessage", "members/com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage", "members/com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog", "members/com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo", "members/com.obrera.library.widget.preloader.PreloaderBoxView", "members/com.obrera.library.services.renderrealistic.RenderVariant", "members/com.obrera.library.services.renderrealistic.RenderProgress", "members/com.obrera.library.model.metricunit.MetricUnit", "members/com.obrera.library.model.metricunit.MetricUnitFoot", "members/com.obrera.library.model.metricunit.MetricUnitMeter", "members/com.obrera.library.model.payments.Product", "members/com.obrera.library.widget.NumberPickerView", "members/com.obrera.library.model.manager.LogRecordManager", "members/com.obrera.library.services.share.PublicFileProvider", "members/com.obrera.library.widget.editor.catalog.CatalogSearchResultsView", "members/com.obrera.library.activity.GooglePlusAppAuthResponse" };

  /**
   * Empty, so the graph performs no static-field injection for this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };

  /**
   * Empty, so this module pulls in no other modules and all its bindings come from getBindings
   * below.
   */
  private static final Class<?>[] INCLUDES = {  };

  /**
   * Passes, in Dagger 1's ModuleAdapter order, the module class, injects, static injections,
   * overrides=false, includes, complete=true and library=false. Complete means every dependency of
   * these bindings must be resolvable within the graph, and overrides=false means these keys may
   * not replace existing bindings.
   */
  public DaggerConfiguration$$ModuleAdapter() {
    super(DaggerConfiguration.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  /**
   * Called with the module instance the graph was built from, and every adapter keeps that
   * instance to call its provider method. Each key string here must equal the key other bindings
   * request. For example, TutorialPresenterImpl is not among the keys contributed here, so the
   * linker resolves it by other means when the tutorial adapter's attach asks for it.
   */
  @Override public void getBindings(BindingsGroup map, DaggerConfiguration module) {
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.application.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.SharedPreferences", new ProvideSharedPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.api.ObreRa", new ProvideObreRaProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.application.ApplicationConfiguration", new ProvideConfigProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.services.bitmaploader.cache.BitmapCache", new ProvideBitmapCacheProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.activity.tutorial.TutorialPresenter", new ProvideTutorialPresenterProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.services.licensing.LicenseCheckerFactory", new ProvideLicenseCheckerFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.activity.fragment.dialog.about.SupportViewFactory", new ProvideSupportViewFactoryProvidesAdapter(module));
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideSupportViewFactory}.
   */
  public static final class ProvideSupportViewFactoryProvidesAdapter extends ProvidesBinding<SupportViewFactory> {
    /**
     * Module whose provideSupportViewFactory is called on every get.
     */
    private final DaggerConfiguration module;
    /**
     * Stays null until attach runs; get would fail if called before linking.
     */
    private Binding<SupportViewFactoryForm> factory;

    public ProvideSupportViewFactoryProvidesAdapter(DaggerConfiguration module) {
      // The false argument marks the binding unscoped. Every request for SupportViewFactory
      // therefore re-runs get and the module method instead of reusing a cached instance.
      super("com.obrera.library.activity.fragment.dialog.about.SupportViewFactory", false, "com.obrera.library.application.DaggerConfiguration", "provideSupportViewFactory");
      this.module = module;
      // Matches library=false on the module adapter, so this binding is treated like any other in
      // the module rather than as a library binding.
      setLibrary(false);
    }

    /**
     * Called by the Linker while it links the graph. It only requests the SupportViewFactoryForm
     * binding, which the Linker may link afterwards. DaggerConfiguration.class is passed as the
     * requester so resolution errors name this module.
     */
    @Override
    public void attach(Linker linker) {
      factory = (Binding<SupportViewFactoryForm>) linker.requestBinding("com.obrera.library.activity.fragment.dialog.about.SupportViewFactoryForm", DaggerConfiguration.class, getClass().getClassLoader());
    }

    /**
     * Reporting the binding obtained in attach lets the Linker link and validate it before this
     * one is used. Nothing goes into injectMembersBindings because no fields of the provided
     * object are injected here.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(factory);
    }

    /**
     * Resolves a SupportViewFactoryForm through its own binding first, then hands it to the
     * module, which returns it as the interface type.
     */
    @Override
    public SupportViewFactory get() {
      return module.provideSupportViewFactory(factory.get());
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideLicenseCheckerFactory}.
   */
  public static final class ProvideLicenseCheckerFactoryProvidesAdapter extends ProvidesBinding<LicenseCheckerFactory> {
    private final DaggerConfiguration module;
    /**
     * Filled in attach with the binding for the concrete LicenseCheckerFactoryStandard that get
     * passes to the module.
     */
    private Binding<LicenseCheckerFactoryStandard> factory;

    public ProvideLicenseCheckerFactoryProvidesAdapter(DaggerConfiguration module) {
      super("com.obrera.library.services.licensing.LicenseCheckerFactory", false, "com.obrera.library.application.DaggerConfiguration", "provideLicenseCheckerFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the concrete class's key; the interface key LicenseCheckerFactory is what this
      // adapter itself contributes.
      factory = (Binding<LicenseCheckerFactoryStandard>) linker.requestBinding("com.obrera.library.services.licensing.LicenseCheckerFactoryStandard", DaggerConfiguration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(factory);
    }

    @Override
    public LicenseCheckerFactory get() {
      // Unscoped, so each call asks the standard factory binding for an instance and returns
      // whatever the module passes back.
      return module.provideLicenseCheckerFactory(factory.get());
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideTutorialPresenter}.
   */
  public static final class ProvideTutorialPresenterProvidesAdapter extends ProvidesBinding<TutorialPresenter> {
    private final DaggerConfiguration module;
    /**
     * Binding of the concrete presenter; set during attach and read in get.
     */
    private Binding<TutorialPresenterImpl> implementation;

    public ProvideTutorialPresenterProvidesAdapter(DaggerConfiguration module) {
      super("com.obrera.library.activity.tutorial.TutorialPresenter", false, "com.obrera.library.application.DaggerConfiguration", "provideTutorialPresenter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // The key requested here is the implementation class, so requesting the interface
      // TutorialPresenter from the graph ends up going through this binding to
      // TutorialPresenterImpl.
      implementation = (Binding<TutorialPresenterImpl>) linker.requestBinding("com.obrera.library.activity.tutorial.TutorialPresenterImpl", DaggerConfiguration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(implementation);
    }

    @Override
    public TutorialPresenter get() {
      // Each request obtains a TutorialPresenterImpl from its binding and returns it unchanged,
      // because the module method only upcasts it.
      return module.provideTutorialPresenter(implementation.get());
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideBitmapCache}.
   */
  public static final class ProvideBitmapCacheProvidesAdapter extends ProvidesBinding<BitmapCache> {
    /**
     * This adapter and the four after it wrap provider methods with no parameters. They rely on
     * the base attach and getDependencies and declare no dependencies.
     */
    private final DaggerConfiguration module;

    public ProvideBitmapCacheProvidesAdapter(DaggerConfiguration module) {
      // The true argument marks the binding as singleton-scoped, mirroring @Singleton on
      // provideBitmapCache, so the graph calls get once and reuses the cache.
      super("com.obrera.library.services.bitmaploader.cache.BitmapCache", true, "com.obrera.library.application.DaggerConfiguration", "provideBitmapCache");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public BitmapCache get() {
      return module.provideBitmapCache();
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideConfig}.
   */
  public static final class ProvideConfigProvidesAdapter extends ProvidesBinding<ApplicationConfiguration> {
    private final DaggerConfiguration module;

    public ProvideConfigProvidesAdapter(DaggerConfiguration module) {
      // Singleton binding returning the configuration object stored in the module's constructor.
      super("com.obrera.library.application.ApplicationConfiguration", true, "com.obrera.library.application.DaggerConfiguration", "provideConfig");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ApplicationConfiguration get() {
      return module.provideConfig();
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideObreRa}.
   */
  public static final class ProvideObreRaProvidesAdapter extends ProvidesBinding<ObreRa> {
    private final DaggerConfiguration module;

    public ProvideObreRaProvidesAdapter(DaggerConfiguration module) {
      // Singleton-scoped, so the module method, and the build it performs, runs at most once per
      // graph.
      super("com.obrera.library.api.ObreRa", true, "com.obrera.library.application.DaggerConfiguration", "providePlanner5D");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ObreRa get() {
      return module.provideObreRa();
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideSharedPreferences}.
   */
  public static final class ProvideSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
    private final DaggerConfiguration module;

    public ProvideSharedPreferencesProvidesAdapter(DaggerConfiguration module) {
      // Unscoped, so each injection of SharedPreferences calls the module again to look up the
      // default preferences.
      super("android.content.SharedPreferences", false, "com.obrera.library.application.DaggerConfiguration", "provideSharedPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public SharedPreferences get() {
      return module.provideSharedPreferences();
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideApplication}.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> {
    private final DaggerConfiguration module;

    public ProvideApplicationProvidesAdapter(DaggerConfiguration module) {
      // Singleton-scoped; get returns the Application instance stored when the module was
      // constructed.
      super("com.obrera.library.application.Application", true, "com.obrera.library.application.DaggerConfiguration", "provideApplication");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * Provides Dagger a Binding for {@link DaggerConfiguration#provideBus}.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> {
    private final DaggerConfiguration module;

    public ProvideBusProvidesAdapter(DaggerConfiguration module) {
      // Singleton-scoped, so every injected Bus within one graph is the same instance and posts
      // reach all subscribers registered on it.
      super("com.squareup.otto.Bus", true, "com.obrera.library.application.DaggerConfiguration", "provideBus");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Bus get() {
      return module.provideBus();
    }
  }
}
