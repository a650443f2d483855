/*
 * Extends ScreenInterface with one more callback, onHide.
 */
package org.tordelor.common.views;

/**
 * A screen of a slider: told when it becomes current (onSelected) and when it leaves (onHide).
 */
public interface SliderInterface extends ScreenInterface {

    public void onHide();
}
