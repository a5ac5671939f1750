/*
 * Dependency binding for Formatter. attach asks the linker for the LanguageManager binding and a
 * lazy LogRecordManager binding. getDependencies reports both as member-injection dependencies.
 * get builds a Formatter with its no-argument constructor and then fills its fields through
 * injectMembers, so attach must run before get or injectMembers.
 */
package com.obrera.library.services.utility;

import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.model.manager.LogRecordManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Formatter$$InjectAdapter extends Binding<Formatter> {
  private Binding<LanguageManager> languageManager;
  private Binding<Lazy<LogRecordManager>> logRecordManager;

  public Formatter$$InjectAdapter() {
    // Passes the provide key and the members key for Formatter, along with the singleton flag.
    super("com.obrera.library.services.utility.Formatter", "members/com.obrera.library.services.utility.Formatter", true, Formatter.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    languageManager = (Binding<LanguageManager>) linker.requestBinding("com.obrera.library.model.manager.LanguageManager", Formatter.class, getClass().getClassLoader());
    // The Lazy wrapper delays creating LogRecordManager until Formatter first calls get() on it.
    logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", Formatter.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(languageManager);
    injectMembersBindings.add(logRecordManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Formatter get() {
    Formatter result = new Formatter();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(Formatter object) {
    // Writes the protected fields directly, which works because the adapter shares Formatter's
    // package.
    object.languageManager = languageManager.get();
    object.logRecordManager = logRecordManager.get();
  }
}
