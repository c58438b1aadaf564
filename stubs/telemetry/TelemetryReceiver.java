/*
 * Stand-in for the telemetry endpoint that MainActivity.sendPost posts to, which no machine here
 * reaches. Installed as the JVM's https handler (the device's network is the host's part), it
 * answers every https request itself: each POST's JSON body is recorded and printed.
 */
package telemetry;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelemetryReceiver {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static boolean installed = false;

    /** Routes the JVM's https requests here; the JVM takes this once. */
    public static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new Connection(url);
                }
            } : null);
            installed = true;
        }
    }

    private static class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() {
            if (responseCode == -1) {
                String json = body.toString(StandardCharsets.UTF_8);
                received.add(json);
                System.out.println("telemetry " + method + " " + url + ": " + json);
                responseCode = HTTP_OK;
                responseMessage = "OK";
            }
            return responseCode;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
