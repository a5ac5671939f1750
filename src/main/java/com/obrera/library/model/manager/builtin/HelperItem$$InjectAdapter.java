/*
 * Dagger 1 binding that builds HelperItem by calling its no-argument constructor and then filling
 * its eight @Inject fields. attach must run first: it looks up one binding per field through the
 * Linker. getDependencies reports them all as member-injection dependencies, and get and
 * injectMembers then read each binding to assign the matching field.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.model.converter.json.from.ProviderModel2D;
import com.obrera.library.model.converter.json.from.ToCatalogItemMetadata;
import com.obrera.library.model.converter.json.from.ToItemAutodetect;
import com.obrera.library.model.converter.json.from.ToModel2D;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HelperItem$$InjectAdapter extends Binding<HelperItem> {
  private Binding<Lazy<BuiltInDataManager>> builtInDataManager;
  private Binding<Provider<ProviderModel2D>> providerModel;
  private Binding<Lazy<ToModel2D>> converterModel2D;
  private Binding<Lazy<ToItemAutodetect>> converterItem;
  private Binding<Lazy<LogRecordManager>> logRecordManager;
  private Binding<Formatter> formatter;
  private Binding<HelperCatalog> helperCatalog;
  private Binding<ToCatalogItemMetadata> converterCatalogItemMetadata;

  public HelperItem$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag set to
    // true, and the class that needs the binding.
    super("com.obrera.library.model.manager.builtin.HelperItem", "members/com.obrera.library.model.manager.builtin.HelperItem", true, HelperItem.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys wrapped in dagger.Lazy or javax.inject.Provider make the linker supply a wrapper, so
    // those five fields receive a Lazy or Provider rather than the instance itself. The last three
    // keys resolve to plain instances.
    builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", HelperItem.class, getClass().getClassLoader());
    providerModel = (Binding<Provider<ProviderModel2D>>) linker.requestBinding("javax.inject.Provider<com.obrera.library.model.converter.json.from.ProviderModel2D>", HelperItem.class, getClass().getClassLoader());
    converterModel2D = (Binding<Lazy<ToModel2D>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.converter.json.from.ToModel2D>", HelperItem.class, getClass().getClassLoader());
    converterItem = (Binding<Lazy<ToItemAutodetect>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.converter.json.from.ToItemAutodetect>", HelperItem.class, getClass().getClassLoader());
    logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", HelperItem.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", HelperItem.class, getClass().getClassLoader());
    helperCatalog = (Binding<HelperCatalog>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperCatalog", HelperItem.class, getClass().getClassLoader());
    converterCatalogItemMetadata = (Binding<ToCatalogItemMetadata>) linker.requestBinding("com.obrera.library.model.converter.json.from.ToCatalogItemMetadata", HelperItem.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because the
    // constructor takes no parameters and all values arrive through fields.
    injectMembersBindings.add(builtInDataManager);
    injectMembersBindings.add(providerModel);
    injectMembersBindings.add(converterModel2D);
    injectMembersBindings.add(converterItem);
    injectMembersBindings.add(logRecordManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(helperCatalog);
    injectMembersBindings.add(converterCatalogItemMetadata);
  }

  @Override
  public HelperItem get() {
    // Construction comes first and injection second, so HelperItem's fields stay null until
    // injectMembers returns.
    HelperItem result = new HelperItem();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperItem object) {
    // Relies on attach having set every binding field; if it is called before attach, the first
    // assignment fails on a null binding.
    object.builtInDataManager = builtInDataManager.get();
    object.providerModel = providerModel.get();
    object.converterModel2D = converterModel2D.get();
    object.converterItem = converterItem.get();
    object.logRecordManager = logRecordManager.get();
    object.formatter = formatter.get();
    object.helperCatalog = helperCatalog.get();
    object.converterCatalogItemMetadata = converterCatalogItemMetadata.get();
  }
}
