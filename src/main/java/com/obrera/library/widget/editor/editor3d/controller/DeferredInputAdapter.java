/*
 * Defers input to a FreeCameraController. Each touch callback and onDirectionalEvent wraps the
 * controller call in a lambda and adds it to events under that list's monitor, from any thread.
 * processEvents then runs them in arrival order on the calling thread. Touch events always report
 * handled; keys, mouse moves and scrolls report unhandled and are never queued.
 */
package com.obrera.library.widget.editor.editor3d.controller;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues touch and directional input from any thread and hands it to the camera controller when
 * the render loop calls processEvents, so the controller only runs while the scene is locked.
 */
public class DeferredInputAdapter implements InputProcessor {
    private final FreeCameraController controller;
    private final List<Runnable> events = new ArrayList<>();

    public DeferredInputAdapter(FreeCameraController controller) {
        this.controller = controller;
    }

    public void processEvents() {
        final Runnable[] list;
        synchronized (events) {
            // Copying and clearing under the monitor, then running outside it, lets input threads
            // keep queueing while events run; events added meanwhile wait for the next call.
            list = events.toArray(new Runnable[events.size()]);
            events.clear();
        }
        for (Runnable event : list) {
            event.run();
        }
    }

    /**
     * The vectors are copied, since callers reuse theirs.
     */
    public void onDirectionalEvent(Vector2 direction, Vector2 secondDirection) {
        final Vector2 first = new Vector2(direction), second = new Vector2(secondDirection);
        queue(() -> controller.onDirectionalEvent(first, second));
    }

    private boolean queue(Runnable event) {
        synchronized (events) {
            events.add(event);
        }
        // Always true, so every queued touch event reports itself as consumed.
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return queue(() -> controller.touchDown(screenX, screenY, pointer, button));
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return queue(() -> controller.touchUp(screenX, screenY, pointer, button));
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return queue(() -> controller.touchDragged(screenX, screenY, pointer));
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
