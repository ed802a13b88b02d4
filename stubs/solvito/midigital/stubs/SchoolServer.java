/*
 * Stand-in for the school's server, which can't be had here. A local HTTP server on 127.0.0.1 that
 * answers the app's form-encoded POSTs by their "tag", from the data file stubs/school.json and from
 * what was posted. It prints each request and each entry it stores, and keeps the entries in memory.
 */
package solvito.midigital.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {

    /** What the server cannot serve; its message goes back as "error_msg". */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private final JSONObject data;
    private final HttpServer http;
    private final List<JSONObject> stored = Collections.synchronizedList(new ArrayList<JSONObject>());

    public SchoolServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The entries stored for one tag, in the order they were posted. */
    public List<JSONObject> stored(String tag) throws JSONException {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        synchronized (stored) {
            for (JSONObject entry : stored) {
                if (entry.getString("tag").equals(tag)) entries.add(entry);
            }
        }
        return entries;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        System.out.println("school server: " + params.get("tag") + " " + params);
        String reply;
        try {
            try {
                reply = new JSONObject().put("error", false).put("data", answer(params)).toString();
            } catch (Refusal refusal) {
                reply = new JSONObject().put("error", true).put("error_msg", refusal.getMessage()).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply's "data" for a request, or null for a post that was stored. */
    private JSONArray answer(Map<String, String> p) throws Refusal, JSONException {
        if (!data.getString("school").equals(p.get("school"))) throw new Refusal("Unknown school");
        String tag = String.valueOf(p.get("tag"));
        switch (tag) {
            case "getclass": {
                JSONArray classes = new JSONArray();
                for (JSONObject c : classesTaughtBy(teacher(p))) {
                    classes.put(new JSONObject().put("class_id", c.getString("class_id"))
                            .put("class_name", c.getString("class_name")));
                }
                if (classes.length() == 0) throw new Refusal("No class found for this teacher");
                return classes;
            }
            case "getstudentsbyteacher":
                return students(classOf(teacher(p)));
            case "getstudents":
                return students(schoolClass(p.get("class")));
            case "addattendance": {
                JSONObject c = classOf(teacher(p));
                store(entry(tag, p, c, studentIds(c, p.get("students"), false))
                        .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
                return null;
            }
            case "addhomework":
                store(entry(tag, p, taughtClass(p), null).put("title", p.get("title")).put("desc", p.get("desc")));
                return null;
            case "addremark": {
                JSONObject c = taughtClass(p);
                store(entry(tag, p, c, studentIds(c, p.get("students"), true))
                        .put("title", p.get("title")).put("desc", p.get("desc")));
                return null;
            }
            default:
                throw new Refusal("Unknown request");
        }
    }

    private String teacher(Map<String, String> p) throws Refusal, JSONException {
        JSONArray teachers = data.getJSONArray("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            String id = teachers.getJSONObject(i).getString("id");
            if (id.equals(p.get("teacher"))) return id;
        }
        throw new Refusal("Unknown teacher");
    }

    private List<JSONObject> classes() throws JSONException {
        List<JSONObject> classes = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("classes");
        for (int i = 0; i < all.length(); i++) classes.add(all.getJSONObject(i));
        return classes;
    }

    private List<JSONObject> classesTaughtBy(String teacher) throws JSONException {
        List<JSONObject> taught = new ArrayList<JSONObject>();
        for (JSONObject c : classes()) {
            JSONArray teachers = c.getJSONArray("teachers");
            for (int i = 0; i < teachers.length(); i++) {
                if (teachers.getString(i).equals(teacher)) taught.add(c);
            }
        }
        return taught;
    }

    /** The class whose class teacher this is. */
    private JSONObject classOf(String teacher) throws Refusal, JSONException {
        for (JSONObject c : classes()) {
            if (c.getString("class_teacher").equals(teacher)) return c;
        }
        throw new Refusal("You are not a class teacher");
    }

    private JSONObject schoolClass(String classId) throws Refusal, JSONException {
        for (JSONObject c : classes()) {
            if (c.getString("class_id").equals(classId)) return c;
        }
        throw new Refusal("Unknown class");
    }

    /** The posted class, which the posting teacher must teach. */
    private JSONObject taughtClass(Map<String, String> p) throws Refusal, JSONException {
        JSONObject c = schoolClass(p.get("class"));
        if (!classesTaughtBy(teacher(p)).contains(c)) throw new Refusal("You do not teach this class");
        return c;
    }

    private JSONArray students(JSONObject c) throws Refusal, JSONException {
        JSONArray students = c.getJSONArray("students");
        if (students.length() == 0) throw new Refusal("No students found");
        return students;
    }

    /**
     * The ids in "12-15-", each checked against the class; an empty list stands for the whole class
     * where wholeClassWhenEmpty is set, else for none.
     */
    private JSONArray studentIds(JSONObject c, String posted, boolean wholeClassWhenEmpty)
            throws Refusal, JSONException {
        List<String> inClass = new ArrayList<String>();
        JSONArray students = c.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) inClass.add(students.getJSONObject(i).getString("id"));
        JSONArray ids = new JSONArray();
        for (String id : String.valueOf(posted).split("-")) {
            if (id.isEmpty()) continue;
            if (!inClass.contains(id)) throw new Refusal("Student " + id + " is not in this class");
            ids.put(id);
        }
        return ids.length() == 0 && wholeClassWhenEmpty ? new JSONArray(inClass) : ids;
    }

    private JSONObject entry(String tag, Map<String, String> p, JSONObject c, JSONArray students)
            throws JSONException {
        return new JSONObject().put("tag", tag).put("school", p.get("school"))
                .put("class", c.getString("class_id")).put("teacher", p.get("teacher")).put("students", students);
    }

    private void store(JSONObject entry) {
        stored.add(entry);
        System.out.println("school server stored: " + entry);
    }
}
