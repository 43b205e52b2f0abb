package app.upload.json;

import c.c.a.f;
import c.c.a.g;

import java.util.Date;

public class GsonProvider
  {
    private static GsonProvider instance = new GsonProvider();


    private GsonProvider()
      {
        super();
      }


    public static GsonProvider getInstance()
      {
        return instance;
      }


    public f createGson()
      {
        g builder = new g();
        builder.a(Date.class, new DateDeserializer());
        builder.a(Date.class, new DateSerializer());
        return builder.a();
      }
  }
