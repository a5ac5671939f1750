/*
 * Dagger binding that builds the singleton HelperProjectImport and fills its four injected fields.
 * attach requests each dependency from the Linker by its fully qualified class name, including the
 * HelperPermissions singleton, and getDependencies reports all four as members-injection
 * dependencies. get creates the object with its no-argument constructor and then calls
 * injectMembers, which copies each binding's value into its field. attach has to run first,
 * because the binding fields are null until then.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperProjectImport$$InjectAdapter extends Binding<HelperProjectImport> {
  private Binding<ProjectManager> projectManager;
  private Binding<UserManager> userManager;
  private Binding<Formatter> formatter;
  private Binding<HelperPermissions> helperPermissions;

  public HelperProjectImport$$InjectAdapter() {
    // The true flag marks this binding as a singleton, so the graph keeps one HelperProjectImport,
    // matching its @Singleton annotation.
    super("com.obrera.library.activity.helper.HelperProjectImport", "members/com.obrera.library.activity.helper.HelperProjectImport", true, HelperProjectImport.class);
  }

  @Override
  public void attach(Linker linker) {
    projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", HelperProjectImport.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperProjectImport.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", HelperProjectImport.class, getClass().getClassLoader());
    helperPermissions = (Binding<HelperPermissions>) linker.requestBinding("com.obrera.library.activity.helper.HelperPermissions", HelperProjectImport.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(projectManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(helperPermissions);
  }

  @Override
  public HelperProjectImport get() {
    HelperProjectImport result = new HelperProjectImport();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperProjectImport object) {
    object.projectManager = projectManager.get();
    object.userManager = userManager.get();
    object.formatter = formatter.get();
    object.helperPermissions = helperPermissions.get();
  }
}
