package app.upload.json;

import c.c.a.l;
import c.c.a.q;
import c.c.a.r;
import c.c.a.s;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements s<Date>
  {
    private final SimpleDateFormat format;


    public DateSerializer()
      {
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }


    @Override
    public l a(Date src, Type typeOfSrc, r context)
      {
        String dateStr = format.format(src);
        return new q(dateStr);
      }
  }
