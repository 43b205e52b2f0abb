/*
 * Lets a single request override its connect, read and write timeouts through the CONNECT_TIMEOUT,
 * READ_TIMEOUT and WRITE_TIMEOUT headers, all in milliseconds. A header that is missing or blank
 * keeps the value the chain already has.
 */
package app.net.timeout;

import com.example.util.FormatUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TimeoutInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        int connectTimeout = chain.connectTimeoutMillis();
        int readTimeout = chain.readTimeoutMillis();
        int writeTimeout = chain.writeTimeoutMillis();

        Request request = chain.request();
        String ctString = request.header("CONNECT_TIMEOUT");
        String rtString = request.header("READ_TIMEOUT");
        String wtString = request.header("WRITE_TIMEOUT");

        if(!FormatUtil.isBlank(ctString)) {
            // A header that is not numeric makes parseInt throw NumberFormatException, and that
            // exception leaves intercept.
            connectTimeout = Integer.parseInt(ctString);
        }

        if(!FormatUtil.isBlank(rtString)) {
            readTimeout = Integer.parseInt(rtString);
        }

        if(!FormatUtil.isBlank(wtString)) {
            writeTimeout = Integer.parseInt(wtString);
        }

        // The request is passed on unchanged, so the timeout headers still go to the server along
        // with it.
        return chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
        .withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)
        .proceed(request);
    }
}
