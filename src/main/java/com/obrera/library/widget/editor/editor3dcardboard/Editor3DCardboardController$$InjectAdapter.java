/*
 * Wires Dagger 1 member injection into Editor3DCardboardController. attach links the controller's
 * two own dependencies plus the members binding of its superclass
 * AndroidApplicationCompatibleController. injectMembers sets the two fields and then delegates to
 * that supertype binding. attach must run before the other methods, because until then the
 * bindings are null.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import com.obrera.library.activity.helper.HelperActivity;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Editor3DCardboardController$$InjectAdapter extends Binding<Editor3DCardboardController> {
    private Binding<HelperActivity> helperActivity;
    private Binding<StatisticsManager> statisticsManager;
    private Binding<AndroidApplicationCompatibleController> supertype;

    public Editor3DCardboardController$$InjectAdapter() {
        // The null provide key makes this a members-only binding, and false marks it as not a
        // singleton.
        super(null, "members/com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController", false, Editor3DCardboardController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        helperActivity = (Binding<HelperActivity>) linker.requestBinding("com.obrera.library.activity.helper.HelperActivity", Editor3DCardboardController.class, getClass().getClassLoader());
        statisticsManager = (Binding<StatisticsManager>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsManager", Editor3DCardboardController.class, getClass().getClassLoader());
        // The extra arguments are mustHaveInjections false and library true, so the superclass is
        // accepted even if it declares no injected fields.
        supertype = (Binding<AndroidApplicationCompatibleController>) linker.requestBinding("members/com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController", Editor3DCardboardController.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(helperActivity);
        injectMembersBindings.add(statisticsManager);
        // The supertype binding is listed as a dependency as well, so graph checks cover the
        // superclass.
        injectMembersBindings.add(supertype);
    }

    /**
     * Sets the injectable fields of {@code object} from the bound
     * dependencies, then lets the supertype binding inject its own fields.
     */
    @Override
    public void injectMembers(Editor3DCardboardController object) {
        object.helperActivity = helperActivity.get();
        object.statisticsManager = statisticsManager.get();
        // The superclass fields are injected after the controller's own two fields.
        supertype.injectMembers(object);
    }
}
