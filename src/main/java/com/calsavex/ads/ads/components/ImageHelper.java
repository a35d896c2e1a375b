/*
 * Downloads an image and shows it inside a Container as a full-width, top-aligned view. The
 * expected order is setUrl, then preload, which starts a FileLoader only once, then initContainer
 * and render. render displays the image at once if the file is already downloaded; otherwise it
 * replaces the loader listener so the image appears when the download finishes. The preload
 * listeners report only the download started by preload, while errorListener covers failures after
 * render, including exceptions thrown while displaying.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.DioImageView;
import com.calsavex.ads.ads.tools.FileLoader;
import com.calsavex.ads.exceptions.AdViewException;

public class ImageHelper extends Component {

    public static final String FEATURE_ROUND_FRAME = "roundFrame";

    public abstract static class OnClickListener {
        public abstract void onClick();
    }

    public interface OnPreloadListener {
        public void onPreload();
    }

    public interface OnPreloadErrorListener {
        public void onPreloadError();
    }

    public abstract static class OnErrorListener {
        public abstract void onError();
    }

    /**
     * All listeners are optional and are checked for null before each call.
     */
    OnClickListener clickListener;
    OnPreloadListener preloadListener;
    OnPreloadErrorListener preloadErrorListener;
    OnErrorListener errorListener;

    Container container;
    DioImageView imageView;
    FrameLayout frameLayout;
    FileLoader fileLoader;
    String imageUrl;

    /**
     * On targets above 17 the image is set from the URI. Otherwise it is decoded from the file
     * path with inDensity and inTargetDensity both set to the screen density truncated to an int,
     * so the bitmap is not rescaled; density 2.625 gives 2 for both. The view is then added to the
     * frame, and the container renders that frame.
     */
    private void displayImage(Uri fileUri) throws AdViewException {
        if (Controller.getInstance().getTargetSdkVersion() > 17) {
            imageView.setImageURI(fileUri);
        } else {
            int dpi = (int) this.frameLayout.getContext().getResources().getDisplayMetrics().density;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = dpi;
            options.inTargetDensity = dpi;
            Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
            imageView.setImageBitmap(bitmap);
        }

        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.gravity = Gravity.TOP;
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setAdjustViewBounds(true);
        frameLayout.addView(imageView);

        container.setView(frameLayout);
        container.render();
    }

    public void setUrl(String url) {
        imageUrl = url;
    }

    public void show() {
        container.show();
    }

    public void hide() {
        container.hide();
    }

    /**
     * Starts a download only when no loader exists yet, so a URL set after the first call is not
     * fetched.
     */
    public void preload() {
        if (fileLoader == null) {
            fileLoader = new FileLoader(imageUrl);
            fileLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    if (preloadListener != null) {
                        preloadListener.onPreload();
                    }
                }

                @Override
                public void onLoadError() {
                    if (preloadErrorListener != null) {
                        preloadErrorListener.onPreloadError();
                    }
                }
            });
            fileLoader.exec();
        }
    }

    public boolean isImageLoaded() {
        if (fileLoader != null) {
            return fileLoader.isFileLoaded();
        } else {
            return false;
        }
    }

    /**
     * Prefers the downloaded local file. Before loading completes it falls back to the remote URL
     * parsed as a Uri, and it returns null when no URL was set.
     */
    public Uri getImageUri() {
        if (isImageLoaded()) {
            return fileLoader.getUri();
        }
        if (imageUrl != null) {
            return Uri.parse(imageUrl);
        }
        return null;
    }

    public void initContainer(Context context) {
        container = new Container(context);
    }

    /**
     * Views are built on the application context rather than the given one. fileLoader must
     * already exist, so preload has to run first. initContainer must also have run, since
     * displayImage renders into the container.
     */
    public void render(Context context) throws AdViewException {

        frameLayout = new FrameLayout(context.getApplicationContext());
        imageView = new DioImageView(context.getApplicationContext());

        if (this.isFeatureSet(FEATURE_ROUND_FRAME)) {
            this.imageView.setRoundFrame();
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick();
                }
            }
        });

        RelativeLayout.LayoutParams frameLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        frameLayout.setLayoutParams(frameLayoutParams);

        // Replacing the listener drops the preload callbacks. A display failure inside onLoaded is
        // routed to the same error path as a failed download.
        if (fileLoader.isFileLoaded()) {
            displayImage(fileLoader.getUri());
        } else {
            fileLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    try {
                        displayImage(fileLoader.getUri());
                    } catch (Exception error) {
                        onLoadError();
                    }
                }

                @Override
                public void onLoadError() {
                    if (errorListener != null) {
                        errorListener.onError();
                    }
                }
            });
        }
    }

    public Container getContainer() {
        return container;
    }

    /**
     * Drops the view references so a later render builds fresh views; the container and loader are
     * kept.
     */
    public void detachLayout() {
        imageView = null;
        frameLayout = null;
    }

    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreloadListener(OnPreloadListener listener) {
        preloadListener = listener;
    }

    public void setOnPreloadErrorListener(OnPreloadErrorListener listener) {
        preloadErrorListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }
}
