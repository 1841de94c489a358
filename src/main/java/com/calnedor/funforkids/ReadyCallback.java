package com.calnedor.funforkids;

class ReadyCallback implements SoundPlayerThread.CompletionListener {
    final BoxAnimationCallback boxCallback;

    ReadyCallback(BoxAnimationCallback boxCallback) {
        this.boxCallback = boxCallback;
    }

    @Override
    public void onComplete() {
        boxCallback.fragment.handler.post(new ReadyRunnable(this));
    }
}
