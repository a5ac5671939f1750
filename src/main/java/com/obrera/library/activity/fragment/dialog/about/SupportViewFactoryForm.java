/*
 * Injectable factory that holds the managers and event bus a SupportView needs and builds a new
 * form view for each About dialog.
 */
package com.obrera.library.activity.fragment.dialog.about;

import android.view.View;

import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.SupportRequestManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The Support tab as a form that sends a support request.
 */
public class SupportViewFactoryForm implements SupportViewFactory {

    private final UserManager userManager;
    private final SupportRequestManager supportRequestManager;
    private final InstallationManager installationManager;
    private final Bus bus;

    @Inject
    public SupportViewFactoryForm(UserManager userManager, SupportRequestManager supportRequestManager, InstallationManager installationManager, Bus bus) {
        this.userManager = userManager;
        this.supportRequestManager = supportRequestManager;
        this.installationManager = installationManager;
        this.bus = bus;
    }

    @Override
    public View factory(About about) {
        // Each call makes a new SupportView; nothing is kept between dialogs.
        return new SupportView(about, userManager, supportRequestManager, installationManager, bus);
    }
}
