/*
 * Lets Dagger build a DatabaseManager through its no-argument constructor. It has no dependencies,
 * so there is nothing to attach or inject, and true marks the binding as a singleton.
 */
package com.obrera.library.model.manager;

import dagger.internal.Binding;

public final class DatabaseManager$$InjectAdapter extends Binding<DatabaseManager> {

  public DatabaseManager$$InjectAdapter() {
    super("com.obrera.library.model.manager.DatabaseManager", "members/com.obrera.library.model.manager.DatabaseManager", true, DatabaseManager.class);
  }

  @Override
  public DatabaseManager get() {
    DatabaseManager result = new DatabaseManager();
    return result;
  }

}
