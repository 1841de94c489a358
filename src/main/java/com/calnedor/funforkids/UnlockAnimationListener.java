package com.calnedor.funforkids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class UnlockAnimationListener extends AnimatorListenerAdapter {
    final GameFragment fragment;
    final float x;
    final float y;
    final int index;

    UnlockAnimationListener(GameFragment fragment, float x, float y, int index) {
        super();
        this.fragment = fragment;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (fragment.getActivity() == null) {
            return;
        }

        fragment.handler.post(new UnlockRunnable(this));
    }
}
