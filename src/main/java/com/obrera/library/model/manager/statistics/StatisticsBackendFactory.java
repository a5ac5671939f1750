/*
 * Builds the composite backend: factory() collects the three injected backends through addBackends
 * and wraps them in a StatisticsBackends, which drops those that are disabled.
 */
package com.obrera.library.model.manager.statistics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatisticsBackendFactory {
    @Inject protected StatisticsBackendGoogleAnalytics backendGoogleAnalytics;
    @Inject protected StatisticsBackendElteNix backendElteNix;
    @Inject protected StatisticsBackendFacebook backendFacebook;

    /**
     * Each call builds a new composite over the same backend instances and checks isEnabled()
     * again.
     */
    public StatisticsBackend factory() {
        List<StatisticsBackend> list = new ArrayList<>();

        addBackends(list);

        return new StatisticsBackends(list);
    }

    /**
     * Protected so a subclass can add or replace backends; list order is the order in which each
     * call reaches them.
     */
    protected void addBackends(List<StatisticsBackend> list) {
        list.add(backendGoogleAnalytics);
        list.add(backendElteNix);
        list.add(backendFacebook);
    }
}
