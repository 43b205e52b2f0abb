/*
 * Builds one shared Retrofit for the xyc low-strain host, with full body logging and the shared
 * Date adapters. Unlike LowStrainClient it sets no timeouts and no callback executor, so OkHttp's
 * default timeouts and Retrofit's platform callback executor apply.
 */
package app.upload;

import app.upload.json.GsonProvider;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class XyLowStrainClient
  {
    private static XyLowStrainClient instance = new XyLowStrainClient();

    private Retrofit retrofit;


    private XyLowStrainClient()
      {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .build();

        Gson gson = GsonProvider.getInstance().createGson();
        Retrofit.Builder builder = new Retrofit.Builder();
        // When the xyc.base system property is set, its value replaces the default base URL.
        builder.baseUrl(System.getProperty("xyc.base", "http://upload-host.example/xyc_low_strain/"));
        builder.client(httpClient);
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        retrofit = builder.build();
      }


    public static XyLowStrainClient getInstance()
      {
        return instance;
      }


    public Retrofit getRetrofit()
      {
        return retrofit;
      }
  }
