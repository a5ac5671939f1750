/*
 * Connects the four injected fields of ItemPropertiesPopupView, and those of its superclass, to
 * Dagger's object graph. attach resolves one binding per dependency by its key, and
 * getDependencies reports them all as member-injection dependencies. injectMembers copies each
 * binding's value into the matching field and then hands the same object to the
 * PropertiesPopupView members binding. attach has to run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.obrera.library.widget.editor.popup.properties;

import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for {@link ItemPropertiesPopupView}
 */
public final class ItemPropertiesPopupView$$InjectAdapter extends Binding<ItemPropertiesPopupView> {
  private Binding<BuiltInDataManager> builtInDataManager;
  private Binding<Formatter> formatter;
  private Binding<Bus> bus;
  private Binding<MetricUnitManager> metricUnitManager;
  private Binding<PropertiesPopupView> supertype;

  public ItemPropertiesPopupView$$InjectAdapter() {
    // Only a members key is passed and the provider key is null, so this binding fills fields of
    // an existing instance and does not construct one.
    super(null, "members/com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView", false, ItemPropertiesPopupView.class);
  }

  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", ItemPropertiesPopupView.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", ItemPropertiesPopupView.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ItemPropertiesPopupView.class, getClass().getClassLoader());
    metricUnitManager = (Binding<MetricUnitManager>) linker.requestBinding("com.obrera.library.model.manager.MetricUnitManager", ItemPropertiesPopupView.class, getClass().getClassLoader());
    // The request uses the superclass's members key, so the binding it returns injects
    // PropertiesPopupView's own fields into the same object.
    supertype = (Binding<PropertiesPopupView>) linker.requestBinding("members/com.obrera.library.widget.editor.popup.properties.PropertiesPopupView", ItemPropertiesPopupView.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(builtInDataManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(metricUnitManager);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(ItemPropertiesPopupView object) {
    object.builtInDataManager = builtInDataManager.get();
    object.formatter = formatter.get();
    object.bus = bus.get();
    object.metricUnitManager = metricUnitManager.get();
    // Subclass fields are assigned first, and then the superclass binding fills the inherited
    // fields of the same instance.
    supertype.injectMembers(object);
  }

}
