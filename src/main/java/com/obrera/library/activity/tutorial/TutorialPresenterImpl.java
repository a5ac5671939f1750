/*
 * Empty presenter whose constructor is marked for injection, so Dagger can create it.
 */
package com.obrera.library.activity.tutorial;

import javax.inject.Inject;

public class TutorialPresenterImpl implements TutorialPresenter {
    @Inject
    public TutorialPresenterImpl() {
    }
}
