package app.upload;

import app.upload.json.GsonProvider;

import c.c.a.f;

import e.m;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class XyLowStrainClient
  {
    private static XyLowStrainClient instance = new XyLowStrainClient();

    private m retrofit;


    private XyLowStrainClient()
      {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .build();

        f gson = GsonProvider.getInstance().createGson();
        m.b_2 builder = new m.b_2();
        builder.a("http://upload-host.example/xyc_low_strain/");
        builder.a(httpClient);
        builder.a(e.p.a.a.a(gson));
        retrofit = builder.a();
      }


    public static XyLowStrainClient getInstance()
      {
        return instance;
      }


    public m getRetrofit()
      {
        return retrofit;
      }
  }
