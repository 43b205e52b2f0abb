/*
 * Reads a JSON Date as yyyy-MM-dd HH:mm:ss text in the default time zone. When that pattern fails,
 * it reads the value as epoch milliseconds, so "1000" becomes one second past the epoch. A null
 * element gives null.
 */
package app.upload.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date>
  {
    /**
     * One formatter per deserializer, and GsonProvider makes a new deserializer for each Gson.
     */
    private final SimpleDateFormat format;


    public DateDeserializer()
      {
        format  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }


    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      {
        Date date = null;
        if (json != null)
          {
            String dateStr = json.getAsString();
            try
              {
                date = format.parse(dateStr);
              }
            catch (ParseException e)
              {
                e.printStackTrace();
                long timestamp = json.getAsLong();
                try
                  {
                    date = new Date(timestamp);
                  }
                catch (Exception e2)
                  {
                    e2.printStackTrace();
                  }
              }
          }
        return date;

      }
  }
