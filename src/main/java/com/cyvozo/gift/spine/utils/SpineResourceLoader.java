package com.cyvozo.gift.spine.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavatro.cyvozo.logger.IKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.SpineHeadEntity;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Loads what a Spine bundle needs to show the two users' avatars: its head model and the avatar
 * images. Each loader emits once on an io thread, also when there is nothing to load, so a bundle
 * always plays.
 */
public final class SpineResourceLoader {
    private static final String TAG = "SpineResourceLoader";

    /**
     * The skeleton slots that show the sender's and the receiver's avatar, read from head.json in
     * the bundle; a bundle without it shows none.
     */
    public static class SpineHeadModel {
        public String sender;
        public String receiver;
    }

    private SpineResourceLoader() {
    }

    public static Observable<SpineHeadModel> getSpineHeadModel(String path) {
        return Observable.fromCallable(() -> {
            File file = new File(path, "head.json");
            if (!file.exists()) return new SpineHeadModel();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, SpineHeadModel.class);
            }
        }).subscribeOn(Schedulers.io());
    }

    /** The avatar at the URL; null when the URL is empty or the image cannot be had. */
    public static Observable<Bitmap> getSpineHeadBitmap(String url) {
        return Observable.fromCallable(() -> {
            if (TextUtils.isEmpty(url)) return null;
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                IKLog.e(TAG, "getSpineHeadBitmap: " + e);
                return null;
            }
        }).subscribeOn(Schedulers.io());
    }

    public static List<SpineHeadEntity> getSpineHeadCocoList(SpineHeadModel model, Bitmap senderBitmap,
                                                             Bitmap receiverBitmap) {
        List<SpineHeadEntity> heads = new ArrayList<>();
        if (model == null) return heads;
        if (!TextUtils.isEmpty(model.sender) && senderBitmap != null) {
            heads.add(new SpineHeadEntity(model.sender, senderBitmap));
        }
        if (!TextUtils.isEmpty(model.receiver) && receiverBitmap != null) {
            heads.add(new SpineHeadEntity(model.receiver, receiverBitmap));
        }
        return heads;
    }
}
