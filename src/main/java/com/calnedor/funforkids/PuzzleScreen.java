/*
 * Runs a drag-and-drop shape puzzle and then a short celebration. onCreateView reads the level's
 * parallel arrays, builds the hidden back button, one drop target per hole, one drag item per
 * shadow and the home button, then creates the player event hub and a celebration stage chosen by
 * puzzle type. Each correct drop hides its hole, shows the finished piece and plays that piece's
 * sound; after the last drop the sound's completion posts onPuzzleCompleted, which fades the
 * buttons out and calls the stage's enter. Stages count ticks that arrive through the game state
 * listener callbacks to start their music and animations and later to fade them out, re-enable the
 * placed pieces and reveal the back button. playerEvents must exist before createStage, because
 * stage constructors register their views with it.
 */
package com.calnedor.funforkids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.drag.DistanceDropTarget;
import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemListener;
import app.drag.DropTargetListener;
import app.gameengine.BooleanListener;
import app.gameengine.GameVisitor;
import app.gameengine.HoldTouchListener;
import app.gameengine.LifecycleEvent;
import app.gameengine.PlayerControl;
import app.gameengine.PlayerEventListener;
import app.gameengine.PlayerFactory;
import app.gameengine.RectTapListener;
import app.gameengine.ScreenType;
import app.gameengine.TapListener;

