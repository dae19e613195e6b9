/*
 * Loads one ad model over HTTP and reports the outcome to a weakly held listener. initialize must
 * run before requestAd, which reads the stored config and context. requestAd builds query
 * parameters, creates an HttpRequest and runs it through RequestRunner. requestListener then
 * stores the model, retries failed requests and calls onLoad or onError. While httpRequest is
 * non-null no new request starts, and completions from any other request object are ignored.
 */
package ru.pelraro.android.mytarget.core;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.core.async.AsyncRequest;
import ru.pelraro.android.mytarget.core.async.RequestRunner;
import ru.pelraro.android.mytarget.core.async.http.HttpRequest;
import ru.pelraro.android.mytarget.core.models.AdModel;
import ru.pelraro.android.mytarget.core.net.ServerUrls;

/**
 * Адаптер для получения информации об объявлении
 */
public final class AdAdapter {
    /**
     * Интерфейс слушателя результата запроса
     */
    public interface AdAdapterListener {
        /**
         * Возвращает результат загрузки данных
         */
        void onLoad();

        /**
         * Возвращает ошибку при загрузке данных
         *
         * @param error текст ошибки
         */
        void onError(String error);
    }

    /**
     * Конфигурация запроса данных объявления
     */
    private AdRequestConfig requestConfig;

    /**
     * Загруженная модель объявления
     */
    private AdModel adModel;

    /**
     * @return Модель загруженного объявления
     */
    public final AdModel getAdModel() {
        // Null until a request succeeds with a model; requestAd clears it before reloading.
        return this.adModel;
    }

    /**
     * Слушатель результата запроса
     */
    private WeakReference<AdAdapterListener> listenerRef;

    /**
     * Установить слушатель <b>listener</b> результата запроса данных объявления
     *
     * @param listener слушатель результата запроса
     */
    public final void setListener(AdAdapterListener listener) {
        // Held weakly so the adapter does not keep the listener alive; once the listener is
        // collected, results are dropped without notice. Passing null clears it.
        listenerRef = null;
        if (listener != null)
            listenerRef = new WeakReference<AdAdapterListener>(listener);
    }

    /**
     * Контекст приложения
     */
    private Context appContext;

    /**
     * Текущий HTTP-запрос
     */
    private HttpRequest httpRequest;

    /**
     * Слушатель ответа на запрос
     */
    private AsyncRequest.AsyncRequestListener requestListener = new AsyncRequest.AsyncRequestListener() {

        @Override
        public final void onComplete(AsyncRequest asyncRequest) {
            // Identity check: only the current request's completion is handled.
            if (asyncRequest == httpRequest) {
                adModel = httpRequest.getAdModel();
                String err = httpRequest.getErrorMessage();

                // Cleared before the callbacks, so a listener can call requestAd from onLoad or
                // onError and start a new request.
                httpRequest = null;

                // A successful response without a model is still reported through onError, with
                // the request's message.
                if (asyncRequest.isSuccess()) {
                    asyncRequest.setListener(null);
                    if (listenerRef != null) {
                        AdAdapterListener listener = listenerRef.get();
                        if (listener != null) {
                            if (adModel != null) {
                                listener.onLoad();
                            } else {
                                listener.onError(err);
                            }
                        }
                    }
                } else {
                    // повторяем запрос, пока сделано меньше трёх попыток
                    if (asyncRequest.getAttemptCount() < 3) {
                        // Restored so the retried object passes the identity check on its next
                        // completion and new requests stay blocked meanwhile.
                        httpRequest = (HttpRequest) asyncRequest;
                        RequestRunner.execute(asyncRequest, appContext);
                    } else {
                        // After the last attempt the request's listener is detached before the
                        // error is reported.
                        asyncRequest.setListener(null);

                        if (listenerRef != null) {
                            AdAdapterListener listener = listenerRef.get();
                            if (listener != null) {
                                listener.onError(err);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Конструктор адаптера получения данных об объявлении
     */
    public AdAdapter() {
        Tracer.i("AdAdapter created. Version: 4.0.11");
    }

    /**
     * Инициализация адаптера
     *
     * @param context контекст приложения
     * @param config  конфигурация запросов для данного адаптера
     */
    public final void initialize(Context context, AdRequestConfig config) {
        Tracer.d("adapter initialize...");
        // The application context is kept rather than the caller's, and it is reused for retries.
        appContext = context.getApplicationContext();
        this.requestConfig = config;
        Tracer.d("adapter initialized");
    }

    /**
     * Получить информацию об объявлении (модель)
     */
    public final void requestAd(boolean forced) {
        // A network request is made only when forced, when there is no model, or when the model
        // needs a reload; otherwise the cached model is reported through onLoad.
        if (forced || this.adModel == null || this.adModel.needsReload()) {
            // The model is cleared even when a request is already running; in that case no new
            // request starts and the running one delivers the result.
            this.adModel = null;
            if (httpRequest == null) {
                AdRequestConfig config = this.requestConfig;
                HashMap<String, String> params = new HashMap<String, String>();

                // Custom parameters go in first, so "adman_ver" and "formats", put later,
                // overwrite the same keys.
                if (config.getCustomParams() != null)
                    config.getCustomParams().putDataTo(params);

                params.put("adman_ver", "4.0.11");
                // Formats are joined with commas, so ["a", "b"] becomes "a,b"; the parameter is
                // omitted when the list is empty.
                if (config.getFormats().size() > 0) {
                    String formatsStr = null;
                    for (String format : config.getFormats()) {
                        if (formatsStr == null) {
                            formatsStr = format;
                        } else {
                            formatsStr += "," + format;
                        }
                    }
                    params.put("formats", formatsStr);
                }

                String baseUrl = ServerUrls.getDefaultUrl() + config.getSlotId() + "/";
                String resolvedBaseUrl = baseUrl;

                // A set customUrl replaces the whole URL, so the slot id is not appended to it.
                if (ServerUrls.customUrl != null) {
                    resolvedBaseUrl = ServerUrls.customUrl;
                }

                httpRequest = new HttpRequest(resolvedBaseUrl, config, params, forced);
                httpRequest.setListener(requestListener);

                // The outcome arrives through requestListener, attached just above.
                RequestRunner.execute(httpRequest, appContext);
            }
        } else if (listenerRef != null) {
            AdAdapterListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLoad();
            }
        }
    }
}
