/*
 * Downloads the products' images (icon and load image, URLs in the configuration) after init into
 * app storage, and gives the downloaded one back per placement. Listeners hear each download's
 * success and failure on the main thread.
 */
package com.telnono.noxpayplus.iaplib.material;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telnono.noxpayplus.iaplib.config.ConfigManager;
import com.telnono.noxpayplus.iaplib.config.entity.ProductBean;
import com.telnono.noxpayplus.iaplib.material.entity.MaterialBean;
import com.telnono.noxpayplus.iaplib.network.NetworkBase;
import com.telnono.noxpayplus.iaplib.network.service.SDKService;
import com.telnono.noxpayplus.iaplib.sdk.SDKError;
import com.telnono.noxpayplus.iaplib.system.SystemContext;
import com.telnono.noxpayplus.iaplib.utils.SDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Keeps one process-wide instance, so the listeners and the worker thread below are shared by
 * every caller of getInstance.
 */
public class MaterialManager {
    private static final String TAG = "[MaterialManager]";
    private static final String MATERIAL_DIR = "noxpay_materials";
    /**
     * getInstance creates this lazily under the class lock, so concurrent first calls still yield
     * one instance.
     */
    private static MaterialManager instance;

    /**
     * Copy-on-write lets report iterate on the main thread while addDownloadListener adds from any
     * thread, with no ConcurrentModificationException.
     */
    private final List<OnMaterialDownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs downloads one after another. A later task for the same URL therefore
     * checks file.exists only after the earlier task has renamed its file. The thread is a daemon,
     * so queued downloads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "noxpay-material");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static synchronized MaterialManager getInstance() {
        if (instance == null) {
            instance = new MaterialManager();
        }
        return instance;
    }

    /**
     * Null and an already registered listener are ignored, so a listener never hears the same
     * download twice.
     */
    public void addDownloadListener(OnMaterialDownloadListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Downloads the icon and load image of every configured product that has one; a file already
     * in app storage is not fetched again.
     */
    public void downloadMaterials() {
        // The directory is only named here; the worker creates it when a fetch succeeds.
        File dir = new File(SystemContext.getContext().getFilesDir(), MATERIAL_DIR);
        // A product without an icon or load image passes null, which download drops before
        // queueing anything.
        for (ProductBean product : ConfigManager.getInstance().getAllIncludedMaterialProducts()) {
            download(product.getIcon(), dir);
            download(product.getLoad(), dir);
        }
    }

    private void download(final MaterialBean material, final File dir) {
        if (material == null || TextUtils.isEmpty(material.getUrl())) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = material.getUrl();
                File file = new File(dir, fileName(url));
                String error = null;
                // When the file is already stored, no request is made and error stays null. report
                // then still sets localPath, which is transient and so is not restored from the
                // configuration JSON.
                if (!file.exists()) {
                    try {
                        // This is a synchronous call on the worker thread, so Retrofit's
                        // main-thread callback executor is not involved. NetworkBase's interceptor
                        // may still redirect the host.
                        Response<ResponseBody> response = NetworkBase.createService(SDKService.class).downloadMaterial(url).execute();
                        if (!response.isSuccessful() || response.body() == null) {
                            error = "http error " + response.code();
                        } else {
                            // The result of mkdirs is not checked; if the directory is missing,
                            // FileOutputStream throws and the catch below records the error.
                            dir.mkdirs();
                            // Bytes go to a .tmp file that is renamed only when complete, so an
                            // interrupted copy never leaves a partial file under the name
                            // file.exists tests. A leftover .tmp is overwritten by the next
                            // attempt.
                            File tmp = new File(dir, file.getName() + ".tmp");
                            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                                byte[] buffer = new byte[8192];
                                int n;
                                while ((n = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, n);
                                }
                            }
                            if (!tmp.renameTo(file)) {
                                error = "cannot save " + file;
                            }
                        }
                    } catch (Exception e) {
                        // Network, I/O and rename failures all end here as one error string for
                        // report.
                        error = e.toString();
                    }
                }
                // Runs for every queued material, including ones skipped because they were already
                // stored.
                report(material, file, error);
            }
        });
    }

    private void report(final MaterialBean material, final File file, final String error) {
        // Posting to the main looper puts setLocalPath and every listener callback on the main
        // thread, in the order the worker finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    // This mutates the MaterialBean taken from the configured product;
                    // getCachedMaterial later checks this path.
                    material.setLocalPath(file.getAbsolutePath());
                    SDKLog.log(TAG, "download success:" + material);
                    for (OnMaterialDownloadListener listener : listeners) {
                        listener.onDownloadSuccess(material);
                    }
                } else {
                    SDKLog.log(TAG, "download failed url:" + material.getUrl() + "," + error);
                    for (OnMaterialDownloadListener listener : listeners) {
                        // Each listener gets its own SDKError with code 20001, carrying the URL
                        // and the cause.
                        listener.onDownloadFailed(new SDKError(20001, "material download failed " + material.getUrl() + ": " + error));
                    }
                }
            }
        });
    }

    /**
     * One file per URL: a hash of the URL and its last path segment.
     */
    private static String fileName(String url) {
        String path = url.split("[?#]")[0];
        // Characters outside letters, digits, dot, underscore and hyphen become "_", so "my
        // icon.png" becomes "my_icon.png". A URL ending in "/" gives an empty name.
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash as its unsigned two's-complement form, so the prefix
        // never has a minus sign.
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /**
     * The placement's downloaded icon (MaterialBean.TYPE_ICON) or load image (TYPE_LOAD), or null
     * when it has none or it is not downloaded.
     */
    public MaterialBean getCachedMaterial(String placementId, int materialType) {
        // A placement the configuration does not know gives null.
        ProductBean product = ConfigManager.getInstance().getProduct(placementId);
        if (product == null) {
            return null;
        }
        // A type other than TYPE_ICON or TYPE_LOAD selects nothing and so gives null.
        MaterialBean material = materialType == MaterialBean.TYPE_ICON ? product.getIcon()
                : materialType == MaterialBean.TYPE_LOAD ? product.getLoad() : null;
        // The file is checked again because it may have been deleted after the download set
        // localPath.
        if (material == null || material.getLocalPath() == null || !new File(material.getLocalPath()).exists()) {
            return null;
        }
        return material;
    }
}
