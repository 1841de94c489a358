package com.calnedor.funforkids;

class UnlockRunnable implements Runnable {
    final UnlockAnimationListener listener;

    UnlockRunnable(UnlockAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getActivity() == null) {
            return;
        }
        DisplayUtils.clearTint(listener.fragment.backButton);
        DisplayUtils.clearTint(listener.fragment.forwardButton);
        DisplayUtils.clearTint(listener.fragment.homeButton);
        listener.fragment.zoomBox(listener.fragment.animationImage, listener.x, listener.y, listener.index);
    }
}
