package app.upload.json;

import c.c.a.j;
import c.c.a.k;
import c.c.a.l;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements k<Date>
  {
    private final SimpleDateFormat format;


    public DateDeserializer()
      {
        format  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }


    @Override
    public Date a(l json, Type typeOfT, j context)
      {
        Date date = null;
        if (json != null)
          {
            String dateStr = json.e();
            try
              {
                date = format.parse(dateStr);
              }
            catch (ParseException e)
              {
                e.printStackTrace();
                long timestamp = json.d();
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
