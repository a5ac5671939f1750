/*
 * Turns touch, key, generic motion and trigger input into one shared movement state that a reader
 * polls with consumeMoving. Key and motion events go through DirectionalEventHandlers. Its
 * listener picks a direction and speed from the reported vector and stores them as a one-shot
 * move. Touch and the trigger store continuous forward or stop moves instead. All reads and writes
 * of the state lock on the state object.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.event.directional.DirectionalEventHandlers;
import com.obrera.library.widget.event.directional.OnDirectionalEventListener;

public class CardboardController implements InputProcessor, View.OnGenericMotionListener
{

    /**
     * A null direction means no movement; once decides whether the direction is cleared after one
     * read.
     */
    static class MovingState {

        static final int MOVING_FORWARD     = 1;

        static final int MOVING_BACKWARD    = 2;

        static final int MOVING_LEFT        = 3;

        static final int MOVING_RIGHT       = 4;

        public Integer direction            = null;

        float speed                         = 1.0f;

        private boolean once                = true;

        public void get(MovingState state) {
            state.speed         = speed;
            state.direction     = direction;
            state.once          = once;
        }
    }

    /**
     * Serializes onGenericMotion calls into the handlers, separately from the lock on the movement
     * state.
     */
    private final Object lockHandler = new Object();

    private final MovingState state = new MovingState();

    private final DirectionalEventHandlers handlers = new DirectionalEventHandlers(new OnDirectionalEventListener() {
        @Override
        public void onDirectionalEvent(Vector2 current, Vector2 delta) {

            // Falls back to the delta when the current vector is zero, so an event that reports
            // only a change still picks a direction.
            if (current.isZero()) {
                current.set(delta);
            }

            Integer moving = null;

            // The x axis is tested first, so horizontal wins. For example, (0.4, -0.8) gives
            // MOVING_LEFT, not forward. If both components are zero, moving stays null and
            // movement stops.
            if (!current.isZero()) {
                if (current.x < 0) {                            moving = MovingState.MOVING_LEFT;
                } else if (current.x > 0) {                     moving = MovingState.MOVING_RIGHT;
                } else if (current.y < 0) {                     moving = MovingState.MOVING_FORWARD;
                } else if (current.y > 0) {                     moving = MovingState.MOVING_BACKWARD;
                }
            }

            setMoving(moving, getSpeedFromDelta(current), true);
        }

        private float getSpeedFromDelta(Vector2 point) {

            float extra = 1.5f;

            // Uses the larger absolute component times 1.5, so (0.4, -0.8) gives 0.8 * 1.5 = 1.2.
            return (Math.abs(point.x) > Math.abs(point.y) ? Math.abs(point.x) : Math.abs(point.y)) * extra;
        }
    });

    /**
     * Copies the state into the caller's object; a one-shot direction is then cleared, so later
     * reads see null until another event arrives.
     */
    void consumeMoving(MovingState state) {
        synchronized (this.state) {
            this.state.get(state);

            if (state.once) {
                this.state.direction = null;
            }
        }
    };

    private void setMoving(Integer moving, float speed, boolean once) {
        synchronized (state) {
            state.direction     = moving;
            state.speed         = speed;
            state.once          = once;
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        // Returns false so other input processors still receive the key.
        handlers.onKey(null, keycode, new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        handlers.onKey(null, keycode, new KeyEvent(KeyEvent.ACTION_UP, keycode));
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Sets continuous forward movement (once is false) until touchUp clears it; returns true
        // to consume the touch.
        setMoving(MovingState.MOVING_FORWARD, 1, false);
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        setMoving(null, 1, false);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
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

    public boolean onGenericMotion(View v, MotionEvent event) {
        synchronized (lockHandler) {
            return handlers.onGenericMotion(v, event);
        }
    }

    void onCardboardTrigger() {
        synchronized (state) {
            // Toggles between forward and stop: forward becomes null, and any other direction,
            // including null, becomes continuous forward.
            setMoving(state.direction != null && state.direction == MovingState.MOVING_FORWARD ? null : MovingState.MOVING_FORWARD, 1, false);
        }
    }
}
