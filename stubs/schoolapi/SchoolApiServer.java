// Stand-in for the school's web API (the POST endpoints under <domain>api/v2/ that the screens
// call, listed in shared/SERVICES.md), which is the school's own server and cannot be had here.
// Not the real server: a small HTTP server on 127.0.0.1 that computes each answer from the "api"
// part of stubs/data.json and the JSON request body, and keeps the tokens and likes it is sent in
// memory. start() also seeds the Firestore stand-in from the file's "firestore" part.
package schoolapi;

import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchoolApiServer {

    /** The fields each answer item carries, in the order the screens read them. */
    private static final String[] FEED_FIELDS = {"id", "title", "image", "status", "profilePic", "timeStamp",
            "url", "aspectRatio", "receiver", "btnTitle", "btnType", "btnData"};
    private static final String[] NOTIFICATION_FIELDS = {"id", "status", "profilePic", "timeStamp", "linkType", "linkData"};
    private static final String[] POPUP_FIELDS = {"title", "url", "multiUser", "data"};
    private static final String[] FUNCTION_FIELDS = {"title", "image", "color1", "color2", "textColor", "url",
            "multiUser", "type", "data"};
    private static final String[] GALLERY_FIELDS = {"id", "title", "image"};
    /** Every path answered; any other is a 404. */
    private static final List<String> PATHS = Arrays.asList("/api/v2/branch-office/lst/", "/api/v2/user/login/",
            "/api/v2/user/get/", "/api/v2/feed/get/", "/api/v2/notification/get/", "/api/v2/popup/get/",
            "/api/v2/token/upd/", "/api/v2/function/get/", "/api/v2/gallery/lst/", "/api/v2/gallery/get/",
            "/api/v2/gallery/likes/");

    private final HttpServer server;
    /** The "api" part of data.json: schools, parents, feed, notifications, popups, galleries. */
    private final JSONObject api;
    /** Device tokens by parent id, as token/upd stores them. */
    private final Map<String, String> tokens = new HashMap<>();
    /** One "parent/child/photo" key per like; gallery/likes adds ("S") and removes ("N") them. */
    private final Set<String> likes = new HashSet<>();

    private SchoolApiServer(JSONObject api) throws IOException, JSONException {
        this.api = api;
        JSONArray startLikes = api.getJSONArray("likes");
        for (int i = 0; i < startLikes.length(); i++) {
            JSONObject like = startLikes.getJSONObject(i);
            likes.add(like.getString("id_user_main") + "/" + like.getString("id_user") + "/" + like.getString("id_photo"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /**
     * Loads /data.json from the classpath, starts the server on a free port, then writes the
     * file's Firestore documents with schools/8's domain set to this server. Call it on the main
     * thread: the Firestore stand-in posts its snapshots to the main looper.
     */
    public static SchoolApiServer start() throws IOException {
        try {
            JSONObject file = new JSONObject(read(SchoolApiServer.class.getResourceAsStream("/data.json")));
            SchoolApiServer schoolApi = new SchoolApiServer(file.getJSONObject("api"));
            schoolApi.server.start();
            JSONObject firestore = file.getJSONObject("firestore");
            firestore.getJSONObject("schools").getJSONObject("8").put("domain", schoolApi.getDomain());
            FirebaseFirestore.loadJson(firestore.toString());
            return schoolApi;
        } catch (JSONException e) {
            throw new IOException("Malformed data.json", e);
        }
    }

    /** The API base the app appends its paths to. */
    public String getDomain() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Closes the port: from then on every request fails as with a server that does not answer. */
    public void stop() {
        server.stop(0);
    }

    /** The last token token/upd stored for the parent, or null. */
    public synchronized String getToken(int idParentUser) {
        return tokens.get(String.valueOf(idParentUser));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!PATHS.contains(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                switch (path) {
                    case "/api/v2/branch-office/lst/": answer = branchOffices(request); break;
                    case "/api/v2/user/login/": answer = login(request); break;
                    case "/api/v2/user/get/": answer = userGet(request); break;
                    case "/api/v2/feed/get/": answer = feed(request); break;
                    case "/api/v2/notification/get/": answer = notifications(request); break;
                    case "/api/v2/popup/get/": answer = popups(request); break;
                    case "/api/v2/token/upd/": answer = token(request); break;
                    case "/api/v2/function/get/": answer = functions(request); break;
                    case "/api/v2/gallery/lst/": answer = galleries(request); break;
                    case "/api/v2/gallery/get/": answer = photos(request); break;
                    default: answer = like(request);
                }
            }
        } catch (JSONException e) {
            answer = error(path.equals("/api/v2/gallery/get/") ? "message" : "detail", "Malformed request: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * ---------------------------------------------------------------
     * Endpoints
     * ---------------------------------------------------------------
     */

    private JSONObject branchOffices(JSONObject request) throws JSONException {
        JSONObject school = api.getJSONObject("schools").optJSONObject(request.optString("idSchool"));
        if (school == null) return error("detail", "Unknown school");
        return data(school.getJSONArray("branchOffices"));
    }

    /** The parent whose user and password match; with offices, the parent's office must be picked. */
    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject school = api.getJSONObject("schools").optJSONObject(request.optString("idSchool"));
        if (school == null) return error("detail", "Unknown school");
        JSONObject parents = api.getJSONObject("parents");
        Iterator<String> ids = parents.keys();
        while (ids.hasNext()) {
            JSONObject parent = parents.getJSONObject(ids.next());
            if (parent.getString("idSchool").equals(request.optString("idSchool"))
                    && parent.getString("user").equals(request.optString("fld1"))
                    && parent.getString("password").equals(request.optString("fld2"))) {
                if (school.getJSONArray("branchOffices").length() > 0
                        && !parent.getString("idBranchOffice").equals(request.optString("idBranchOffice"))) {
                    return error("detail", "This user does not belong to the selected branch office");
                }
                return data(user(parent));
            }
        }
        return error("detail", "Wrong user or password");
    }

    private JSONObject userGet(JSONObject request) throws JSONException {
        JSONObject parent = parent(request.optString("idUser"));
        if (parent == null || !parent.getString("idSchool").equals(request.optString("idSchool"))) {
            return error("detail", "Unknown user");
        }
        return data(user(parent));
    }

    private JSONObject feed(JSONObject request) throws JSONException {
        if (parent(request.optString("idUser")) == null) return error("detail", "Unknown user");
        return data(newestFirst(itemsFor("feed", request.optString("idUser"), FEED_FIELDS)));
    }

    private JSONObject notifications(JSONObject request) throws JSONException {
        if (parent(request.optString("idUser")) == null) return error("detail", "Unknown user");
        return data(newestFirst(itemsFor("notifications", request.optString("idUser"), NOTIFICATION_FIELDS)));
    }

    private JSONObject popups(JSONObject request) throws JSONException {
        if (parent(request.optString("idParentUser")) == null) return error("detail", "Unknown user");
        return data(new JSONArray(itemsFor("popups", request.optString("idParentUser"), POPUP_FIELDS)));
    }

    private JSONObject token(JSONObject request) throws JSONException {
        String idUser = request.optString("idUser");
        if (parent(idUser) == null) return error("detail", "Unknown user");
        if (request.optString("token").isEmpty()) return error("detail", "Missing token");
        tokens.put(idUser, request.getString("token"));
        return data(new JSONObject().put("idUser", idUser).put("token", tokens.get(idUser)));
    }

    /**
     * The school's top functions (no "idGroup"), or, when the request carries an "M" item's data,
     * the functions of the group its "idGroup" names.
     */
    private JSONObject functions(JSONObject request) throws JSONException {
        JSONObject school = api.getJSONObject("schools").optJSONObject(request.optString("idSchool"));
        if (school == null) return error("detail", "Unknown school");
        if (parent(request.optString("idUser")) == null) return error("detail", "Unknown user");
        JSONObject groupData = request.optJSONObject("data");
        int group = groupData == null ? 0 : groupData.optInt("idGroup", 0);
        JSONArray all = school.getJSONArray("functions");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject function = all.getJSONObject(i);
            if (function.optInt("idGroup", 0) == group) answer.put(pick(function, FUNCTION_FIELDS));
        }
        return data(answer);
    }

    private JSONObject galleries(JSONObject request) throws JSONException {
        if (parent(request.optString("idUser")) == null) return error("detail", "Unknown user");
        JSONObject galleries = api.getJSONObject("galleries");
        JSONArray answer = new JSONArray();
        Iterator<String> ids = galleries.keys();
        while (ids.hasNext()) {
            JSONObject gallery = galleries.getJSONObject(ids.next());
            if (gallery.getString("idBranchOffice").equals(request.optString("idBranchOffice"))) {
                answer.put(pick(gallery, GALLERY_FIELDS));
            }
        }
        return data(answer);
    }

    /** A gallery's photos, or with idGallery 0 the favourites: every photo the parent liked. */
    private JSONObject photos(JSONObject request) throws JSONException {
        String idUser = request.optString("idUser");
        if (parent(idUser) == null) return error("message", "Unknown user");
        String idGallery = request.optString("idGallery");
        JSONObject galleries = api.getJSONObject("galleries");
        if (!idGallery.equals("0") && !galleries.has(idGallery)) return error("message", "Unknown gallery");
        JSONArray answer = new JSONArray();
        Iterator<String> ids = galleries.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONArray photos = galleries.getJSONObject(id).getJSONArray("photos");
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                boolean liked = hasLike(idUser, photo.getString("id"));
                if (id.equals(idGallery) || (idGallery.equals("0") && liked)) {
                    answer.put(new JSONObject().put("id", photo.getInt("id")).put("image", photo.getString("image"))
                            .put("hasLike", liked ? "S" : "N").put("title", photo.isNull("title") ? JSONObject.NULL : photo.get("title")));
                }
            }
        }
        return data(answer);
    }

    /** Records a like ("S") or removes it ("N") for one child of the parent. */
    private JSONObject like(JSONObject request) throws JSONException {
        String idParent = request.optString("id_user_main");
        String idPhoto = request.optString("id_photo");
        if (parent(idParent) == null) return error("detail", "Unknown user");
        if (!photoExists(idPhoto)) return error("detail", "Unknown photo");
        String key = idParent + "/" + request.optString("id_user") + "/" + idPhoto;
        if (request.optString("type").equals("S")) {
            likes.add(key);
        } else if (request.optString("type").equals("N")) {
            likes.remove(key);
        } else {
            return error("detail", "Unknown like type");
        }
        return data(new JSONObject().put("id_photo", idPhoto).put("hasLike", hasLike(idParent, idPhoto) ? "S" : "N"));
    }

    /**
     * ---------------------------------------------------------------
     * Helpers
     * ---------------------------------------------------------------
     */

    private JSONObject parent(String idParent) throws JSONException {
        return api.getJSONObject("parents").optJSONObject(idParent);
    }

    /** The login and user/get answer: the parent and every child row. */
    private JSONObject user(JSONObject parent) throws JSONException {
        JSONObject user = new JSONObject().put("id", parent.getInt("id")).put("status", parent.getString("status"))
                .put("theme", parent.getInt("theme"));
        return new JSONObject().put("user", user).put("children", parent.getJSONArray("children"));
    }

    /** The items of a list in the data whose "parents" array holds the parent, cut to fields. */
    private List<JSONObject> itemsFor(String list, String idParent, String[] fields) throws JSONException {
        JSONArray all = api.getJSONArray(list);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONArray parents = all.getJSONObject(i).getJSONArray("parents");
            for (int j = 0; j < parents.length(); j++) {
                if (parents.getString(j).equals(idParent)) items.add(pick(all.getJSONObject(i), fields));
            }
        }
        return items;
    }

    private static JSONArray newestFirst(List<JSONObject> items) {
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(Long.parseLong(b.optString("timeStamp", "0")), Long.parseLong(a.optString("timeStamp", "0")));
            }
        });
        return new JSONArray(items);
    }

    /** A copy holding only the named fields; a field the data lacks is sent as JSON null. */
    private static JSONObject pick(JSONObject item, String[] fields) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String field : fields) {
            copy.put(field, item.isNull(field) ? JSONObject.NULL : item.get(field));
        }
        return copy;
    }

    /** True when the parent liked the photo for any of its children. */
    private boolean hasLike(String idParent, String idPhoto) {
        for (String key : likes) {
            if (key.startsWith(idParent + "/") && key.endsWith("/" + idPhoto)) return true;
        }
        return false;
    }

    private boolean photoExists(String idPhoto) throws JSONException {
        JSONObject galleries = api.getJSONObject("galleries");
        Iterator<String> ids = galleries.keys();
        while (ids.hasNext()) {
            JSONArray photos = galleries.getJSONObject(ids.next()).getJSONArray("photos");
            for (int i = 0; i < photos.length(); i++) {
                if (photos.getJSONObject(i).getString("id").equals(idPhoto)) return true;
            }
        }
        return false;
    }

    private static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    /** gallery/get puts its text under "message", every other path under "detail". */
    private static JSONObject error(String key, String text) {
        try {
            return new JSONObject().put("error", new JSONObject().put(key, text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
