package com.obrera.library.activity.fragment.dialog;

/**
 * Marks a dialog that sets itself up when constructed, so it survives being recreated by the
 * system and stays open across screen switches. It takes no listener and no custom data.
 */
public interface DialogWithAutoSetup {
}
