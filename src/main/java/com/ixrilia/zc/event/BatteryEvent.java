package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event passed to registered battery event listeners.
 * 
 */
public final class BatteryEvent extends ControllerEvent {

    private final int curLevel;
    private final int maxLevel;
    private final int warningLevel;
    private final int minLevel;

    /**
     * Stores the four levels as given. Nothing checks that minLevel <= warningLevel <= maxLevel,
     * or that curLevel lies between min and max, so listeners should not rely on that order.
     */
    public BatteryEvent(Controller controller, int curLevel, int maxLevel, int warningLevel, int minLevel) {
        super(controller);
        this.curLevel = curLevel;
        this.maxLevel = maxLevel;
        this.warningLevel = warningLevel;
        this.minLevel = minLevel;
    }

    /**
     * Returns the current battery level.
     * 
     * @return The current battery level.
     */
    public final int getCurrentLevel() {
        return this.curLevel;
    }

    /**
     * Returns the maximum possible battery level.
     * 
     * @return The maximum possible battery level.
     */
    public final int getMaximumLevel() {
        return this.maxLevel;
    }

    /**
     * Returns the minimum possible battery level.
     * 
     * @return The minimum possible battery level.
     */
    public final int getMinimumLevel() {
        return this.minLevel;
    }

    /**
     * Returns the battery warning level. (Caution: battery power is low.)
     * 
     * @return The battery warning level.
     */
    public final int getWarningLevel() {
        return this.warningLevel;
    }

}
