/*
 * Callbacks GameLoop drives: fixed-step onTick, per-frame onUpdate and lifecycle notifications.
 */
package app.gameengine;

public interface GameVisitor
{
	public abstract void onUpdate(double fraction);
	public abstract void onTick(float timeStep);
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onRelease();
	public abstract void onFinish();
}
