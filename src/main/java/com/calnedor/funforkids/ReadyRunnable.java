package com.calnedor.funforkids;

class ReadyRunnable implements Runnable {
    final ReadyCallback readyCallback;

    ReadyRunnable(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    @Override
    public void run() {
        if (readyCallback.boxCallback.fragment.getActivity() == null) return;
        final BoxAnimationCallback boxCallback = readyCallback.boxCallback;
        boxCallback.fragment.animateBackToBox(boxCallback.view, boxCallback.x, boxCallback.y, boxCallback.index);
    }
}
