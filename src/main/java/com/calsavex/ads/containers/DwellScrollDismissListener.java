/*
 * Hides the interscroller footer on the first scroll after the dwell timer finishes, reaching the
 * ad through the timer's owner.
 */
package com.calsavex.ads.containers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class DwellScrollDismissListener extends RecyclerView.OnScrollListener {
    final DwellCountdownTimer timer;

    DwellScrollDismissListener(DwellCountdownTimer timer) {
        super();
        this.timer = timer;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        timer.owner.container.interscrollerAd.getFooterLayout().setVisibility(View.GONE);
        // Unregistering here makes the listener one-shot, so later scrolls do nothing.
        recyclerView.removeOnScrollListener(this);
    }
}
