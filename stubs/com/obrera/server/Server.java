// Stands in for the app's server API (reached through com.obrera.library.api.ObreRa), which can't be had:
// accounts, folder/project synchronization, shared projects, snapshots with a stand-in render farm that
// finishes a task at once with the uploaded preview, gallery and favourites, messages, products and
// payment validation (purchases and licence checks always refused: the product's key is not held here), data
// update info, installations and unlocks, support requests and logs. It serves the images it holds at the
// paths the app asks its image hosts for: users' pictures, snapshot images and project images (a project's
// image stands in for the one the server makes: its last snapshot's preview). A plain JDK HTTP server on
// 127.0.0.1, state in memory. Start: java -cp <classes>:<org.json> com.obrera.server.Server [port]; it prints its URL.
package com.obrera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves each request on a daemon thread: read turns it into a Call (decoded path, query and form
 * fields, JSON body or multipart parts), a GET whose path is in files gets those bytes, and any
 * other request is matched by route as the string "METHOD /path", with unmatched routes falling to
 * the regex routes in snapshots. Routing runs under the server's own lock, so the maps stay
 * consistent across threads. A Failure becomes an error/errorMessage reply that keeps status 200,
 * no match gives 404, and malformed input gives 400. The one counter numbers accounts, folders,
 * snapshots and pictures and is also the sync sequence, which GET /sync pages 100 records at a
 * time with "last".
 */
public class Server {
    private static final int PAGE_SYNC = 100, PAGE_LIST = 20;

    private final HttpServer http;
    private final String url;

    private long counter = 0;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final Map<Long, Shot> shots = new LinkedHashMap<>();
    private final Map<String, Install> installs = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> likes = new HashMap<>();
    private final Map<String, int[]> promoCodes = new HashMap<>();
    private final Set<String> promoUsed = new HashSet<>();
    private final Map<String, String> paymentWall = new HashMap<>();
    private final List<JSONObject> products = new ArrayList<>(), messages = new ArrayList<>();
    public final List<JSONObject> supportRequests = new ArrayList<>(), logs = new ArrayList<>();
    public final List<String> reminders = new ArrayList<>();

    private static class Account { long id; String email, pass, name, pic, external, about = "", location = ""; int accessDays, renders; }
    private static class Rec { String kind, id, udate; long user, seq, number; boolean deleted; JSONObject json = new JSONObject(); }
    private static class Shot { long id, user, number, folder; String project, status = "stored", cdate; int draft = 1; boolean deleted; }
    private static class Install { String hash, code; JSONObject data = new JSONObject(); JSONArray unlocked = new JSONArray(); int available; Set<String> consumed = new HashSet<>(); }

