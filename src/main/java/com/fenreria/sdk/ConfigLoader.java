package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The offline settings. They ship with the SDK as offline_config.json next to this class and are
 * read on the io scheduler; until then every setting is 0 (no load timeout, no cache limit in use,
 * since a free-up waits for the load).
 */
class ConfigLoader {

    interface ConfigLoadListener {
        void onLoaded();
    }

    static class Configs {
        long loadTimeoutMs;
        long maxAgeMs;
        long maxSizeBytes;
    }

    private volatile Configs configs = new Configs();
    private ConfigLoadListener loadListener;

    ConfigLoader(Context context) {
    }

    void setLoadListener(ConfigLoadListener listener) {
        loadListener = listener;
    }

    Configs getConfigs() {
        return configs;
    }

    /**
     * Reads the settings in the background, then tells the listener on the main thread.
     */
    void load() {
        Single.fromCallable(ConfigLoader::readConfigs)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onLoaded(loaded),
                        throwable -> Log.e("ConfigLoader", "load configs error\n" + throwable.getLocalizedMessage()));
    }

    private void onLoaded(Configs loaded) {
        configs = loaded;
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    private static Configs readConfigs() throws IOException {
        try (Reader reader = new InputStreamReader(ConfigLoader.class.getResourceAsStream("offline_config.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Configs.class);
        }
    }
}
