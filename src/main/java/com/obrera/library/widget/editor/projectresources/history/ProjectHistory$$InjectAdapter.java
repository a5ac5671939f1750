/*
 * Supplies ProjectHistory instances to Dagger. attach must run first, so that the linker can
 * resolve the Bus binding. After that, get builds a ProjectHistory with its no-argument
 * constructor, and injectMembers fills its bus field from that binding.
 */
package com.obrera.library.widget.editor.projectresources.history;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ProjectHistory$$InjectAdapter extends Binding<ProjectHistory> {
  private Binding<Bus> bus;

  public ProjectHistory$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call returns a new
    // ProjectHistory.
    super("com.obrera.library.widget.editor.projectresources.history.ProjectHistory", "members/com.obrera.library.widget.editor.projectresources.history.ProjectHistory", false, ProjectHistory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ProjectHistory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Bus is reported only as a members-injection dependency because the constructor takes no
    // arguments.
    injectMembersBindings.add(bus);
  }

  @Override
  public ProjectHistory get() {
    ProjectHistory result = new ProjectHistory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProjectHistory object) {
    object.bus = bus.get();
  }

}
