/*
 * Turns a URL, a local directory or a Flutter asset into a spine bundle directory, loads its head
 * model and both avatar bitmaps, and hands the result to a SpineTextureImpl for queued playback.
 * URLs go through downLoadFile, which keeps each zip under files/spine in a directory named from
 * MD5UtilsCompat.encode of the URL. It downloads and unzips only when needed; playUrl then plays
 * every subdirectory whose name ends in "bundle". Assets are copied once into the files directory
 * and played as paths. Every Rx chain joins one CompositeSubscription; once release unsubscribes
 * it, RxJava unsubscribes anything added later immediately.
 */
package com.cyvozo.gift.spine.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cyvozo.gift.spine.utils.GiftFileUtils;
import com.cyvozo.gift.spine.utils.MD5UtilsCompat;
import com.cyvozo.gift.spine.utils.SpineResourceLoader;
import com.quavatro.cyvozo.base.utils.io.DownloadManager;

import io.flutter.view.FlutterMain;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * spine纹理包装类
 */

public class SpineTextureWrapper {
    private static final String TAG = "Spine";
    /**
     * Owns the Cocos view and the play queue; created in the constructor and never replaced.
     */
    private SpineTextureImpl mSpine;
    private Context mContext;
    /**
     * Holds the download, unzip and resource-loading subscriptions started by this player. release
     * unsubscribes them.
     */
    private final CompositeSubscription subscription = new CompositeSubscription();


    public SpineTextureWrapper(Context context, TextureRegistry.SurfaceTextureEntry surfaceTexture,
                               Action1<String> listener) {
        this.mContext = context;
        mSpine = new SpineTextureImpl(context, surfaceTexture);
        mSpine.setOnAnimListener(listener);
    }

    public void stop() {
        mSpine.stopAnim();
    }

    public void release() {
        subscription.unsubscribe();
        mSpine.release();
        mContext = null;
    }

