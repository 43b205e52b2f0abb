/*
 * Writes every Date as yyyy-MM-dd HH:mm:ss text in the default time zone. This is the same pattern
 * DateDeserializer reads first, so dates round-trip to the second.
 */
package app.upload.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date>
  {
    private final SimpleDateFormat format;


    public DateSerializer()
      {
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }


    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
      {
        String dateStr = format.format(src);
        return new JsonPrimitive(dateStr);
      }
  }
