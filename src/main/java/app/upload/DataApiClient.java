/*
 * Holds one process-wide Retrofit for the Changchun data service. It is built when the class
 * loads, and it pairs a request-line logging OkHttp client with a Gson that carries the shared
 * Date adapters. Callers use getInstance().getRetrofit() to create their API interfaces.
 */
package app.upload;

import app.upload.json.GsonProvider;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class DataApiClient
  {
    /**
     * Eager instance, so getInstance never returns null and the Retrofit is built only once.
     */
    private static DataApiClient instance = new DataApiClient();

    private Retrofit retrofit;


    private DataApiClient()
      {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        // login bodies and authorization headers carry credentials, so only the request line is logged
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .build();

        Gson gson = GsonProvider.getInstance().createGson();
        Retrofit.Builder builder = new Retrofit.Builder();
        // When the changchun.base system property is set, its value replaces the default base URL.
        builder.baseUrl(System.getProperty("changchun.base", "http://data.rsonline.net.cn/"));
        builder.client(httpClient);
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        retrofit = builder.build();
      }


    public static DataApiClient getInstance()
      {
        return instance;
      }


    public Retrofit getRetrofit()
      {
        return retrofit;
      }
  }
