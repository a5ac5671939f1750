/*
 * An immutable set of editor view flags: visibility, wall editing and snapping, grid, and 3D
 * navigation. Each value is stored under a fixed string key in an Android Bundle. toBundle and the
 * Bundle constructor must use the same keys. Builder keeps its pending values in a Bundle and
 * creates a new ViewOptions from it on each build. equals compares every field.
 */
package com.obrera.library.widget.editor.projectresources.viewoptions;

import android.os.Bundle;

public class ViewOptions {
    public final boolean objects;
    public final boolean measurements;
    public final boolean targetLines;

    public final boolean lockWalls;
    public final boolean snapToPoints;
    public final boolean snapToRulers;
    public final boolean moveWallsOnOneDimension;
    public final boolean positionIn3dFirstFloor;

    public final boolean gridRender;
    public final boolean gridSnap;
    public final float gridSize;

    public final int navigation3D;
    public final boolean transparentWalls;
    public final boolean virtualJoystick;

    /**
     * Defaults: objects, measurements, snapToPoints and moveWallsOnOneDimension are on; the other
     * flags are off; gridSize is 10 and navigation3D is 0.
     */
    private ViewOptions() {
        this(
            true, true, false,
            false, true, false, true, false,
            false, false, 10, 0, false, false);
    }

    /**
     * The argument order must match the field order, because the default constructor passes its
     * values by position only.
     */
    private ViewOptions(
        boolean objects, boolean measurements, boolean targetLines,
        boolean lockWalls, boolean snapToPoints, boolean snapToRulers, boolean moveWallsOnOneDimension, boolean positionIn3dFirstFloor,
        boolean gridRender, boolean gridSnap, float gridSize, int navigation3D, boolean transparentWalls, boolean virtualJoystick
    ) {
        this.objects = objects;
        this.measurements = measurements;
        this.targetLines = targetLines;

        this.lockWalls = lockWalls;
        this.snapToPoints = snapToPoints;
        this.snapToRulers = snapToRulers;
        this.moveWallsOnOneDimension = moveWallsOnOneDimension;
        this.positionIn3dFirstFloor = positionIn3dFirstFloor;

        this.gridRender = gridRender;
        this.gridSnap = gridSnap;
        this.gridSize = gridSize;

        this.navigation3D = navigation3D;
        this.transparentWalls = transparentWalls;
        this.virtualJoystick = virtualJoystick;
    }

    /**
     * Missing keys fall back to Bundle defaults (false, 0f or 0), not to the values of the
     * no-argument constructor.
     */
    private ViewOptions(Bundle data) {
        objects = data.getBoolean("objects");
        measurements = data.getBoolean("measurements");
        targetLines = data.getBoolean("targetLines");

        lockWalls = data.getBoolean("lockWalls");
        snapToPoints = data.getBoolean("snapToPoints");
        snapToRulers = data.getBoolean("snapToRulers");
        moveWallsOnOneDimension = data.getBoolean("moveWallsOnOneDimension");
        positionIn3dFirstFloor = data.getBoolean("positionIn3dFirstFloor");

        gridRender = data.getBoolean("gridRender");
        gridSnap = data.getBoolean("gridSnap");
        gridSize = data.getFloat("gridSize");

        navigation3D = data.getInt("navigation3D");
        transparentWalls = data.getBoolean("transparentWalls");
        virtualJoystick = data.getBoolean("virtualJoystick");
    }

    /**
     * Writes every field under the key the Bundle constructor reads, so a round trip through a
     * Bundle restores an equal object.
     */
    public Bundle toBundle() {
        Bundle data = new Bundle();

        data.putBoolean("objects", objects);
        data.putBoolean("measurements", measurements);
        data.putBoolean("targetLines", targetLines);

        data.putBoolean("lockWalls", lockWalls);
        data.putBoolean("snapToPoints", snapToPoints);
        data.putBoolean("snapToRulers", snapToRulers);
        data.putBoolean("moveWallsOnOneDimension", moveWallsOnOneDimension);
        data.putBoolean("positionIn3dFirstFloor", positionIn3dFirstFloor);

        data.putBoolean("gridRender", gridRender);
        data.putBoolean("gridSnap", gridSnap);
        data.putFloat("gridSize", gridSize);

        data.putInt("navigation3D", navigation3D);
        data.putBoolean("transparentWalls", transparentWalls);
        data.putBoolean("virtualJoystick", virtualJoystick);

        return data;
    }

