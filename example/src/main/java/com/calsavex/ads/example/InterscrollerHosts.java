package com.calsavex.ads.example;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.ads.containers.InterscrollerContainer;
import com.calsavex.ads.placements.InterscrollerPlacement;

import java.util.function.Consumer;

/**
 * The app's hosts for an interscroller ad: a feed (a RecyclerView of plain rows, one of which is
 * the ad's row; it also hosts the headline in-feed video) and a web page (the ad's slot is a view
 * inside the app's WebView).
 */
public class InterscrollerHosts {
    public static final int FEED_ROWS = 12;
    public static final int FEED_AD_POSITION = 3;
    public static final int ROW_HEIGHT = 100;
    /** Where the ad's slot is on the web page, from its top. */
    public static final int PAGE_AD_TOP = 600;

    /** A feed whose row FEED_AD_POSITION shows the ad, height high, its content pinned offset below the feed's top. */
    public static RecyclerView feed(Context context, InterscrollerPlacement placement, String requestId, int height, int offset) {
        return feed(context, row -> {
            InterscrollerContainer container = placement.getContainer(requestId);
            container.setInterscrollerHeight(height);
            container.setInterscrollerOffset(offset);
            container.bindTo(row);
        });
    }

    /** A feed whose row FEED_AD_POSITION is bound to an ad by bindAd (e.g. an in-feed ad's container). */
    public static RecyclerView feed(Context context, Consumer<ViewGroup> bindAd) {
        RecyclerView feed = new RecyclerView(context);
        feed.setLayoutManager(new LinearLayoutManager(context));
        feed.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return position == FEED_AD_POSITION ? 1 : 0;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = viewType == 1 ? new FrameLayout(context) : new TextView(context);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        viewType == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ROW_HEIGHT));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (position == FEED_AD_POSITION) {
                    bindAd.accept((ViewGroup) holder.itemView);
                } else {
                    ((TextView) holder.itemView).setText("Article " + position);
                }
            }

            @Override
            public int getItemCount() {
                return FEED_ROWS;
            }
        });
        return feed;
    }

    /** The app's web page with the ad's slot, of the given height, at PAGE_AD_TOP. */
    public static WebView page(Context context, InterscrollerPlacement placement, String requestId, int height) {
        WebView page = new WebView(context);
        FrameLayout slot = new FrameLayout(context);
        page.addView(slot, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PAGE_AD_TOP));
        InterscrollerContainer container = placement.getContainer(requestId);
        container.setInterscrollerHeight(height);
        container.bindTo(slot);
        return page;
    }
}
