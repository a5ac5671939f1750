package com.obrera.library.activity.tutorial;

/**
 * The tutorial's presenter, bound to TutorialPresenterImpl by DaggerConfiguration.
 */
public interface TutorialPresenter {
}
