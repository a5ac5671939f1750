package com.obrera.library.widget.editor.editor3d;

import com.obrera.library.widget.editor.Editor;

/**
 * An editor that shows the project in 3D. Model loaders ask it before they download models.
 */
public interface Editor3DInterface extends Editor {
    /**
     * Blocks until the user has answered; true when models may be downloaded.
     */
    boolean requestModelDownload();
}
