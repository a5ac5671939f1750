/*
 * Supplies Dagger's members-injection binding for ItemRoomPropertiesPopupView. attach asks the
 * linker for one binding for each of the five injected dependencies and one for the superclass
 * members. getDependencies reports all six as members-injection dependencies so the linker
 * resolves them. injectMembers then copies a value from each field binding into the view and hands
 * the same object to the superclass binding. attach must run before injectMembers, because every
 * binding field stays null until then.
 */
package com.obrera.library.widget.editor.popup.properties;

import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members. It is useful when an object's constructor can't be injected,
 * but that class's members can be.
 */
public final class ItemRoomPropertiesPopupView$$InjectAdapter extends Binding<ItemRoomPropertiesPopupView> {
  private Binding<BuiltInDataManager> builtInDataManager;
  private Binding<Formatter> formatter;
  private Binding<Bus> bus;
  private Binding<MetricUnitManager> metricUnitManager;
  private Binding<LogRecordManager> logRecordManager;
  private Binding<PropertiesPopupView> supertype;

  public ItemRoomPropertiesPopupView$$InjectAdapter() {
    // No provide key is passed, so this binding can only inject members into instances built
    // elsewhere, never construct one; false marks it as not a singleton.
    super(null, "members/com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView", false, ItemRoomPropertiesPopupView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and the view class is given as the requester for
    // the linker's error reporting.
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", ItemRoomPropertiesPopupView.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", ItemRoomPropertiesPopupView.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ItemRoomPropertiesPopupView.class, getClass().getClassLoader());
    metricUnitManager = (Binding<MetricUnitManager>) linker.requestBinding("com.obrera.library.model.manager.MetricUnitManager", ItemRoomPropertiesPopupView.class, getClass().getClassLoader());
    logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", ItemRoomPropertiesPopupView.class, getClass().getClassLoader());
    // Requests the members binding of PropertiesPopupView, so the fields that class declares for
    // injection are filled too.
    supertype = (Binding<PropertiesPopupView>) linker.requestBinding("members/com.obrera.library.widget.editor.popup.properties.PropertiesPopupView", ItemRoomPropertiesPopupView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into the members-injection set, since nothing here is obtained through a
    // constructor.
    injectMembersBindings.add(builtInDataManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(metricUnitManager);
    injectMembersBindings.add(logRecordManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ItemRoomPropertiesPopupView object) {
    object.builtInDataManager = builtInDataManager.get();
    object.formatter = formatter.get();
    object.bus = bus.get();
    object.metricUnitManager = metricUnitManager.get();
    object.logRecordManager = logRecordManager.get();
    // The superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
