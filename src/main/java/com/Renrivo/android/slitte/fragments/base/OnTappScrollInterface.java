/*
 * Contract for reporting scroll offsets and deltas and revealing the action bar.
 */
package com.Renrivo.android.slitte.fragments.base;

public interface OnTappScrollInterface {

    void onTappScroll(int scrollY, int deltaY);

    void showActionBar();

    float getScrollY();
}
