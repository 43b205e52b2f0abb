package app.upload;

import app.upload.json.GsonProvider;
import app.net.timeout.TimeoutInterceptor;

import c.c.a.f;

import e.m;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class LowStrainClient
  {
    private static LowStrainClient instance = new LowStrainClient();

    private m retrofit;


    private LowStrainClient()
      {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .addInterceptor(new TimeoutInterceptor())
                .addInterceptor(logInterceptor)
                .build();

        f gson = GsonProvider.getInstance().createGson();
        m.b_2 builder = new m.b_2();
        builder.a("http://www.upload-host.example/low_strain/");
        builder.a(httpClient);
        builder.a(e.p.a.a.a(gson));
        retrofit = builder.a();
      }


    public static LowStrainClient getInstance()
      {
        return instance;
      }


    public m getRetrofit()
      {
        return retrofit;
      }
  }
