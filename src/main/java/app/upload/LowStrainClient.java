/*
 * Builds one shared Retrofit for the low-strain upload host, with 10-second connect, read and
 * write timeouts, full body logging and a Gson that carries the shared Date adapters. The instance
 * is created at class load. Every response callback of calls made through it is posted to the main
 * looper.
 */
package app.upload;

import app.upload.json.GsonProvider;
import app.net.timeout.TimeoutInterceptor;

import com.google.gson.Gson;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class LowStrainClient
  {
    private static LowStrainClient instance = new LowStrainClient();

    private Retrofit retrofit;


    private LowStrainClient()
      {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Application interceptors run in the order they are added, so TimeoutInterceptor handles
        // each request before the logger sees it.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .addInterceptor(new TimeoutInterceptor())
                .addInterceptor(logInterceptor)
                .build();

        Gson gson = GsonProvider.getInstance().createGson();
        Retrofit.Builder builder = new Retrofit.Builder();
        // When the whjk.base system property is set, its value replaces the default base URL.
        builder.baseUrl(System.getProperty("whjk.base", "http://www.upload-host.example/low_strain/"));
        builder.client(httpClient);
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        // The callers show toasts and close screens: their callbacks run on the main thread, as Retrofit does
        // by itself only where java.vm.name is Dalvik (not on the Robolectric host).
        builder.callbackExecutor(new Executor()
          {
            public void execute(Runnable r)
              {
                // A new Handler is made for each callback and posts the runnable to the main
                // thread's queue, so the callback runs later and never inline on the network
                // thread.
                new Handler(Looper.getMainLooper()).post(r);
              }
          });
        retrofit = builder.build();
      }


    public static LowStrainClient getInstance()
      {
        return instance;
      }


    public Retrofit getRetrofit()
      {
        return retrofit;
      }
  }