    /**
     * gridSize is compared with ==, so two objects holding NaN grid sizes are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ViewOptions)) {
            return false;
        }

        return
            ((ViewOptions) o).objects == objects &&
            ((ViewOptions) o).measurements == measurements &&
            ((ViewOptions) o).targetLines == targetLines &&

            ((ViewOptions) o).lockWalls == lockWalls &&
            ((ViewOptions) o).snapToPoints == snapToPoints &&
            ((ViewOptions) o).snapToRulers == snapToRulers &&
            ((ViewOptions) o).moveWallsOnOneDimension == moveWallsOnOneDimension &&
            ((ViewOptions) o).positionIn3dFirstFloor == positionIn3dFirstFloor &&

            ((ViewOptions) o).gridRender == gridRender &&
            ((ViewOptions) o).gridSnap == gridSnap &&
            ((ViewOptions) o).gridSize == gridSize &&

            ((ViewOptions) o).navigation3D == navigation3D &&
            ((ViewOptions) o).transparentWalls == transparentWalls &&
            ((ViewOptions) o).virtualJoystick == virtualJoystick;
    }

    /**
     * Accumulates values in a Bundle, so each setter just overwrites one key and build reads all
     * keys back.
     */
    public static class Builder{
        private final Bundle data;

        public Builder(){
            // Starts from the defaults by converting a default ViewOptions to a Bundle.
            this(new ViewOptions());
        }

        /**
         * Keeps the given Bundle itself, so setters write into the caller's Bundle, and keys it
         * lacks build as false or zero.
         */
        public Builder(Bundle data){
            this.data = data;
        }

        public Builder(ViewOptions viewOptions){
            // Copies the current values into a fresh Bundle, so later setters leave viewOptions
            // unchanged.
            this.data = viewOptions.toBundle();
        }

        public Builder setGridRender(boolean value){
            return setField("gridRender", value);
        }
        public Builder setGridSnap(boolean value){
            return setField("gridSnap", value);
        }
        public Builder setGridSize(float value){
            data.putFloat("gridSize", value);
            return this;
        }
        public Builder setObjects(boolean value){
            return setField("objects", value);
        }
        public Builder setMeasurements(boolean value){
            return setField("measurements", value);
        }
        public Builder setTargetLines(boolean value){
            return setField("targetLines", value);
        }
        public Builder setLockWalls(boolean value){
            return setField("lockWalls", value);
        }
        public Builder setSnapToPoints(boolean value){
            return setField("snapToPoints", value);
        }
        public Builder setSnapToRulers(boolean value){
            return setField("snapToRulers", value);
        }
        public Builder setMoveWallsOnOneDimension(boolean value){
            return setField("moveWallsOnOneDimension", value);
        }
        public Builder setPositionIn3DFirstFloor(boolean value){
            return setField("positionIn3dFirstFloor", value);
        }
        public Builder setNavigation3D(int value){
            data.putInt("navigation3D", value);
            return this;
        }
        public Builder setTransparentWalls(boolean value){
            data.putBoolean("transparentWalls", value);
            return this;
        }
        public Builder setVirtualJoystick(boolean value){
            data.putBoolean("virtualJoystick", value);
            return this;
        }
        /**
         * Each call makes a new ViewOptions from the current bundle. For example, new
         * Builder().setGridSize(25f).build() gives the defaults with gridSize 25.
         */
        public ViewOptions build() {
            return new ViewOptions(data);
        }

        /**
         * Shared by the boolean setters; the key passed here must match the one read in the Bundle
         * constructor.
         */
        private Builder setField(String name, boolean value){
            data.putBoolean(name, value);
            return this;
        }
    }
}
