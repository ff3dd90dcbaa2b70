/*
 * Stand-in for the hosts the app talks to, which cannot be reached here: the campus site and its
 * JSON API (https://campus.example), the sign-in service (POST https://ucampus.example/auth/api,
 * plus the /auth/reset browser page) and the update check
 * (GET https://updates.example/api/0/kernel/version.json). One HTTPS server on 127.0.0.1:443
 * answers all of them, routed by the Host header; the JVM reaches it through a hosts file and
 * trusts its certificate through the trust-store properties (see the README's "Stand-ins" section).
 * State lives in memory, seeded from data.json; the session cookie is checked and POSTs and
 * toggles change the state, so a later GET shows the change.
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    private static final String CAMPUS = "https://campus.example";
    private static final String POST_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";  // DateUtilities.ISO_DATE_FORMATTER
    // 1x1 PNG, answered for every image of the site (module icons, roles, doodle)
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    private static HttpsServer server;
    private static JsonNode seed;
    private static Map<String, User> users;
    private static Map<String, Object> version;
    private static final Map<String, String> accessTokens = new HashMap<>();  // token -> username
    private static final Map<String, String> secrets = new HashMap<>();       // live secret -> username
    private static final List<String> requests = new ArrayList<>();
    private static long nextPostId;

    private StandInServer() {
    }

    // ------------------------------------------------------------------ state

    private static final class User {
        String name, password, nombre, email, cumple;
        boolean push;
        final Map<String, Channel> channels = new LinkedHashMap<>();
        final List<Post> posts = new ArrayList<>();
        final List<Map<String, Object>> events = new ArrayList<>();
        final Set<String> keys = new LinkedHashSet<>();
        final List<String> pings = new ArrayList<>();
    }

    private static final class Channel {
        String c, t, codigo;
        boolean subscribed, fixed, favourite;
        final Map<String, Integer> pending = new LinkedHashMap<>();  // module -> count
        final List<String> modules = new ArrayList<>();

        String group() {
            return seed.path("grupos").path(c.split("\\.")[0]).asText("Otros");
        }
    }

    private static final class Post {
        long id, time;
        String c, t, d, autor, cargo, g;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** This machine's loopback address the server listens on; the hosts file points the hosts at it. */
    private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server listening on " + ADDRESS + ":" + Integer.getInteger("standin.port", 443));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ control (tests)

    /** Loads the seed and starts listening; does nothing when already running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        reset();
        try {
            char[] password = System.getProperty("standin.password", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
                keyStore.load(in, password);
            }
            // SunJSSE pinned: under Robolectric Conscrypt is the first provider and breaks the JDK server
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);

            int port = Integer.getInteger("standin.port", 443);
            HttpsServer https = bind(port);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.createContext("/", StandInServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            https.start();
            server = https;
            warmUp(keyStore, port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
        synchronized (LOCK) {
            requests.clear();
        }
    }

    /** Back to the seeded state: tokens, keys, pings, marks and recorded requests are dropped. */
    public static void reset() {
        synchronized (LOCK) {
            try {
                seed = JSON.readTree(openSeed());
            } catch (IOException e) {
                throw new IllegalStateException("data.json unreadable", e);
            }
            accessTokens.clear();
            secrets.clear();
            requests.clear();
            version = JSON.convertValue(seed.path("version"), new TypeReference<Map<String, Object>>() { });
            users = new LinkedHashMap<>();
            nextPostId = 1001;
            long now = System.currentTimeMillis();
            LocalDate today = LocalDate.now();
            // the current week; on Sunday the coming one
            LocalDate monday = today.getDayOfWeek() == DayOfWeek.SUNDAY ? today.plusDays(1)
                    : today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            for (JsonNode u : seed.path("usuarios")) {
                User user = new User();
                user.name = u.path("username").asText();
                user.password = u.path("password").asText();
                user.nombre = u.path("nombre").asText();
                user.email = u.path("email").asText();
                user.cumple = u.path("cumple").asText();
                user.push = u.path("push").asBoolean(true);
                for (JsonNode c : u.path("canales")) {
                    Channel channel = new Channel();
                    channel.c = c.path("c").asText();
                    channel.t = c.path("t").asText();
                    channel.codigo = c.path("codigo").asText();
                    channel.subscribed = c.path("suscrito").asBoolean();
                    channel.fixed = c.path("fijo").asBoolean();
                    channel.favourite = c.path("favorito").asBoolean();
                    c.path("modulos").forEach(m -> channel.modules.add(m.asText()));
                    c.path("pendientes").fields().forEachRemaining(e -> channel.pending.put(e.getKey(), e.getValue().asInt()));
                    user.channels.put(channel.c, channel);
                }
                for (JsonNode p : u.path("posts")) {
                    Post post = new Post();
                    post.id = nextPostId++;
                    post.time = now - p.path("min").asLong() * 60_000L;
                    post.c = p.path("c").asText();
                    post.t = p.path("t").asText();
                    post.d = p.path("d").asText();
                    post.autor = p.path("autor").asText();
                    post.cargo = p.path("cargo").asText();
                    post.g = p.path("g").asText();
                    user.posts.add(post);
                }
                for (JsonNode e : u.path("eventos")) {
                    Channel channel = user.channels.get(e.path("c").asText());
                    int day = e.path("dia").asInt();
                    String date = monday.plusDays(day - 1).toString();
                    Map<String, Object> event = new LinkedHashMap<>();  // keys = the app's events columns
                    event.put("hash", md5(channel.c + "|" + date + "|" + e.path("inicio").asText() + "|" + e.path("tipo").asText()));
                    event.put("channel", channel.c);
                    event.put("title", channel.t);
                    event.put("type", e.path("tipo").asText());
                    event.put("code", channel.codigo);
                    event.put("rooms", e.path("sala").asText());
                    event.put("date", date);
                    event.put("day_of_week", day);
                    event.put("start_time_str", e.path("inicio").asText());
                    event.put("end_time_str", e.path("fin").asText());
                    user.events.add(event);
                }
                users.put(user.name, user);
            }
        }
    }

    /** The user's access tokens die: the next campus request answers 401. */
    public static void invalidateTokens(String user) {
        synchronized (LOCK) {
            accessTokens.values().removeIf(user::equals);
        }
    }

    /** The user's secrets are retired: renewal answers 403 and the user must sign in again. */
    public static void retireSecrets(String user) {
        synchronized (LOCK) {
            secrets.values().removeIf(user::equals);
        }
    }

    public static void setVersion(int code, String name) {
        synchronized (LOCK) {
            version.put("android_version_code", code);
            version.put("android_version_name", name);
        }
    }

    public static void setPushEnabled(String user, boolean enabled) {
        synchronized (LOCK) {
            users.get(user).push = enabled;
        }
    }

    /** Birthday as "MM-dd"; the profile's dias_cumple counts the days to it. */
    public static void setBirthday(String user, String monthDay) {
        synchronized (LOCK) {
            users.get(user).cumple = monthDay;
        }
    }

    /** Adds n posts to a module channel, each older than every post the user has. */
    public static void addPosts(String user, String channel, int n) {
        synchronized (LOCK) {
            User u = users.get(user);
            long oldest = System.currentTimeMillis();
            for (Post p : u.posts) {
                oldest = Math.min(oldest, p.time);
            }
            for (int i = 1; i <= n; i++) {
                Post post = new Post();
                post.id = nextPostId++;
                post.time = oldest - i * 60_000L;
                post.c = channel;
                post.t = "Aviso " + i;
                post.d = "Aviso número " + i + " del canal.";
                post.autor = "Secretaría";
                post.cargo = "administrativo";
                post.g = "General";
                u.posts.add(post);
            }
        }
    }

    public static List<String> pushKeys(String user) {
        synchronized (LOCK) {
            return new ArrayList<>(users.get(user).keys);
        }
    }

    public static List<String> pings(String user) {
        synchronized (LOCK) {
            return new ArrayList<>(users.get(user).pings);
        }
    }

    /** Pending count of a module channel such as "curso.ma1001.foro". */
    public static int pending(String user, String moduleChannel) {
        synchronized (LOCK) {
            int dot = moduleChannel.lastIndexOf('.');
            Channel c = users.get(user).channels.get(moduleChannel.substring(0, dot));
            return c == null ? 0 : c.pending.getOrDefault(moduleChannel.substring(dot + 1), 0);
        }
    }

    public static boolean isSubscribed(String user, String channel) {
        synchronized (LOCK) {
            return users.get(user).channels.get(channel).subscribed;
        }
    }

    public static boolean isFavourite(String user, String channel) {
        synchronized (LOCK) {
            return users.get(user).channels.get(channel).favourite;
        }
    }

    /** "METHOD host path?query" of every request since the last reset, in order. */
    public static List<String> requests() {
        synchronized (LOCK) {
            return new ArrayList<>(requests);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            parseForm(query, params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Reply reply;
            synchronized (LOCK) {
                requests.add(method + " " + host + " " + path + (query == null ? "" : "?" + query));
                switch (host) {
                    case "ucampus.example":
                        reply = auth(method, path, params);
                        break;
                    case "updates.example":
                        reply = path.equals("/api/0/kernel/version.json") && !method.equals("POST")
                                ? json(200, version) : html(404, "No encontrado", "<p>No existe esta página.</p>");
                        break;
                    case "portal.example":
                        reply = html(200, "Portal", "<p>Para recuperar tu contraseña sigue las instrucciones enviadas a tu correo.</p>");
                        break;
                    default:
                        reply = campus(method, path, params, sessionUser(ex));
                }
            }
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Sign-in: a username/password pair or a secret gives a fresh secret and access token. */
    private static Reply auth(String method, String path, Map<String, String> p) {
        if (path.equals("/auth/reset")) {
            return html(200, "Recuperar contraseña", "<form method=\"post\"><input name=\"username\"><button>Enviar</button></form>");
        }
        if (!path.equals("/auth/api")) {
            return html(404, "No encontrado", "<p>No existe esta página.</p>");
        }
        if (!method.equals("POST")) {
            return json(405, message("Método no permitido."));
        }
        if (p.containsKey("servicio") && !p.get("servicio").equals("ucampus")) {
            return json(403, message("Servicio no reconocido."));
        }
        String user;
        if (p.containsKey("sc")) {
            user = secrets.remove(p.get("sc"));  // the old secret is retired
            if (user == null) {
                return json(403, message("Tu sesión expiró, ingresa nuevamente."));
            }
        } else {
            User u = users.get(p.getOrDefault("username", "").trim());
            if (u == null || !u.password.equals(p.get("password"))) {
                return json(403, message("Usuario o contraseña incorrectos."));
            }
            user = u.name;
        }
        String secret = randomToken();
        String token = randomToken();
        secrets.put(secret, user);
        accessTokens.put(token, user);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("sc", secret);
        r.put("token", token);
        return json(200, r);
    }

    private static Reply campus(String method, String path, Map<String, String> p, User u) {
        if (path.startsWith("/d/images/")) {
            return new Reply(200, "image/png", PNG);
        }
        String api = path.replaceAll("/+$", "");
        if (api.startsWith("/kernel/") || api.startsWith("/usuario/_/")) {
            // a key alone identifies itself: log out unregisters once the account is gone
            if (api.equals("/usuario/_/mis_canales/desregistrar")) {
                boolean removed = false;
                for (User any : users.values()) {
                    removed |= any.keys.remove(p.getOrDefault("key", ""));
                }
                return status(removed, "Llave no registrada.");
            }
            if (u == null) {
                return json(401, message("Sesión no válida."));
            }
            return api(method, api, p, u);
        }
        for (JsonNode f : seed.path("archivos")) {
            if (f.path("path").asText().equals(path)) {
                if (u == null) {
                    return json(401, message("Sesión no válida."));
                }
                if (channelOf(u, path) == null) {
                    return html(404, "No encontrado", "<p>No existe este archivo.</p>");
                }
                Reply r = new Reply(200, f.path("tipo").asText("application/octet-stream"),
                        f.path("texto").asText().getBytes(StandardCharsets.UTF_8));
                if (f.has("nombre")) {
                    r.headers.put("Content-Disposition", "attachment; filename=\"" + f.path("nombre").asText() + "\"");
                }
                return r;
            }
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return html(405, "Método no permitido", "<p>Método no permitido.</p>");
        }
        return page(path, u);
    }

    private static Reply api(String method, String api, Map<String, String> p, User u) {
        switch (api) {
            case "/kernel/menu":
                return json(200, menu(u));
            case "/usuario/_/perfil/info": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("nombre", u.nombre);
                r.put("c", "usuario." + u.name);
                r.put("email", u.email);
                r.put("dias_cumple", daysToBirthday(u.cumple));
                return json(200, r);
            }
            case "/usuario/_/mis_canales/pendientes": {
                Map<String, Object> r = new LinkedHashMap<>();
                for (Channel c : u.channels.values()) {
                    for (Map.Entry<String, Integer> e : c.pending.entrySet()) {
                        if (e.getValue() <= 0) {
                            continue;
                        }
                        if (p.containsKey("extended")) {
                            Map<String, Object> m = new LinkedHashMap<>();
                            m.put("n", e.getValue());
                            m.put("t", moduleTitle(e.getKey()));
                            m.put("i", icon(e.getKey()));
                            r.put(c.c + "." + e.getKey(), m);
                        } else {
                            r.put(c.c + "." + e.getKey(), e.getValue());
                        }
                    }
                }
                return json(200, r);
            }
            case "/usuario/_/mis_canales/leer": {
                boolean matched = false;
                for (String name : p.getOrDefault("canal", "").split(",")) {
                    String[] parts = name.trim().split("\\.");
                    Channel c = parts.length >= 2 ? u.channels.get(parts[0] + "." + parts[1]) : null;
                    if (c == null) {
                        continue;
                    }
                    if (parts.length == 2) {
                        c.pending.replaceAll((k, v) -> 0);
                        matched = true;
                    } else if (c.pending.containsKey(parts[2])) {
                        c.pending.put(parts[2], 0);
                        matched = true;
                    }
                }
                return status(matched, "Canal desconocido.");
            }
            case "/usuario/_/mis_canales/suscripciones": {
                List<Map<String, Object>> r = new ArrayList<>();
                for (Channel c : u.channels.values()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("canal", c.c);
                    m.put("c", c.c);
                    m.put("t", c.t);
                    m.put("codigo", c.codigo);
                    m.put("grupo", c.group());
                    m.put("estado", c.subscribed ? 1 : 0);
                    m.put("fijo", c.fixed ? 1 : 0);
                    r.add(m);
                }
                r.sort((a, b) -> ((String) a.get("canal")).compareTo((String) b.get("canal")));
                return json(200, r);
            }
            case "/usuario/_/mis_canales/suscribir": {
                if (!method.equals("POST")) {
                    return json(405, message("Método no permitido."));
                }
                Channel c = u.channels.get(p.getOrDefault("can_id", ""));
                String estado = p.getOrDefault("estado", "");
                if (c == null || !"PUSH".equals(p.get("not_id")) || !estado.matches("[01]")) {
                    return status(false, "No se pudo cambiar la suscripción.");
                }
                if (c.fixed && estado.equals("0")) {
                    return status(false, "Este canal no se puede desactivar.");
                }
                c.subscribed = estado.equals("1");
                return status(true, null);
            }
            case "/usuario/_/favoritos/favoritear":
            case "/usuario/_/favoritos/desfavoritear": {
                Channel c = u.channels.get(p.getOrDefault("can_id", ""));
                if (c == null) {
                    return status(false, "Canal desconocido.");
                }
                c.favourite = api.endsWith("/favoritear");
                return status(true, null);
            }
            case "/usuario/_/mis_canales/novedades": {
                SimpleDateFormat format = new SimpleDateFormat(POST_DATE);
                List<Post> posts = new ArrayList<>(u.posts);
                posts.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.id, a.id));
                List<Map<String, Object>> r = new ArrayList<>();
                for (Post post : posts) {
                    String[] parts = post.c.split("\\.");
                    Channel c = u.channels.get(parts[0] + "." + parts[1]);
                    if (c == null || !c.subscribed) {
                        continue;
                    }
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", post.id);
                    m.put("c", post.c);
                    m.put("t", post.t);
                    m.put("i", icon(parts[2]));
                    m.put("u", CAMPUS + "/" + post.c.replace('.', '/') + "/?id_mensaje=" + post.id);
                    m.put("d", post.d);
                    m.put("f", format.format(new Date(post.time)));
                    m.put("autor", post.autor);
                    m.put("cargo", CAMPUS + "/d/images/cargos/" + post.cargo + ".png");
                    m.put("codigo", c.codigo);
                    m.put("m", parts[2]);
                    m.put("g", post.g);
                    r.add(m);
                }
                return json(200, r);
            }
            case "/usuario/_/horario/eventos":
                return json(200, u.events);
            case "/usuario/_/mis_canales/registrar": {
                String key = p.getOrDefault("key", "").trim();
                if (!u.push || key.isEmpty()) {
                    return status(false, "No se pudo registrar el dispositivo.");
                }
                u.keys.add(key);
                return status(true, null);
            }
            case "/usuario/_/mis_canales/llaves":
                return json(200, Collections.singletonMap("keys", new ArrayList<>(u.keys)));
            case "/usuario/_/mis_canales/ping": {
                String key = p.getOrDefault("key", "");
                if (!u.keys.contains(key)) {
                    Map<String, Object> r = message("Dispositivo no registrado.");
                    r.put("status", 0);
                    return json(404, r);
                }
                u.pings.add(key);
                return status(true, null);
            }
            default:
                return json(404, message("No encontrado."));
        }
    }

    // ------------------------------------------------------------------ views of the state

    private static Map<String, Object> menu(User u) {
        Map<String, Object> info = item(u.nombre, "usuario/" + u.name + "/", CAMPUS + "/d/images/usuarios/" + u.name + ".png", "usuario." + u.name);
        List<Map<String, Object>> favourites = new ArrayList<>();
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        seed.path("grupos").fields().forEachRemaining(e -> groups.put(e.getValue().asText(), new ArrayList<>()));
        for (Channel c : u.channels.values()) {
            Map<String, Object> it = item(c.t, c.c.replace('.', '/') + "/", icon(c.c.split("\\.")[0]), c.c);
            (c.favourite ? favourites : groups.computeIfAbsent(c.group(), k -> new ArrayList<>())).add(it);
        }
        List<Map<String, Object>> menu = new ArrayList<>();
        if (!favourites.isEmpty()) {
            menu.add(category("Favoritos", favourites));
        }
        groups.forEach((t, items) -> {
            if (!items.isEmpty()) {
                menu.add(category(t, items));
            }
        });
        List<Map<String, Object>> account = new ArrayList<>();
        account.add(item("Mis canales", "usuario/" + u.name + "/mis_canales/", icon("novedades"), "usuario." + u.name + ".mis_canales"));
        account.add(item("Horario", "usuario/" + u.name + "/horario/", icon("calendario"), "usuario." + u.name + ".horario"));
        account.add(item("Salir", "ucursos/salir/", icon("salir"), "ucursos.salir"));
        menu.add(category("Mi cuenta", account));

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("info", info);
        r.put("menu", menu);
        try {
            r.put("hash", md5(JSON.writeValueAsString(r)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (seed.has("doodle")) {
            r.put("doodle", seed.path("doodle"));
        }
        return r;
    }

    /** A page of the site; its script hands the page data to the app's UcursosMobile bridge. */
    private static Reply page(String path, User u) {
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        Map<String, Object> process = new LinkedHashMap<>();
        List<Map<String, Object>> actions = new ArrayList<>();
        String title = "Ucampus";
        StringBuilder content = new StringBuilder();
        if (u == null) {
            process.put("login", 0);
            content.append("<p>Debes iniciar sesión.</p>");
        } else {
            Channel c = channelOf(u, path);
            String channelName = "";
            List<Map<String, Object>> modules = new ArrayList<>();
            if (c != null) {
                channelName = c.c;
                String module = seg.length > 2 && c.modules.contains(seg[2]) ? seg[2] : null;
                title = c.t + (module == null ? "" : " - " + moduleTitle(module));
                for (String m : c.modules) {
                    modules.add(item(moduleTitle(m), c.c.replace('.', '/') + "/" + m + "/", icon(m), c.c + "." + m));
                }
                actions.add(action("Favorito", "fav", c.favourite));
                actions.add(action("Notificaciones", "sub", c.subscribed));
                for (Post post : u.posts) {
                    if (post.c.startsWith(c.c + (module == null ? "." : "." + module))) {
                        content.append("<article><h3>").append(escape(post.t)).append("</h3><p>")
                                .append(escape(post.d)).append("</p></article>");
                    }
                }
                for (JsonNode f : seed.path("archivos")) {
                    if (f.path("path").asText().startsWith(path.replaceAll("/+$", "") + "/")) {
                        content.append("<p><a href=\"").append(f.path("path").asText()).append("\">")
                                .append(escape(f.path("nombre").asText(f.path("path").asText()))).append("</a></p>");
                    }
                }
            } else if (seg.length >= 2 && seed.path("grupos").has(seg[0])) {
                return html(404, "No encontrado", "<p>No tienes acceso a este canal.</p>");
            } else if (seg.length >= 2 && seg[0].equals("usuario") && seg[1].equals(u.name)) {
                channelName = "usuario." + u.name;
                title = u.nombre;
            }
            process.put("login", 1);
            process.put("hash", menu(u).get("hash"));
            process.put("c", channelName);
            process.put("nombre", title);
            process.put("modulos", modules);
        }
        String script;
        try {
            script = "if (window.UcursosMobile) {\n  UcursosMobile.process(" + JSON.writeValueAsString(JSON.writeValueAsString(process))
                    + ");\n  UcursosMobile.actions(" + JSON.writeValueAsString(JSON.writeValueAsString(actions)) + ");\n}";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return html(200, title, "<h1>" + escape(title) + "</h1>" + content + "<script>" + script + "</script>");
    }

    /** The user's channel a campus path belongs to ("/curso/ma1001/foro/" -> curso.ma1001). */
    private static Channel channelOf(User u, String path) {
        String[] seg = path.replaceAll("^/+", "").split("/");
        return seg.length >= 2 ? u.channels.get(seg[0] + "." + seg[1]) : null;
    }

    private static User sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("_ucampus") && accessTokens.containsKey(kv[1])) {
                        return users.get(accessTokens.get(kv[1]));
                    }
                }
            }
        }
        return null;
    }

    private static int daysToBirthday(String monthDay) {
        LocalDate today = LocalDate.now();
        MonthDay md = MonthDay.parse("--" + monthDay);
        LocalDate next = md.atYear(today.getYear());
        if (next.isBefore(today)) {
            next = md.atYear(today.getYear() + 1);
        }
        return (int) ChronoUnit.DAYS.between(today, next);
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, Object> item(String t, String u, String i, String c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", t);
        m.put("u", u);
        m.put("i", i);
        m.put("c", c);
        return m;
    }

    private static Map<String, Object> category(String t, List<Map<String, Object>> items) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", t);
        m.put("items", items);
        return m;
    }

    private static Map<String, Object> action(String t, String u, boolean x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", t);
        m.put("u", u);
        m.put("x", x);
        return m;
    }

    private static String moduleTitle(String module) {
        return seed.path("modulos").path(module).asText(module);
    }

    private static String icon(String name) {
        return CAMPUS + "/d/images/servicios/" + name + ".png";
    }

    private static Map<String, Object> message(String m) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("m", m);
        return r;
    }

    private static Reply status(boolean ok, String m) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", ok ? 1 : 0);
        if (!ok && m != null) {
            r.put("m", m);
        }
        return json(200, r);
    }

    private static Reply json(int status, Object value) {
        try {
            return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>\n";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/data.json");
        return in != null ? in : new FileInputStream(new File(System.getProperty("standin.data", "stubs/server/data.json")));
    }

    /** Binds the port, waiting (standin.bindWaitSeconds, default 600) while another test JVM holds it. */
    private static HttpsServer bind(int port) throws Exception {
        long deadline = System.currentTimeMillis() + Integer.getInteger("standin.bindWaitSeconds", 600) * 1000L;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), port), 64);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * One request to itself over TLS 1.3 and 1.2 while the JDK providers still come first, so the
     * JDK's TLS code has made its provider choices before Robolectric installs Conscrypt.
     */
    private static void warmUp(KeyStore keyStore, int port) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keyStore);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        for (String protocol : new String[]{"TLSv1.3", "TLSv1.2"}) {
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(ADDRESS, port)) {
                socket.setSoTimeout(10_000);
                socket.setEnabledProtocols(new String[]{protocol});
                socket.getOutputStream().write(("GET /api/0/kernel/version.json HTTP/1.1\r\nHost: updates.example\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                String head = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (!head.startsWith("HTTP/1.1 200")) {
                    throw new IOException("stand-in warm-up failed: " + head);
                }
            }
        }
    }
}
