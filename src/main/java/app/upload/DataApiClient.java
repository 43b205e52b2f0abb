package app.upload;

import app.upload.json.GsonProvider;

import c.c.a.f;

import e.m;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class DataApiClient
  {
    private static DataApiClient instance = new DataApiClient();

    private m retrofit;


    private DataApiClient()
      {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        // login bodies and authorization headers carry credentials, so only the request line is logged
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .build();

        f gson = GsonProvider.getInstance().createGson();
        m.b_2 builder = new m.b_2();
        builder.a("http://data.rsonline.net.cn/");
        builder.a(httpClient);
        builder.a(e.p.a.a.a(gson));
        retrofit = builder.a();
      }


    public static DataApiClient getInstance()
      {
        return instance;
      }


    public m getRetrofit()
      {
        return retrofit;
      }
  }
