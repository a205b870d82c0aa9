/*
 * Starts a host on a free port with its own in-memory database and sends it requests over HTTP,
 * authenticated as a named user or anonymous. Every request goes through send. get, put and post
 * decode the response body as UTF-8, json parses it, and content posts to /standin/ and returns
 * the id the host reports. Any status of 400 or above is thrown as an IOException, so a failing
 * endpoint fails the test. close shuts the host down.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Boots the stand-in host on a free port with a fresh in-memory database, and talks to it over
 * HTTP as a user does. A null user is anonymous.
 */
public class HostClient implements AutoCloseable {
    /**
     * All plugin endpoints in the tests are given relative to this base.
     */
    public static final String REST = "/rest/page-tracking/1.0/page-tracking/";

    public final StandInHost host;

    public HostClient() throws Exception {
        // Port 0 lets the host pick a free port, which send reads back through getPort; the UUID
        // keeps each instance's database distinct.
        host = new StandInHost(0, "jdbc:hsqldb:mem:" + UUID.randomUUID());
    }

    public <T> T bean(Class<T> type) {
        // Beans are looked up in the host's own context, so they act on the same database the HTTP
        // requests reach.
        return host.getContext().get(type);
    }

    public String get(String user, String path) throws IOException {
        return new String(download(user, path), StandardCharsets.UTF_8);
    }

    public byte[] download(String user, String path) throws IOException {
        return send("GET", user, path, null);
    }

    public String put(String user, String path, String form) throws IOException {
        return new String(send("PUT", user, path, form), StandardCharsets.UTF_8);
    }

    public String post(String user, String path, String form) throws IOException {
        return new String(send("POST", user, path, form), StandardCharsets.UTF_8);
    }

    public JSONObject json(String user, String path) throws IOException {
        return new JSONObject(get(user, path));
    }

    /**
     * A content change through /standin/; gives the id of what it made.
     */
    public long content(String user, String change, String form) throws IOException {
        // getLong throws a JSONException when the answer has no id field.
        return new JSONObject(post(user, "/standin/" + change, form)).getLong("id");
    }

    /**
     * Users alice (confluence-administrators) and bob, and space DEV administered by alice.
     */
    public HostClient withUsersAndSpace() throws IOException {
        // alice is put in confluence-administrators, so she gets the administrator rights the
        // tests rely on.
        post(null, "/standin/user", "name=alice&fullName=Alice&groups=confluence-administrators");
        post(null, "/standin/user", "name=bob&fullName=Bob");
        post(null, "/standin/space", "key=DEV&name=Development&admins=alice");
        return this;
    }

    private byte[] send(String method, String user, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            // The password is always "x"; only the user name in the Basic credentials varies.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The form is sent as given, so callers must URL-encode any values that need it.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Responses with status 400 or above are read from the error stream, which can be null; a
        // null stream gives an empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            if (status >= 400) {
                throw new IOException(status + " " + new String(body, StandardCharsets.UTF_8));
            }
            return body;
        }
    }

    @Override
    public void close() {
        host.close();
    }
}