import com.zennetix.JakeDragLayer;
import com.calnedor.funforkids.GameImageViewInterpolated.AnimationType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PuzzleScreen extends BaseFragment implements FocusTracker.LifecycleListener,
		DropTargetListener, DragItemListener, PlayerControl {

	/**
	 * Base of every celebration stage; onPuzzleCompleted calls enter to add the stage's views, and
	 * releaseStage calls release from onDestroyView. It receives view callbacks as a
	 * GameStateListener and switch state as a BooleanListener.
	 */
	private abstract class PuzzleStage implements GameStateListener, BooleanListener {
		public abstract void enter();
		public abstract void release();
	}

	/**
	 * A floating sprite in the bubble, spaceship and balloon stages; kind picks its per-update and
	 * per-tick steering, and the model's tag holds its motion state (NO_DIRECTION,
	 * SPEED_UP_LEFT/RIGHT, MOVING_RIGHT, SPIN_UP/DOWN).
	 */
	private class BubbleSprite extends GameImageViewInterpolated {

		/**
		 * Sprite kind: BALLOON_SPRITE or 1 takes the drift and limit branch in onTick and
		 * onUpdate; every other value, SPACESHIP_SPRITE and BUBBLE_SPRITE included, takes the
		 * bounce and rotation branch.
		 */
		private final int kind;
		/**
		 * Integer.MAX_VALUE means no limit, and checkLimits skips that test; creators set it to
		 * minus the sprite height, so the limit is crossed once the sprite's top edge is a full
		 * height above the screen.
		 */
		private int topLimit;
		private int bottomLimit;
		/**
		 * Counts steering ticks so the speed boost in advanceDrift and advanceBounce lands on
		 * every 30th or 15th tick, the first one included because the count starts at 0.
		 */
		private int frameTicks;
		private AngleController angleController;
		/**
		 * Only a tappable sprite is hit by HitTestTouchListener; setTapListener turns this on, and
		 * the bubble and balloon tap handlers turn it off so a popped sprite cannot be hit again.
		 */
		private boolean tappable;
		private RectTapListener tapListener;
		private BubbleBurstView burstView;
		private int[] effectFrameOrder;
		private int effectDelay;
		private RotationSpin rotationSpin;

		public BubbleSprite(Context context, int kind) {
			super(context);
			topLimit = Integer.MAX_VALUE;
			bottomLimit = Integer.MAX_VALUE;
			this.kind = kind;
			frameTicks = 0;
			tappable = false;
		}

		public boolean isTappable() {
			return tappable;
		}

		public void setTappable(boolean tappable) {
			this.tappable = tappable;
		}

		/**
		 * HitTestTouchListener calls this with the sprite's on-screen rectangle; nothing happens
		 * unless a listener is set and the sprite is still tappable.
		 */
		public void notifyTap(Rect rect) {
			if ((null != tapListener) && tappable) {
				tapListener.onTapRect(this, rect);
			}
		}

		/**
		 * Setting a listener also marks the sprite tappable, so creators need no separate
		 * setTappable(true).
		 */
		public void setTapListener(RectTapListener tapListener) {
			this.tapListener = tapListener;
			tappable = true;
		}

		public void setBurstView(BubbleBurstView burstView) {
			this.burstView = burstView;
		}

		public BubbleBurstView getBurstView() {
			return burstView;
		}

		public void setTopLimit(int topLimit) {
			this.topLimit = topLimit;
		}

		public void setBottomLimit(int bottomLimit) {
			this.bottomLimit = bottomLimit;
		}

		public void setEffectFrameOrder(int[] effectFrameOrder) {
			this.effectFrameOrder = effectFrameOrder;
		}

		public void setEffectDelay(int effectDelay) {
			this.effectDelay = effectDelay;
		}

		public void setAngleController(AngleController angleController) {
			this.angleController = angleController;
		}

		public void setRotationSpin(RotationSpin rotationSpin) {
			this.rotationSpin = rotationSpin;
		}

		/**
		 * Starts a spaceship's exit after its first tap: the angle controller stops steering, the
		 * model switches to the effect frame order and delay and restarts playback from there, and
		 * the tag picks the spin way from the side tapped. The speed rises by 6, and setting
		 * paused back to true lets advanceBounce and RotationSpin act on the next ticks.
		 */
		public void flyAway(final Rect rect) {
			AnimatedSprite models = getCurrentModel();
			models.setPaused(false);
			models.setFlipped(false);
			if (null != angleController) {
				angleController.setActive(false);
			}
			models.setFrameOrder(effectFrameOrder);
			models.setDelay(effectDelay);
			models.clearPlaybackState();
			publishCurrentFrame();
			// Tap rectangles right of the screen centre spin up, all others spin down; on a
			// 1920-wide screen the cut is 960.5, so a rectangle centred at x 1000 gets SPIN_UP.
			if (rect.centerX() > (DisplayUtils.screenWidth / 2.0f + 0.5f)) {
				models.tag.set(SPIN_UP);
			} else {
				models.tag.set(SPIN_DOWN);
			}
			models.setSpeed(models.getSpeed() + 6.0f);
			models.setPaused(true);
		}

		/**
		 * Freezes a moving sprite (paused and flipped false) when it has risen past topLimit, or
		 * when it is tagged MOVING_RIGHT and has reached bottomLimit. Unset limits
		 * (Integer.MAX_VALUE) are skipped by the explicit checks.
		 */
		private void checkLimits() {
			AnimatedSprite models = getCurrentModel();
			if (models.isPaused()) {
				float y = getY();
				if (((Integer.MAX_VALUE != topLimit) && (y <= topLimit))
					|| (MOVING_RIGHT == models.tag.get())
					&& ((Integer.MAX_VALUE != bottomLimit) && (y >= bottomLimit))) {
					models.setPaused(false);
					models.setFlipped(false);
				}
			}
		}

		/**
		 * Per-update hook from the base view: the drift kinds check their limits, the others copy
		 * their spin angle to the view rotation.
		 */
		@Override
		public void onUpdate(double timeInterval) {
			super.onUpdate(timeInterval);
			if (isActive()) {
				switch (kind) {
					case BALLOON_SPRITE:
					// fall through
					case 1:
						checkLimits();
						break;
					default:
						applyRotation();
						break;
				}
			}
		}

		/**
		 * Steering for the drift kinds, run only while the model's paused flag is true. A
		 * MOVING_RIGHT sprite gains 0.04 speed per tick; a steered sprite lets its AngleController
		 * swing the direction and gains 0.1 speed in the upper screen half or 0.05 in the lower
		 * half on every 30th tick. With frameTicks starting at 0 the boosts fall on ticks 0, 30,
		 * 60 and so on.
		 */
		private void advanceDrift() {
			AnimatedSprite models = getCurrentModel();
			if (models.isPaused()) {
				int tag = models.tag.get();
				if (MOVING_RIGHT == tag) {
					models.setSpeed(models.getSpeed() + 0.04f);
				} else if ((NO_DIRECTION == tag)
					|| (SPEED_UP_RIGHT == tag)
					|| (SPEED_UP_LEFT == tag)) {
					if (null != angleController) {
						angleController.applyAngle(models);
					}
					if ((frameTicks % 30) == 0) {
						float boost = (getY() <= (DisplayUtils.screenHeight / 2.0f)) ? 0.1f : 0.05f;
						models.setSpeed(models.getSpeed() + boost);
					}
					frameTicks++;
				}
			}
		}

		/**
		 * Same steering for the bounce kinds but boosting on every 15th tick by 0.16 in the upper
		 * half or 0.1 below; afterwards RotationSpin, present only on spaceships, adds its spin
		 * while the tag is SPIN_UP or SPIN_DOWN.
		 */
		private void advanceBounce() {
			AnimatedSprite models = getCurrentModel();
			if (models.isPaused()) {
				int tag = models.tag.get();
				if ((NO_DIRECTION == tag)
					|| (SPEED_UP_RIGHT == tag)
					|| (SPEED_UP_LEFT == tag)) {
					if (null != angleController) {
						angleController.applyAngle(models);
					}
					if ((frameTicks % 15) == 0) {
						float boost = (getY() <= (DisplayUtils.screenHeight / 2.0f)) ? 0.16f : 0.1f;
						models.setSpeed(models.getSpeed() + boost);
					}
					frameTicks++;
				}
				if (null != rotationSpin) {
					rotationSpin.apply(this, models);
				}
			}
		}

		/**
		 * Copies the angle that RotationSpin accumulates in onTick to the view, so the turn shows
		 * on the next update; sprites without a spin keep their rotation.
		 */
		private void applyRotation() {
			if (null != rotationSpin) {
				setRotation(rotationSpin.rotation);
			}
		}

		@Override
		public void onTick(float t) {
			super.onTick(t);
			if (isActive()) {
				switch (kind) {
					case BALLOON_SPRITE:
					// fall through
					case 1:
						advanceDrift();
						break;
					default:
						advanceBounce();
						break;
				}
			}
		}
	}

	/**
	 * A three-frame burst shown where a sprite was tapped; it stays invisible (alpha 0) until
	 * placeAt and hides itself again when its animation finishes.
	 */
	private abstract class BubbleBurstView extends GameImageViewInterpolated {

		/**
		 * Offsets are given in design units and scaled once in the constructor, so placeAt adds
		 * screen pixels.
		 */
		private final int offsetX;
		private final int offsetY;

		public BubbleBurstView(Context context, int kind, int offsetX, int offsetY) {
			super(context);
			this.offsetX = DisplayUtils.roundScaleX(offsetX);
			this.offsetY = DisplayUtils.roundScaleY(offsetY);
			configure(kind);
		}

		/**
		 * SMALL_BURST uses the 168-unit frames and any other kind the 336-unit frames; both are
		 * square, scaled by screen height, played once in order 0, 1, 2 with DURATION_FRAMES per
		 * frame.
		 */
		private void configure(int kind) {
			int[] order = new int[] { 0, 1, 2 };
			int height = 0;
			int width = 0;
			int[] frames = null;
			if (SMALL_BURST == kind) {
				height = DisplayUtils.scaleIntY(168);
				width = DisplayUtils.proportionalSize(height, 168.0f, 168.0f);
				frames = new int[]{R.drawable.spaceship_bubble_burst_2_0, R.drawable.spaceship_bubble_burst_2_1, R.drawable.spaceship_bubble_burst_2_2};
			} else {
				height = DisplayUtils.scaleIntY(336);
				width = DisplayUtils.proportionalSize(height, 336.0f, 336.0f);
				frames = new int[]{R.drawable.spaceship_bubble_burst_1_0, R.drawable.spaceship_bubble_burst_1_1, R.drawable.spaceship_bubble_burst_1_2};
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP
					| Gravity.START);
			setLayoutParams(params);
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(frames);
			models.setFrameOrder(order);
			models.setFlipped(false);
			models.setDurationFrames(DURATION_FRAMES);
			models.setDelay(0);
			setModels(models);
			setAlpha(0.0f);
		}

		/**
		 * Centres the burst on the tapped rectangle plus its offset, rounding by adding 0.5 before
		 * the cast; a 200 by 200 burst over a rectangle centred at (500, 400) with offset (0, -20)
		 * gets margins 400 and 280. It then shows the view and sets the model's flipped flag to
		 * true.
		 */
		public void placeAt(Rect rect) {
			int newX = (int) (rect.centerX() - getWidth() / 2.0f + offsetX + 0.5f);
			int newY = (int) (rect.centerY() - getHeight() / 2.0f + offsetY + 0.5f);
			FrameLayout.LayoutParams layoutParams =
					(FrameLayout.LayoutParams) getLayoutParams();
			layoutParams.leftMargin = newX;
			layoutParams.topMargin = newY;
			setLayoutParams(layoutParams);
			setAlpha(1.0f);
			getCurrentModel().setFlipped(true);
		}

		/**
		 * When the ANIMATION part ends the hide is posted to the handler so setAlpha runs on the
		 * handler's thread, and skipped once the fragment has lost its activity.
		 */
		@Override
		public void onAnimationEvent(AnimatedSprite animation, AnimationType forPart) {
			super.onAnimationEvent(animation, forPart);
			if (forPart == AnimationType.ANIMATION) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (PuzzleScreen.this.getActivity() != null) {
							setAlpha(0.0f);
						}
					}
				});
			}
		}
	}

	/**
	 * Burst with a default offset of (0, -20) design units; the bubble and spaceship creators use
	 * it.
	 */
	private class BubbleBurstLeft extends BubbleBurstView {
		public BubbleBurstLeft(Context context, int kind) {
			this(context, kind, 0, -20);
		}

		public BubbleBurstLeft(Context context, int kind, int offsetX, int offsetY) {
			super(context, kind, offsetX, offsetY);
		}
	}

	/**
	 * Burst with a default offset of (0, -106) design units, which sits higher; balloons use it.
	 */
	private class BubbleBurstRight extends BubbleBurstView {
		public BubbleBurstRight(Context context, int kind) {
			this(context, kind, 0, -106);
		}

		public BubbleBurstRight(Context context, int kind, int offsetX, int offsetY) {
			super(context, kind, offsetX, offsetY);
		}
	}

	/**
	 * Swings a sprite's direction between baseAngle plus and minus angleOffset, changing sides
	 * once every cycleLength calls.
	 */
	private class AngleController {
		private final int cycleLength;
		private final int angleOffset;
		private final int baseAngle = 90;
		private int counter;
		private boolean active;

		AngleController(int cycleLength, int angleOffset) {
			this.angleOffset = angleOffset;
			this.cycleLength = cycleLength;
			counter = 0;
			active = true;
		}

		void setActive(boolean active) {
			this.active = active;
		}

		/**
		 * Runs only while active and the model's paused flag is true. With counter at 0 a
		 * NO_DIRECTION or SPEED_UP_LEFT sprite turns to 90 + offset and becomes SPEED_UP_RIGHT,
		 * while a SPEED_UP_RIGHT sprite turns to 90 - offset and becomes SPEED_UP_LEFT; other
		 * counter values change nothing but count up. Trace for (10, 17): call 1 sets 107, calls 2
		 * to 10 count to 10 and wrap to 0, call 11 sets 73. A NO_DIRECTION tag with a nonzero
		 * counter is snapped back to 90 and the counter is left as it is.
		 */
		void applyAngle(AnimatedSprite animatedSprite) {
			if (active && animatedSprite.isPaused()) {
				int tag = animatedSprite.tag.get();
				// This branch does not advance the counter, so a sprite whose tag is NO_DIRECTION
				// while counter is nonzero stays on baseAngle and this branch is taken on every
				// later call.
				if (((0 != counter)) && (tag == NO_DIRECTION)) {
					if (baseAngle != animatedSprite.getDirection()) {
						animatedSprite.setDirection(baseAngle);
					}
				} else {
					if ((counter == 0)
						&& ((tag == SPEED_UP_LEFT) || (tag == NO_DIRECTION))) {
						animatedSprite.setDirection(baseAngle + angleOffset);
						animatedSprite.tag.set(SPEED_UP_RIGHT);
					} else {
						if (counter == 0) {
							animatedSprite.setDirection(baseAngle - angleOffset);
							animatedSprite.tag.set(SPEED_UP_LEFT);
						}
					}
					counter++;
					if (counter == cycleLength) {
						counter = 0;
					}
				}
			}
		}
	}

	/**
	 * Distinct type for the star backdrops built by createSmallStars, createMediumStars and
	 * createLargeStars.
	 */
	private static class StarImageView extends GameImageViewInterpolated {

		public StarImageView(Context context) {
			super(context);
		}
	}

	/**
	 * Star celebration: a black fade, a one-frame base star, the subclass's full-height star
	 * animation and a blink layer play together with music. The launch timer, advanced only by
	 * fadeOverlay's ticks, starts the music and animations; when the spin animation ends,
	 * onStepFinished fades all four layers out, reveals the back button and lifts the touch cover.
	 * Subclasses provide frames, order, frame duration and music.
	 */
	private abstract class StarPuzzleBase extends PuzzleStage {

		private final ImageView baseView;
		private MediaPlayer musicPlayer;
		private final FrameLayout container;
		private AtomicBoolean musicPlaying;
		/**
		 * Counts fadeOverlay ticks; its threshold of durationMs - 100, that is 400, decides when
		 * fire runs.
		 */
		private final FrameTimer launchTimer;
		/**
		 * Length of every fade in this stage, used by setLengthMs on each layer and for the launch
		 * threshold.
		 */
		private int durationMs = 500;
		private GameImageViewInterpolated spinImage;
		private GameImageViewInterpolated fadeOverlay;
		private GameImageViewInterpolated blinkImage;
		private GameImageViewInterpolated jumpBaseImage;
		/**
		 * Full-screen empty view laid over the stage in enter and removed once the spin ends.
		 */
		private ImageView touchCover;

		/**
		 * Builds the layers in z-order jump, spin, blink, all sized from the clapping frame's
		 * aspect ratio at full screen height; fadeOverlay and touchCover are created later in
		 * enter. Music is loaded first, and musicPlaying is created again after it.
		 */
		StarPuzzleBase(FrameLayout container) {
			super();
			loadMusic();
			baseView = new ImageView(requireContext());

			FrameLayout.LayoutParams param =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
			baseView.setBackgroundResource(0);
			baseView.setLayoutParams(param);
			musicPlaying = new AtomicBoolean(false);
			this.container = container;
			int height = DisplayUtils.screenHeight;
			int width =
					DisplayUtils.calcWidthFromGivenHeight(getResources(), height, R.drawable.star_clapping_1_960x640);
			createJump(width, height);
			createSpin(width, height);
			createBlink(width, height);
			// Runs when the threshold is reached; the spinImage check skips it once the views are
			// gone.
			launchTimer = new FrameTimer() {
				@Override
				public void fire() {
					if (getActivity() != null) {
						if (null != spinImage) {
							musicPlayer.start();
							musicPlaying.set(true);
							spinImage.getCurrentModel().setFlipped(true);
							blinkImage.getCurrentModel().setFlipped(true);
						}
					}
				}
			};
			launchTimer.setThreshold(durationMs - 100);
		}

		/**
		 * Prepares the subclass's music at its per-resource volume; the completion listener clears
		 * musicPlaying so onPaused and onResumed leave finished music alone.
		 */
		private void loadMusic() {
			int resId = musicResId();
			float vol = DisplayUtils.getSoundVolume(resId);
			musicPlayer = MediaPlayer.create(requireContext(), resId);
			musicPlayer.setVolume(vol, vol);
			musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (getActivity() != null) {
						musicPlaying.set(false);
					}
				}
			});
			musicPlaying = new AtomicBoolean(false);
		}

		@Override
		public void onUpdated(GameVisitor visitor) {
		}

		/**
		 * Frees the media player once; the null check makes a second call do nothing.
		 */
		@Override
		public void onGameEnd(GameVisitor visitor) {
			if (null != musicPlayer) {
				musicPlayer.reset();
				musicPlayer.release();
				musicPlayer = null;
			}
		}

		/**
		 * Reacts only when spinImage reports the end of its ANIMATION part. Each layer's model is
		 * restarted with an alpha transition from its shown level to 0 over durationMs (0.7 for
		 * the fade, 1.0 for the others), the back button fades in, and the removal of touchCover
		 * and re-enabling of placed pieces is posted to the handler.
		 */
		@Override
		public void onStepFinished(GameVisitor visitor, int slot, AnimationType forPart) {
			if (getActivity() != null) {
				if (visitor == spinImage) {
					if (forPart == AnimationType.ANIMATION) {
						AnimatedSprite curModel = fadeOverlay.getCurrentModel();
						curModel.setStopped(false);
						curModel.restart();
						curModel.setTranslate(0.7f, 0.0f);
						curModel.setLengthMs(durationMs);
						curModel.setStopped(true);
						curModel = spinImage.getCurrentModel();
						curModel.setStopped(false);
						curModel.restart();
						curModel.setTranslate(1.0f, 0.0f);
						curModel.setLengthMs(durationMs);
						curModel.setStopped(true);
						curModel = blinkImage.getCurrentModel();
						curModel.setStopped(false);
						curModel.setFlipped(false);
						curModel.restart();
						curModel.setTranslate(1.0f, 0.0f);
						curModel.setLengthMs(durationMs);
						curModel.setStopped(true);
						curModel = jumpBaseImage.getCurrentModel();
						curModel.setStopped(false);
						curModel.restart();
						curModel.setTranslate(1.0f, 0.0f);
						curModel.setLengthMs(durationMs);
						curModel.setStopped(true);
						fadeInTapArea();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null) {
									container.removeView(touchCover);
									setPlacedItemsTouchable(true);
								}
							}
						});
					}
				}
			}
		}

		/**
		 * Each layer may tick this listener, so only fadeOverlay's ticks advance launchTimer,
		 * giving one count per cycle.
		 */
		@Override
		public void onTicked(GameVisitor visitor) {
			if (visitor == fadeOverlay) {
				launchTimer.tick();
			}
		}

		/**
		 * Pauses music only while musicPlaying says it is running, so a finished or unstarted
		 * player is left alone.
		 */
		@Override
		public void onPaused(GameVisitor visitor) {
			if (musicPlaying.get()) {
				musicPlayer.pause();
			}
		}

		@Override
		public void onRestarted(GameVisitor visitor) {
		}

		@Override
		public void onResumed(GameVisitor visitor) {
			if (musicPlaying.get()) {
				musicPlayer.start();
			}
		}

		/**
		 * Adds the fade at the bottom and the touch cover on top of the layers, attaches the
		 * container to rootLayout, then puts baseView above everything and registers it with
		 * touchDispatcher. The four models' stopped flags are set to true together before
		 * launchTimer starts counting.
		 */
		@Override
		public void enter() {
			createFade();
			createTouchCover();
			rootLayout.addView(container);
			container.addView(baseView);
			blinkImage.getCurrentModel().setStopped(true);
			fadeOverlay.getCurrentModel().setStopped(true);
			spinImage.getCurrentModel().setStopped(true);
			jumpBaseImage.getCurrentModel().setStopped(true);
			touchDispatcher.addTouchView(baseView, true);
			launchTimer.start();
		}

		/**
		 * Added last in the container at this point, so it covers the star layers until
		 * onStepFinished removes it.
		 */
		private void createTouchCover() {
			FrameLayout.LayoutParams param =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
							| Gravity.START);
			touchCover = new ImageView(requireContext());
			touchCover.setLayoutParams(param);
			touchCover.setBackgroundResource(0);
			container.addView(touchCover);
		}

		/**
		 * Black full-screen layer with an alpha transition from 0 to 0.7 over durationMs; it goes
		 * to index 0 so it lies under the star layers. It is drawn on a hardware layer, and
		 * onReady registers it with playerEvents.
		 */
		private void createFade() {
			AnimatedSprite models = new AnimatedSprite();
			models.setTranslate(0.0f, 0.7f);
			models.setLengthMs(durationMs);
			models.setStopped(true);

			fadeOverlay = new GameImageViewInterpolated(requireContext());

			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
							| Gravity.START);
			fadeOverlay.setLayoutParams(params);
			fadeOverlay.setModels(models);
			fadeOverlay.addListener(this);
			fadeOverlay.setAlpha(0.0f);
			fadeOverlay.setBackgroundColor(Color.BLACK);
			container.addView(fadeOverlay, 0);
			DisplayUtils.setLayerType(View.LAYER_TYPE_HARDWARE, fadeOverlay);
			playerEvents.onReady(fadeOverlay);
		}

		/**
		 * The subclass's animation with its frame order and frameDelay passed to setDurationMs,
		 * fading from 0 to 1 over durationMs. This is the only layer added with this stage as
		 * listener, so its ANIMATION end triggers onStepFinished.
		 */
		private void createSpin(int width, final int height) {
			spinImage = new GameImageViewInterpolated(requireContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
					Gravity.CENTER);
			spinImage.setLayoutParams(params);
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(frameIds());
			models.setFrameOrder(frameOrder());
			models.setFlipped(false);
			models.setDurationMs(frameDelay());
			models.setDelay(0);
			models.setStopped(false);
			models.setTranslate(0.0f, 1.0f);
			models.setLengthMs(durationMs);

			spinImage.setAlpha(0.0f);
			spinImage.setModels(models);
			spinImage.addListener(this);
			spinImage.reloadResources();
			container.addView(spinImage);
			playerEvents.onReady(spinImage);
		}

		/**
		 * Single-frame base star shown under the animation and faded in and out with it.
		 */
		private void createJump(int width, int height) {
			jumpBaseImage = new GameImageViewInterpolated(requireContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
					Gravity.CENTER);
			jumpBaseImage.setLayoutParams(params);
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(R.drawable.star_jumping_0_1_960x640);
			models.setFrameOrder(0);
			models.setFlipped(false);
			models.setDelay(0);
			models.setStopped(false);
			models.setTranslate(0.0f, 1.0f);
			models.setLengthMs(durationMs);

			jumpBaseImage.setModels(models);
			jumpBaseImage.loadModelsInBackground(this);
			jumpBaseImage.setAlpha(0.0f);
			container.addView(jumpBaseImage);
			playerEvents.onReady(jumpBaseImage);
		}

		/**
		 * Three-frame blink over the animation, 233 per frame through setDurationMs; its model is
		 * marked ready up front.
		 */
		void createBlink(int width, final int height) {
			blinkImage = new GameImageViewInterpolated(requireContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
					Gravity.CENTER);
			blinkImage.setLayoutParams(params);
			AnimatedSprite models = new AnimatedSprite();
			models.setReady(true);
			models.setFrames(R.drawable.star_blink_1_960x640, R.drawable.star_blink_2_960x640,
					R.drawable.star_blink_3_960x640);
			models.setFrameOrder(0, 1, 2);
			models.setFlipped(false);
			models.setDurationMs(233);
			models.setDelay(0);
			models.setStopped(false);
			models.setTranslate(0.0f, 1.0f);
			models.setLengthMs(durationMs);

			blinkImage.setAlpha(0.0f);
			blinkImage.setModels(models);
			blinkImage.reloadResources();
			playerEvents.onReady(blinkImage);
			container.addView(blinkImage);
		}

		public abstract int[] frameOrder();

		public abstract int frameDelay();

		public abstract int[] frameIds();

		public abstract int musicResId();

	}

	/**
	 * Spaceship celebration: thirteen floating sprites over a darkening overlay and an optional
	 * star backdrop, with music and pop and spin sounds. Ticks of sprites[0] drive launchTimer
	 * (LAUNCH_STATE_OFFSET_MS) to start music and motion and finishTimer (FINISH_STATE_OFFSET_MS)
	 * to fade overlay and star out.
	 */
	private class SpaceshipPuzzle extends PuzzleStage {

		private BubbleSprite[] sprites;
		private FrameTimer finishTimer;
		/**
		 * Alpha the black overlay fades up to, for example 0.5 for PUZZLE_4 and 0.48 for PUZZLE_8
		 * and PUZZLE_11.
		 */
		private final float maxAlpha;
		private ImageView touchView;
		private SoundPool soundPool;
		private boolean spinUp;
		private SparseIntArray soundIds;
		private FrameLayout container;
		private MediaPlayer music;
		private GameImageViewInterpolated overlay;
		private AtomicBoolean musicPlaying;
		private final FrameTimer launchTimer;
		/**
		 * Hit tests taps on touchView against the sprites, holding them only through a weak
		 * reference.
		 */
		private final HitTestTouchListener touchListener;

		/**
		 * The star is added before the sprites so it sits under them, and onReady registers it
		 * with playerEvents.
		 */
		SpaceshipPuzzle(FrameLayout container, StarImageView star, float maxAlpha) {
			super();
			setupMusic();
			this.maxAlpha = maxAlpha;
			spinUp = true;
			this.container = container;
			touchView = new ImageView(requireContext());
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
			touchView.setBackgroundResource(0);
			touchView.setLayoutParams(params);

			if (null != star) {
				container.addView(star);
				playerEvents.onReady(star);
			}
			createSprites();
			touchListener = new HitTestTouchListener(sprites);
			touchView.setOnTouchListener(touchListener);
			loadSounds(R.raw.space_bubble_pop_3, R.raw.space_spin_1);
			// Fades overlay and star from their current alpha to 0 over FADE_IN_OUT_MS and reveals
			// the back button; the listener added to the star sets its flipped flag back to false
			// when the star's ALPHA part ends.
			finishTimer = new FrameTimer() {
				@Override
				public void fire() {
					if (getActivity() != null) {
						if (null != overlay) {
							AnimatedSprite models = overlay.getCurrentModel();
							models.setStopped(false);
							models.restart();
							models.setTranslate(overlay.getAlpha(), 0.0f);
							models.setLengthMs(FADE_IN_OUT_MS);
							models.setStopped(true);
							fadeInTapArea();
							if (null != star) {
								star.addListener(new GameStateListener.GameStateAdapter() {
									@Override
									public void onUpdated(GameVisitor visitor) {
									}

									@Override
									public void onStepFinished(GameVisitor visitor, int slot,
																AnimationType forPart) {
										super.onStepFinished(visitor, slot, forPart);
										if (forPart == AnimationType.ALPHA) {
											star.getCurrentModel().setFlipped(false);
										}
									}

									@Override
									public void onTicked(GameVisitor visitor) {
									}
								});
								star.restartModels();
								AnimatedSprite starModel = star.getCurrentModel();
								starModel.setStopped(false);
								starModel.setFrameCount(0);
								starModel.setTranslate(star.getAlpha(), 0.0f);
								starModel.setLengthMs(FADE_IN_OUT_MS);
								starModel.setStopped(true);
							}
						}
					}
				}
			};
			finishTimer.setThreshold(FINISH_STATE_OFFSET_MS);
			// Starts the music, sets the star and overlay models' stopped flags, and launches each
			// sprite by setting paused and flipped to true; the alpha change is posted to the
			// handler for each sprite.
			launchTimer = new FrameTimer() {
				@Override
				public void fire() {
					if (getActivity() != null) {
						if (null != sprites) {
							music.start();
							musicPlaying.set(true);
							if (null != star) {
								star.getCurrentModel().setFlipped(true);
								star.getCurrentModel().setStopped(true);
							}
							if (null != overlay) {
								overlay.getCurrentModel().setStopped(true);
							}
							for (final BubbleSprite sprite : sprites) {
								AnimatedSprite models = sprite.getCurrentModel();
								models.setPaused(true);
								models.setFlipped(true);
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											sprite.setAlpha(1.0f);
										}
									}
								});
							}
						}
					}
				}
			};
			launchTimer.setThreshold(LAUNCH_STATE_OFFSET_MS);
		}

		/**
		 * Black overlay at index 0, under the star and sprites, fading 0 to maxAlpha over
		 * FADE_IN_OUT_MS.
		 */
		private void setupOverlay() {
			AnimatedSprite models = new AnimatedSprite();
			models.setTranslate(0.0f, maxAlpha);
			models.setLengthMs(FADE_IN_OUT_MS);
			models.setFrameCount(400);
			models.setStopped(false);
			overlay = new GameImageViewInterpolated(requireContext());
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
							| Gravity.START);
			overlay.setLayoutParams(params);
			overlay.setModels(models);
			overlay.addListener(this);
			overlay.setAlpha(0.0f);
			overlay.setBackgroundColor(Color.BLACK);
			container.addView(overlay, 0);
			DisplayUtils.setLayerType(View.LAYER_TYPE_HARDWARE, overlay);
		}

		/**
		 * Coordinates are design units scaled by DisplayUtils. sprites[0] drives the timers, and
		 * hit testing runs from the last entry back, so entries later in the list win where
		 * sprites overlap; they are also added to the container later and drawn on top.
		 */
		private void createSprites() {
			sprites =
					new BubbleSprite[] {
							createSpaceship(130, 130, 63, 685, 1.7f, new AngleController(10, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_0,
											R.drawable.spaceship_layer6_0_0 }),
							createSpaceship(181, 181, 209, 659, 1.8f, new AngleController(12, 17),
									SMALL_BURST, new int[] {
										R.drawable.spaceship_layer6_1,
										R.drawable.spaceship_layer6_1_0 }),
							createBubble(161, 161, 427, 669, R.drawable.bubble3, 1.7f,
									new AngleController(9, 17), LARGE_BURST),
							createSpaceship(291, 343, 602, 578, 1.6f, new AngleController(15, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_4,
											R.drawable.spaceship_layer6_4_0 }),
							createBubble(155, 155, 930, 672, R.drawable.bubble3, 1.7f,
									new AngleController(9, 17), LARGE_BURST),
							createBubble(161, 161, 87, 799, R.drawable.bubble3, 1.7f,
									new AngleController(12, 17), LARGE_BURST),
							createSpaceship(183, 183, 336, 848, 1.8f, new AngleController(11, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_3,
											R.drawable.spaceship_layer6_3_0 }),
							createBubble(155, 155, 650, 900, R.drawable.bubble3, 2.0f,
									new AngleController(10, 17), LARGE_BURST),
							createSpaceship(163, 168, 866, 846, 1.9f, new AngleController(14, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_2,
											R.drawable.spaceship_layer6_2_0 }),
							createSpaceship(241, 264, 207, 948, 1.6f, new AngleController(12, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_5,
											R.drawable.spaceship_layer6_5_0 }),
							createSpaceship(181, 181, 517, 999, 1.9f, new AngleController(15, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_6,
											R.drawable.spaceship_layer6_6_0 }),
							createSpaceship(118, 118, 849, 1011, 1.7f, new AngleController(12, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_7,
											R.drawable.spaceship_layer6_7_0 }),
							createSpaceship(189, 189, 583, 1103, 1.7f, new AngleController(13, 17),
									LARGE_BURST, new int[] {
										R.drawable.spaceship_layer6_1,
										R.drawable.spaceship_layer6_1_0 }) };
		}

		/**
		 * Builds a bubble at design position (x, y) with speed 2 * mult, so 1.7 gives 3.4, heading
		 * 90 and tag NO_DIRECTION. Its kind BUBBLE_SPRITE takes the bounce branch, but with no
		 * RotationSpin only the angle swing and speed boosts apply. A tap stops it, makes it
		 * untappable, tags it MOVING_RIGHT, hides it and shows its burst with the pop sound.
		 */
		private BubbleSprite createBubble(int bw, int bh, int x, int y, int resId, float mult,
										  AngleController angleController, final int burstKind) {
			float speed = 2 * mult;
			int height = DisplayUtils.scaleIntY(bh);
			int width = DisplayUtils.proportionalSize(height, bh, bw);
			int[] backFrames = new int[] { resId };
			int[] order = new int[] { 0 };
			final BubbleBurstView burstView = new BubbleBurstLeft(requireContext(), burstKind);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP
					| Gravity.START);
			// Sprite, then burst, are added to the container, so each burst is drawn above its own
			// sprite.
			final BubbleSprite sprite = new BubbleSprite(requireContext(), BUBBLE_SPRITE);
			sprite.setLayoutParams(params);
			sprite.setX(DisplayUtils.roundScaleX(x));
			sprite.setY(DisplayUtils.roundScaleY(y));
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(backFrames);
			models.setFrameOrder(order);
			models.setFlipped(false);
			models.setPaused(true);
			models.setDelay(0);
			models.setSpeedAndDirection(speed, 90.0);
			models.tag.set(NO_DIRECTION);
			sprite.setModels(models);
			sprite.addListener(this);
			sprite.setTopLimit(-height);
			sprite.setAngleController(angleController);
			sprite.loadModelsInBackground(this);
			sprite.setBurstView(burstView);
			sprite.setTapListener(new RectTapListener() {
				@Override
				public void onTapRect(View view, Rect rect) {
					if (getActivity() != null) {
						AnimatedSprite models = sprite.getCurrentModel();
						models.setPaused(false);
						sprite.setTappable(false);
						models.tag.set(MOVING_RIGHT);
						BubbleBurstView burstView = sprite.getBurstView();
						sprite.setAlpha(0.0f);
						if (null != burstView) {
							burstView.placeAt(rect);
							DisplayUtils.playSound(soundPool, soundIds.get(R.raw.space_bubble_pop_3));
						}
					}
				}
			});
			burstView.loadModelsInBackground(this);
			container.addView(sprite);
			container.addView(burstView);
			return sprite;
		}

		/**
		 * Builds a spaceship with effect frame 1 for its exit and a RotationSpin of 25 per tick.
		 * Every tap plays the spin sound; the first tap, with the tag still a steering state,
		 * sends it off with flyAway, shows the burst and brings it to the front, and later taps
		 * toggle between SPIN_UP and SPIN_DOWN. bottomLimit is the screen height.
		 */
		private BubbleSprite createSpaceship(int spw, int sph, int x, int y, float mult, AngleController angleController,
											 final int burstKind, int[] backFrames) {
			float speed = 2 * mult;
			final BubbleBurstLeft burstView = new BubbleBurstLeft(requireContext(), burstKind);
			int[] order = new int[] { 0 };
			int[] orderForEffect = new int[] { 1 };
			int height = DisplayUtils.scaleIntY(sph);
			int width = DisplayUtils.proportionalSize(height, sph, spw);
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			final BubbleSprite sprite = new BubbleSprite(requireContext(), SPACESHIP_SPRITE);
			sprite.setLayoutParams(params);
			sprite.setX(DisplayUtils.roundScaleX(x));
			sprite.setY(DisplayUtils.roundScaleY(y));
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(backFrames);
			models.setFrameOrder(order);
			models.setFlipped(false);
			models.setPaused(true);
			models.setDelay(0);
			models.setSpeedAndDirection(speed, 90.0);
			models.tag.set(NO_DIRECTION);
			sprite.setModels(models);
			sprite.addListener(this);
			sprite.setTopLimit(-height);
			sprite.setBottomLimit(DisplayUtils.screenHeight);
			sprite.setEffectFrameOrder(orderForEffect);
			sprite.setEffectDelay(1);
			sprite.setAngleController(angleController);
			sprite.setRotationSpin(new RotationSpin(25));
			sprite.loadModelsInBackground(this);
			sprite.setBurstView(burstView);
			sprite.setTapListener(new RectTapListener() {
				@Override
				public void onTapRect(View view, Rect rect) {
					if (getActivity() != null) {
						AnimatedSprite models = sprite.getCurrentModel();
						int tag = models.tag.get();
						// spinUp flips on each spaceship tap and is not read by this stage's code.
						spinUp = !spinUp;
						DisplayUtils.playSound(soundPool, soundIds.get(R.raw.space_spin_1));
						if (tag == SPIN_UP) {
							models.tag.set(SPIN_DOWN);
						} else if (tag == SPIN_DOWN) {
							models.tag.set(SPIN_UP);
						} else {
							models.setFlipped(false);
							models.setPaused(false);
							sprite.flyAway(rect);
							BubbleBurstView burstView = sprite.getBurstView();
							if (null != burstView) {
								burstView.placeAt(rect);
								DisplayUtils.playSound(soundPool,
										soundIds.get(R.raw.space_bubble_pop_3));
							}
							view.bringToFront();
						}
					}
				}
			});
			burstView.loadModelsInBackground(this);
			container.addView(sprite);
			container.addView(burstView);
			return sprite;
		}

		/**
		 * Music plays from launchTimer; the completion listener clears musicPlaying so pause and
		 * resume skip it afterwards.
		 */
		private void setupMusic() {
			float vol = DisplayUtils.getSoundVolume(R.raw.sucess_heavy_long_shortsound);
			music = MediaPlayer.create(requireContext(), R.raw.sucess_heavy_long_shortsound);
			music.setVolume(vol, vol);
			music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (getActivity() != null) {
						musicPlaying.set(false);
					}
				}
			});
			musicPlaying = new AtomicBoolean(false);
		}

		/**
		 * Duplicates are dropped through the set, the pool gets one stream per distinct sound, and
		 * soundIds maps each raw resource id to the id returned by load; two distinct sounds give
		 * a pool of size 2.
		 */
		private void loadSounds(int... soundRes) {
			Set<Integer> tmp = new HashSet<Integer>();
			for (int i : soundRes) {
				tmp.add(i);
			}
			soundIds = new SparseIntArray();
			soundPool = DisplayUtils.createSoundPool(tmp.size());
			for (int k : tmp) {
				soundIds.put(k, soundPool.load(requireContext(), k, 1));
			}
		}

		/**
		 * Frees the sound pool and music; the null checks make repeated calls harmless.
		 */
		@Override
		public void onGameEnd(GameVisitor visitor) {
			if (null != soundPool) {
				soundPool.release();
				soundPool = null;
			}
			if (null != music) {
				music.reset();
				music.release();
				music = null;
			}
		}

		@Override
		public void onRestarted(GameVisitor visitor) {
		}

		@Override
		public void onTicked(GameVisitor visitor) {
			// Every sprite registers this stage as its listener, so onTicked arrives once per
			// sprite. Advancing the timers only for sprites[0] makes them count once per cycle
			// instead of once per sprite, so index 0 must always hold a sprite.
			if (visitor == sprites[0]) {
				launchTimer.tick();
				finishTimer.tick();
			}
		}

		/**
		 * autoPause pauses every active stream in the pool; music is paused only while flagged as
		 * playing.
		 */
		@Override
		public void onPaused(GameVisitor visitor) {
			soundPool.autoPause();
			if (musicPlaying.get()) {
				music.pause();
			}
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		/**
		 * Drops the view and sound references; launchTimer and touchListener are final and stay.
		 */
		@Override
		public void release() {
			if (null != overlay) {
				DisplayUtils.setLayerType(View.LAYER_TYPE_NONE, overlay);
				overlay = null;
			}
			if (null != soundIds) {
				soundIds.clear();
				soundIds = null;
			}
			finishTimer = null;
			touchView = null;
			sprites = null;
			container = null;
		}

		/**
		 * The overlay's ALPHA part ends twice, after the fade in and after the fade out; the alpha
		 * of 0 limits this to the fade out, when placed pieces become tappable again.
		 */
		@Override
		public void onStepFinished(GameVisitor visitor, int slot, AnimationType forPart) {
			if (getActivity() != null) {
				if ((null != overlay) && (visitor == overlay)
						&& (forPart == AnimationType.ALPHA) && (overlay.getAlpha() == 0.0f)) {
					setPlacedItemsTouchable(true);
				}
			}
		}

		@Override
		public void onResumed(GameVisitor visitor) {
			soundPool.autoResume();
			if (musicPlaying.get()) {
				music.start();
			}
		}

		/**
		 * Adds the overlay, attaches the container, puts touchView on top and registers it, then
		 * readies every sprite with paused and flipped false and alpha 0, its burst alongside it.
		 * Both timers start counting at once and differ only in threshold.
		 */
		@Override
		public void enter() {
			setupOverlay();
			rootLayout.addView(container);
			container.addView(touchView);
			touchDispatcher.addTouchView(touchView, true);
			playerEvents.onReady(overlay);
			for (BubbleSprite bubbleSprite : sprites) {
				AnimatedSprite models = bubbleSprite.getCurrentModel();
				models.setPaused(false);
				models.setFlipped(false);
				bubbleSprite.setAlpha(0.0f);
				playerEvents.onReady(bubbleSprite);
				playerEvents.onReady(bubbleSprite.getBurstView());
			}
			finishTimer.start();
			launchTimer.start();
		}

		@Override
		public void onUpdated(GameVisitor visitor) {
		}
	}

	/**
	 * Same flow as SpaceshipPuzzle with fifteen sprites and a chosen music resource; with
	 * listenerDelayed set the timers wait for a short success sound and the launch comes after 10
	 * instead of LAUNCH_STATE_OFFSET_MS.
	 */
	private class SpaceshipSuccessPuzzle extends PuzzleStage {

		private BubbleSprite[] sprites;
		private FrameTimer finishTimer;
		private final float maxAlpha;
		private ImageView touchView;
		private SoundPool soundPool;
		private boolean spinUp;
		private SparseIntArray soundIds;
		private FrameLayout container;
		private MediaPlayer music;
		private GameImageViewInterpolated overlay;
		private AtomicBoolean musicPlaying;
		private final FrameTimer launchTimer;
		private final boolean successVariant;
		private final HitTestTouchListener touchListener;

		SpaceshipSuccessPuzzle(FrameLayout container, GameImageViewInterpolated star, float maxAlpha,
							   int musicResId, boolean listenerDelayed) {
			super();
			successVariant = listenerDelayed;
			// Launch threshold 10 or 200; finishTimer adds FINISH_STATE_OFFSET_MS, giving 7710 or
			// 7900, so the gap between launch and finish stays 7700.
			int offset = (listenerDelayed) ? 10 : LAUNCH_STATE_OFFSET_MS;
			setupMusic(musicResId);
			this.maxAlpha = maxAlpha;
			spinUp = true;
			this.container = container;
			touchView = new ImageView(requireContext());
			touchView.setBackgroundResource(0);
			if (null != star) {
				container.addView(star);
				playerEvents.onReady(star);
			}
			createSprites();
			touchListener = new HitTestTouchListener(sprites);
			touchView.setOnTouchListener(touchListener);

			loadSounds(R.raw.space_bubble_pop_3, R.raw.space_spin_1);
			// Restarts the overlay with restartModels and resets its frame count before the fade
			// to 0; the star fades the same way, and the back button is revealed last.
			finishTimer = new FrameTimer() {
				@Override
				public void fire() {
					if (getActivity() != null) {
						if (null != overlay) {
							overlay.restartModels();
							AnimatedSprite models = overlay.getCurrentModel();
							models.setStopped(false);
							models.setFrameCount(0);
							models.setTranslate(overlay.getAlpha(), 0.0f);
							models.setLengthMs(FADE_IN_OUT_MS);
							models.setStopped(true);
							if (null != star) {
								star.addListener(new GameStateListener.GameStateAdapter() {
									@Override
									public void onUpdated(GameVisitor visitor) {
									}

									@Override
									public void onStepFinished(GameVisitor visitor, int slot,
															AnimationType forPart) {
										super.onStepFinished(visitor, slot, forPart);
										if (forPart == AnimationType.ALPHA) {
											star.getCurrentModel().setFlipped(false);
										}
									}

									@Override
									public void onTicked(GameVisitor visitor) {
									}
								});
								star.restartModels();
								AnimatedSprite starModel = star.getCurrentModel();
								starModel.setStopped(false);
								starModel.setFrameCount(0);
								starModel.setTranslate(star.getAlpha(), 0.0f);
								starModel.setLengthMs(FADE_IN_OUT_MS);
								starModel.setStopped(true);
							}
							fadeInTapArea();
						}
					}
				}
			};
			finishTimer.setThreshold(offset + FINISH_STATE_OFFSET_MS);
			// Same launch as SpaceshipPuzzle: music, star and overlay models, then each sprite set
			// moving with its alpha posted to the handler.
			launchTimer = new FrameTimer() {
				@Override
				public void fire() {
					if (getActivity() != null) {
						if (null != sprites) {
							music.start();
							musicPlaying.set(true);
							if (null != star) {
								star.getCurrentModel().setFlipped(true);
								star.getCurrentModel().setStopped(true);
							}
							if (null != overlay) {
								overlay.getCurrentModel().setStopped(true);
							}
							for (final BubbleSprite sprite : sprites) {
								AnimatedSprite models = sprite.getCurrentModel();
								models.setPaused(true);
								models.setFlipped(true);
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											sprite.setAlpha(1.0f);
										}
									}
								});
							}
						}
					}
				}
			};
			launchTimer.setThreshold(offset);
		}

		private void setupOverlay() {
			AnimatedSprite models = new AnimatedSprite();
			models.setTranslate(0.0f, maxAlpha);
			models.setLengthMs(FADE_IN_OUT_MS);
			models.setFrameCount(400);
			models.setStopped(false);
			overlay = new GameImageViewInterpolated(requireContext());
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
							| Gravity.START);
			overlay.setLayoutParams(params);
			overlay.setModels(models);
			overlay.addListener(this);
			overlay.setAlpha(0.0f);
			overlay.setBackgroundColor(Color.BLACK);
			container.addView(overlay, 0);
			DisplayUtils.setLayerType(View.LAYER_TYPE_HARDWARE, overlay);
		}

		/**
		 * Fifteen sprites; the bubble at index 12 comes after spaceships in the list, so it wins a
		 * tap where they overlap it.
		 */
		private void createSprites() {
			sprites =
					new BubbleSprite[] {
							createBubble(170, 170, 73, 665, R.drawable.bubble3, 1.7f,
									new AngleController(10, 17), LARGE_BURST),
							createSpaceship(106, 106, 303, 697, 1.8f, new AngleController(12, 17),
									SMALL_BURST, new int[] {
											R.drawable.spaceship_layer6_7,
											R.drawable.spaceship_layer6_7_0 }),
							createBubble(170, 170, 443, 665, R.drawable.bubble3, 1.6f,
									new AngleController(9, 17), SMALL_BURST),
							createSpaceship(209, 209, 657, 645, 1.9f, new AngleController(15, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_6,
											R.drawable.spaceship_layer6_6_0 }),
							createBubble(164, 164, 906, 668, R.drawable.bubble3, 1.7f,
									new AngleController(9, 17), LARGE_BURST),
							createSpaceship(112, 112, 112, 824, 1.6f, new AngleController(12, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_7,
											R.drawable.spaceship_layer6_7_0 }),
							createSpaceship(133, 133, 361, 853, 1.8f, new AngleController(11, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_8,
											R.drawable.spaceship_layer6_8_0 }),
							createSpaceship(164, 164, 586, 888, 2.0f, new AngleController(10, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_7,
											R.drawable.spaceship_layer6_7_0 }),
							createSpaceship(142, 142, 877, 829, 1.9f, new AngleController(14, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_8,
											R.drawable.spaceship_layer6_8_0 }),
							createSpaceship(184, 184, 236, 988, 1.6f, new AngleController(12, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_6,
											R.drawable.spaceship_layer6_6_0 }),
							createSpaceship(209, 209, 503, 965, 1.9f, new AngleController(15, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_6,
											R.drawable.spaceship_layer6_6_0 }),
							createSpaceship(152, 152, 832, 994, 1.7f, new AngleController(12, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_7,
											R.drawable.spaceship_layer6_7_0 }),
							createBubble(135, 135, 220, 872, R.drawable.bubble3, 1.7f,
									new AngleController(12, 17), LARGE_BURST),
							createSpaceship(164, 164, 606, 1118, 1.7f, new AngleController(12, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_8,
											R.drawable.spaceship_layer6_8_0 }),
							createSpaceship(193, 193, 351, 1123, 1.7f, new AngleController(14, 17),
									LARGE_BURST, new int[] {
											R.drawable.spaceship_layer6_7,
											R.drawable.spaceship_layer6_7_0 }) };
		}

		/**
		 * Same as SpaceshipPuzzle.createBubble; burstKind picks a small or large burst.
		 */
		private BubbleSprite createBubble(int bw, int bh, int x, int y, int resId, float mult,
										  AngleController angleController, final int burstKind) {
			float speed = 2 * mult;
			int height = DisplayUtils.scaleIntY(bh);
			int width = DisplayUtils.proportionalSize(height, bh, bw);
			int[] backFrames = new int[] { resId };
			int[] order = new int[] { 0 };
			final BubbleBurstView burstView = new BubbleBurstLeft(requireContext(), burstKind);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP
					| Gravity.START);
			final BubbleSprite sprite = new BubbleSprite(requireContext(), BUBBLE_SPRITE);
			sprite.setLayoutParams(params);
			sprite.setX(DisplayUtils.roundScaleX(x));
			sprite.setY(DisplayUtils.roundScaleY(y));
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(backFrames);
			models.setFrameOrder(order);
			models.setFlipped(false);
			models.setPaused(true);
			models.setDelay(0);
			models.setSpeedAndDirection(speed, 90.0);
			models.tag.set(NO_DIRECTION);
			sprite.setModels(models);
			sprite.addListener(this);
			sprite.setTopLimit(-height);
			sprite.setAngleController(angleController);
			sprite.loadModelsInBackground(this);
			sprite.setBurstView(burstView);
			sprite.setTapListener(new RectTapListener() {
				@Override
				public void onTapRect(View view, Rect rect) {
					if (getActivity() != null) {
						AnimatedSprite models = sprite.getCurrentModel();
						models.setPaused(false);
						sprite.setTappable(false);
						models.tag.set(MOVING_RIGHT);
						BubbleBurstView burstView = sprite.getBurstView();
						sprite.setAlpha(0.0f);
						if (null != burstView) {
							burstView.placeAt(rect);
							DisplayUtils.playSound(soundPool, soundIds.get(R.raw.space_bubble_pop_3));
						}
					}
				}
			});
			burstView.loadModelsInBackground(this);
			container.addView(sprite);
			container.addView(burstView);
			return sprite;
		}

		/**
		 * Same as SpaceshipPuzzle.createSpaceship: first tap launches the exit spin, later taps
		 * toggle its direction.
		 */
		private BubbleSprite createSpaceship(int spw, int sph, int x, int y, float mult, AngleController angleController,
											 final int burstKind, int[] backFrames) {
			float speed = 2 * mult;
			final BubbleBurstLeft burstView = new BubbleBurstLeft(requireContext(), burstKind);
			int[] order = new int[] { 0 };
			int[] orderForEffect = new int[] { 1 };
			int height = DisplayUtils.scaleIntY(sph);
			int width = DisplayUtils.proportionalSize(height, sph, spw);
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			final BubbleSprite sprite = new BubbleSprite(requireContext(), SPACESHIP_SPRITE);
			sprite.setLayoutParams(params);
			sprite.setX(DisplayUtils.roundScaleX(x));
			sprite.setY(DisplayUtils.roundScaleY(y));
			AnimatedSprite models = new AnimatedSprite();
			models.setFrames(backFrames);
			models.setFrameOrder(order);
			models.setFlipped(false);
			models.setPaused(true);
			models.setDelay(0);
			models.setSpeedAndDirection(speed, 90.0);
			models.tag.set(NO_DIRECTION);

			sprite.setModels(models);
			sprite.addListener(this);
			sprite.setTopLimit(-height);
			sprite.setBottomLimit(DisplayUtils.screenHeight);
			sprite.setEffectFrameOrder(orderForEffect);
			sprite.setEffectDelay(1);
			sprite.setAngleController(angleController);
			sprite.setRotationSpin(new RotationSpin(25));
			sprite.loadModelsInBackground(this);
			sprite.setBurstView(burstView);
			sprite.setTapListener(new RectTapListener() {
				@Override
				public void onTapRect(View view, Rect rect) {
					if (getActivity() != null) {
						AnimatedSprite models = sprite.getCurrentModel();
						int tag = models.tag.get();
						spinUp = !spinUp;
						DisplayUtils.playSound(soundPool, soundIds.get(R.raw.space_spin_1));
						if (tag == SPIN_UP) {
							models.tag.set(SPIN_DOWN);
						} else if (tag == SPIN_DOWN) {
							models.tag.set(SPIN_UP);
						} else {
							models.setFlipped(false);
							models.setPaused(false);
							sprite.flyAway(rect);
							BubbleBurstView burstView = sprite.getBurstView();
							if (null != burstView) {
								burstView.placeAt(rect);
								DisplayUtils.playSound(soundPool,
										soundIds.get(R.raw.space_bubble_pop_3));
							}
							view.bringToFront();
						}
					}
				}
			});
			burstView.loadModelsInBackground(this);
			container.addView(sprite);
			container.addView(burstView);
			return sprite;
		}

		/**
		 * Same as SpaceshipPuzzle.setupMusic but with the resource passed in.
		 */
		private void setupMusic(int resId) {
			float vol = DisplayUtils.getSoundVolume(resId);
			music = MediaPlayer.create(requireContext(), resId);
			music.setVolume(vol, vol);
			music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (getActivity() != null) {
						musicPlaying.set(false);
					}
				}
			});
			musicPlaying = new AtomicBoolean(false);
		}

		private void loadSounds(int... soundRes) {
			Set<Integer> tmp = new HashSet<Integer>();
			for (int i : soundRes) {
				tmp.add(i);
			}
			soundIds = new SparseIntArray();
			soundPool = DisplayUtils.createSoundPool(tmp.size());
			for (int k : tmp) {
				soundIds.put(k, soundPool.load(requireContext(), k, 1));
			}
		}

		@Override
		public void onGameEnd(GameVisitor visitor) {
			if (null != soundPool) {
				soundPool.release();
				soundPool = null;
			}
			if (null != music) {
				music.reset();
				music.release();
				music = null;
			}
		}

		@Override
		public void onRestarted(GameVisitor visitor) {
		}

		/**
		 * Only sprites[0]'s tick advances both timers.
		 */
		@Override
		public void onTicked(GameVisitor visitor) {
			if (visitor == sprites[0]) {
				launchTimer.tick();
				finishTimer.tick();
			}
		}

		@Override
		public void onPaused(GameVisitor visitor) {
			soundPool.autoPause();
			if (musicPlaying.get()) {
				music.pause();
			}
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		@Override
		public void release() {
			if (null != overlay) {
				DisplayUtils.setLayerType(View.LAYER_TYPE_NONE, overlay);
				overlay = null;
			}
			if (null != soundIds) {
				soundIds.clear();
				soundIds = null;
			}
			finishTimer = null;
			touchView = null;
			sprites = null;
			container = null;
		}

		/**
		 * Placed pieces become tappable again once the overlay's fade out reaches alpha 0.
		 */
		@Override
		public void onStepFinished(GameVisitor visitor, int slot, AnimationType forPart) {
			if (getActivity() != null) {
				if ((null != overlay) && (visitor == overlay)
						&& (forPart == AnimationType.ALPHA) && (overlay.getAlpha() == 0.0f)) {
					setPlacedItemsTouchable(true);
				}
			}
		}

		@Override
		public void onResumed(GameVisitor visitor) {
			soundPool.autoResume();
			if (musicPlaying.get()) {
				music.start();
			}
		}

		/**
		 * Readies overlay, touch view and sprites as in SpaceshipPuzzle; in the success variant
		 * both timers start from the completion callback of the short success sound, so the count
		 * begins only after it ends.
		 */
		@Override
		public void enter() {
			setupOverlay();
			rootLayout.addView(container);
			container.addView(touchView);
			touchDispatcher.addTouchView(touchView, true);
			playerEvents.onReady(overlay);
			for (BubbleSprite bubbleSprite : sprites) {
				AnimatedSprite models = bubbleSprite.getCurrentModel();
				models.setPaused(false);
				models.setFlipped(false);
				bubbleSprite.setAlpha(0.0f);
				playerEvents.onReady(bubbleSprite);
				playerEvents.onReady(bubbleSprite.getBurstView());
			}
			if (successVariant) {
				soundPlayer.playWithListener(requireContext(), R.raw.bird_success_3_short, new SoundPlayerThread.CompletionListener() {
					@Override
					public void onComplete() {
						finishTimer.start();
						launchTimer.start();
					}
				});

			} else {
				finishTimer.start();
				launchTimer.start();
			}

		}

		@Override
		public void onUpdated(GameVisitor visitor) {
		}
	}

	/**
	 * Turns touches on a full-stage view into taps on sprites by hit testing their current
	 * rectangles; the weak reference does not keep the sprite array alive.
	 */
	private class HitTestTouchListener implements View.OnTouchListener {

		private WeakReference<BubbleSprite[]> spritesRef;

		HitTestTouchListener(BubbleSprite[] sprites) {
			spritesRef = new WeakReference<BubbleSprite[]>(sprites);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts on the first finger's ACTION_DOWN and on later fingers' ACTION_POINTER_DOWN;
			// moves and ups return false.
			int maskedAction = event.getActionMasked();
			if (((spritesRef != null) && (MotionEvent.ACTION_DOWN == maskedAction))
					|| (MotionEvent.ACTION_POINTER_DOWN == maskedAction)) {
				BubbleSprite[] sprites = spritesRef.get();
				if (null != sprites) {
					// getActionIndex picks the pointer that just went down, so a second finger is
					// tested at its own position.
					int index = event.getActionIndex();
					int x = (int) event.getX(index);
					int y = (int) event.getY(index);
					Rect rect = new Rect();
					// Later sprites lie above earlier ones in the container, so walking from the
					// end hits the topmost sprite first.
					for (int i = sprites.length - 1; i >= 0; i--) { // the order is reversed
						BubbleSprite sprite = sprites[i];
						if (sprite.isTappable()) {
							int rx = (int) sprite.getX();
							int ry = (int) sprite.getY();
							// getX and getY include translation, so the rectangle follows a sprite
							// that has moved; one Rect is reused for every sprite.
							rect.set(rx, ry, rx + sprite.getWidth(), ry + sprite.getHeight());
							if (rect.contains(x, y)) {
								sprite.notifyTap(rect);
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Balloon celebration: eleven balloons drifting up with the drift and limit branch, a
	 * darkening overlay, an optional star and music; popping a balloon shows a right-offset burst
	 * and plays the pop sound, the only sound loaded.
	 */
	private class BalloonPuzzle extends PuzzleStage {

		private BubbleSprite[] sprites;
		private FrameTimer finishTimer;
		private final float maxAlpha;
		private ImageView touchView;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private FrameLayout container;
		private MediaPlayer music;
		private GameImageViewInterpolated overlay;
		private AtomicBoolean musicPlaying;
		private final FrameTimer launchTimer;
		private final boolean successVariant;
		private final HitTestTouchListener touchListener;

		BalloonPuzzle(FrameLayout container, GameImageViewInterpolated star, float maxAlpha,
					  int musicResId, boolean listenerDelayed) {
			super();
			successVariant = listenerDelayed;
			// Same offsets as SpaceshipSuccessPuzzle: 10 or LAUNCH_STATE_OFFSET_MS for launch,
			// plus FINISH_STATE_OFFSET_MS for finish.
			int offset = (listenerDelayed) ? 10 : LAUNCH_STATE_OFFSET_MS;
			setupMusic(musicResId);
			this.maxAlpha = maxAlpha;
			this.container = container;
			touchView = new ImageView(requireContext());
			touchView.setBackgroundResource(0);
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
			touchView.setLayoutParams(params);
			if (null != star) {
				container.addView(star);
				playerEvents.onReady(star);
			}
			createSprites();
			touchListener = new HitTestTouchListener(sprites);
			touchView.setOnTouchListener(touchListener);
			loadSounds(R.raw.space_bubble_pop_3);
			// Fades the overlay out and reveals the back button when the activity is present; the
			// star's fade out sits outside that check.
			finishTimer = new FrameTimer() {
				@Override
				public void fire() {
					if ((getActivity() != null) && (null != overlay)) {
						AnimatedSprite models = overlay.getCurrentModel();
						models.setStopped(false);
						models.restart();
						models.setTranslate(overlay.getAlpha(), 0.0f);
						models.setLengthMs(FADE_IN_OUT_MS);
						models.setStopped(true);
						fadeInTapArea();
					}
					if (null != star) {
						star.addListener(new GameStateListener.GameStateAdapter() {
							@Override
							public void onUpdated(GameVisitor visitor) {
							}

							@Override
							public void onStepFinished(GameVisitor visitor, int slot,
													AnimationType forPart) {
								super.onStepFinished(visitor, slot, forPart);
								if (forPart == AnimationType.ALPHA) {
									star.getCurrentModel().setFlipped(false);
								}
							}

							@Override
							public void onTicked(GameVisitor visitor) {
							}
						});
						star.restartModels();
						AnimatedSprite models = star.getCurrentModel();
						models.setStopped(false);
						models.setFrameCount(0);
						models.setTranslate(star.getAlpha(), 0.0f);
						models.setLengthMs(FADE_IN_OUT_MS);
						models.setStopped(true);
					}
				}
			};
			finishTimer.setThreshold(offset + FINISH_STATE_OFFSET_MS);
			// Starts music and sets every balloon moving with paused and flipped true, posting
			// each alpha change to the handler.
			launchTimer = new FrameTimer() {
				@Override
				public void fire() {
					if (getActivity() != null) {
						if (null != sprites) {
							music.start();
							musicPlaying.set(true);
							if (null != star) {
								star.getCurrentModel().setFlipped(true);
								star.getCurrentModel().setStopped(true);
							}
							if (null != overlay) {
								overlay.getCurrentModel().setStopped(true);
							}
							for (final BubbleSprite sprite : sprites) {
								AnimatedSprite models = sprite.getCurrentModel();
								models.setPaused(true);
								models.setFlipped(true);
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											sprite.setAlpha(1.0f);
										}
									}
								});
							}
						}
					}
				}
			};
			launchTimer.setThreshold(offset);
		}

		private void setupOverlay() {
			AnimatedSprite models = new AnimatedSprite();
			models.setTranslate(0.0f, maxAlpha);
			models.setLengthMs(FADE_IN_OUT_MS);
			models.setFrameCount(400);
			models.setStopped(false);
			overlay = new GameImageViewInterpolated(requireContext());
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP
							| Gravity.START);
			overlay.setLayoutParams(params);
			overlay.setModels(models);
			overlay.addListener(this);
			overlay.setAlpha(0.0f);
			overlay.setBackgroundColor(Color.BLACK);
			container.addView(overlay, 0);
			DisplayUtils.setLayerType(View.LAYER_TYPE_HARDWARE, overlay);
		}

		/**
		 * The AngleController offsets vary from 0 to 15; the balloon with (12, 0) swings to 90
		 * both ways and so keeps a straight course.
		 */
		private void createSprites() {
			sprites =
					new BubbleSprite[] {
							createBalloon(223, 591, 236, 1164, R.drawable.balloon_red, 2.1f,
									new AngleController(14, 3), LARGE_BURST),
							createBalloon(186, 492, 95, 583, R.drawable.balloon_blue, 2.5f,
									new AngleController(19, 11), SMALL_BURST),
							createBalloon(159, 422, 328, 591, R.drawable.balloon_orange, 1.8f,
									new AngleController(10, 15), SMALL_BURST),
							createBalloon(220, 584, 558, 573, R.drawable.balloon_pink, 1.7f,
									new AngleController(15, 15), LARGE_BURST),
							createBalloon(199, 527, 488, 1190, R.drawable.balloon_blue, 1.8f,
									new AngleController(9, 4), LARGE_BURST),
							createBalloon(199, 527, 68, 816, R.drawable.balloon_orange, 1.8f,
									new AngleController(12, 4), LARGE_BURST),
							createBalloon(199, 527, 248, 756, R.drawable.balloon_red, 1.6f,
									new AngleController(11, 15), LARGE_BURST),
							createBalloon(199, 527, 556, 796, R.drawable.balloon_pink, 1.8f,
									new AngleController(10, 13), LARGE_BURST),
							createBalloon(199, 527, 842, 576, R.drawable.balloon_blue, 1.7f,
									new AngleController(14, 12), LARGE_BURST),
							createBalloon(199, 527, 448, 960, R.drawable.balloon_orange, 2.4f,
									new AngleController(12, 0), LARGE_BURST),
							createBalloon(199, 527, 668, 956, R.drawable.balloon_pink, 1.7f,
									new AngleController(15, 14), LARGE_BURST) };
		}

		/**
		 * Speed is 2.5 * mult, so 2.1 gives 5.25. Unlike bubbles and spaceships the model is
		 * marked ready, starts with paused false and uses 12 frames per image. A tap stops the
		 * balloon, tags it MOVING_RIGHT, hides it and shows a BubbleBurstRight burst.
		 */
		private BubbleSprite createBalloon(int spw, int sph, int x, int y, int resId, float mult,
										   AngleController angleController, final int burstKind) {
			float speed = 2.5f * mult;
			int height = DisplayUtils.scaleIntY(sph);
			int width = DisplayUtils.proportionalSize(height, sph, spw);
			int[] frames = new int[] { resId };
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP
					| Gravity.START);
			int[] order = new int[] { 0 };
			final BubbleBurstRight burstView = new BubbleBurstRight(requireContext(), burstKind);
			final BubbleSprite sprite = new BubbleSprite(requireContext(), BALLOON_SPRITE);
			sprite.setLayoutParams(params);
			sprite.setX(DisplayUtils.roundScaleX(x));
			sprite.setY(DisplayUtils.roundScaleY(y));
			AnimatedSprite models = new AnimatedSprite();
			models.setReady(true);
			models.setFrames(frames);
			models.setFrameOrder(order);
			models.setFlipped(false);
			models.setPaused(false);
			models.setDurationFrames(12);
			models.setDelay(0);
			models.setSpeedAndDirection(speed, 90.0);
			models.tag.set(NO_DIRECTION);
			sprite.setModels(models);
			sprite.addListener(this);
			sprite.setTopLimit(-height);
			sprite.setAngleController(angleController);
			sprite.loadModelsInBackground(this);
			sprite.setBurstView(burstView);
			sprite.setTapListener(new RectTapListener() {
				@Override
				public void onTapRect(View view, Rect rect) {
					if (getActivity() != null) {
						AnimatedSprite models = sprite.getCurrentModel();
						models.setPaused(false);
						sprite.setTappable(false);
						models.tag.set(MOVING_RIGHT);
						BubbleBurstView burstView = sprite.getBurstView();
						sprite.setAlpha(0.0f);
						if (null != burstView) {
							burstView.placeAt(rect);
							DisplayUtils.playSound(soundPool,
									soundIds.get(R.raw.space_bubble_pop_3));
						}
					}
				}
			});
			burstView.loadModelsInBackground(this);
			container.addView(sprite);
			container.addView(burstView);
			return sprite;
		}

		private void setupMusic(int resId) {
			float vol = DisplayUtils.getSoundVolume(resId);
			music = MediaPlayer.create(requireContext(), resId);
			music.setVolume(vol, vol);
			music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (getActivity() != null) {
						musicPlaying.set(false);
					}
				}
			});
			musicPlaying = new AtomicBoolean(false);
		}

		private void loadSounds(int... soundRes) {
			Set<Integer> tmp = new HashSet<Integer>();
			for (int i : soundRes) {
				tmp.add(i);
			}
			soundIds = new SparseIntArray();
			soundPool = DisplayUtils.createSoundPool(tmp.size());
			for (int k : tmp) {
				soundIds.put(k, soundPool.load(requireContext(), k, 1));
			}
		}

		@Override
		public void onGameEnd(GameVisitor visitor) {
			if (null != soundPool) {
				soundPool.release();
				soundPool = null;
			}
			if (null != music) {
				music.reset();
				music.release();
				music = null;
			}
		}

		@Override
		public void onRestarted(GameVisitor visitor) {
		}

		/**
		 * Only sprites[0]'s tick counts; here finishTimer is advanced before launchTimer.
		 */
		@Override
		public void onTicked(GameVisitor visitor) {
			if (visitor == sprites[0]) {
				finishTimer.tick();
				launchTimer.tick();
			}
		}

		@Override
		public void onPaused(GameVisitor visitor) {
			soundPool.autoPause();
			if (musicPlaying.get()) {
				music.pause();
			}
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		@Override
		public void release() {
			if (null != overlay) {
				DisplayUtils.setLayerType(View.LAYER_TYPE_NONE, overlay);
				overlay = null;
			}
			if (null != soundIds) {
				soundIds.clear();
				soundIds = null;
			}
			finishTimer = null;
			touchView = null;
			sprites = null;
			container = null;
		}

		@Override
		public void onStepFinished(GameVisitor visitor, int slot, AnimationType forPart) {
			if (getActivity() != null) {
				if ((null != overlay) && (visitor == overlay)
						&& (forPart == AnimationType.ALPHA) && (overlay.getAlpha() == 0.0f)) {
					setPlacedItemsTouchable(true);
				}
			}
		}

		@Override
		public void onResumed(GameVisitor visitor) {
			soundPool.autoResume();
			if (musicPlaying.get()) {
				music.start();
			}
		}

		/**
		 * Unlike the spaceship stages, the balloons' models keep the paused and flipped values set
		 * in createBalloon; only alpha is reset before each is registered.
		 */
		@Override
		public void enter() {
			setupOverlay();
			rootLayout.addView(container);
			container.addView(touchView);
			playerEvents.onReady(overlay);
			touchDispatcher.addTouchView(touchView, true);
			for (BubbleSprite sprite : sprites) {
				sprite.setAlpha(0.0f);
				playerEvents.onReady(sprite);
				playerEvents.onReady(sprite.getBurstView());
			}
			if (successVariant) {
				soundPlayer.playWithListener(requireContext(), R.raw.bird_success_3_short, new SoundPlayerThread.CompletionListener() {
					@Override
					public void onComplete() {
						finishTimer.start();
						launchTimer.start();
					}
				});

			} else {
				finishTimer.start();
				launchTimer.start();
			}

		}

		@Override
		public void onUpdated(GameVisitor visitor) {
		}
	}

	/**
	 * Clapping star: frameOrder has 29 entries indexing the 9 frames (0 to 8), with 200 passed to
	 * setDurationMs.
	 */
	private class StarClappingPuzzle extends StarPuzzleBase {

		StarClappingPuzzle(FrameLayout container) {
			super(container);
		}

		@Override
		public int[] frameOrder() {
			return new int[] { 0, 1, 1, 2, 3, 2, 3, 4, 5, 4, 3, 2, 6, 2, 3, 7, 3, 2, 3, 2, 1, 8, 8,
					1, 1, 0, 0, 0, 0 };
		}

		@Override
		public int frameDelay() {
			return 200;
		}

		@Override
		public int[] frameIds() {
			return new int[] { R.drawable.star_clapping_1_960x640,
					R.drawable.star_clapping_2_960x640, R.drawable.star_clapping_3_960x640,
					R.drawable.star_clapping_4_960x640, R.drawable.star_clapping_5_960x640,
					R.drawable.star_clapping_6_960x640, R.drawable.star_clapping_7_960x640,
					R.drawable.star_clapping_8_960x640, R.drawable.star_clapping_9_960x640 };
		}

		@Override
		public int musicResId() {
			return R.raw.sucess3_shortsound;
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		@Override
		public void release() {

		}

	}

	/**
	 * Dancing star: 20 order entries over 10 frames, each from index 1 on shown twice, with the
	 * last frame held for a third step.
	 */
	private class StarDancingPuzzle extends StarPuzzleBase {

		StarDancingPuzzle(FrameLayout container) {
			super(container);
		}

		@Override
		public int[] frameOrder() {
			return new int[] { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9 };
		}

		@Override
		public int frameDelay() {
			return 200;
		}

		@Override
		public int[] frameIds() {
			return new int[] { R.drawable.star_dancing_1_960x640, R.drawable.star_dancing_2_960x640,
					R.drawable.star_dancing_3_960x640, R.drawable.star_dancing_4_960x640,
					R.drawable.star_dancing_5_960x640, R.drawable.star_dancing_6_960x640,
					R.drawable.star_dancing_7_960x640, R.drawable.star_dancing_8_960x640,
					R.drawable.star_dancing_9_960x640, R.drawable.star_dancing_10_960x640 };
		}

		@Override
		public int musicResId() {
			return R.raw.sucess2_shortsound;
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		@Override
		public void release() {

		}

	}

	/**
	 * Jumping star: 21 order entries over 9 frames (0 to 8), 195 per frame, ending on frame 6 four
	 * times.
	 */
	private class StarJumpingPuzzle extends StarPuzzleBase {

		StarJumpingPuzzle(FrameLayout container) {
			super(container);
		}

		@Override
		public int[] frameOrder() {
			return new int[] { 0, 0, 1, 2, 3, 4, 1, 5, 1, 6, 4, 1, 7, 1, 8, 4, 4, 6, 6, 6, 6 };
		}

		@Override
		public int frameDelay() {
			return 195;
		}

		@Override
		public int[] frameIds() {
			return new int[] { R.drawable.star_jumping_1_960x640,
					R.drawable.star_jumping_2_960x640, R.drawable.star_jumping_3_960x640,
					R.drawable.star_jumping_4_960x640, R.drawable.star_jumping_5_960x640,
					R.drawable.star_jumping_6_960x640, R.drawable.star_jumping_7_960x640,
					R.drawable.star_jumping_8_960x640, R.drawable.star_jumping_9_960x640 };
		}

		@Override
		public int musicResId() {
			return R.raw.sucess4_shortsound;
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		@Override
		public void release() {

		}

	}

	/**
	 * Rotating star: 36 order entries over 15 frames (0 to 14), running frames 0 to 12 twice and
	 * then 13 and 14, 170 per frame; createStage also uses this stage as its default.
	 */
	private class StarRotatingPuzzle extends StarPuzzleBase {

		StarRotatingPuzzle(FrameLayout container) {
			super(container);
		}

		@Override
		public int[] frameOrder() {
			return new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 0, 1, 2, 3, 4, 5, 6, 7,
					8, 9, 10, 11, 12, 13, 13, 14, 14, 0, 0, 0, 0, 0 };
		}

		@Override
		public int frameDelay() {
			return 170;
		}

		@Override
		public int[] frameIds() {
			return new int[] { R.drawable.star_rotating_1_960x640,
					R.drawable.star_rotating_2_960x640, R.drawable.star_rotating_3_960x640,
					R.drawable.star_rotating_4_960x640, R.drawable.star_rotating_5_960x640,
					R.drawable.star_rotating_6_960x640, R.drawable.star_rotating_7_960x640,
					R.drawable.star_rotating_8_960x640, R.drawable.star_rotating_9_960x640,
					R.drawable.star_rotating_10_960x640, R.drawable.star_rotating_11_960x640,
					R.drawable.star_rotating_12_960x640, R.drawable.star_rotating_13_960x640,
					R.drawable.star_rotating_14_960x640, R.drawable.star_rotating_15_960x640 };
		}

		@Override
		public int musicResId() {
			return R.raw.music_success2a;
		}

		@Override
		public void onToggle(boolean toggled) {

		}

		@Override
		public void release() {

		}

	}

	/**
	 * Accumulates a spin angle for a spaceship after its exit tap; BubbleSprite.applyRotation
	 * copies it to the view.
	 */
	private class RotationSpin {

		/**
		 * Read by applyRotation on each update; it starts from the view's rotation at the first
		 * spin tick.
		 */
		float rotation;
		float baseRotation;
		private int step;
		private boolean enabled;
		private boolean firstFrame;

		RotationSpin(int step) {
			this.step = step;
			enabled = true;
			firstFrame = true;
		}

		/**
		 * Acts only while enabled, paused is true and the tag is SPIN_UP or SPIN_DOWN. The first
		 * such tick takes the view's rotation as the start; each tick then adds step and sets the
		 * heading to 220 for SPIN_UP or 320 for SPIN_DOWN. With step 25 from rotation 0 the angle
		 * runs 25, 50, 75 and so on.
		 */
		void apply(View view, AnimatedSprite animatedSprite) {
			if (enabled && animatedSprite.isPaused()) {
				int tag = animatedSprite.tag.get();
				if ((SPIN_UP == tag) || (SPIN_DOWN == tag)) {
					if (firstFrame) {
						rotation = baseRotation = view.getRotation();
						firstFrame = false;
					}
					rotation += step;
					animatedSprite.setDirection((SPIN_UP == tag) ? 220.0 : 320.0);
				}
			}
		}
	}

	// animation tag states of a floating sprite
	private static final int NO_DIRECTION = 100;
	/**
	 * MOVING_RIGHT marks a popped bubble or balloon; SPEED_UP_LEFT and SPEED_UP_RIGHT are the two
	 * AngleController swings; SPIN_UP and SPIN_DOWN are a spaceship's exit spin.
	 */
	private static final int MOVING_RIGHT = 101;
	private static final int SPEED_UP_LEFT = 102;
	private static final int SPEED_UP_RIGHT = 103;
	private static final int SPIN_UP = 104;
	private static final int SPIN_DOWN = 105;

	/**
	 * Sprite kinds for BubbleSprite; only BALLOON_SPRITE has its own case, spaceships and bubbles
	 * share the default branch.
	 */
	private static final int BALLOON_SPRITE = 0;
	private static final int SPACESHIP_SPRITE = 2;
	private static final int BUBBLE_SPRITE = 3;

	/**
	 * Burst sizes: SMALL_BURST selects the 168-unit frames and LARGE_BURST the 336-unit frames.
	 */
	private static final int SMALL_BURST = 0;
	private static final int LARGE_BURST = 1;

	/**
	 * FrameTimer thresholds of the floating stages: launch first, then finish; the variants with a
	 * success sound shift both by 10 instead.
	 */
	private static final int LAUNCH_STATE_OFFSET_MS = 200;
	private static final int FINISH_STATE_OFFSET_MS = 7700;

	/**
	 * Frame duration of each burst image.
	 */
	private static final int DURATION_FRAMES = 4;
	/**
	 * Duration of overlay and star fades in the floating stages.
	 */
	private static final int FADE_IN_OUT_MS = 1000;

	/**
	 * Invisible back button at the level's start point; fadeInTapArea shows it and makes it
	 * touchable once a stage has finished.
	 */
	private ImageView hiddenTapArea;
	private ImageView homeButtonImage;
	private ImageView homeButtonBackground;
	private ImageView homeTouchArea;
	private ImageView glassOverlay;

	private FrameLayout rootLayout;
	private JakeDragLayer dragLayer;

	/**
	 * Level data read once in onCreateView; shadow arrays and hole arrays are indexed by piece
	 * number, and the hole, item and sound arrays are looked up with a drop target's id.
	 */
	private Point[] shadowPositions;
	private int[] shadowIds;
	private int[] holeIds;
	private Point[] holePositions;

	private int[] itemIds;
	private Point[] holeSizes;

	private int[] soundIds;

	/**
	 * pieceCount is the number of shadows; correctCount rises on each drop, and equality starts
	 * the completion sound and then the stage.
	 */
	private int pieceCount;
	private int correctCount;

	/**
	 * Indexed by drop target id in onTargetDrop, so drag item i must belong to target i.
	 */
	private List<DragItem> dragItems;
	private List<View> pieceViews;
	/**
	 * Every placed piece, so setPlacedItemsTouchable can switch them together during and after the
	 * stage.
	 */
	private List<View> placedItemViews;
	/**
	 * Created on the first drop; onDestroyView recycles the backgrounds of these views.
	 */
	private List<ImageView> droppedViews;

	private int backButtonIcon;
	private Point startPoint;

	private Point[] itemSizes;

	private PuzzleType puzzleType;
	private PuzzleLevel level;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment; the
	 * posts here move view changes onto that thread.
	 */
	private Handler handler;
	private GlobalTouchController.TouchDispatcher touchDispatcher;
	private DragController dragController;

	private FocusTracker focusTracker;
	private PlayerEventListener playerEvents;
	/**
	 * Celebration built in createStage and entered once all pieces are placed.
	 */
	private PuzzleStage stage;
	private SoundPlayerThread soundPlayer;

	public PuzzleScreen() {
		super();
		handler = new Handler();
	}

	/**
	 * One hole view and one DistanceDropTarget per item, the target rectangle matching the view.
	 * The snap radius is 10% of screen height, for example 108 on a 1080-high screen.
	 */
	private void createDropTargets() {
		pieceViews = new ArrayList<View>();
		int snapRadius = (int) (DisplayUtils.screenHeight * 0.100f);
		int length = itemIds.length;
		List<Integer> uncorrectedPieces = level.getUncorrectedPieces();
		// i is the drop target id. holeIds, holePositions, holeSizes, itemIds, soundIds and
		// the shadow-ordered drag items must list the same pieces in the same order, because
		// onTargetDrop looks each of them up by this id.
		for (int i = 0; i < length; i++) {
			ImageView piece = new ImageView(requireContext());
			int holeId = holeIds[i];
			DisplayUtils.setBackgroundImage(getResources(), piece, holeId);
			Point size = holeSizes[i];
			Point position = holePositions[i];
			int height = DisplayUtils.scaleIntY(size.y);
			int width = DisplayUtils.proportionalSize(height, size.y, size.x);
			int y = DisplayUtils.roundScaleY(position.y);
			int x = DisplayUtils.roundScaleX(position.x);

			// pieces missing from the list get their horizontal position corrected
			if (!uncorrectedPieces.contains(i)) {
				// The correction shifts x left by half of the width gained over the plain X
				// scaling; with width 300, originW 200 and x 100: distance 150, the rounded shift
				// term (int)(50.5) is 50, so x becomes (int)(150 - 50 - 50 + 0.5) = 50.
				int originW = DisplayUtils.scaleIntX(size.x);
				float xMultiplier = (float) width / originW;
				float distanceOld = x;
				float distance = xMultiplier * distanceOld;
				x = (int) (distance - (width - originW) / 2.0f
						- (int) (distance - distanceOld + 0.5f) + 0.5f);
			}

			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			params.setMargins(x, y, 0, 0);
			piece.setLayoutParams(params);
			pieceViews.add(piece);
			dragLayer.addView(piece);
			Rect rect = new Rect(x, y, x + width, y + height);
			DistanceDropTarget dropTarget = new DistanceDropTarget(this, i, rect, snapRadius);
			dragController.addDropTarget(dropTarget);
		}
		// Runs after every hole is added so the glass of PUZZLE_10 lies above them.
		addGlassOverlay();
	}

	/**
	 * Back button image sized 231 design units wide with height from its aspect ratio, placed at
	 * the level's start point. It is registered with false and alpha 0; fadeInTapArea later sets
	 * it touchable and shows it. Releasing it plays the click sound and opens the puzzle menu.
	 */
	private ImageView createTapTarget() {
		hiddenTapArea = new ImageView(requireContext());
		DisplayUtils.setBackground(hiddenTapArea,
				DisplayUtils.getBitmapDrawable(getResources(), backButtonIcon));
		int width = DisplayUtils.scaleIntX(231);
		int height =
				DisplayUtils.calcHeightFromGivenWidth(getResources(), width, backButtonIcon);
		int x = DisplayUtils.roundScaleX(startPoint.x);
		int y = DisplayUtils.roundScaleY(startPoint.y);
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
		params.setMargins(x, y, 0, 0);
		hiddenTapArea.setLayoutParams(params);
		hiddenTapArea.setOnTouchListener(new HighlightTouchListener(false) {
			@Override
			public void onReleased(final View view) {
				soundPlayer.play(requireContext(), R.raw.buttonclick);
				openPuzzleMenu();
			}
		});
		touchDispatcher.addTouchView(hiddenTapArea, false);
		dragLayer.addView(hiddenTapArea);
		hiddenTapArea.setAlpha(0.0f);
		return hiddenTapArea;
	}

	/**
	 * One DragItem per shadow with id equal to its index. Decoding with inJustDecodeBounds reads
	 * only the shadow's size without a bitmap. The view is laid out at the item size, and the
	 * pick-up scale is the larger of shadow/item width and height ratios; a 300-high shadow over a
	 * 200-high item gives 1.5.
	 */
	private void createDragItems() {
		dragItems = new ArrayList<DragItem>();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Resources r = getResources();
		int i = 0;
		for (int shadowId : shadowIds) {
			ImageView item = new ImageView(requireContext());
			DisplayUtils.setBackgroundImage(getResources(), item, shadowId);
			BitmapFactory.decodeResource(r, shadowId, options);
			int height = DisplayUtils.scaleIntY(options.outHeight);
			int width = DisplayUtils.calcWidthFromGivenHeight(getResources(), height, shadowId);
			int itemHeight = DisplayUtils.scaleIntY(itemSizes[i].y);
			int itemWidth = DisplayUtils.calcWidthFromGivenHeight(getResources(), itemHeight, shadowId);
			Point position = shadowPositions[i];
			int x = DisplayUtils.roundScaleX(position.x);
			int y = DisplayUtils.roundScaleY(position.y);

			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(itemWidth, itemHeight, Gravity.TOP | Gravity.START);
			params.setMargins(x, y, 0, 0);
			item.setLayoutParams(params);
			dragLayer.addView(item);
			DragItem dragItem = new DragItem(item, this, i);
			float scaleX = (float) width / itemWidth;
			float scaleY = (float) height / itemHeight;
			float max = Math.max(scaleX, scaleY);
			dragItem.setScale(max, max);
			dragController.addDragItem(dragItem);
			dragItems.add(dragItem);
			i++;
		}

	}

	/**
	 * Home icon at 9% of screen height with its right edge at 96.5% of the width, a larger
	 * background behind it, and an invisible touch area of 12% by 16% of the screen centred on the
	 * icon. A tap darkens the icon with black at 153 of 255 alpha (60%), plays the click sound and
	 * opens the puzzle menu.
	 */
	private void createTopButtons() {
		int height = 0;
		int width = 0;
		int x = 0;
		int y = 0;

		homeButtonImage = new ImageView(requireContext());
		DisplayUtils.setBackgroundImage(getResources(), homeButtonImage,
				level.getDefaultButtonIcon());

		height = (int) (DisplayUtils.screenHeight * 0.090f);
		width = DisplayUtils.calcWidthFromGivenHeight(getResources(), height,
				level.getDefaultButtonIcon());
		float imageWidth = width;
		x = (int) (DisplayUtils.screenWidth * 0.965f - imageWidth);
		y = (int) (DisplayUtils.screenHeight * 0.065f);
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
		params.setMargins(x, y, 0, 0);
		homeButtonImage.setLayoutParams(params);

		double buttonHeight = DisplayUtils.screenHeight * 0.16;
		double buttonWidth = DisplayUtils.screenWidth * 0.12;

		homeButtonBackground = new ImageView(requireContext());
		DisplayUtils.setBackgroundImage(getResources(), homeButtonBackground,
				R.drawable.back_button_background);
		height = (int) (DisplayUtils.screenHeight * 0.115f);
		width = DisplayUtils.calcWidthFromGivenHeight(getResources(), height,
				R.drawable.back_button_background);
		// Uses the icon's width, not its own, to place the background slightly left of the icon.
		x = (int) (DisplayUtils.screenWidth * 0.960f - imageWidth);
		y = (int) (DisplayUtils.screenHeight * 0.055f);
		params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
		params.setMargins(x, y, 0, 0);
		homeButtonBackground.setLayoutParams(params);

		homeTouchArea = new ImageView(requireContext());
		FrameLayout.LayoutParams homeLayoutParams =
				new FrameLayout.LayoutParams((int) buttonWidth, (int) buttonHeight, Gravity.TOP
						| Gravity.START);
		homeTouchArea.setLayoutParams(homeLayoutParams);
		homeTouchArea.setAlpha(0.00f);
		DisplayUtils.centerOnViewMargins(homeTouchArea, homeButtonImage);
		homeTouchArea.setOnTouchListener(new HoldTouchListener() {
			@Override
			public void onClick(View view) {
				homeButtonImage
						.getBackground()
						.setColorFilter(Color.argb(153, 0x00, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
				soundPlayer.play(requireContext(), R.raw.buttonclick);
				openPuzzleMenu();
			}
		});

		dragLayer.addView(homeButtonBackground);
		dragLayer.addView(homeButtonImage);
		dragLayer.addView(homeTouchArea);
		touchDispatcher.addTouchView(homeTouchArea, true);

	}

	/**
	 * Releases the stage once and clears the field so a second call does nothing.
	 */
	private void releaseStage() {
		PuzzleStage current = stage;
		if (null != current) {
			current.release();
			stage = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		focusTracker.handleEvent(hasFocus ? FocusTracker.FocusEvent.onWindowFocusChangedFocused
				: FocusTracker.FocusEvent.onWindowFocusChangedNotFocused);
	}

	/**
	 * A fragment being removed asks for a soft release; otherwise the players only pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		focusTracker.handleEvent(FocusTracker.FocusEvent.pause);
		playerEvents
				.onEvent(
						isRemoving() ? LifecycleEvent.STOP_AND_SOFT_RELEASE
								: LifecycleEvent.PAUSE,
						focusTracker);
	}

	@Override
	public void onAppResume() {
		playerEvents.onEvent(LifecycleEvent.START, focusTracker);
	}

	/**
	 * Order matters: level data is read before any widget; touchDispatcher and dragController
	 * exist before the create methods register views with them; the back button is added to
	 * dragLayer before the holes, pieces and buttons; playerEvents is created before createStage
	 * because stage constructors call onReady on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getParentActivity().setLandscape();
		View root = inflater.inflate(R.layout.activity_whole_puzzle, container, false);
		rootLayout = (FrameLayout) root.findViewById(R.id.containerSuper);
		dragLayer = (JakeDragLayer) root.findViewById(R.id.container);
		focusTracker = new FocusTracker(this);
		puzzleType = loadPuzzleType(savedInstanceState);
		level = puzzleType.getLevel();
		shadowIds = level.getShadowIds();
		shadowPositions = level.getShadowPositions();

		holeIds = level.getHoleIds();
		holePositions = level.getHolePositions();
		itemIds = level.getItemIds();
		holeSizes = level.getHoleSizes();

		soundIds = level.getSoundIds();

		pieceCount = shadowIds.length;
		correctCount = 0;

		backButtonIcon = PuzzleLevel.getBackButtonIcon();
		startPoint = level.getStartPoint();
		itemSizes = level.getItemSizes();
		placedItemViews = new ArrayList<View>();

		applyBackground(level);
		soundPlayer = new SoundPlayerThread();
		soundPlayer.start();

		touchDispatcher = new GlobalTouchController.TouchDispatcher();
		dragController = new DragController(requireContext());
		// With auto drop set, the drag controller drops an item on a target itself, which leads to
		// onTargetDrop.
		dragController.setAutoDrop(true);

		// configure
		dragLayer.setDragController(dragController);
		dragLayer.setNonDragController(touchDispatcher);

		// widgets
		createTapTarget();
		createDropTargets();
		createDragItems();
		createTopButtons();
		playerEvents = PlayerFactory.create(this, requireContext());
		createStage();
		return root;
	}
	/**
	 * Maps each puzzle type to a stage with its star backdrop, overlay darkness and music; types
	 * not listed get StarRotatingPuzzle. The star stages build their own views and ignore
	 * stageContainer's size otherwise.
	 */
	private void createStage() {
		FrameLayout stageContainer = new FrameLayout(requireContext());
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		stageContainer.setLayoutParams(params);
		switch (puzzleType) {
			case PUZZLE_1:
				stage = new BalloonPuzzle(stageContainer, createLargeStars(requireContext()), 0.48f,
						R.raw.sucess_heavy_long_shortsound, false);
				break;
			case PUZZLE_2:
				stage = new SpaceshipSuccessPuzzle(stageContainer,
						createMediumStars(requireContext()), 0.36f,
						R.raw.music_sucess_new_real1_shortsound, true);
				break;
			case PUZZLE_3:
				stage = new StarClappingPuzzle(stageContainer);
				break;
			case PUZZLE_4:
				stage = new SpaceshipPuzzle(stageContainer, createSmallStars(requireContext()), 0.5f);
				break;
			case PUZZLE_5:
				stage = new StarRotatingPuzzle(stageContainer);
				break;
			case PUZZLE_6:
				stage = new BalloonPuzzle(stageContainer, createSmallStars(requireContext()), 0.48f,
						R.raw.sucess_heavy_long_shortsound, false);
				break;
			case PUZZLE_7:
				stage = new StarJumpingPuzzle(stageContainer);
				break;
			case PUZZLE_8:
				stage = new SpaceshipPuzzle(stageContainer, createLargeStars(requireContext()), 0.48f);
				break;
			case PUZZLE_9:
				stage = new BalloonPuzzle(stageContainer, createMediumStars(requireContext()), 0.48f,
						R.raw.music_sucess_new_real1_shortsound, true);
				break;
			case PUZZLE_10:
				stage = new StarDancingPuzzle(stageContainer);
				break;

			case PUZZLE_11:
				stage = new SpaceshipPuzzle(stageContainer, createMediumStars(requireContext()), 0.48f);
				break;
			case PUZZLE_12:
				stage = new BalloonPuzzle(stageContainer, createLargeStars(requireContext()), 0.48f,
						R.raw.sucess_heavy_long_shortsound, false);
				break;

			case PUZZLE_13:
				stage = new StarJumpingPuzzle(stageContainer);
				break;
			case PUZZLE_14:
				stage = new SpaceshipSuccessPuzzle(stageContainer,
						createLargeStars(requireContext()), 0.48f,
						R.raw.sucess_heavy_long_shortsound, false);
				break;
			case PUZZLE_15:
				stage = new StarRotatingPuzzle(stageContainer);
				break;
			case PUZZLE_16:
				stage = new BalloonPuzzle(stageContainer, createMediumStars(requireContext()), 0.48f,
						R.raw.music_sucess_new_real1_shortsound, true);
				break;
			case PUZZLE_17:
				stage = new StarJumpingPuzzle(stageContainer);
				break;
			default:
				stage = new StarRotatingPuzzle(stageContainer);
				break;
		}
	}

	/**
	 * A saved state without the key leaves rawType null and gives PUZZLE_1 without consulting
	 * getArguments().
	 */
	private PuzzleType loadPuzzleType(Bundle savedInstanceState) {
		// Lookup order is the value already held, then saved state, then the bundle from getArguments(), then
		// PUZZLE_1. valueOf throws IllegalArgumentException for a name that is no PuzzleType
		// constant.
		if (puzzleType != null) {
			return puzzleType;
		}
		String rawType = null;
		if (null != savedInstanceState) {
			rawType = savedInstanceState.getString(PuzzleType.getBundleKey());
		} else {
			Bundle args = getArguments();
			if (null != args) {
				rawType = args.getString(PuzzleType.getBundleKey());
			}
		}
		return (rawType != null)
				? PuzzleType.valueOf(rawType)
				: PuzzleType.PUZZLE_1;
	}

	/**
	 * PlayerControl callbacks that this fragment does not use.
	 */
	@Override
	public void onTick() {
		// no-op
	}

	@Override
	public void addListener(PlayerEventListener listener) {
		// no-op
	}

	@Override
	public void removeListener(PlayerEventListener listener) {
		// no-op
	}

	@Override
	public void onUpdate(double fraction) {
		// no-op
	}

	@Override
	public void onTargetExit(DragItem dragItem, DistanceDropTarget distanceDropTarget) {
	}

	/**
	 * Disables the home touch area and the placed pieces, fades the buttons out and starts the
	 * stage; the stage re-enables the placed pieces when its overlay has faded out.
	 */
	protected void onPuzzleCompleted() {
		touchDispatcher.setTouchable(homeTouchArea, false);
		setPlacedItemsTouchable(false);
		fadeOutButtons();
		stage.enter();
	}

	/**
	 * targetId indexes the hole views, item images and sounds. The hole is hidden and the finished
	 * piece image is centred on it and inserted after it in dragLayer; tapping the piece later
	 * replays its sound. Target and drag item are removed so the piece cannot be dropped again. On
	 * the last drop, for example the fifth of five, the sound is played with a completion listener
	 * that posts onPuzzleCompleted to the handler.
	 */
	@Override
	public void onTargetDrop(DragItem dragItem, DistanceDropTarget distanceDropTarget) {
		correctCount++;
		final int soundId = soundIds[distanceDropTarget.targetId];
		View v = pieceViews.get(distanceDropTarget.targetId);
		v.setVisibility(View.GONE);
		ImageView placedItem = new ImageView(requireContext());
		DisplayUtils.setBackgroundImageFitted(getResources(), placedItem,
				itemIds[distanceDropTarget.targetId]);
		DisplayUtils.centerOnViewMargins(placedItem, v);
		DisplayUtils.addViewAfter(placedItem, v, dragLayer);
		if (null == droppedViews) {
			droppedViews = new ArrayList<ImageView>();
		}
		droppedViews.add(placedItem);
		placedItem.setOnTouchListener(new TapListener() {

			@Override
			public void onTap(View view, float x, float y) {
				if (getActivity() != null) {
					soundPlayer.play(requireContext(), soundId);
				}
			}

		});
		// Registers the placed piece with touchDispatcher in relation to homeTouchArea.
		touchDispatcher.replaceTouchView(placedItem, homeTouchArea, true);
		// placedItemViews gathers placed items so setPlacedItemsTouchable can switch them as a group.
		placedItemViews.add(placedItem);

		dragController.removeDropTarget(distanceDropTarget);
		dragController.removeDragItem(dragItems.get(distanceDropTarget.targetId));
		if (correctCount == pieceCount) {
			SoundPlayerThread.CompletionListener listener = new SoundPlayerThread.CompletionListener() {

				@Override
				public void onComplete() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (getActivity() != null) {
								onPuzzleCompleted();
							}
						}

					});
				}

			};
			soundPlayer.playWithListener(requireContext(), soundId, listener);
		} else {
			soundPlayer.play(requireContext(), soundId);
		}
	}

	@Override
	public void onItemPutDown(DragItem dragItem) {
	}

	@Override
	public void onTargetEnter(DragItem dragItem, DistanceDropTarget distanceDropTarget) {
	}

	/**
	 * Brings the picked view above the others and animates it over 200 ms to the scale set in
	 * createDragItems.
	 */
	@Override
	public void onItemPickedUp(DragItem dragItem) {
		View view = dragItem.getViewRef().get();
		if (null != view) {
			view.bringToFront();
			dragLayer.invalidate();
			view.animate()
					.scaleX(dragItem.getScaleX())
					.scaleY(dragItem.getScaleY())
					.setDuration(200).start();
		}

	}

	/**
	 * Does nothing if the fragment has no parent activity.
	 */
	private void openPuzzleMenu() {
		ParentActivity parent = getParentActivity();
		if (null != parent) {
			parent.showScreen(ScreenType.PUZZLES_MENU, 0);
		}
	}

	/**
	 * Only PUZZLE_10 gets the glass image, placed and sized by screen fractions (33.5% and 57.7%
	 * from the left and top, 23.5% by 35% in size).
	 */
	private void addGlassOverlay() {
		if (puzzleType == PuzzleType.PUZZLE_10) {
			glassOverlay = new ImageView(requireContext());

			int width = (int) (DisplayUtils.screenWidth * 0.235f);
			int height = (int) (DisplayUtils.screenHeight * 0.350f);
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			params.leftMargin = (int) (DisplayUtils.screenWidth * 0.335f);
			params.topMargin = (int) (DisplayUtils.screenHeight * 0.577f);
			glassOverlay.setLayoutParams(params);
			DisplayUtils.setBackgroundImage(getResources(), glassOverlay, R.drawable.puzzle10_glas);

			dragLayer.addView(glassOverlay);
		}
	}

	/**
	 * The level's background image is set on dragLayer; onDestroyView recycles it.
	 */
	private void applyBackground(PuzzleLevel level) {
		DisplayUtils.setBackground(dragLayer,
				DisplayUtils.getBitmapDrawable(getResources(), level.getBackgroundIcon()));
	}

	/**
	 * Applies to every placed piece, so pieces placed later are included.
	 */
	private void setPlacedItemsTouchable(boolean touchable) {
		for (View item : placedItemViews) {
			touchDispatcher.setTouchable(item, touchable);
		}
	}

	@Override
	public View getContentView() {
		return dragLayer;
	}

	@Override
	public void onResume() {
		super.onResume();
		focusTracker.handleEvent(FocusTracker.FocusEvent.onresume_running);
	}

	/**
	 * Stores the enum name for loadPuzzleType, which turns it back with valueOf.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(PuzzleType.getBundleKey(), puzzleType.name());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Star backdrop centred on the screen from the layout size that setBackgroundImageFitted gives
	 * the view; three frames at 6 each, alpha from 0 to 1 over 1000 ms.
	 */
	private static StarImageView createSmallStars(Context context) {
		StarImageView starView = new StarImageView(context);
		DisplayUtils.setBackgroundImageFitted(context.getResources(), starView,
				R.drawable.stars_blink_small_colours0);
		FrameLayout.LayoutParams layoutParams =
				(FrameLayout.LayoutParams) starView.getLayoutParams();
		layoutParams.leftMargin =
				(int) (DisplayUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
		layoutParams.topMargin =
				(int) (DisplayUtils.screenHeight / 2.0f - layoutParams.height / 2.0f);
		starView.setLayoutParams(layoutParams);
		AnimatedSprite models = new AnimatedSprite();
		models.setReady(true);
		models.setFrames(R.drawable.stars_blink_small_colours0,
				R.drawable.stars_blink_small_colours1, R.drawable.stars_blink_small_colours2);
		models.setFrameOrder(0, 1, 2);
		models.setFlipped(false);
		models.setDurationFrames(6);
		models.setDelay(0);
		models.setTranslate(0.0f, 1.0f);
		models.setLengthMs(1000);
		models.setFrameCount(400);
		starView.setModels(models);
		starView.reloadResources();
		starView.setAlpha(0.0f);
		return starView;
	}

	/**
	 * Medium backdrop: two frames at 9 each, fading in over 600 ms, centred like the small one.
	 */
	private static StarImageView createMediumStars(Context context) {
		StarImageView starView = new StarImageView(context);
		DisplayUtils.setBackgroundImageFitted(context.getResources(), starView,
				R.drawable.stars_blink_colour0);
		FrameLayout.LayoutParams layoutParams =
				(FrameLayout.LayoutParams) starView.getLayoutParams();
		layoutParams.leftMargin =
				(int) (DisplayUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
		layoutParams.topMargin =
				(int) (DisplayUtils.screenHeight / 2.0f - layoutParams.height / 2.0f);
		starView.setLayoutParams(layoutParams);
		AnimatedSprite models = new AnimatedSprite();
		models.setReady(true);
		models.setFrames(R.drawable.stars_blink_colour0, R.drawable.stars_blink_colour1);
		models.setFrameOrder(0, 1);
		models.setFlipped(false);
		models.setDurationFrames(9);
		models.setDelay(0);
		models.setTranslate(0.0f, 1.0f);
		models.setLengthMs(600);
		models.setFrameCount(400);
		starView.setModels(models);
		starView.reloadResources();
		starView.setAlpha(0.0f);
		return starView;
	}

	/**
	 * Large backdrop: eight frames at 12 each, fading in over 600 ms, centred like the small one.
	 */
	private static StarImageView createLargeStars(Context context) {
		StarImageView starView = new StarImageView(context);
		DisplayUtils.setBackgroundImageFitted(context.getResources(), starView,
				R.drawable.stars_blink_large0);
		FrameLayout.LayoutParams layoutParams =
				(FrameLayout.LayoutParams) starView.getLayoutParams();
		layoutParams.leftMargin =
				(int) (DisplayUtils.screenWidth / 2.0f - layoutParams.width / 2.0f);
		layoutParams.topMargin =
				(int) (DisplayUtils.screenHeight / 2.0f - layoutParams.height / 2.0f);
		starView.setLayoutParams(layoutParams);
		AnimatedSprite models = new AnimatedSprite();
		models.setReady(true);
		models.setFrames(R.drawable.stars_blink_large0, R.drawable.stars_blink_large1,
				R.drawable.stars_blink_large2, R.drawable.stars_blink_large3,
				R.drawable.stars_blink_large4, R.drawable.stars_blink_large5,
				R.drawable.stars_blink_large6, R.drawable.stars_blink_large7);
		models.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7);
		models.setFlipped(false);
		models.setDurationFrames(12);
		models.setDelay(0);
		models.setTranslate(0.0f, 1.0f);
		models.setLengthMs(600);
		models.setFrameCount(400);
		starView.setModels(models);
		starView.reloadResources();
		starView.setAlpha(0.0f);
		return starView;
	}

	/**
	 * Players are fully released and the stage let go first, then every background bitmap used by
	 * this fragment is recycled, the sound thread is shut down and the drag controller is released
	 * last.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		playerEvents.onEvent(LifecycleEvent.STOP_AND_FULL_RELEASE, focusTracker);
		releaseStage();
		if (null != pieceViews) {
			for (View pieceView : pieceViews) {
				DisplayUtils.recycleBackground(pieceView);
			}
			pieceViews.clear();
		}
		soundPlayer.shutDown();
		if (null != glassOverlay) {
			DisplayUtils.recycleBackground(glassOverlay);
		}
		if (null != homeButtonImage) {
			DisplayUtils.recycleBackground(homeButtonImage);
		}
		if (null != homeButtonBackground) {
			DisplayUtils.recycleBackground(homeButtonBackground);
		}
		if (null != hiddenTapArea) {
			DisplayUtils.recycleBackground(hiddenTapArea);
		}
		if (null != placedItemViews) {
			placedItemViews.clear();
		}
		if (dragItems != null) {
			for (DragItem dragItem : dragItems) {
				View view = dragItem.getViewRef().get();
				if (null != view) {
					DisplayUtils.recycleBackground(view);
				}
			}
			dragItems.clear();
		}
		if (null != droppedViews) {
			for (ImageView droppedView : droppedViews) {
				DisplayUtils.recycleBackground(droppedView);
			}
			droppedViews.clear();
		}
		if (null != dragLayer) {
			DisplayUtils.recycleBackground(dragLayer);
		}
		dragController.release();
	}

	/**
	 * Posted to the handler; the three-value animation holds alpha at 0 for the first half of its
	 * 1000 ms and rises to 1 in the second. At its end the button is brought to the front and made
	 * touchable, both skipped if the activity is gone.
	 */
	private void fadeInTapArea() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					Animator animator =
							ObjectAnimator.ofFloat(hiddenTapArea, "alpha", 0.0f, 0.0f, 1.0f);
					animator.setDuration(1000);
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							if (getActivity() != null) {
								super.onAnimationEnd(animation);
								hiddenTapArea.bringToFront();
								hiddenTapArea.invalidate();
								touchDispatcher.setTouchable(hiddenTapArea, true);
							}
						}
					});
					animator.start();
				}
			}
		});
	}

	/**
	 * Fades the home icon and its background together over 300 ms; the touch area is disabled
	 * separately in onPuzzleCompleted.
	 */
	private void fadeOutButtons() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					AnimatorSet s = new AnimatorSet();
					s.play(ObjectAnimator.ofFloat(homeButtonImage, "alpha", 1.0f, 0.0f)).with(
							ObjectAnimator.ofFloat(homeButtonBackground, "alpha", 1.0f, 0.0f));
					s.setDuration(300);
					s.start();
				}
			}

		});
	}

}