    private static class Failure extends RuntimeException {
        final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    private static class Call {
        String method, hash;
        String[] path;
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        JSONObject body = new JSONObject();
        String field(String name) { return fields.get(name); }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    /** Starts a server on 127.0.0.1 at the port, or at a free one for 0. */
    public static Server start(int port) throws IOException {
        return new Server(port);
    }

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getUrl() { return url; }

    public void stop() { http.stop(0); }

    // Set-up calls for tests and runs: what a shop, an editor or a store would put on the real server.
    public synchronized void addProduct(String name, boolean active, String price, Integer trial) throws JSONException {
        products.add(new JSONObject().put("name", name).put("active", active).put("price", price).put("trial", trial == null ? JSONObject.NULL : trial));
    }
    public synchronized void addPromoCode(String code, int days, int renders) { promoCodes.put(code, new int[]{days, renders}); }
    public synchronized void addPaymentWallPurchase(String sku, String transaction) { paymentWall.put(sku, transaction); }
    /** A message: {id, request_update, content{uri, <lang>...}}, optional "app" and "version" (shown below it). */
    public synchronized void addMessage(JSONObject message) { messages.add(message); }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        String type = "application/json; charset=UTF-8";
        int status = 200;
        try {
            Call call = read(exchange);
            byte[] file = call.method.equals("GET") ? file(exchange.getRequestURI().getRawPath()) : null;
            if (file != null) {
                out = file;
                type = "application/octet-stream";
            } else {
                JSONObject reply;
                try {
                    synchronized (this) {
                        reply = route(call);
                    }
                } catch (Failure failure) {
                    reply = new JSONObject().put("error", failure.code).put("errorMessage", failure.getMessage());
                }
                if (reply == null) {
                    status = 404;
                    reply = new JSONObject().put("error", "404").put("errorMessage", "No such endpoint");
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = ("{\"error\":\"400\",\"errorMessage\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Call read(HttpExchange exchange) throws IOException, JSONException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.hash = exchange.getRequestHeaders().getFirst("X-User-Hash");
        String path = exchange.getRequestURI().getRawPath();
        call.path = path.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < call.path.length; i++) call.path[i] = decode(call.path[i]);
        parseForm(exchange.getRequestURI().getRawQuery(), call.fields);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/json") && body.length > 0) {
            call.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.fields);
        } else if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, ("--" + contentType.replaceAll(".*boundary=", "")).getBytes(StandardCharsets.UTF_8), call);
        }
        return call;
    }

