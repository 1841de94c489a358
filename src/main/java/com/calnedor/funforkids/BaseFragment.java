/*
 * Base for fragments that supply a content view and hold their parent activity only through a weak
 * reference, which setParentActivity sets and getParentActivity reads back.
 */
package com.calnedor.funforkids;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.gameengine.ActivityAware;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements ActivityAware {


    private WeakReference<ParentActivity> parentActivityRef;

    public abstract View getContentView();

    /**
     * Returns null if setParentActivity was never called or if the activity has since been garbage
     * collected.
     */
    protected ParentActivity getParentActivity() {
        if (parentActivityRef != null) {
            return parentActivityRef.get();
        } else {
            return null;
        }
    }

    public void setParentActivity(ParentActivity parentActivity) {
        this.parentActivityRef = new WeakReference<>(parentActivity);
    }
}
