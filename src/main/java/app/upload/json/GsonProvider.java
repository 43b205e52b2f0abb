/*
 * Hands out new Gson instances that share one Date format: the deserializer and the serializer
 * registered on Date.class each handle one direction. The API clients, RequestBuilder and
 * UploadService all get their Gson here.
 */
package app.upload.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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


    public Gson createGson()
      {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        return builder.create();
      }
  }
