/*
 * Adds image handling to a model map: static helpers for temporary and per-user JPEG files, and
 * fetching of the full image and the thumbnail through AugustApi, with the bitmaps kept in memory.
 * Each kind keeps at most one fetch in flight. The completion callback made for that fetch carries
 * the first caller's callback under oncomplete, and later callers go into a pending list in its
 * data. When the response arrives, success stores the bitmap and notifies the first caller and
 * then the pending ones. Any outcome clears the list and the in-flight marker, so a later call can
 * start again.
 */
package com.bradalia.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.bradalia.api.AugustApi;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import proguard.annotation.KeepName;

public class AugustImage extends AugustBaseModel {
    private final static LogUtil LOG = LogUtil.getLogger(AugustImage.class);

    public static final String IMAGE_URL = "imageUrl";
    public static final String THUMBNAIL_URL = "thumbnailUrl";

    // Temporary place to store the fetched images
    Bitmap _original;
    Bitmap _thumbnail;

    // Set while an operation to fetch the images is in progress
    Callback _fetchingOriginal;
    /**
     * Non-null only between starting a fetch and running its completion handler; later callers
     * queue on it instead of starting another fetch.
     */
    Callback _fetchingThumbnail;

    public AugustImage(Map data) {
        super(data);
    }

    public static File getTemporaryImageFile(Context context) {
        File ret = null;

        try {
            ret = File.createTempFile("image", ".jpg");
            // Makes the file writable by every user, not just the owner.
            ret.setWritable(true, false);
            LOG.debug("Temporary image will be saved at {}", ret.toString());
        } catch (IOException e) {
            LOG.warn("Could not create temporary image file", e);
            ret = null;
        }

        return ret;
    }

    public static File getImageFile(Context context, String userId) {
        // For example, userId 42 maps to images/user_42.jpg under the app's files directory.
        String path = context.getFilesDir().getAbsolutePath() + "/images/user_" + userId + ".jpg";

        File ret = new File(path);

        return ret;
    }

    public static void writeImageFile(Context context, String userId, Bitmap bmp) {
        try {
            File destinationFile = getImageFile(context, userId);
            // Creates the images directory on first use.
            destinationFile.getParentFile().mkdirs();

            FileOutputStream out = new FileOutputStream(destinationFile);
            // Written as JPEG at quality 80.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            LOG.error("Error when writing image file", e);
        }
    }

    public Map getImageInfo() {
        Map info = null;
        try {
            // A value that is not a Map is logged and gives null.
            info = (Map) get("imageInfo");
        } catch (Exception e) {
            LOG.error("Invalid image info", e);
        }
        return info;
    }

    public void getThumbnail(AugustApi api, Callback cb) {

        if (_thumbnail == null) {
            if (_fetchingThumbnail == null) {
                Callback onThumbnailComplete = new Callback(this, "onImageThumbnailComplete", AugustApi.Response.class);
                Map data = new HashMap();
                data.put("oncomplete", cb);
                onThumbnailComplete.setData(data);

                String url = (String) get(THUMBNAIL_URL);
                // With no URL, nothing is fetched, nothing is marked in flight, and cb is never
                // called.
                if (url != null && !url.isEmpty()) {
                    api.getImage(url, onThumbnailComplete);
                    _fetchingThumbnail = onThumbnailComplete;
                }
            } else {
                getPendingCallbacks(_fetchingThumbnail).add(cb);
            }
        } else {
            // A cached bitmap is handed to cb at once, without any request.
            if (cb != null) cb.execute(_thumbnail);
        }
    }

    public void getImage(AugustApi api, Callback cb) {
        if (_original == null) {
            if (_fetchingOriginal == null) {
                Callback onOriginalComplete = new Callback(this, "onImageComplete", AugustApi.Response.class);
                Map data = new HashMap();
                data.put("oncomplete", cb);
                onOriginalComplete.setData(data);

                String url = (String) get(IMAGE_URL);
                if (url != null && !url.isEmpty()) {
                    // continueOnFailure is set only for the full-image request, not for the
                    // thumbnail.
                    api.getImage(url, onOriginalComplete).continueOnFailure = true;
                    _fetchingOriginal = onOriginalComplete;
                }
            } else {
                getPendingCallbacks(_fetchingOriginal).add(cb);
            }
        } else {
            if (cb != null) cb.execute(_original);
        }
    }

    public Bitmap getImage() {
        return _original;
    }

    public String getImageUrl() {
        return (String)get(IMAGE_URL);
    }

    public String getThumbnailUrl() {
        return (String)get(THUMBNAIL_URL);
    }

    @KeepName
    public void onImageThumbnailComplete(AugustApi.Response rsp) {
        if (rsp.status == AugustApi.Status.SUCCESS) {
            _thumbnail = (Bitmap) rsp.payload;

            Callback cb = Callback.getCurrentCallback();
            // The current callback is the one built in getThumbnail, so its data holds the first
            // caller's callback and the pending list.
            Callback complete = (Callback) cb.getData().get("oncomplete");
            if (complete != null) {
                complete.execute(_thumbnail);
            }
            executePending(cb, _thumbnail);
        }

        // Runs on failure too: waiters are dropped without being called, and clearing the marker
        // lets the next call fetch again.
        clearPending(_fetchingThumbnail);
        _fetchingThumbnail = null;
    }

    @KeepName
    public void onImageComplete(AugustApi.Response rsp) {
        if (rsp.status == AugustApi.Status.SUCCESS) {
            _original = (Bitmap) rsp.payload;

            Callback cb = Callback.getCurrentCallback();
            Callback complete = (Callback) cb.getData().get("oncomplete");
            if (complete != null) {
                complete.execute(_original);
            }

            executePending(cb, _original);
        }

        clearPending(_fetchingOriginal);
        _fetchingOriginal = null;
    }

    public void setImage(Bitmap image) {
        _original = image;
    }

    public void setThumbnail(Bitmap image) {
        _thumbnail = image;
    }

    public Bitmap getThumbnail() {
        return _thumbnail;
    }

    protected List<Callback> getPendingCallbacks(Callback cb) {
        // The list lives in the callback's own data under pending and is created on first access.
        List<Callback> list = (List<Callback>) (cb.getData().get("pending"));

        if (list == null) {
            list = new ArrayList<Callback>();
            cb.getData().put("pending", list);
        }

        return list;
    }

    protected void executePending(Callback cb, Bitmap bmp) {
        List<Callback> lst = getPendingCallbacks(cb);
        for (Callback c : lst) {
            c.execute(bmp);
        }
    }

    protected void clearPending(Callback cb) {
        List<Callback> callbacks = getPendingCallbacks(cb);
        callbacks.clear();
    }
}
