/*
 * Loads one image for a url: it tries the disk cache first, otherwise downloads to a temporary
 * file, decodes it as a Bitmap or Drawable at the requested size, and stores the download in the
 * cache. load chains the two sources with concat, keeps the first decoded result, and delivers it
 * on the main thread to a weakly held ImageView and listener.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
final class ImageRequest<T> {

    /**
     * One shared thread for cache writes, so saveToCache calls from all requests run one at a
     * time.
     */
    private static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Held weakly so a pending load does not keep the view or listener alive; if either is
     * collected, its delivery is skipped.
     */
    private WeakReference<ImageView> targetView;
    private WeakReference<ImageListener<T>> listener;

    private final String url;
    private final Class<T> resourceClass;
    private final Context appContext;
    private final int width;
    private final int height;
    /**
     * Process-wide count, incremented under the class lock, used only to vary temporary download
     * file names.
     */
    private static int requestCounter = 0;

    public ImageRequest(Context context, String url, int width, int height, Class<T> resourceClass) {
        this.appContext = context.getApplicationContext();
        this.url = url;
        this.width = width;
        this.height = height;
        this.resourceClass = resourceClass;
    }

    // 从缓存加载图片
    private Observable<T> loadFromCache(final String requestKey) {
        // Emits the cached file if present, then decodes it; a missing file or a failed decode
        // completes empty, so load falls through to the network.
        return Observable.create((ObservableOnSubscribe<File>) emitter -> readFromDisk(requestKey, emitter))
                .flatMap(this::decodeFromCache)
                .subscribeOn(Schedulers.io());
    }

    // 从网络加载图片
    private Observable<T> loadFromNetwork(final String requestKey) {
        // Runs when load builds the chain, before any subscription, so the counter advances and a
        // temp path is chosen even when the cache later supplies the image.
        final DiskCache cache = DiskCache.of(appContext);
        int key;
        synchronized (ImageRequest.class) {
            key = ++requestCounter;
        }
        // Counter modulo 100 in two digits: key 7 gives .07.tmp and key 123 gives .23.tmp, so
        // concurrent downloads of the same url write different files.
        final String downloadSuffix = String.format(Locale.ENGLISH, ".%02d.tmp", (key % 100));

        String saveToDiskFileKey = DiskCache.keyFor(requestKey) + downloadSuffix;
        final String tmpPath = new File(cache.directory(), saveToDiskFileKey).getAbsolutePath();

        // Download and file write run on io threads, then decode; doOnNext on callbackExecutor
        // stores the file only after a successful decode.
        return Single.create(HttpSingleFactory.downloadSource(url)).subscribeOn(Schedulers.io())
                .toObservable()
                .flatMap((response) -> saveResponse(tmpPath, response))
                .flatMap(this::decodeFromNetwork)
                .observeOn(Schedulers.from(callbackExecutor))
                .doOnNext(res -> saveToCache(tmpPath, cache, res));
    }

    private static ObservableSource<File> saveResponse(String path, HttpClient.HttpResponse<InputStream> response) {
        // A non-200 response completes empty, so firstOrError in load fails with
        // NoSuchElementException and onLoadError runs.
        if (response.code == HttpURLConnection.HTTP_OK) {
            return Single.create(StreamToFileSource.fromStream(response.body, path))
                    .subscribeOn(Schedulers.io()).toObservable();
        }
        return Observable.empty();
    }

    /**
     * Used in load to turn any cache-read error into an empty stream, so the network source is
     * tried next.
     */
    private static <R> ObservableSource<R> emptyOnError(Throwable throwable) {
        return Observable.empty();
    }

    /**
     * Notifies only the listener; the target view is left unchanged.
     */
    private void onLoadError(Throwable e) {
        e.printStackTrace();
        if (listener != null) {
            ImageListener<T> listener = this.listener.get();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    // 将图片展示到目标View
    private void deliverResult(T resource) {
        if (targetView != null) {
            final ImageView view = targetView.get();
            if (view != null) {
                // Dispatches on the requested class, not the resource's runtime type; an animated
                // drawable is started after it is attached.
                if (resourceClass == Bitmap.class) {
                    view.setImageBitmap((Bitmap) resource);
                } else if (resourceClass == Drawable.class) {
                    Drawable drawable = (Drawable) resource;
                    view.setImageDrawable(drawable);
                    if (drawable instanceof AnimatedDrawable) {
                        ((AnimatedDrawable) drawable).start();
                    }
                }
            }
        }

        if (this.listener != null) {
            final ImageListener<T> listener = this.listener.get();
            if (listener != null) {
                listener.onSuccess(resource);
            }
        }
    }

    // 保存
    private void saveToCache(String tmpPath, DiskCache cache, Object res) {
        File file = new File(tmpPath);
        if (!file.exists()) {
            return;
        }

        // 检测一下是否已经缓存
        File cacheFile = cache.fileFor(url);
        // An existing cached file of equal length is taken as the same image, so the temp copy is
        // deleted instead of stored.
        if (cacheFile != null && cacheFile.length() == file.length()) {
            Log.w("FenreRia", "save image, already exists.");
            file.delete();
            return;
        }

        cache.store(url, new File(tmpPath));
    }

    private void readFromDisk(String requestKey, ObservableEmitter emitter) {
        DiskCache cache = DiskCache.of(appContext);
        // The request key is mapped through DiskCache.keyFor to a file name inside the cache
        // directory.
        requestKey = DiskCache.keyFor(requestKey);

        File file = new File(cache.directory(), requestKey);
        if (file.exists()) {
            emitter.onNext(file);
        }

        // Completes whether or not a file was emitted, so a cache miss yields an empty stream.
        emitter.onComplete();
    }

    // 将文件转换为图片
    private static Bitmap decodeBitmap(Context context, File file, int width, int height) {
        return BitmapDecoder.decode(context, Uri.fromFile(file), width, height);
    }

    private static boolean isGifFile(File path) {
        // Only a full ten-byte read whose first three bytes match a fixed signature counts as GIF;
        // shorter files or read errors give false.
        byte[] signature = new byte[10];
        int len = 0;
        FileInputStream input = null;
        try {
            input = new FileInputStream(path);
            len = input.read(signature);
            input.close();
        } catch (Exception ex) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (len == signature.length && signature[0] == 71 && signature[1] == 73 && signature[2] == 70) {
            return true;
        } else {
            return false;
        }
    }

    private ObservableOnSubscribe<T> createDecodeSource(final Context context, final File file
            , final int width, final int height) {
        return new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<T> emitter) {
                T result = null;
                // Bitmap output decodes at width and height; Drawable output uses AnimatedDrawable
                // for GIF files and wraps a decoded bitmap otherwise. Any other class, a null
                // bitmap or a failed AnimatedDrawable leaves result null, so the source completes
                // empty.
                if (resourceClass == Bitmap.class) {
                    Bitmap bitmap = decodeBitmap(context, file, width, height);
                    result = bitmap != null ? (T) bitmap : null;
                } else if (resourceClass == Drawable.class) {
                    if (!isGifFile(file)) {
                        Bitmap bitmap = decodeBitmap(context, file, width, height);
                        if (bitmap != null) {
                            result = (T) new BitmapDrawable(context.getResources(), bitmap);
                        }
                    } else {
                        try {
                            result = (T) new AnimatedDrawable(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (result != null) {
                    emitter.onNext(result);
                }
                emitter.onComplete();
            }
        };
    }

    private ObservableSource decodeFromCache(File path) {
        return Observable.create(createDecodeSource(appContext, path, width, height));
    }

    private ObservableSource decodeFromNetwork(File path) {
        return Observable.create(createDecodeSource(appContext, path, width, height));
    }

    public Cancellable2 load() {
        // concat subscribes to the network source only after the cache source completes without a
        // value; firstOrError takes the first result and disposes the rest.
        Disposable disposable = Observable.concat(
                loadFromCache(url).onErrorResumeNext((Throwable t) -> emptyOnError(t)),
                loadFromNetwork(url)).firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> deliverResult(t), t -> onLoadError(t));

        // Cancelling disposes the subscription, so neither deliverResult nor onLoadError runs
        // afterwards.
        return new DisposableCancellable(disposable);
    }

    public void into(ImageView view) {
        // Read when the result is delivered, not when load is called.
        this.targetView = new WeakReference<>(view);
    }

    public void setListener(ImageListener<T> listener) {
        // A null listener is wrapped too; get then returns null and callbacks are skipped.
        this.listener = new WeakReference<>(listener);
    }
}
