package com.obrera.library.widget.preloader;

import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code javax.inject.Binder} for the dependencies declared in {@link PreloaderBoxView}.
 */
public final class PreloaderBoxView$$InjectAdapter extends Binding<PreloaderBoxView> {
  /**
   * Resolved in attach. It is null until linking has run.
   */
  private Binding<Formatter> formatter;

  public PreloaderBoxView$$InjectAdapter() {
    // The key "members/..." marks a members-injection binding. The null provide key means this
    // binding cannot construct instances.
    super(null, "members/com.obrera.library.widget.preloader.PreloaderBoxView", false,
        PreloaderBoxView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The Formatter binding is looked up by its class-name key through this class's loader. It
    // must link before injectMembers runs.
    formatter = (Binding<Formatter>) linker.requestBinding(
        "com.obrera.library.services.utility.Formatter", PreloaderBoxView.class, getClass().getClassLoader());
  }

  /**
   * Returns the set of {@code javax.inject.Binding}s for the dependencies
   * of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Formatter is only a member-injection dependency, because the view is not
    // constructor-injected.
    injectMembersBindings.add(formatter);
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given
   * instance, satisfying their dependencies.
   *
   * @param object The object
   */
  @Override
  public void injectMembers(PreloaderBoxView object) {
    // Fills the @Inject field. Application.inject(this) in the view's initializer leads here.
    object.formatter = formatter.get();
  }

}
