package com.calnedor.funforkids;

class UnlockRunnable implements Runnable {
    final UnlockAnimationListener listener;

    UnlockRunnable(UnlockAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.u() == null) {
            return;
        }
        DisplayHelper.clearTint(listener.fragment.backButton);
        DisplayHelper.clearTint(listener.fragment.forwardButton);
        DisplayHelper.clearTint(listener.fragment.homeButton);
        listener.fragment.zoomBox(listener.fragment.animationImage, listener.x, listener.y, listener.index);
    }
}
