// Stand-in for the shop app's back-end that can't be had here: the Drupal-style REST server at
// url_base (users, supermarkets, chains, nodes, files, vouchers, orders, announcements, statistics),
// the beacon server (manage.beaconhub.example, media.beacon-host.example), the product-data service
// behind com.talvinex.lib.ProductsApi (products.talvinex.example) and google.com/generate_204.
// It starts from a seed file of plain data and keeps everything the app writes in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StandInServer {

    public static final int MAIN_PORT = 8089;
    public static final int HOSTS_PORT = 80;
    static final String BEACON_HOST = "manage.beaconhub.example";
    static final String MEDIA_HOST = "media.beacon-host.example";
    static final String PRODUCTS_HOST = "products.talvinex.example";
    static final String FILES = "/sites/default/files/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern NID_REF = Pattern.compile("\\[nid:\\s*(\\d+)\\s*\\]");
    private static final Set<String> DATE_FIELDS = Set.of("createdAt", "updatedAt", "startDate", "endDate", "pickup_start", "pickup_end");
    private static final Set<String> REF_FIELDS = Set.of("productId", "supermarketID", "supermarketChainID", "ChainID");
    private static final Set<String> PRICE_FIELDS = Set.of("oldPrice", "newPrice");
    private static final String[] DATE_IN = {"yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy - HH:mm", "MM/dd/yyyy HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd H", "yyyy-MM-dd"};

    /** Nodes and files of one site (the main server, the beacon server, the product-data service). */
    static final class Site {
        final Map<String, JsonObject> nodes = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();     // by path, e.g. /sites/default/files/x.jpg
        final Map<String, String> fids = new LinkedHashMap<>();      // fid -> path
        long nextNid = 1;
        long nextFid = 1;
        String lastDiscount = "";                                    // nid of the discount created or updated last

        JsonObject node(String nid) {
            return nid == null ? null : nodes.get(nid);
        }

        List<JsonObject> ofType(String type) {
            return nodes.values().stream().filter(n -> type.equals(str(n, "type"))).collect(Collectors.toList());
        }

        String add(JsonObject n) {
            String nid = str(n, "nid");
            if (nid.isEmpty()) {
                nid = String.valueOf(nextNid);
                n.addProperty("nid", nid);
            }
            try {
                nextNid = Math.max(nextNid, Long.parseLong(nid) + 1);
            } catch (NumberFormatException ignored) {
            }
            // Drupal sets created to the request time unless it is given, and sets changed on
            // every save; here both come from createdAt and updatedAt when those parse, otherwise
            // from the current time.
            Long created = parseDate(str(n, "createdAt")), changed = parseDate(str(n, "updatedAt"));
            long now = System.currentTimeMillis();
            if (!n.has("created")) n.addProperty("created", String.valueOf((created == null ? now : created) / 1000));
            if (!n.has("changed")) n.addProperty("changed", String.valueOf((changed == null ? now : changed) / 1000));
            nodes.put(nid, n);
            if ("discount".equals(str(n, "type"))) lastDiscount = nid;
            return nid;
        }

        String putFile(String path, byte[] data) {
            files.put(path, data);
            for (Map.Entry<String, String> e : fids.entrySet()) {
                if (e.getValue().equals(path)) return e.getKey();
            }
            String fid = String.valueOf(nextFid++);
            fids.put(fid, path);
            return fid;
        }
    }

    /** One request, read once. */
    static final class Req {
        String method, path, host, origin, auth, body;
        final Map<String, String> q = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();

        String q(String name) {
            String v = q.get(name);
            return v == null ? "" : v;
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Object lock = new Object();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;

    private final Site main = new Site();
    private final Site beacon = new Site();
    private final Site products = new Site();
    private JsonObject config = new JsonObject();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> beaconUsers = new ArrayList<>();
    private final List<JsonObject> followers = new ArrayList<>();
    private final List<JsonObject> foodService = new ArrayList<>();
    private final List<JsonObject> productData = new ArrayList<>();
    private final List<JsonObject> apiClients = new ArrayList<>();
    private JsonObject budgets = new JsonObject();
    private JsonArray infos = new JsonArray();

    private StandInServer() {
    }

    /** Loads the seed and binds localhost:8089 (url_base) and 127.0.0.1:80 (the named hosts). */
    public static StandInServer start(Path seed) throws IOException {
        StandInServer s = new StandInServer();
        s.load(parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject());
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            for (int port : new int[]{MAIN_PORT, HOSTS_PORT}) {
                HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 50);
                server.createContext("/", s::serve);
                server.setExecutor(s.pool);
                server.start();
                s.servers.add(server);
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/server/seed.json");
        start(seed);
        System.out.println("Stand-in server running: http://localhost:" + MAIN_PORT + " and port " + HOSTS_PORT
                + " for " + BEACON_HOST + ", " + MEDIA_HOST + ", " + PRODUCTS_HOST + ", google.com (seed " + seed + ")");
        Thread.currentThread().join();
    }

    // ---- read access for tests (copies) ----

    /** Nodes of one type on the main server: product, discount, menu, supermarket, chain, voucher, order, announcement, android_pushmessage... */
    public List<JsonObject> nodes(String type) {
        synchronized (lock) {
            return main.ofType(type).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
        }
    }

    /** Nodes of one type on the beacon server: beacon, scenario, trigger, details, custom_message. */
    public List<JsonObject> beaconNodes(String type) {
        synchronized (lock) {
            return beacon.ofType(type).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
        }
    }

    public List<JsonObject> users() {
        synchronized (lock) {
            return users.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
        }
    }

    /** Bytes of a file stored on the main server under /sites/default/files/, or null. */
    public byte[] file(String filename) {
        synchronized (lock) {
            return main.files.get(FILES + filename);
        }
    }

    // ---- seed ----

    private void load(JsonObject seed) {
        config = seed.getAsJsonObject("config");
        addAll(users, seed, "users");
        addAll(beaconUsers, seed, "beacon_users");
        addAll(followers, seed, "followers");
        addAll(foodService, seed, "food_service");
        if (seed.has("budgets")) budgets = seed.getAsJsonObject("budgets");
        if (seed.has("infos")) infos = seed.getAsJsonArray("infos");
        for (JsonElement e : seed.getAsJsonArray("nodes")) main.add(normalize(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("beacon_nodes")) beacon.add(normalize(e.getAsJsonObject()));
        loadFiles(main, seed, "files");
        loadFiles(beacon, seed, "beacon_files");
        JsonObject pd = seed.getAsJsonObject("product_data");
        addAll(apiClients, pd, "clients");
        addAll(productData, pd, "products");
        loadFiles(products, pd, "files");
    }

    private static void addAll(List<JsonObject> to, JsonObject from, String key) {
        if (from.has(key)) for (JsonElement e : from.getAsJsonArray(key)) to.add(e.getAsJsonObject());
    }

    private static void loadFiles(Site site, JsonObject from, String key) {
        if (!from.has(key)) return;
        for (JsonElement e : from.getAsJsonArray(key)) {
            JsonObject f = e.getAsJsonObject();
            site.putFile(str(f, "path"), Base64.getMimeDecoder().decode(str(f, "base64")));
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            if (hostHeader == null) hostHeader = "localhost:" + ex.getLocalAddress().getPort();
            r.origin = "http://" + hostHeader;
            r.host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            for (String h : new String[]{"X-Api-Key", "X-Signature"}) r.headers.put(h, ex.getRequestHeaders().getFirst(h));
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    r.q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (lock) {
                reply = handle(r);
            }
        } catch (JsonParseException e) {
            reply = json(400, arr("Invalid JSON: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, arr("Internal error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.body.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply handle(Req r) {
        switch (r.host) {
            case "google.com":
            case "www.google.com":
                return r.path.equals("/generate_204") ? new Reply(204, "text/plain", new byte[0]) : notFound();
            case PRODUCTS_HOST:
                return productData(r);
            case MEDIA_HOST:
                return staticFile(beacon, r.path);
            case BEACON_HOST:
                return beaconServer(r);
            default:
                return mainServer(r);
        }
    }

    // ---- main server ----

    private Reply mainServer(Req r) {
        String p = r.path;
        boolean get = r.method.equals("GET");
        if (get && (p.startsWith(FILES) || p.startsWith("/files/"))) return staticFile(main, p);
        if (p.equals("/rest/user/login")) return login(r);
        if (get && p.startsWith("/rest/file/")) return fileInfo(main, r, p.substring("/rest/file/".length()));
        switch (p) {
            case "/rest/config":
                return json(200, config);
            case "/rest/getinfos_beheer":
                return json(200, infos);
            case "/rest/followers":
                return text(String.valueOf(followersOf(r.q("supermarketid"), false).size()));
            case "/rest/pushfollowers":
                return text(String.valueOf(followersOf(r.q("supermarketid"), true).size()));
            case "/rest/setpercentage":
                return setPercentage(r.q("uid"));
        }
        JsonObject user = authUser(r, users);
        if (p.equals("/rest/stopdiscount") && user == null) user = findUser(users, r.q("name"), r.q("pass"));
        if (user == null) return json(403, arr("Access denied for user anonymous"));

        if (p.equals("/rest/node") && r.method.equals("POST")) return createNode(main, r, user);
        if (p.startsWith("/rest/node/")) {
            String nid = p.substring("/rest/node/".length());
            if (r.method.equals("DELETE")) return deleteNode(main, nid);
            if (r.method.equals("PUT")) return updateNode(main, r, nid);
            JsonObject n = main.node(nid);
            // A Drupal node read returns fields in Drupal's nested form (field_x holding und
            // arrays); this returns the node flat, as it is stored here.
            return n == null ? notFound() : json(200, n);
        }
        if (p.equals("/rest/file") && (r.method.equals("POST") || r.method.equals("PUT"))) return uploadFile(main, r);
        if (p.startsWith("/rest/user/") && r.method.equals("PUT")) return updateUser(r, user, p.substring("/rest/user/".length()));
        if (p.startsWith("/rest/voucher/") && r.method.equals("PUT")) return editVoucher(r, p.substring("/rest/voucher/".length()));

        String market = r.q("supermarketid");
        switch (p) {
            case "/rest/announcements":
                return json(200, announcements(toLong(r.q("last_seen"))));
            case "/rest/getsupermarketbyid": {
                JsonObject m = main.node(r.q("nid"));
                return json(200, m == null || !"supermarket".equals(str(m, "type")) ? new JsonArray() : arrOf(renderMarket(m)));
            }
            case "/rest/managermarkets":
                return json(200, managerMarkets(user));
            case "/rest/getsingleproduct":
                return json(200, renderAll(products(r.q("ean"), r.q("chainid")), this::renderProduct));
            case "/rest/getproduct": {
                JsonObject n = main.node(r.q("nid"));
                return json(200, n == null || !"product".equals(str(n, "type")) ? new JsonArray() : arrOf(renderProduct(n)));
            }
            case "/rest/getproducts":
                return json(200, renderAll(products(null, r.q("chainid")), this::renderProduct));
            case "/rest/latestproduct":
                return json(200, renderAll(latest(products(null, r.q("chainid"))), this::renderProduct));
            case "/rest/psfoodservice":
                return json(200, foodService(r));
            case "/rest/activediscounts":
            case "/rest/getdiscounts":
                return json(200, renderAll(discounts(market, p.equals("/rest/activediscounts")), d -> renderDiscount(d, r.origin)));
            case "/rest/latestdiscount":
                return json(200, renderAll(latest(discounts(market, false)), d -> renderDiscount(d, r.origin)));
            case "/rest/getstorehistory":
                return json(200, renderAll(discounts(market, false), this::renderHistory));
            case "/rest/latestdiscountusage":
                return json(200, usage(latest(main.ofType("discount").stream()
                        .filter(d -> str(d, "productId").equals(r.q("productid"))).collect(Collectors.toList()))));
            case "/rest/latestdiscountusage2": {
                JsonObject d = main.node(r.q("nid"));
                return json(200, usage(d == null ? List.of() : List.of(d)));
            }
            case "/rest/stopdiscount":
                return stopDiscount(r.q("discid"));
            case "/rest/updatebeacondiscount":
                return linkBeacon(user, r.q("beaconid"));
            case "/rest/getpushusers":
                return json(200, pushUsers(market));
            case "/rest/getmenus":
                return json(200, renderAll(ofMarket("menu", market), m -> renderMenu(m, r.origin)));
            case "/rest/getorders":
                return json(200, renderAll(ofMarket("order", r.q("restaurantid")).stream()
                        .filter(o -> !"done".equals(str(o, "status"))).collect(Collectors.toList()), this::renderOrder));
            case "/rest/voucher": {
                for (JsonObject v : main.ofType("voucher")) {
                    if (str(v, "unique_code").equals(r.q("code"))) return json(200, renderVoucher(v));
                }
                return json(200, new JsonArray());
            }
            case "/rest/stats/discounts": {
                Long from = parseDate(r.q("from"));
                long count = discounts(market, false).stream().filter(d -> from == null || toLong(str(d, "created")) * 1000 >= from).count();
                return json(200, arrOf(count));
            }
            case "/rest/stats/followers": {
                JsonObject o = new JsonObject();
                o.addProperty("followers", String.valueOf(followersOf(market, false).size()));
                o.addProperty("followers_with_push", followersOf(market, true).size());
                return json(200, arrOf(o));
            }
            case "/rest/stats/budget":
                return json(200, arrOf(budgets.has(market) ? budgets.get(market).getAsDouble() : 0.0));
        }
        return notFound();
    }

    private Reply login(Req r) {
        JsonObject body = parseObject(r.body);
        if (config.getAsJsonObject("general").get("app_maintenance_mode").getAsBoolean()) {
            String msg = str(config.getAsJsonObject("general"), "app_maintenance_msg");
            return new Reply(503, "text/html; charset=utf-8", ("<html><head><title>Site under maintenance</title></head><body>"
                    + "<div id=\"page\"><div id=\"content\" class=\"clearfix\">" + msg + "</div></div></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        String name = str(body, "username");
        JsonObject u = users.stream().filter(x -> str(x, "name").equalsIgnoreCase(name) && str(x, "pass").equals(str(body, "password")))
                .findFirst().orElse(null);
        if (u == null) return json(401, arr("Wrong username or password."));
        if (!"1".equals(str(u, "status"))) {
            return json(403, arr("The username <em class=\"placeholder\">" + str(u, "name") + "</em> has not been activated or is blocked."));
        }
        JsonObject o = new JsonObject();
        // Later calls here are authenticated only by Basic credentials and never by these values,
        // whereas Drupal Services accepts the session cookie and, for writes, an X-CSRF-Token
        // header.
        o.addProperty("sessid", UUID.randomUUID().toString().replace("-", ""));
        // Drupal derives the session name from a hash of the site's cookie domain, so it is the
        // same for every user; here it comes from the user name's Java hash code, so it differs
        // from user to user.
        o.addProperty("session_name", "SESS" + Integer.toHexString(str(u, "name").hashCode()));
        o.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        o.add("user", renderUser(u));
        return json(200, o);
    }

    private Reply updateUser(Req r, JsonObject me, String uid) {
        JsonObject u = users.stream().filter(x -> str(x, "uid").equals(uid)).findFirst().orElse(null);
        if (u == null) return notFound();
        // Drupal also lets a user with the administer users permission edit other accounts; here
        // only the account's own user may.
        if (!str(me, "uid").equals(uid)) return json(403, arr("Access denied for user " + str(me, "name")));
        JsonObject body = parseObject(r.body);
        if (body.has("mail") || body.has("pass")) {
            if (!str(u, "pass").equals(str(body, "current_pass"))) {
                JsonObject err = new JsonObject();
                JsonObject fields = new JsonObject();
                fields.addProperty("current_pw", "Het huidige wachtwoord ontbreekt of is onjuist.");
                err.add("form_errors", fields);
                return json(200, err);
            }
            if (body.has("mail")) u.addProperty("mail", str(body, "mail"));
            if (body.has("pass") && !str(body, "pass").isEmpty()) u.addProperty("pass", str(body, "pass"));
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().startsWith("field_") || !e.getValue().isJsonObject()) continue;
            JsonArray und = e.getValue().getAsJsonObject().getAsJsonArray("und");
            if (und == null || und.size() == 0) continue;
            JsonObject item = und.get(0).getAsJsonObject();
            String value = item.has("nid") ? str(item, "nid") : str(item, "value");
            u.addProperty(e.getKey().substring("field_".length()), NID_REF.matcher(value).replaceAll("$1"));
        }
        JsonObject out = renderUser(u);
        out.addProperty("pass", sha256(str(u, "pass")));
        return json(200, out);
    }

    private Reply createNode(Site site, Req r, JsonObject user) {
        JsonObject n = normalize(parseObject(r.body));
        String type = str(n, "type");
        // Drupal Services rejects a node without a type with status 406; here the message comes
        // back in an array with status 200.
        if (type.isEmpty()) return json(200, arr("Node type is required"));
        if (type.equals("product") && !str(n, "eanCode").isEmpty()) {
            List<JsonObject> same = products(str(n, "eanCode"), str(n, "supermarketChainID"));
            if (!same.isEmpty()) return nidReply(r, str(same.get(0), "nid"));
        }
        if (type.equals("discount")) {
            if (!n.has("kind")) n.addProperty("kind", "product");
            if (!n.has("views")) n.addProperty("views", "0");
        }
        n.remove("nid");
        n.addProperty("uid", str(user, "uid"));
        return nidReply(r, site.add(n));
    }

    private Reply updateNode(Site site, Req r, String nid) {
        JsonObject n = site.node(nid);
        if (n == null) return json(404, arr("Node " + nid + " not found"));
        JsonObject changes = normalize(parseObject(r.body));
        changes.remove("type");
        changes.remove("nid");
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) n.add(e.getKey(), e.getValue());
        n.addProperty("changed", String.valueOf(System.currentTimeMillis() / 1000));
        if ("discount".equals(str(n, "type"))) site.lastDiscount = nid;
        return nidReply(r, nid);
    }

    private Reply deleteNode(Site site, String nid) {
        return json(200, arrOf(site.nodes.remove(nid) != null));
    }

    private Reply uploadFile(Site site, Req r) {
        JsonObject body = parseObject(r.body);
        String name = Paths.get(str(body, "filename").trim()).getFileName().toString();
        if (name.isEmpty()) return json(200, arr("File name is required"));
        String fid = site.putFile(FILES + name, Base64.getMimeDecoder().decode(str(body, "file")));
        JsonObject o = new JsonObject();
        o.addProperty("fid", fid);
        o.addProperty("uri", r.origin + "/rest/file/" + fid);
        return json(200, o);
    }

    private Reply fileInfo(Site site, Req r, String fid) {
        String path = site.fids.get(fid);
        if (path == null) return json(404, arr("There is no file with ID " + fid + "."));
        String name = path.substring(path.lastIndexOf('/') + 1);
        JsonObject o = new JsonObject();
        o.addProperty("fid", fid);
        o.addProperty("filename", name);
        o.addProperty("uri", "public://" + name);
        o.addProperty("filemime", mime(name));
        o.addProperty("filesize", String.valueOf(site.files.get(path).length));
        o.addProperty("status", "1");
        o.addProperty("uri_full", r.origin + path);
        // Drupal Services' file retrieve also carries the file's content, base64-encoded under
        // file, unless file_contents is 0; this reply has only metadata.
        return json(200, o);
    }

    private Reply staticFile(Site site, String path) {
        byte[] data = site.files.get(path);
        return data == null ? notFound() : new Reply(200, mime(path), data);
    }

    private Reply setPercentage(String uid) {
        JsonObject u = users.stream().filter(x -> str(x, "uid").equals(uid)).findFirst().orElse(null);
        JsonObject market = u == null ? null : main.node(str(u, "supermarket"));
        if (market == null) return json(200, arrOf(false));
        market.addProperty("default_percentage", str(u, "discount_percentage"));
        return json(200, arrOf(true));
    }

    private Reply stopDiscount(String nid) {
        JsonObject d = main.node(nid);
        if (d == null || !"discount".equals(str(d, "type"))) return json(200, arr("Node " + nid + " not found"));
        String now = format(System.currentTimeMillis());
        d.addProperty("endDate", now);
        d.addProperty("updatedAt", now);
        d.addProperty("changed", String.valueOf(System.currentTimeMillis() / 1000));
        JsonObject b = beacon.node(str(d, "beaconid"));
        if (b != null) b.addProperty("scenarioid", "");
        d.addProperty("beaconid", "");
        return json(200, arr("Discount " + nid + " stopped"));
    }

    private Reply linkBeacon(JsonObject user, String beaconId) {
        List<JsonObject> mine = discounts(str(user, "supermarket"), false);
        JsonObject last = mine.stream().filter(d -> str(d, "nid").equals(main.lastDiscount)).findFirst().orElse(null);
        if (last == null || beaconId.isEmpty()) return json(200, new JsonArray());
        for (JsonObject d : mine) {
            if (d != last && beaconId.equals(str(d, "beaconid"))) d.addProperty("beaconid", "");
        }
        last.addProperty("beaconid", beaconId);
        last.addProperty("changed", String.valueOf(System.currentTimeMillis() / 1000));
        JsonObject o = new JsonObject();
        o.addProperty("nid", str(last, "nid"));
        o.addProperty("beaconid", beaconId);
        return json(200, o);
    }

    private Reply editVoucher(Req r, String id) {
        JsonObject v = main.node(id);
        if (v == null || !"voucher".equals(str(v, "type"))) return json(404, arr("Voucher " + id + " not found"));
        v.addProperty("accepted", str(parseObject(r.body), "accepted"));
        v.addProperty("changed", String.valueOf(System.currentTimeMillis() / 1000));
        return json(200, renderVoucher(v));
    }

    // ---- queries ----

    private List<JsonObject> products(String ean, String chain) {
        return main.ofType("product").stream()
                .filter(p -> ean == null || str(p, "eanCode").equals(ean)
                        || (ean.length() == 7 && ean.startsWith("2") && str(p, "eanCode").startsWith(ean)))  // price labels: by their 7-digit prefix
                .filter(p -> chain == null || chain.isEmpty() || str(p, "supermarketChainID").equals(chain))
                .collect(Collectors.toList());
    }

    private List<JsonObject> discounts(String market, boolean activeOnly) {
        long now = System.currentTimeMillis();
        return ofMarket("discount", market).stream().filter(d -> {
            Long end = parseDate(str(d, "endDate"));
            return !activeOnly || end == null || end > now;
        }).collect(Collectors.toList());
    }

    private List<JsonObject> ofMarket(String type, String market) {
        String key = type.equals("order") ? "restaurantID" : "supermarketID";
        return main.ofType(type).stream().filter(n -> str(n, key).equals(market)).collect(Collectors.toList());
    }

    private static List<JsonObject> latest(List<JsonObject> nodes) {
        return nodes.stream().max(Comparator.comparingLong((JsonObject n) -> toLong(str(n, "changed")))
                .thenComparingLong(n -> toLong(str(n, "nid")))).map(List::of).orElse(List.of());
    }

    private List<JsonObject> followersOf(String market, boolean withPush) {
        return followers.stream().filter(f -> str(f, "supermarket").equals(market))
                .filter(f -> !withPush || f.get("push").getAsBoolean()).collect(Collectors.toList());
    }

    private JsonArray announcements(long lastSeen) {
        JsonArray out = new JsonArray();
        main.ofType("announcement").stream().filter(a -> toLong(str(a, "nid")) > lastSeen)
                .sorted(Comparator.comparingLong((JsonObject a) -> toLong(str(a, "nid"))).reversed())
                .forEach(a -> out.add(pick(a, "nid", "announ_title", "message", "datecreated", "date_ended", "beheer_only")));
        return out;
    }

    private JsonArray managerMarkets(JsonObject user) {
        JsonArray out = new JsonArray();
        if (!user.has("managed_chains")) return out;
        for (JsonElement c : user.getAsJsonArray("managed_chains")) {
            JsonObject chain = main.node(c.getAsString());
            if (chain == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("chainID", toLong(str(chain, "nid")));
            o.addProperty("chainName", str(chain, "title"));
            JsonArray stores = new JsonArray();
            for (JsonObject m : main.ofType("supermarket")) {
                if (!str(m, "ChainID").equals(str(chain, "nid"))) continue;
                JsonObject s = new JsonObject();
                s.addProperty("mktID", toLong(str(m, "nid")));
                s.addProperty("market", str(m, "title"));
                s.addProperty("address", str(m, "adress"));
                s.addProperty("zipcode", str(m, "zipcode"));
                s.addProperty("city", str(m, "city"));
                stores.add(s);
            }
            o.add("stores", stores);
            out.add(o);
        }
        return out;
    }

    private JsonArray foodService(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject f : foodService) {
            if (!str(f, "eanCode").equals(r.q("ean"))) continue;
            JsonObject o = pick(f, "prodName", "eanCode");
            o.addProperty("image", r.origin + FILES + str(f, "image"));
            out.add(o);
        }
        return out;
    }

    private JsonArray pushUsers(String market) {
        JsonArray out = new JsonArray();
        JsonObject m = main.node(market);
        int i = 0;
        for (JsonObject f : followersOf(market, true)) {
            JsonObject o = new JsonObject();
            o.addProperty("ua_id", market + "-" + (++i));
            o.addProperty("userID", str(f, "userID"));
            o.addProperty("node_title", m == null ? "" : str(m, "title"));
            out.add(o);
        }
        return out;
    }

    private static JsonArray usage(List<JsonObject> discounts) {
        JsonArray out = new JsonArray();
        for (JsonObject d : discounts) out.add(pick(d, "nid", "node_changed"));
        return out;
    }

    // ---- renderers (the shapes the app's models read) ----

    private JsonObject renderUser(JsonObject u) {
        JsonObject o = pick(u, "uid", "name", "mail", "status");
        o.add("roles", u.get("roles"));
        o.add("field_supermarket", und("nid", str(u, "supermarket")));
        o.add("field_supermarketchain", und("nid", str(u, "supermarketchain")));
        for (String f : new String[]{"discount_percentage", "user_name", "phone_number", "user_image", "app_version", "push_token"}) {
            o.add("field_" + f, und("value", str(u, f)));
        }
        return o;
    }

    private JsonObject renderMarket(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.addProperty("node_title", str(m, "title"));
        o.addProperty("type", str(m, "store_type"));
        for (String k : new String[]{"title", "store_type", "uid", "created", "changed", "default_percentage"}) o.remove(k);
        return o;
    }

    private JsonObject renderProduct(JsonObject p) {
        JsonObject o = pick(p, "nid", "description", "eanCode", "createdAt", "updatedAt", "imageurl", "supermarketChainID", "category", "originalImageUrl");
        o.addProperty("node_title", str(p, "title"));
        o.addProperty("node_changed", str(p, "changed"));
        List<JsonObject> used = latest(main.ofType("discount").stream().filter(d -> str(d, "productId").equals(str(p, "nid"))).collect(Collectors.toList()));
        o.addProperty("discount_oldprice", used.isEmpty() ? "" : str(used.get(0), "oldPrice"));
        o.addProperty("discount_newprice", used.isEmpty() ? "" : str(used.get(0), "newPrice"));
        return o;
    }

    private JsonObject renderDiscount(JsonObject d, String origin) {
        JsonObject o = pick(d, "nid", "endDate", "startDate", "extra", "fresh_or_frozen", "newPrice", "oldPrice", "percentage", "productId",
                "quantityCurrent", "quantityTot", "supermarketID", "description", "views", "pickup_start", "pickup_end", "beaconid", "menu_items");
        o.addProperty("node_title", str(d, "title"));
        o.addProperty("node_created", str(d, "created"));
        o.addProperty("node_changed", str(d, "changed"));
        o.addProperty("createdat", str(d, "createdAt"));
        o.addProperty("updatedat", str(d, "updatedAt"));
        o.addProperty("beaconcheck_new", str(d, "beaconcheck_new").isEmpty() ? "0" : str(d, "beaconcheck_new"));
        o.addProperty("beaconcheck", o.get("beaconcheck_new").getAsString());
        o.addProperty("currency", "€");
        boolean restaurantOffer = !"product".equals(str(d, "kind"));
        String image = str(d, "imageurl");
        o.addProperty("imageurl", restaurantOffer ? fullUrl(origin, image) : image);
        o.addProperty("imageurl_dir", FILES);
        o.addProperty("disc_description", str(d, "description"));
        o.addProperty("systemName", str(d, "kind"));
        JsonObject p = main.node(str(d, "productId"));
        if (p == null) p = main.node(str(d, "menu_items"));
        o.addProperty("prod_title", p == null ? str(d, "title") : str(p, "title"));
        o.addProperty("prod_description", p == null ? "" : str(p, "description"));
        o.addProperty("prod_ean", p == null ? "" : str(p, "eanCode"));
        o.addProperty("prod_chainid", p == null ? "" : str(p, "supermarketChainID"));
        return o;
    }

    private JsonObject renderHistory(JsonObject d) {
        JsonObject o = pick(d, "nid", "title", "views", "newPrice", "oldPrice", "percentage", "productId", "createdAt", "startDate", "endDate",
                "updatedAt", "extra", "fresh_or_frozen");
        o.addProperty("currency", "€");
        o.addProperty("supermarketId", str(d, "supermarketID"));
        o.addProperty("quantityStart", toLong(str(d, "quantityTot")));
        o.addProperty("quantityRemaining", toLong(str(d, "quantityCurrent")));
        o.addProperty("discount_imageurl", str(d, "imageurl"));
        JsonObject p = main.node(str(d, "productId"));
        o.addProperty("ean", p == null ? "" : str(p, "eanCode"));
        o.addProperty("product_eanCode", p == null ? "" : str(p, "eanCode"));
        o.addProperty("product_description", p == null ? "" : str(p, "description"));
        o.addProperty("product_supermarketChainID", p == null ? "" : str(p, "supermarketChainID"));
        return o;
    }

    private JsonObject renderMenu(JsonObject m, String origin) {
        JsonObject o = pick(m, "nid", "oldPrice", "newPrice", "percentage", "startDate", "endDate", "supermarketID");
        o.addProperty("node_title", str(m, "title"));
        o.addProperty("imageurl", fullUrl(origin, str(m, "imageurl")));
        o.addProperty("menu_items", str(m, "nid"));
        o.addProperty("discount_description", str(m, "description"));
        o.addProperty("quantityTot", str(m, "quantityTot").isEmpty() ? "0" : str(m, "quantityTot"));
        o.addProperty("quantityCurrent", str(m, "quantityCurrent").isEmpty() ? "0" : str(m, "quantityCurrent"));
        o.addProperty("node_created", str(m, "created"));
        o.addProperty("node_changed", str(m, "changed"));
        JsonArray list = new JsonArray();
        for (String id : str(m, "ingredients").split(",")) {
            JsonObject ingredient = main.node(id.trim());
            if (ingredient != null) list.add(str(ingredient, "title"));
        }
        if (list.size() > 0) o.add("menuList", list);
        return o;
    }

    private JsonObject renderOrder(JsonObject n) {
        JsonObject o = pick(n, "tCode", "name", "restaurantID", "timestamp", "pickupStart", "pickupEnd");
        o.add("discs", n.has("discs") ? n.get("discs") : new JsonArray());
        return o;
    }

    private JsonObject renderVoucher(JsonObject v) {
        JsonObject o = pick(v, "unique_code", "owner_userid", "selected_items", "selected_venue", "accepted", "expiration_date");
        o.addProperty("id", str(v, "nid"));
        o.addProperty("created", str(v, "created"));
        return o;
    }

    private static JsonArray renderAll(List<JsonObject> nodes, java.util.function.Function<JsonObject, JsonObject> renderer) {
        JsonArray out = new JsonArray();
        for (JsonObject n : nodes) out.add(renderer.apply(n));
        return out;
    }

    // ---- beacon server ----

    private Reply beaconServer(Req r) {
        String p = r.path;
        if (r.method.equals("GET") && p.startsWith(FILES)) return staticFile(beacon, p);
        JsonObject user = authUser(r, beaconUsers);
        if (user == null) user = authUser(r, users);
        if (user == null) return json(403, arr("Access denied for user anonymous"));
        if (p.equals("/rest/node") && r.method.equals("POST")) return createNode(beacon, r, user);
        if (p.startsWith("/rest/node/")) {
            String nid = p.substring("/rest/node/".length());
            if (r.method.equals("DELETE")) return deleteNode(beacon, nid);
            if (r.method.equals("PUT")) return updateNode(beacon, r, nid);
        }
        if (p.equals("/rest/file") && (r.method.equals("POST") || r.method.equals("PUT"))) return uploadFile(beacon, r);
        if (p.startsWith("/rest/file/")) return fileInfo(beacon, r, p.substring("/rest/file/".length()));
        JsonObject b = beacon.node(r.q("beaconid"));
        JsonObject scenario = b == null ? null : beacon.node(str(b, "scenarioid"));
        JsonObject trigger = scenario == null ? null : last(beacon.ofType("trigger"), "scenarioid", str(scenario, "nid"));
        JsonObject details = trigger == null ? null : last(beacon.ofType("details"), "triggerid", str(trigger, "nid"));
        JsonObject message = scenario == null ? null : last(beacon.ofType("custom_message"), "scenarioid", str(scenario, "nid"));
        switch (p) {
            case "/rest/mainbeacons2": {
                JsonArray out = new JsonArray();
                for (JsonObject beaconNode : beacon.ofType("beacon")) {
                    if (str(beaconNode, "company_name").equalsIgnoreCase(r.q("title"))) out.add(renderBeacon(beaconNode));
                }
                return json(200, out);
            }
            case "/rest/dataonbeacons": {
                if (scenario == null) return json(200, new JsonArray());
                JsonObject o = new JsonObject();
                o.addProperty("scenid", str(scenario, "nid"));
                o.addProperty("triggerid", trigger == null ? "" : str(trigger, "nid"));
                o.addProperty("detailsid", details == null ? "" : str(details, "nid"));
                o.addProperty("trignumber", trigger == null ? "" : str(trigger, "code"));
                return json(200, arrOf(o));
            }
            case "/rest/rndmsgdata": {
                if (scenario == null) return json(200, new JsonArray());
                JsonObject o = new JsonObject();
                o.addProperty("scenarioid", str(scenario, "nid"));
                o.addProperty("rmsgid", message == null ? "" : str(message, "nid"));
                for (String k : new String[]{"default_employeeimage", "employeename", "default_description"}) {
                    o.addProperty(k, message == null ? "" : str(message, k));
                }
                return json(200, arrOf(o));
            }
        }
        return notFound();
    }

    private JsonObject renderBeacon(JsonObject b) {
        JsonObject o = pick(b, "beaconname", "company_name", "scenarioid");
        o.addProperty("beaconid", str(b, "nid"));
        JsonObject scenario = beacon.node(str(b, "scenarioid"));
        String scenarioId = scenario == null ? "" : str(scenario, "nid");
        JsonObject trigger = last(beacon.ofType("trigger"), "scenarioid", scenarioId);
        JsonObject details = trigger == null ? null : last(beacon.ofType("details"), "triggerid", str(trigger, "nid"));
        JsonObject message = last(beacon.ofType("custom_message"), "scenarioid", scenarioId);
        o.addProperty("scenname", scenario == null ? "" : str(scenario, "scenname"));
        o.addProperty("msgid", message == null ? "" : str(message, "nid"));
        o.addProperty("scenmsg_far", scenario == null ? "" : str(scenario, "title"));
        o.addProperty("scenmsg_near", scenario == null ? "" : str(scenario, "title"));
        o.addProperty("triggerid", trigger == null ? "" : str(trigger, "nid"));
        o.addProperty("detailsid", details == null ? "" : str(details, "nid"));
        o.addProperty("details_title", details == null ? "" : str(details, "discountid"));
        o.addProperty("trignumber", trigger == null ? "" : str(trigger, "code"));
        Set<String> linked = new LinkedHashSet<>();
        for (JsonObject n : new JsonObject[]{trigger, details, message}) {
            if (n != null && !str(n, "discountid").isEmpty()) linked.add(str(n, "discountid"));
        }
        JsonArray tokens = new JsonArray();
        linked.forEach(tokens::add);
        o.add("tokenid", tokens);
        return o;
    }

    private static JsonObject last(List<JsonObject> nodes, String key, String value) {
        JsonObject found = null;
        if (value.isEmpty()) return null;
        for (JsonObject n : nodes) if (str(n, key).equals(value)) found = n;
        return found;
    }

    // ---- product-data service (com.talvinex.lib.ProductsApi) ----

    private Reply productData(Req r) {
        if (r.method.equals("GET") && r.path.startsWith("/images/")) {
            return staticFile(products, "/images/" + r.path.substring(r.path.lastIndexOf('/') + 1));
        }
        if (!r.path.equals("/products")) return notFound();
        String key = r.headers.get("X-Api-Key"), signature = r.headers.get("X-Signature"), ean = r.q("ean");
        boolean signed = apiClients.stream().filter(c -> str(c, "key").equals(key)).anyMatch(c -> {
            for (JsonElement secret : c.getAsJsonArray("secrets")) {
                if (sha1base64(secret.getAsString() + ean).equals(signature)) return true;
            }
            return false;
        });
        JsonObject err = new JsonObject();
        if (!signed) {
            err.addProperty("error", "invalid api key or signature");
            return json(401, err);
        }
        for (JsonObject p : productData) {
            if (!str(p, "ean").equals(ean)) continue;
            JsonObject o = pick(p, "ean", "name", "description");
            JsonObject brand = new JsonObject();
            brand.addProperty("name", str(p, "brand"));
            o.add("brand", brand);
            o.addProperty("imageUrl", r.origin + "/images/64x64/" + str(p, "image"));
            return json(200, o);
        }
        err.addProperty("error", "product not found");
        return json(404, err);
    }

    // ---- helpers ----

    /** Drupal-ish intake: "[nid:12]" references to bare ids, "null" to "", dates to yyyy-MM-dd HH:mm:ss, prices with a dot. */
    private static JsonObject normalize(JsonObject in) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) v = GSON.toJsonTree("");
            if (!v.isJsonPrimitive()) {
                out.add(e.getKey(), v);
                continue;
            }
            String s = v.getAsString().trim();
            String k = e.getKey();
            if (s.equals("null")) s = "";
            if (REF_FIELDS.contains(k)) s = NID_REF.matcher(s).replaceAll("$1");
            if (DATE_FIELDS.contains(k)) {
                Long t = parseDate(s);
                if (t != null) s = format(t);
            }
            if (PRICE_FIELDS.contains(k) || k.equals("percentage")) {
                BigDecimal d = number(s);
                if (d != null) s = k.equals("percentage") ? d.stripTrailingZeros().toPlainString() : d.setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
            if (k.startsWith("quantity")) {
                BigDecimal d = number(s);
                if (d != null) s = String.valueOf(d.intValue());
            }
            out.addProperty(k, s);
        }
        return out;
    }

    private static BigDecimal number(String s) {
        String t = s.replace("€", "").replace(" ", "");
        if (t.contains(",")) t = t.replace(".", "").replace(",", ".");
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long parseDate(String s) {
        for (String pattern : DATE_IN) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d.getTime();
        }
        return null;
    }

    static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String fullUrl(String origin, String image) {
        if (image.startsWith("http")) return image;
        String last = image.contains(",") ? image.substring(image.lastIndexOf(',') + 1) : image;
        return origin + (last.startsWith("/") ? last : FILES + last);
    }

    /** Parses JSON leniently (raw newlines in strings); a body that isn't JSON throws JsonParseException, answered 400. */
    static JsonObject parseObject(String body) {
        JsonElement e = parse(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonElement parse(String text) {
        return JsonParser.parseReader(new JsonReader(new StringReader(text)));
    }

    private JsonObject authUser(Req r, List<JsonObject> table) {
        if (r.auth == null || !r.auth.startsWith("Basic ")) return null;
        try {
            String pair = new String(Base64.getDecoder().decode(r.auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : findUser(table, pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject findUser(List<JsonObject> table, String name, String pass) {
        return table.stream().filter(u -> !name.isEmpty() && str(u, "name").equalsIgnoreCase(name) && str(u, "pass").equals(pass)
                && !"0".equals(str(u, "status"))).findFirst().orElse(null);
    }

    private Reply nidReply(Req r, String nid) {
        JsonObject o = new JsonObject();
        o.addProperty("nid", nid);
        o.addProperty("uri", r.origin + "/rest/node/" + nid);
        return json(200, o);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, str(from, k.equals("node_changed") ? "changed" : k));
        return o;
    }

    private static JsonObject und(String key, String value) {
        JsonObject item = new JsonObject();
        item.addProperty(key, value);
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject o = new JsonObject();
        o.add("und", list);
        return o;
    }

    private static JsonArray arr(String message) {
        JsonArray a = new JsonArray();
        a.add(message);
        return a;
    }

    private static JsonArray arrOf(Object value) {
        return GSON.toJsonTree(new Object[]{value}).getAsJsonArray();
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return json(404, arr("Could not find the controller."));
    }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    static String sha1base64(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String s) {
        try {
            // Drupal 7 password hashes also start with $S$, but they are salted, iterated SHA-512
            // in Drupal's own base64; this is a single unsalted SHA-256 pass written in hex.
            StringBuilder b = new StringBuilder("$S$");
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
