package com.calnedor.funforkids;

import android.content.Context;
import android.view.View;

class BoxAnimationCallback implements SoundPlayerThread.CompletionListener {
    final GameFragment fragment;
    final View view;
    final float x;
    final float y;
    final int index;

    BoxAnimationCallback(GameFragment fragment, View view, float x, float y, int index) {
        this.fragment = fragment;
        this.view = view;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    @Override
    public void onComplete() {
        if (fragment.getActivity() == null) return;

        final ReadyCallback readyCallback = new ReadyCallback(this);
        final int voiceId = fragment.voiceIds.get(index);
        final Context context = fragment.getParentActivity().getLocalizedContext();
        fragment.soundPlayer.playDelayed(context, voiceId, 200, readyCallback,
                DisplayUtils.getLabelVolume(context, voiceId)
                );
    }
}
