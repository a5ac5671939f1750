/*
 * Wires the Projects fragment into Dagger's object graph. attach looks up one binding for each
 * injected field, plus the members binding of FragmentControllerList. getDependencies reports all
 * of them as members-injection dependencies, and injectMembers copies each binding's instance into
 * the fragment before passing the object on to the superclass binding. get builds a fresh Projects
 * with its no-argument constructor and then injects it, so attach must run before get or
 * injectMembers; otherwise the binding fields are still null.
 */
package com.obrera.library.activity.fragment.projects;

import com.obrera.library.activity.fragment.FragmentControllerList;
import com.obrera.library.activity.helper.HelperHandleActionView;
import com.obrera.library.activity.helper.HelperProjectImport;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Projects$$InjectAdapter extends Binding<Projects> {
  private Binding<ProjectManager> projectManager;
  private Binding<Formatter> formatter;
  private Binding<UserManager> userManager;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<HelperProjectImport> helperProjectImport;
  private Binding<HelperHandleActionView> helperHandleActionView;
  private Binding<FragmentControllerList> supertype;

  public Projects$$InjectAdapter() {
    // The first key asks for an injectable Projects and the second for its members injection.
    // False marks the binding as not a singleton, so each get returns a new fragment.
    super("com.obrera.library.activity.fragment.projects.Projects", "members/com.obrera.library.activity.fragment.projects.Projects", false, Projects.class);
  }

  @Override
  public void attach(Linker linker) {
    projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", Projects.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", Projects.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", Projects.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", Projects.class, getClass().getClassLoader());
    helperProjectImport = (Binding<HelperProjectImport>) linker.requestBinding("com.obrera.library.activity.helper.HelperProjectImport", Projects.class, getClass().getClassLoader());
    helperHandleActionView = (Binding<HelperHandleActionView>) linker.requestBinding("com.obrera.library.activity.helper.HelperHandleActionView", Projects.class, getClass().getClassLoader());
    // Asks for the members-injection binding of the superclass rather than a provider, so that
    // fields declared in FragmentControllerList can be filled later.
    supertype = (Binding<FragmentControllerList>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentControllerList", Projects.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(projectManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(helperProjectImport);
    injectMembersBindings.add(helperHandleActionView);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Projects get() {
    Projects result = new Projects();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Projects object) {
    object.projectManager = projectManager.get();
    object.formatter = formatter.get();
    object.userManager = userManager.get();
    object.configuration = configuration.get();
    object.helperProjectImport = helperProjectImport.get();
    object.helperHandleActionView = helperHandleActionView.get();
    // Runs after this class's own fields are set, so the superclass binding fills the inherited
    // fields last.
    supertype.injectMembers(object);
  }
}
