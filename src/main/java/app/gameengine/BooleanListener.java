/*
 * Callback interface that receives a single on/off state through onToggle.
 */
package app.gameengine;

public interface BooleanListener {
    void onToggle(boolean isChecked);
}
