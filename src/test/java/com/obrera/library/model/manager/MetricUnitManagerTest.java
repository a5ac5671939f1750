/*
 * Checks that switching the unit held by MetricUnitManager changes how the shared instance formats
 * lengths and areas, and that switching back restores metres.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertEquals;

import com.obrera.library.AppTest;
import com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings;
import com.obrera.library.application.Application;
import com.obrera.library.model.metricunit.MetricUnit;

import org.junit.Test;

public class MetricUnitManagerTest extends AppTest {

    @Test
    public void unitSettingChangesHowLengthsAreFormatted() throws Exception {
        // The manager is read from the injected dialog, and the asserts expect getInstance().get()
        // to report the unit set on it.
        MetricUnitManager units = field(Application.inject(new ProjectSettings()), "metricUnitManager");
        MetricUnit[] list = units.getList();
        assertEquals("2.5 m", MetricUnitManager.getInstance().get().formatWithSmall(2.5f));
        assertEquals("12 m²", MetricUnitManager.getInstance().get().formatSquared(12f));

        // Under list[1], 2.5 gives 8'2" and 1 gives 3'3", so the output is whole feet and whole
        // inches. 12 square units give 129.167 ft². toCentimeters(12) gives 30, matching 12 inches
        // (30.48 cm) as an int.
        units.set(list[1]);
        assertEquals("8'2\"", MetricUnitManager.getInstance().get().formatWithSmall(2.5f));
        assertEquals("3'3\"", MetricUnitManager.getInstance().get().formatWithSmall(1f));
        assertEquals("129.167 ft²", MetricUnitManager.getInstance().get().formatSquared(12f));
        assertEquals(30, units.toCentimeters(12, units.get()));

        units.set(list[0]);
        assertEquals("2.5 m", MetricUnitManager.getInstance().get().formatWithSmall(2.5f));
    }
}