    private JSONObject route(Call c) throws JSONException, IOException {
        String route = c.method + " /" + String.join("/", c.path);
        JSONObject b = c.body;
        switch (route) {
            case "POST /user/signin": {
                Account account = byEmail(b.optString("email"));
                if (account == null || account.pass == null || !account.pass.equals(b.optString("pass"))) throw new Failure("403", "Forbidden");
                return signedIn(account);
            }
            case "POST /user/signin/external": {
                JSONObject data = b.getJSONObject("data");
                if (data.optString("token").isEmpty() || data.optString("id").isEmpty()) throw new Failure("403", "Forbidden");
                String external = b.getString("service") + ":" + data.getString("id");
                for (Account account : accounts.values()) if (external.equals(account.external)) return signedIn(account);
                Account account = newAccount("", null, data.optString("name", b.getString("service") + " user"));
                account.external = external;
                return signedIn(account);
            }
            case "POST /user/signup": {
                String email = b.optString("email").trim(), pass = b.optString("pass");
                if (!email.matches("[^@\\s]+@[^@\\s]+") || pass.isEmpty()) throw new Failure("400", "Invalid");
                if (byEmail(email) != null) throw new Failure("409", "Already exist");
                return signedIn(newAccount(email, pass, email.substring(0, email.indexOf('@'))));
            }
            case "POST /user/signout":
                if (c.hash != null) sessions.remove(c.hash);
                return new JSONObject();
            case "POST /user/remind":
                if (byEmail(b.optString("email")) == null) throw new Failure("404", "Not found");
                reminders.add(b.getString("email"));
                return new JSONObject();
            case "GET /user/paid": {
                Account account = user(c);
                return new JSONObject().put("accessDays", account.accessDays).put("m", new JSONObject().put("r", account.renders)).put("freeItems", new JSONArray());
            }
            case "GET /user/info":
                return new JSONObject().put("info", info(user(c)));
            case "GET /account":
                return info(user(c));
            case "POST /account": {
                Account account = user(c);
                String email = b.optString("email", account.email);
                if (b.has("passnew") && (account.pass == null || !account.pass.equals(b.optString("passold")))) throw new Failure("403", "Your current password is missing or incorrect");
                Account other = byEmail(email);
                if (other != null && other != account) throw new Failure("409", "Already exist");
                if (b.has("passnew")) account.pass = b.getString("passnew");
                account.name = b.optString("name", account.name);
                account.email = email;
                account.about = b.optString("about", account.about);
                account.location = b.optString("location", account.location);
                return new JSONObject().put("name", account.name).put("email", account.email);
            }
            case "POST /user/image": {
                Account account = user(c);
                byte[] hash = c.parts.get("hash"), image = c.parts.get("image");
                if (hash == null || !Long.valueOf(account.id).equals(sessions.get(new String(hash, StandardCharsets.UTF_8))) || image == null) throw new Failure("403", "Forbidden");
                account.pic = "u" + account.id + "_" + (++counter) + ".jpg";
                files.put("/u" + account.id + "_128.jpg", image);
                return new JSONObject().put("pic", account.pic);
            }
            case "POST /user/promo": {
                Account account = user(c);
                String code = b.optString("code");
                int[] promo = promoCodes.get(code);
                if (promo == null) throw new Failure("404", "Not found");
                if (!promoUsed.add(code)) throw new Failure("409", "Already used");
                account.accessDays += promo[0];
                account.renders += promo[1];
                return new JSONObject();
            }
            case "POST /user/private/delete": {
                if (b.has("user_id")) {
                    Account account = accounts.get(b.getLong("user_id"));
                    if (account == null) throw new Failure("404", "Not found");
                    if (account.pass != null && !account.pass.equals(b.optString("user_password"))) throw new Failure("403", "Your current password is missing or incorrect");
                    accounts.remove(account.id);
                    sessions.values().removeIf(id -> id == account.id);
                    records.values().removeIf(rec -> rec.user == account.id);
                    shots.values().removeIf(shot -> shot.user == account.id);
                }
                installs.remove(b.optString("installation_hash"));
                return new JSONObject();
            }
            case "GET /messages": {
                JSONArray items = new JSONArray();
                long version = Long.parseLong(c.field("version"));
                for (JSONObject message : messages) {
                    if ((!message.has("app") || message.getString("app").equals(c.field("app"))) && (!message.has("version") || version < message.getLong("version"))) items.put(message);
                }
                return new JSONObject().put("items", items);
            }
            case "GET /project": {
                Rec rec = records.get("projects:" + c.field("hash"));
                JSONArray items = new JSONArray();
                if (rec != null && !rec.deleted) items.put(new JSONObject().put("name", rec.json.optString("name")).put("data", new JSONObject(rec.json.optString("data", "{}"))));
                return new JSONObject().put("items", items);
            }
            case "GET /sync":
                return remoteToLocal(user(c), c.field("date"), c.field("last"));
            case "POST /sync":
                return localToRemote(user(c), b);
            case "GET /gallery":
                return gallery(c.field("type"), "1".equals(c.field("sort")), c.field("last") == null ? null : Long.valueOf(c.field("last")), c.field("tag"), null);
            case "GET /gallery/record": {
                JSONArray items = gallery(c.field("type"), false, null, null, c.field("uri")).getJSONArray("items");
                if (items.length() == 0) throw new Failure("404", "Not found");
                return new JSONObject().put("item", items.get(0));
            }
            case "POST /favorites": {
                String key = c.field("path") + c.field("id");
                likes.put(key, Math.max(0, likes.getOrDefault(key, 0) + ("1".equals(c.field("add")) ? 1 : -1)));
                return new JSONObject().put("likes", likes.get(key));
            }
            case "GET /data":
                return new JSONObject().put("items", new JSONObject().put("version", c.field("db")).put("hash", "").put("uris", new JSONArray().put(url + "/mirror")));
            case "GET /products":
                return new JSONObject().put("products", new JSONArray(products));
            case "POST /payments":
                // Licence checks and purchase validations are always refused: the product's key is not held here.
                return new JSONObject();
            case "GET /payments/paymentwall/last":
                return paymentWall.containsKey(c.field("sku")) ? new JSONObject().put("purchase", paymentWall.get(c.field("sku"))) : new JSONObject();
            case "POST /installation": {
                Install install = installs.get(b.optString("hash"));
                if (install == null) {
                    install = new Install();
                    install.hash = UUID.randomUUID().toString().replace("-", "");
                    install.code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
                    installs.put(install.hash, install);
                }
                for (Iterator<String> keys = b.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("hash")) install.data.put(key, b.get(key));
                }
                return installation(install);
            }
            case "POST /installation/code": {
                Install install = install(c), owner = null;
                for (Install other : installs.values()) if (other.code.equalsIgnoreCase(c.field("code"))) owner = other;
                if (owner == null) throw new Failure("404", "Not found");
                if (owner == install || !install.consumed.add(owner.code)) throw new Failure("409", "Already used");
                owner.available++;
                return installation(install);
            }
            case "POST /installation/unlock": {
                Install install = install(c);
                if (install.available <= 0) throw new Failure("403", "Forbidden");
                install.available--;
                install.unlocked.put(c.field("item"));
                return installation(install);
            }
            case "POST /support":
                supportRequests.add(b);
                return new JSONObject().put("id", supportRequests.size());
            case "POST /log":
                logs.add(b);
                return new JSONObject().put("id", logs.size());
        }
        return snapshots(c, route);
    }

    private JSONObject snapshots(Call c, String route) throws JSONException {
        String[] p = c.path;
        if (route.matches("GET /snapshots/\\d+(/deleted)?")) {
            Account account = user(c);
            if (account.id != Long.parseLong(p[1])) throw new Failure("403", "Forbidden");
            List<Shot> list = new ArrayList<>();
            String ids = c.field("ids") == null ? null : "|" + c.field("ids") + "|";
            for (Shot shot : shots.values()) {
                if (shot.user == account.id && shot.deleted == (p.length == 3) && (ids == null || ids.contains("|" + shot.id + "|"))) list.add(0, shot);
            }
            JSONArray items = new JSONArray();
            if (p.length == 3) {
                for (Shot shot : list) items.put(new JSONObject().put("id", shot.id));
                return new JSONObject().put("items", items);
            }
            int page = c.field("page") == null ? 0 : Integer.parseInt(c.field("page"));
            for (int i = 0; i < list.size(); i++) if (page == 0 || i / PAGE_LIST + 1 == page) items.put(snapshot(list.get(i)));
            return new JSONObject().put("items", items).put("pages", (list.size() + PAGE_LIST - 1) / PAGE_LIST);
        }
        if (route.matches("DELETE /snapshot/\\d+")) {
            shot(c, Long.parseLong(p[1])).deleted = true;
            return new JSONObject();
        }
        if (route.matches("POST /snapshot/\\d+/folder")) {
            shot(c, Long.parseLong(p[1])).folder = c.body.optLong("folder");
            return new JSONObject();
        }
        if (route.matches("POST /project/[^/]+/snapshot")) {
            Account account = user(c);
            Rec project = records.get("projects:" + p[1]);
            if (project == null || project.deleted || project.user != account.id) throw new Failure("404", "Not found");
            String data = c.body.getString("data");
            Shot shot = new Shot();
            shot.id = ++counter;
            shot.user = account.id;
            shot.project = project.id;
            shot.cdate = date();
            for (Shot other : shots.values()) if (other.project.equals(project.id)) shot.number = Math.max(shot.number, other.number);
            shot.number++;
            shots.put(shot.id, shot);
            byte[] image = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
            files.put("/files/s/" + project.id.substring(0, 5) + "/" + project.id.substring(5, 10) + "/" + project.id + "_" + shot.number + ".jpg", image);
            files.put(projectImage(project.id), image);
            return new JSONObject().put("id", shot.id);
        }
        if (route.matches("POST /task/\\d+/start")) {
            // The render farm stand-in: a paid render finishes at once, its image being the uploaded preview.
            Shot shot = shot(c, Long.parseLong(p[1]));
            Account account = accounts.get(shot.user);
            if (account.renders <= 0) return new JSONObject().put("access", 0);
            account.renders--;
            shot.status = "finished";
            shot.draft = "2".equals(c.field("quality")) ? 0 : 1;
            return new JSONObject().put("access", 1);
        }
        return null;
    }

    private JSONObject remoteToLocal(Account account, String date, String last) throws JSONException {
        List<Rec> list = new ArrayList<>();
        for (Rec rec : records.values()) {
            if (rec.user == account.id && (date == null ? !rec.deleted : rec.udate.compareTo(date) >= 0) && (last == null || rec.seq > Long.parseLong(last))) list.add(rec);
        }
        list.sort((a, b) -> Long.compare(a.seq, b.seq));
        JSONObject reply = new JSONObject().put("folders", new JSONArray()).put("projects", new JSONArray()).put("date", date());
        for (int i = 0; i < list.size() && i < PAGE_SYNC; i++) reply.getJSONArray(list.get(i).kind).put(record(list.get(i)));
        if (list.size() > PAGE_SYNC) reply.put("last", list.get(PAGE_SYNC - 1).seq);
        return reply;
    }

    /** Applies {delete|post|put: {folders[], projects[]}}; replies the stored records under post and put, posts with their tmpId. */
    private JSONObject localToRemote(Account account, JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String group : new String[]{"delete", "post", "put"}) {
            JSONObject data = request.optJSONObject(group);
            for (String kind : new String[]{"folders", "projects"}) {
                JSONArray items = data == null ? null : data.optJSONArray(kind), out = new JSONArray();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Rec rec = item.has("id") ? records.get(kind + ":" + item.getString("id")) : null;
                    if (rec != null && rec.user != account.id) rec = null;
                    if (group.equals("delete")) {
                        if (rec != null) touch(rec).deleted = true;
                        continue;
                    }
                    if (group.equals("post")) {
                        rec = new Rec();
                        rec.kind = kind;
                        rec.user = account.id;
                        rec.number = ++counter;
                        rec.id = kind.equals("folders") ? String.valueOf(rec.number) : UUID.randomUUID().toString().replace("-", "");
                        if (kind.equals("projects")) rec.json.put("folder", 0);
                        records.put(kind + ":" + rec.id, rec);
                    } else if (rec == null || rec.deleted) {
                        out.put(new JSONObject().put("id", item.opt("id")).put("deleted", true));
                        continue;
                    }
                    for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("id") && !key.equals("tmpId")) rec.json.put(key, item.get(key));
                    }
                    JSONObject stored = record(touch(rec));
                    if (item.has("tmpId")) stored.put("tmpId", item.get("tmpId"));
                    out.put(stored);
                }
                if (!group.equals("delete") && out.length() > 0) {
                    if (!reply.has(group)) reply.put(group, new JSONObject());
                    reply.getJSONObject(group).put(kind, out);
                }
            }
        }
        return reply;
    }

    /** Finished snapshots ("ideas") and projects of all users, newest or most liked first, a page after the record "last"; records carry no tags. */
    private JSONObject gallery(String type, boolean byLikes, Long last, String tag, String uri) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if ("ideas".equals(type)) {
            for (Shot shot : shots.values()) {
                Rec project = records.get("projects:" + shot.project);
                if (!shot.deleted && shot.status.equals("finished")) list.add(new JSONObject().put("id", shot.id).put("title", project == null ? "" : project.json.optString("name")).put("uri", "https://app.example/gallery/ideas/" + shot.id)
                        .put("image", url + "/files/s/" + shot.project.substring(0, 5) + "/" + shot.project.substring(5, 10) + "/" + shot.project + "_" + shot.number + ".jpg").put("width", 640).put("height", 480));
            }
        } else if ("projects".equals(type)) {
            for (Rec rec : records.values()) {
                if (rec.kind.equals("projects") && !rec.deleted) list.add(new JSONObject().put("id", rec.number).put("title", rec.json.optString("name")).put("uri", "https://app.example/view?key=" + rec.id)
                        .put("image", url + projectImage(rec.id)).put("width", 640).put("height", 480));
            }
        }
        JSONArray items = new JSONArray();
        for (JSONObject record : list) record.put("type", type).put("likes", likes.getOrDefault("/gallery/" + type + "/" + record.getLong("id"), 0));
        list.sort((a, b) -> byLikes && a.optInt("likes") != b.optInt("likes") ? b.optInt("likes") - a.optInt("likes") : Long.compare(b.optLong("id"), a.optLong("id")));
        boolean after = last == null;
        for (JSONObject record : list) {
            if (uri != null ? uri.equals(record.getString("id")) : after && tag == null && items.length() < PAGE_LIST) items.put(record);
            after = after || record.getLong("id") == last;
        }
        return new JSONObject().put("items", items);
    }

    /** Where a project's image is served: the project image host's path. */
    private static String projectImage(String id) {
        return "/images/" + id.substring(0, 5) + "/" + id.substring(5, 10) + "/" + id + ".200.jpg";
    }

    private Rec touch(Rec rec) {
        rec.seq = ++counter;
        rec.udate = date();
        return rec;
    }

    private JSONObject record(Rec rec) throws JSONException {
        if (rec.deleted) return new JSONObject().put("id", rec.id).put("deleted", true).put("udate", rec.udate);
        return new JSONObject(rec.json.toString()).put("id", rec.id).put("udate", rec.udate);
    }

    private JSONObject snapshot(Shot shot) throws JSONException {
        return new JSONObject().put("id", shot.id).put("folder", shot.folder).put("draft", shot.draft).put("number", shot.number).put("hash", shot.project)
                .put("width", 640).put("taskId", shot.id).put("status", shot.status).put("cdate", shot.cdate);
    }

    private Shot shot(Call c, long id) {
        Shot shot = shots.get(id);
        if (shot == null || shot.deleted || shot.user != user(c).id) throw new Failure("404", "Not found");
        return shot;
    }

    private Account user(Call c) {
        Long id = c.hash == null ? null : sessions.get(c.hash);
        if (id == null || !accounts.containsKey(id)) throw new Failure("403", "Forbidden");
        return accounts.get(id);
    }

    private Install install(Call c) {
        Install install = installs.get(c.field("hash"));
        if (install == null) throw new Failure("404", "Not found");
        return install;
    }

    private JSONObject installation(Install install) throws JSONException {
        return new JSONObject().put("hash", install.hash).put("code", install.code).put("unlocked", install.unlocked).put("unlocks", install.available);
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) if (!account.email.isEmpty() && account.email.equalsIgnoreCase(email.trim())) return account;
        return null;
    }

    private Account newAccount(String email, String pass, String name) {
        Account account = new Account();
        account.id = ++counter;
        account.email = email;
        account.pass = pass;
        account.name = name;
        accounts.put(account.id, account);
        return account;
    }

    private JSONObject signedIn(Account account) throws JSONException {
        String hash = UUID.randomUUID().toString().replace("-", "");
        sessions.put(hash, account.id);
        return info(account).put("hash", hash);
    }

    private JSONObject info(Account account) throws JSONException {
        JSONObject info = new JSONObject().put("uid", account.id).put("name", account.name).put("email", account.email).put("about", account.about).put("location", account.location);
        return account.pic == null ? info : info.put("pic", account.pic);
    }

    private synchronized byte[] file(String path) {
        return files.get(path);
    }

    private static String date() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            into.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
        }
    }

    private static void parseMultipart(byte[] body, byte[] boundary, Call call) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headers = start + boundary.length + 2, end = indexOf(body, boundary, headers);
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headers);
            if (end < 0 || content < 0 || content > end) break;
            String head = new String(body, headers, content - headers, StandardCharsets.UTF_8);
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] value = new byte[end - 2 - (content + 4)];
            System.arraycopy(body, content + 4, value, 0, value.length);
            call.parts.put(name, value);
            start = end;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