    public void playUrl(String url, String senderAvatar, String receiveAvatar) {
        // The listener gets the cache directory path: on the main thread when it comes through
        // unzipResource, and on the calling thread when the directory was already extracted.
        downLoadFile(url, path -> {
            Log.i(TAG, "JAVA start play. url=" + path);
            boolean hasRes = false;
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    File[] files = file.listFiles();
                    // Each subdirectory whose name ends in "bundle" goes to playPath; when several
                    // are found, SpineTextureImpl queues them and plays them one at a time.
                    for (File f : files) {
                        if (f.isDirectory() && f.getName().endsWith("bundle")) {
                            hasRes = true;
                            playPath(f.getPath(), senderAvatar, receiveAvatar);
                        }
                    }
                }
            }

            Log.i(TAG, "JAVA start play res. " + hasRes);
            // With no bundle found, a delayed callAnimEnd reports an end with an empty path, so
            // the Flutter side still gets animationDidComplete.
            if (!hasRes && mSpine != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mSpine != null) mSpine.callAnimEnd();
                }, 2000);
            }
        });
    }

    public void playPath(String path, String senderAvatar, String receiveAvatar) {
        // zip waits for the model and both avatar bitmaps, combines them with getSpineHeadCocoList
        // into the head entity list, and runAnim is then called on the main thread.
        subscription.add(Observable.zip(SpineResourceLoader.getSpineHeadModel(path),
                SpineResourceLoader.getSpineHeadBitmap(senderAvatar),
                SpineResourceLoader.getSpineHeadBitmap(receiveAvatar),
                SpineResourceLoader::getSpineHeadCocoList)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(list -> mSpine.runAnim(path, list))
                .subscribe(new DefaultSubscriber("Spine load res")));
    }

    public void playAssets(String asset, String senderAvatar, String receiveAvatar) {
        if (mContext == null) return;
        // getLookupKeyForAsset gives the asset's path inside the app's assets; the same relative
        // path under getFilesDir is the copy target.
        String assetLoc = FlutterMain.getLookupKeyForAsset(asset);
        String path = mContext.getFilesDir().getAbsolutePath() + File.separator + assetLoc;
        //已存在就不再复制
        if (!new File(path).exists()) {
            copyAssetDirToFiles(mContext, assetLoc);
        }
        playPath(path, senderAvatar, receiveAvatar);
    }

    private String getSpineRootDir() {
        // Without a context, as after release, the root is the empty string.
        if (mContext == null) return "";
        return new File(mContext.getFilesDir(), "spine").getAbsolutePath();
    }

    private String getDirName(String path) {
        if (TextUtils.isEmpty(path)) return "";
        // Each URL maps to its own cache directory named by this encoding, so replaying the same
        // URL reuses it.
        return MD5UtilsCompat.encode(path);
    }

    private String getZipFileName(String path) {
        if (TextUtils.isEmpty(path)) return "";
        // split drops trailing empty strings: "a/b/gift.zip" gives "gift.zip" and "a/b/" gives
        // "b", while "/" gives an empty array, so the path itself is returned.
        String[] split = path.split("/");
        int lastIndex = split.length - 1;
        if (lastIndex >= 0) return split[lastIndex];
        return path;
    }

    /**
     * Extraction runs on an io thread and the listener on the main thread. The directory path is
     * delivered even when the zip is missing or extraction throws; a failed extraction deletes the
     * directory, zip included, so the next play downloads again. The 5 s timeout covers the whole
     * chain.
     */
    final void unzipResource(File finalZipFile, File finalZipDir, Action1<String> listener) {
        Log.i(TAG, "Java unzipResource downLoadFinish.");
        // The emitted empty string only starts the chain; map ignores it.
        subscription.add(Observable.just("")
                .observeOn(Schedulers.io())
                .map(path -> {
                    Log.i(TAG, "Java unzipResource file " + finalZipFile.exists() + " " + finalZipFile
                            .getAbsolutePath());
                    if (finalZipFile.exists()) {
                        try {
                            GiftFileUtils.zipToFile(finalZipFile.getAbsolutePath(),
                                    finalZipDir.getAbsolutePath());
                        } catch (IOException e) {
                            Log.i(TAG, "Java unzipResource error: " + e.getMessage());
                            GiftFileUtils.delete(finalZipDir);
                        }
                    }
                    return finalZipDir.getAbsolutePath();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(filePath -> {
                    Log.i(TAG, "Java unzipResource callBack .");
                    if (listener != null) {
                        listener.call(filePath);
                    }
                })
                .timeout(5000, TimeUnit.MILLISECONDS)// 5s 超时返回
                .subscribe(new DefaultSubscriber("Spine unzip")));
    }

    private void downLoadFile(String url, Action1<String> listener) {
        File finalZipDir = new File(getSpineRootDir(), getDirName(url));
        File finalZipFile = new File(finalZipDir, getZipFileName(url));

        Log.i(TAG, "JAVA downLoadFile. zip:" + finalZipFile.getAbsolutePath() + " dir:" + finalZipDir.getAbsolutePath());

        // The directory counts as extracted when it exists, is non-empty and the first name list()
        // returns does not end in ".zip"; a directory holding only "gift.zip" fails this and takes
        // the unzip branch.
        boolean end = finalZipDir.exists() && finalZipDir.list() != null && finalZipDir.list().length > 0 &&
                !finalZipDir.list()[0].endsWith(".zip");
        if (end) {
            Log.i(TAG, "Java finalZipDir exist.");
            listener.call(finalZipDir.getAbsolutePath());
        } else if (finalZipFile.exists() && finalZipFile.length() > 0) {
            Log.i(TAG, "Java finalZipFile exist. unzip..");

            unzipResource(finalZipFile, finalZipDir, listener);
        } else {
            Log.i(TAG, "Java download zip..");
            // Directory creation and the start of the download run on an io thread.
            subscription.add(Observable.just(finalZipDir)
                    .observeOn(Schedulers.io())
                    .doOnNext(file -> {
                        if (!finalZipDir.exists()) {
                            finalZipDir.mkdirs();
                        }
                        // On failure there is no zip to extract, so unzipResource only hands the
                        // directory on, and playUrl, finding no bundle, reports the end.
                        DownloadManager.
                                download(url, finalZipFile, new DownLoadCallback() {
                                    @Override
                                    public void downLoadFinish(File file) {
                                        // Finish and failure both continue through unzipResource,
                                        // so the listener is reached either way.
                                        unzipResource(finalZipFile, finalZipDir, listener);
                                    }

                                    @Override
                                    public void downLoadProgress(int progress, File file) {

                                    }

                                    @Override
                                    public void downLoadFailed(int code, File file) {
                                        unzipResource(finalZipFile, finalZipDir, listener);
                                    }
                                });
                    })
                    .subscribe(new DefaultSubscriber("Spine download")));
        }
    }


    // 开始从asset目录复制文件到 程序的 /files/目录
    private void copyAssetDirToFiles(Context context, String dirname) {
        try {
            //获取assets目录下的所有文件及目录名
            String[] fileNames = context.getAssets().list(dirname);
            if (fileNames != null) {
                // Each listed entry is copied as a single file into files/<dirname>; entries are
                // not recursed into.
                for (String fileName : fileNames) {
                    File file = new File(context.getFilesDir(), dirname); // 目录File
                    copyAssetToFiles(context, file, dirname, fileName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 开始从asset目录复制文件到 程序的 /files/目录
    private void copyAssetToFiles(Context context, final File dirFile, String dirName, String fileName) {
        File file = new File(dirFile, fileName);
        InputStream is = null;
        OutputStream os = null;
        try {
            dirFile.mkdirs(); // 创建这个目录
            is = context.getAssets().open(dirName + File.separator + fileName); // 打开asset目录下对应的文件
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; data moves in 1 KB chunks.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Output is closed before input, and a failure while closing is only printed.
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
