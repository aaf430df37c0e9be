/*
 * Each request goes through handle, which parses it into a Req and runs route while holding the
 * Store's lock, so no two handlers ever run at once. A thrown Fail becomes its own status with an
 * {"error": message} JSON body, and any other runtime exception becomes a 500. Route checks the
 * avatar, cover and apk path prefixes first, then matches the exact "METHOD path" string.
 */
package stubserver;

import static stubserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend server (HttpHelper's /v1/ API) and the book content server (Lead21's /api/book
 * API): one JDK HTTP server on 127.0.0.1, state in memory for the run (see Store), every reply computed from that
 * state and the request. It never grants VIP or marks anything paid; only test code calls Store's test methods.
 */
public class StubServer {

    public static final String SEED = "stubs/server/seed.txt";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** The merchant key pair handed out with Alipay orders (the app signs the order with it). */
    private final KeyPair keys;

    /** Usage: StubServer [port [seed file]], from the repository root. */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? args[1] : SEED);
        System.out.println("stub server listening on http://127.0.0.1:" + s.port());
    }

    public static StubServer start(int port) throws IOException {
        return start(port, SEED);
    }

    public static StubServer start(int port, String seedFile) throws IOException {
        return new StubServer(port, new Store(seedFile));
    }

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            keys = gen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    /** An HTTP failure: status and error text. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A binary reply. */
    static class Bin {
        final String type;
        final byte[] bytes;

        Bin(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: method, path, parameters (query, form or JSON body), raw body and the token header. */
    class Req {
        final String method, path, token, host;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            token = ex.getRequestHeaders().getFirst("token");
            host = ex.getRequestHeaders().getFirst("Host");
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) form(text);
            if (type.startsWith("application/json") && text.trim().startsWith("{"))
                for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.parse(text)).entrySet())
                    params.put(e.getKey(), String.valueOf(e.getValue()));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        private String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String str(String k) {
            String v = params.get(k);
            if (v == null) throw new Fail(400, "missing " + k);
            return v;
        }

        long num(String k) {
            try {
                String v = str(k);
                return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + k);
            }
        }

        Store.User me() {
            Long id = token == null ? null : store.tokens.get(token);
            if (id == null) throw new Fail(401, "token expired");
            return store.users.get(id);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                reply = route(r);
            }
        } catch (Fail f) {
            status = f.status;
            reply = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = obj("error", String.valueOf(e));
        }
        Bin bin = reply instanceof Bin ? (Bin) reply
                : new Bin("application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", bin.type);
        ex.sendResponseHeaders(status, bin.bytes.length == 0 ? -1 : bin.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bin.bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private Object route(Req r) {
        if (r.path.startsWith("/v1/avatar/") && r.path.endsWith(".png")) {
            Store.User u = store.user(r.path.substring(11, r.path.length() - 4));
            if (u == null) throw new Fail(404, "no user");
            return new Bin("image/png", u.avatar != null ? u.avatar : png(u.name, 96, 96));
        }
        if (r.path.startsWith("/v1/cover/") && r.path.endsWith(".jpg")) {
            String fileId = r.path.substring(10, r.path.length() - 4);
            for (Store.Book b : store.books.values())
                if (b.fileId.equals(fileId)) return new Bin("image/png", png(b.title, 120, 160));
            throw new Fail(404, "no cover " + fileId);
        }
        if (r.path.startsWith("/v1/apk/")) return new Bin("application/vnd.android.package-archive",
                zip("version.txt", (store.versionCode + " " + store.versionName).getBytes(StandardCharsets.UTF_8)));
        switch (r.method + " " + r.path) {
            // ---- account ----
            case "POST /v1/login": {
                Store.User u = store.user(r.str("name"));
                if (u == null || !u.password.equals(r.str("password"))) throw new Fail(403, "wrong name or password");
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                store.tokens.put(token, u.id);
                Map<String, Object> j = userJson(u);
                j.put("token", token);
                return j;
            }
            case "GET /v1/user":
                return userJson(r.me());
            case "POST /v1/sms": {
                String phone = r.str("phone");
                int type = (int) r.num("type");
                Store.User u = store.user(phone);
                if (type != 3 && u != null) throw new Fail(488, "phone already used");
                if (type == 3 && (u == null || !u.phone.equals(phone))) throw new Fail(404, "phone unknown");
                Store.Sms s = new Store.Sms();
                s.id = (int) store.newId();
                s.phone = phone;
                s.code = String.format("%06d", random.nextInt(1000000));
                store.sms.put(s.id, s);
                System.out.println("SMS to " + phone + ": " + s.code + " (code_id " + s.id + ")");
                return obj("code_id", s.id, "code", s.code);
            }
            case "POST /v1/register": {
                String phone = r.str("phone");
                checkSms(r, phone);
                if (store.user(phone) != null) throw new Fail(488, "phone already used");
                Store.User u = new Store.User();
                u.id = store.newId();
                u.type = (int) r.num("type");
                u.name = phone;
                u.phone = phone;
                u.password = r.str("password");
                u.displayName = "";
                store.users.put(u.id, u);
                return obj();
            }
            case "POST /v1/password/reset": {
                String phone = r.str("phone");
                Store.User u = store.user(phone);
                if (u == null || !u.phone.equals(phone)) throw new Fail(404, "phone unknown");
                checkSms(r, phone);
                u.password = r.str("password");
                return obj();
            }
            case "POST /v1/password": {
                Store.User u = r.me();
                if (!u.password.equals(r.str("old_password"))) throw new Fail(409, "old password does not match");
                u.password = r.str("password");
                return obj();
            }

            // ---- profile ----
            case "POST /v1/user/name": {
                Store.User u = r.me();
                u.displayName = r.str("display_name");
                return userJson(u);
            }
            case "POST /v1/user/phone": {
                Store.User u = r.me();
                String phone = r.str("phone");
                checkSms(r, phone);
                Store.User other = store.user(phone);
                if (other != null && other != u) throw new Fail(488, "phone already used");
                u.phone = phone;
                return userJson(u);
            }
            case "POST /v1/logout":
                r.me();
                store.tokens.remove(r.token);
                return obj();
            case "GET /v1/version":
                return obj("version_code", "" + store.versionCode, "version_name", store.versionName,
                        "url", "http://" + r.host + "/v1/apk/kwb-" + store.versionCode + ".apk");
            case "POST /v1/avatar":
                r.me().avatar = r.body;
                return obj();

            // ---- book sets and reading ----
            case "GET /v1/booksets": {
                Store.User u = r.me();
                int mine = mySet(u);
                List<Object> list = new ArrayList<>();
                for (Store.BookSet s : store.bookSets.values())
                    list.add(obj("id", s.id, "name", s.name, "description", s.description, "books", join(s.books),
                            "free_books", join(s.free), "assigned_books", join(assigned(u, s)),
                            "subscribed", s.id == mine, "sub_status", s.id == mine));
                return obj("booksets", list);
            }
            case "GET /v1/booksets/progress": {
                Store.User u = r.me();
                Store.BookSet s = set(r.num("bookset_id"));
                Set<Long> ids = new LinkedHashSet<>(s.books);
                ids.addAll(assigned(u, s));
                List<Object> list = new ArrayList<>();
                Map<Long, long[]> mine = store.progress.getOrDefault(u.id, Map.of());
                for (long id : ids)
                    if (mine.containsKey(id))
                        list.add(obj("id", id, "progress", mine.get(id)[0], "modified_time", "" + mine.get(id)[1]));
                return obj("books", list);
            }
            case "GET /v1/booksets/mine": {
                Store.BookSet s = store.bookSets.get(mySet(r.me()));
                return s == null ? obj("id", 0, "name", "") : obj("id", s.id, "name", s.name);
            }
            case "POST /v1/subscribe": {
                Store.User u = r.me();
                Store.BookSet s = set(r.num("bookset_id"));
                if (u.type != 1 || u.classId > 0) throw new Fail(403, "subscription follows the class");
                u.bookSet = s.id;
                return obj();
            }
            case "POST /v1/read/progress": {
                Store.User u = r.me();
                long bookId = book(r.num("book_id")).id;
                int p = (int) Math.max(0, Math.min(100, r.num("progress")));
                long[] old = store.progress.computeIfAbsent(u.id, k -> new HashMap<>()).get(bookId);
                p = old == null ? p : (int) Math.max(old[0], p);
                store.progress.get(u.id).put(bookId, new long[] {p, Store.now()});
                return obj("book_id", bookId, "progress", p, "exam_assigned", homework(u, bookId) != null);
            }
            case "POST /v1/read/report": {
                Store.Read read = new Store.Read();
                read.userId = r.me().id;
                read.bookId = book(r.num("book_id")).id;
                read.from = r.num("from_time") / 1000;
                read.to = r.num("end_time") / 1000;
                read.endPage = (int) r.num("end_page");
                store.reads.add(read);
                return obj();
            }

            // ---- student exams ----
            case "GET /v1/exams": {
                Store.User u = r.me();
                List<Store.Exam> mine = new ArrayList<>();
                for (Store.Exam e : store.exams.values()) if (u.classId > 0 && e.classId == u.classId) mine.add(0, e);
                List<Object> list = new ArrayList<>();
                for (Store.Exam e : page(r, mine)) {
                    Store.Score sc = e.scores.get(u.id);
                    Store.User t = user(e.teacherId);
                    list.add(obj("exam_id", e.id, "class", obj("id", e.classId, "name", store.classes.get(e.classId).name),
                            "book", bookRef(e.bookId), "teacher", obj("id", t.id, "name", t.name, "display_name", t.displayName),
                            "score", sc == null ? null : "" + sc.percent, "created_time", "" + e.created,
                            "modified_time", "" + (sc == null ? e.created : sc.modified)));
                }
                return obj("student", u.id, "exams", list);
            }
            case "GET /v1/exam/url": {
                Store.User u = r.me();
                Store.Book b = book(r.num("book_id"));
                Store.Exam e = homework(u, b.id);
                if (e == null) {
                    for (Store.Exam x : store.exams.values()) if (x.classId == 0 && x.bookId == b.id) e = x;
                    if (e == null) {
                        e = new Store.Exam();
                        e.id = store.newId();
                        e.bookId = b.id;
                        e.created = System.currentTimeMillis();
                        store.exams.put(e.id, e);
                    }
                }
                return obj("exam_id", e.id, "url", "http://" + r.host + "/v1/exam/zip?book_id=" + b.id);
            }
            case "GET /v1/exam/zip":
                return new Bin("application/zip", BookFiles.examZip(book(r.num("book_id")).id));
            case "POST /v1/exam/score": {
                Store.User u = r.me();
                Store.Exam e = store.exams.get(r.num("exam_id"));
                if (e == null) throw new Fail(404, "no exam");
                Store.Score sc = new Store.Score();
                sc.userId = u.id;
                sc.percent = (int) r.num("score");
                sc.end = r.num("end_time");
                sc.modified = System.currentTimeMillis();
                sc.stats = (List<Object>) Json.parse(r.str("statistics"));
                e.scores.put(u.id, sc);
                return obj();
            }

            // ---- classes and relations ----
            case "GET /v1/classes": {
                Store.User me = r.me();
                List<Object> list = new ArrayList<>();
                for (Store.Clazz c : store.classes.values())
                    if (c.teacherId == me.id) {
                        Set<Long> ids = new LinkedHashSet<>();
                        for (Store.Exam e : store.exams.values()) if (e.classId == c.id) ids.add(e.bookId);
                        list.add(obj("id", c.id, "name", c.name, "bookset_id", c.bookSet, "created_by", c.teacherId,
                                "created_time", c.created, "assigned_books", join(new ArrayList<>(ids))));
                    }
                return obj("classes", list);
            }
            case "GET /v1/students": {
                Store.User me = r.me();
                List<Object> list = new ArrayList<>();
                for (Store.User u : store.users.values())
                    if (u.type == 1 && u.teacherId == me.id)
                        list.add(obj("id", u.id, "name", u.name, "display_name", u.displayName, "class_id", u.classId,
                                "vip_time", u.vipTime, "account_status", status(u)));
                return obj("students", list);
            }
            case "POST /v1/classes/create": {
                Store.User me = r.me();
                if (me.type != 10) throw new Fail(403, "not a teacher");
                long set = r.num("bookset_id");
                if (!store.bookSets.containsKey((int) set)) throw new Fail(400, "no book set " + set);
                Store.Clazz c = new Store.Clazz();
                c.id = store.newId();
                c.teacherId = me.id;
                c.name = r.str("name");
                c.bookSet = set;
                c.created = Store.now();
                store.classes.put(c.id, c);
                return obj("id", c.id);
            }
            case "POST /v1/classes/delete": {
                Store.Clazz c = myClass(r);
                store.classes.remove(c.id);
                for (Store.User u : store.users.values()) if (u.classId == c.id) u.classId = 0;
                return obj();
            }
            case "POST /v1/classes/join": {
                Store.Clazz c = myClass(r);
                List<Store.User> list = new ArrayList<>();
                for (String id : r.str("student_ids").split(",")) {
                    Store.User u = store.users.get(Long.valueOf(id.trim()));
                    if (u == null || u.type != 1 || u.teacherId != c.teacherId) throw new Fail(400, "not your student: " + id);
                    list.add(u);
                }
                for (Store.User u : list) u.classId = c.id;
                return obj();
            }
            case "POST /v1/classes/quit": {
                Store.Clazz c = myClass(r);
                for (String id : r.str("student_ids").split(",")) {
                    Store.User u = store.users.get(Long.valueOf(id.trim()));
                    if (u != null && u.classId == c.id) u.classId = 0;
                }
                return obj();
            }
            case "POST /v1/students/unbind": {
                Store.User me = r.me();
                Store.User u = store.users.get(r.num("student_id"));
                if (u == null || u.type != 1 || u.teacherId != me.id) throw new Fail(404, "not your student");
                u.teacherId = 0;
                u.classId = 0;
                return obj();
            }
            case "POST /v1/teacher/bind": {
                Store.User me = r.me();
                Store.User t = store.user(r.str("teacher"));
                if (t == null || t.type != 10 || !t.name.equalsIgnoreCase(r.str("teacher"))) throw new Fail(404, "no such teacher");
                if (me.teacherId != t.id) me.classId = 0;
                me.teacherId = t.id;
                return obj();
            }
            case "POST /v1/teacher/unbind": {
                Store.User me = r.me();
                me.teacherId = 0;
                me.classId = 0;
                return obj();
            }
            case "GET /v1/directors": {
                r.me();
                List<Object> list = new ArrayList<>();
                for (Store.User d : store.users.values())
                    if (d.type == 20) list.add(obj("id", d.id, "name", d.name, "display_name", d.displayName));
                return obj("directors", list);
            }
            case "POST /v1/director/bind": {
                Store.User me = r.me();
                Store.User d = store.user(r.str("director"));
                if (d == null || d.type != 20 || !d.name.equalsIgnoreCase(r.str("director"))) throw new Fail(404, "no such director");
                me.directorId = d.id;
                me.associateTime = Store.now();
                return obj("id", d.id, "name", d.name, "display_name", d.displayName);
            }
            case "POST /v1/director/unbind":
                r.me().directorId = 0;
                return obj("id", 0, "name", "", "display_name", "");
            case "GET /v1/teachers": {
                Store.User me = r.me();
                List<Object> list = new ArrayList<>();
                for (Store.User t : store.users.values())
                    if (t.type == 10 && t.directorId == me.id) {
                        int total = 0, vip = 0;
                        for (Store.User u : store.users.values())
                            if (u.type == 1 && u.teacherId == t.id) {
                                total++;
                                if (status(u) == 2) vip++;
                            }
                        list.add(obj("id", t.id, "name", t.name, "display_name", t.displayName, "type", t.type,
                                "associate_time", t.associateTime, "student_stat", obj("total", total, "vip", vip)));
                    }
                return obj("teachers", list);
            }
            case "POST /v1/teachers/unbind": {
                Store.User me = r.me();
                Store.User t = store.user(r.str("teacher"));
                if (t == null || t.type != 10 || t.directorId != me.id) throw new Fail(404, "not your teacher");
                t.directorId = 0;
                return obj();
            }

            // ---- homework ----
            case "POST /v1/homework/assign": {
                Store.Clazz c = myClass(r);
                long bookId = book(r.num("book_id")).id;
                for (Store.Exam e : store.exams.values()) if (e.classId == c.id && e.bookId == bookId) return obj("exam_id", e.id);
                Store.Exam e = new Store.Exam();
                e.id = store.newId();
                e.classId = c.id;
                e.teacherId = c.teacherId;
                e.bookId = bookId;
                e.created = System.currentTimeMillis();
                store.exams.put(e.id, e);
                return obj("exam_id", e.id);
            }
            case "GET /v1/homework": {
                Store.User me = r.me();
                List<Store.Exam> mine = new ArrayList<>();
                for (Store.Exam e : store.exams.values()) if (e.classId > 0 && e.teacherId == me.id) mine.add(0, e);
                List<Object> list = new ArrayList<>();
                for (Store.Exam e : page(r, mine)) {
                    List<Store.User> in = inClass(e.classId);
                    Store.Clazz c = store.classes.get(e.classId);
                    list.add(obj("exam_id", e.id, "class", obj("id", e.classId, "name", c == null ? "" : c.name),
                            "book", bookRef(e.bookId), "stat", obj("total", in.size(), "submitted", handedIn(e, in)),
                            "created_time", "" + e.created));
                }
                return obj("teacher", me.name, "exams", list);
            }
            case "GET /v1/homework/detail": {
                Store.User me = r.me();
                Store.Exam e = store.exams.get(r.num("exam_id"));
                if (e == null) throw new Fail(404, "no exam");
                Set<Long> ids = new LinkedHashSet<>();
                for (Store.User u : inClass(e.classId)) ids.add(u.id);
                ids.addAll(e.scores.keySet());
                List<Object> list = new ArrayList<>();
                for (long id : ids) {
                    Store.User u = user(id);
                    Store.Score sc = e.scores.get(id);
                    list.add(obj("user_id", id, "book_id", e.bookId, "score", sc == null ? null : "" + sc.percent,
                            "created_time", "" + e.created, "modified_time", "" + (sc == null ? e.created : sc.modified),
                            "name", u.name, "display_name", u.displayName));
                }
                return obj("teacher", me.name, "exam_id", e.id, "id", e.id, "students", list);
            }

            // ---- statistics ----
            case "GET /v1/stat/read/count":
            case "GET /v1/stat/read/time":
            case "GET /v1/stat/read/students": {
                Set<Long> students = myStudents(r.me(), r.num("grade"));
                long start = r.num("start"), end = r.num("end"), seconds = 0;
                Set<Long> books = new LinkedHashSet<>(), readers = new LinkedHashSet<>();
                int count = 0;
                for (Store.Read read : store.reads)
                    if (students.contains(read.userId) && read.from >= start && read.from <= end) {
                        count++;
                        books.add(read.bookId);
                        readers.add(read.userId);
                        if (read.to > read.from) seconds += read.to - read.from;
                    }
                if (r.path.endsWith("count")) return obj("count", count, "books", books.size());
                if (r.path.endsWith("time")) return obj("seconds", seconds);
                return obj("read", readers.size(), "total", students.size());
            }
            case "GET /v1/stat/knowledge":
            case "GET /v1/stat/ability": {
                String kind = r.path.substring(9);
                Set<Long> students = myStudents(r.me(), r.num("grade"));
                long start = r.num("start"), end = r.num("end");
                Map<Integer, int[]> groups = new TreeMap<>();
                for (Store.Exam e : store.exams.values())
                    for (Store.Score sc : e.scores.values())
                        if (students.contains(sc.userId) && sc.end >= start && sc.end <= end)
                            for (Object o : sc.stats) {
                                Map<String, Object> q = (Map<String, Object>) o;
                                int[] g = groups.computeIfAbsent(((Number) q.get(kind)).intValue(), k -> new int[2]);
                                g[0]++;
                                if (((Number) q.get("score")).intValue() == 1) g[1]++;
                            }
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, int[]> g : groups.entrySet())
                    list.add(obj("type_id", g.getKey(), "tag", store.tags.getOrDefault(kind + ":" + g.getKey(), kind + " " + g.getKey()),
                            "total", g.getValue()[0], "correct", g.getValue()[1]));
                return obj("items", list);
            }
            case "GET /v1/stat/week_homework": {
                Store.User me = r.me();
                long start = r.num("start"), end = r.num("end");
                List<Object> list = new ArrayList<>();
                for (Store.User t : store.users.values())
                    if (t.type == 10 && t.directorId == me.id) {
                        int total = 0, submitted = 0;
                        for (Store.Exam e : store.exams.values())
                            if (e.classId > 0 && e.teacherId == t.id && e.created / 1000 >= start && e.created / 1000 <= end) {
                                List<Store.User> in = inClass(e.classId);
                                total += in.size();
                                submitted += handedIn(e, in);
                            }
                        list.add(obj("name", t.name, "display_name", t.displayName, "total", total, "submitted", submitted));
                    }
                return obj("teachers", list);
            }
            case "GET /v1/ranking": {
                Store.User me = r.me();
                Store.BookSet s = set(r.num("grade"));
                Set<Long> users = new LinkedHashSet<>();
                for (Store.User u : store.users.values()) {
                    Store.User t = store.users.get(u.teacherId);
                    if (r.num("type") == 1 || u == me || u.teacherId == me.id || t != null && t.directorId == me.id) users.add(u.id);
                }
                Map<Long, Integer> counts = new HashMap<>();
                for (Store.Read read : store.reads)
                    if (users.contains(read.userId) && s.books.contains(read.bookId)) counts.merge(read.bookId, 1, Integer::sum);
                List<Long> ids = new ArrayList<>(counts.keySet());
                ids.sort((a, b) -> counts.get(b) - counts.get(a));
                List<Object> list = new ArrayList<>();
                for (long id : ids) {
                    Map<String, Object> j = bookRef(id);
                    j.put("count", counts.get(id));
                    list.add(j);
                }
                return obj("books", list);
            }

            // ---- messages, prices, orders, bills ----
            case "GET /v1/messages": {
                Store.User me = r.me();
                List<Object> list = new ArrayList<>();
                for (Store.Message m : store.messages)
                    if (m.userId == 0 || m.userId == me.id)
                        list.add(obj("id", m.id, "subject", m.subject, "body", m.body, "created_time", m.created,
                                "type", m.type, "user_id", m.userId));
                return obj("messages", list);
            }
            case "GET /v1/prices": {
                r.me();
                List<Object> list = new ArrayList<>();
                for (Store.Price p : store.prices)
                    list.add(obj("id", p.id, "product_id", p.productId, "subject", p.subject, "description", p.description,
                            "actual_fee", p.actualFee, "price", p.price, "status", 1, "order", p.id));
                return obj("prices", list);
            }
            case "POST /v1/order": {
                Store.User me = r.me();
                String channel = r.str("channel");
                Store.Price p = null;
                for (Store.Price x : store.prices) if (x.productId.equals(r.str("product_id"))) p = x;
                if (p == null) throw new Fail(404, "no product");
                if (!channel.equals("zfb") && !channel.equals("tenpay")) throw new Fail(400, "bad channel");
                Store.Order o = new Store.Order();
                o.id = store.newId();
                o.userId = me.id;
                o.orderNo = String.format("KWB%08d", o.id);
                o.channel = channel;
                o.type = channel.equals("zfb") ? 1 : 2;
                o.productId = p.productId;
                o.subject = p.subject;
                o.body = p.description;
                o.price = p.actualFee;
                o.quantity = (int) r.num("quantity");
                o.months = p.months;
                o.created = Store.now();
                store.orders.put(o.id, o);
                Map<String, Object> j = obj("order_id", o.id, "order_no", o.orderNo, "subject", o.subject, "body", o.body,
                        "channel", channel, "price", o.price, "quantity", o.quantity, "total_fee", o.price * o.quantity);
                if (o.type == 1) {
                    j.put("payment_params", obj("partner", "2088000000000000", "seller_id", "seller@example",
                            "rsa_private", base64(keys.getPrivate().getEncoded()), "rsa_public", base64(keys.getPublic().getEncoded()),
                            "notify_url", "http://" + r.host + "/v1/pay/notify"));
                } else {
                    Map<String, Object> params = obj("prepayid", "wx" + o.id, "appid", "YOUR_WECHAT_APP_ID", "partnerid",
                            "1900000000", "package", "Sign=WXPay", "noncestr", Long.toHexString(random.nextLong()),
                            "timestamp", o.created);
                    // The sign here is the MD5 of the JSON text of the other fields. WeChat Pay's
                    // app signature is different: an uppercase MD5 over the fields sorted by name
                    // as key=value pairs joined by &, with the merchant key appended. So WeChat
                    // would not accept this sign.
                    params.put("sign", md5(Json.write(params)));
                    j.put("order_params", params);
                }
                return j;
            }
            case "POST /v1/vipcode": {
                Store.User me = r.me();
                Integer months = store.vipCodes.remove(r.str("code"));
                if (months == null) throw new Fail(403, "invalid vip code");
                store.grantVip(me, months);
                Store.Order o = new Store.Order();
                o.id = store.newId();
                o.userId = me.id;
                o.orderNo = String.format("KWB%08d", o.id);
                o.type = 3;
                o.status = 1;
                o.quantity = 1;
                o.months = months;
                o.subject = "VIP";
                o.body = r.str("code");
                o.created = Store.now();
                store.orders.put(o.id, o);
                return obj();
            }
            case "GET /v1/bills": {
                Store.User me = r.me();
                List<Store.Order> mine = new ArrayList<>();
                for (Store.Order o : store.orders.values()) if (o.userId == me.id) mine.add(0, o);
                List<Object> list = new ArrayList<>();
                for (Store.Order o : page(r, mine))
                    list.add(obj("id", o.id, "total_fee", String.format("%.2f", o.price * o.quantity), "price",
                            String.format("%.2f", o.price), "type", o.type, "status", o.status, "created_time", o.created,
                            "quantity", o.quantity, "subject", o.subject, "body", o.body));
                return obj("user_id", me.id, "payments", list);
            }

            // ---- book content server (Lead21) ----
            case "POST /api/book": {
                List<Object> list = new ArrayList<>();
                for (String id : new LinkedHashSet<>(List.of(r.params.getOrDefault("ids", "").split(",")))) {
                    Store.Book b = id.isBlank() ? null : store.books.get(Long.valueOf(id.trim()));
                    if (b != null)
                        list.add(obj("ID", b.id, "BOOK_TITLE", b.title, "BOOK_TITLE_CN", b.titleCn, "FILE_ID", b.fileId,
                                "GRADE", b.set, "UNIT", b.unit, "THEME", b.theme, "BOOK_SORT", b.sort, "BOOK_LEVEL", b.level,
                                "BOOK_TYPE", b.type, "BOOK_SRNO", String.format("%04d", b.id)));
                }
                return obj("books", list);
            }
            case "GET /api/book/download": {
                Store.Book b = book(r.num("book_id"));
                if (!b.fileId.equals(r.str("file_id"))) throw new Fail(404, "no file " + r.str("file_id"));
                return new Bin("application/zip", BookFiles.bookZip(b.fileId));
            }
            case "POST /api/book/download/notify":
                store.downloadNotices.add(new String[] {r.str("file_id"), r.str("status")});
                return obj();
        }
        throw new Fail(404, "no route " + r.method + " " + r.path);
    }

    private void checkSms(Req r, String phone) {
        Store.Sms s = store.sms.get((int) r.num("code_id"));
        if (s == null || !s.phone.equals(phone) || !s.code.equals(r.str("sms_code"))) throw new Fail(400, "wrong sms code");
        store.sms.remove(s.id);
    }

    private Store.BookSet set(long id) {
        Store.BookSet s = store.bookSets.get((int) id);
        if (s == null) throw new Fail(404, "no book set " + id);
        return s;
    }

    private Store.Book book(long id) {
        Store.Book b = store.books.get(id);
        if (b == null) throw new Fail(404, "no book " + id);
        return b;
    }

    private Store.User user(long id) {
        Store.User u = store.users.get(id);
        if (u == null) throw new Fail(404, "no user " + id);
        return u;
    }

    /** The user's current set: a student's class's set, else the one subscribed to (0 = none). */
    private int mySet(Store.User u) {
        Store.Clazz c = store.classes.get(u.classId);
        return c != null ? (int) c.bookSet : u.bookSet;
    }

    /** Homework books of the student's class, for the class's own set, that the set does not hold already. */
    private List<Long> assigned(Store.User u, Store.BookSet s) {
        Set<Long> ids = new LinkedHashSet<>();
        Store.Clazz c = store.classes.get(u.classId);
        if (c != null && c.bookSet == s.id)
            for (Store.Exam e : store.exams.values())
                if (e.classId == c.id && !s.books.contains(e.bookId)) ids.add(e.bookId);
        return new ArrayList<>(ids);
    }

    /** The homework exam of the student's class for a book, or null. */
    private Store.Exam homework(Store.User u, long bookId) {
        for (Store.Exam e : store.exams.values())
            if (u.classId > 0 && e.classId == u.classId && e.bookId == bookId) return e;
        return null;
    }

    /** A class of the calling teacher, from the class_id parameter. */
    private Store.Clazz myClass(Req r) {
        Store.User me = r.me();
        Store.Clazz c = store.classes.get(r.num("class_id"));
        if (c == null) throw new Fail(404, "no class");
        if (c.teacherId != me.id) throw new Fail(403, "not your class");
        return c;
    }

    private List<Store.User> inClass(long classId) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : store.users.values()) if (u.type == 1 && u.classId == classId) list.add(u);
        return list;
    }

    /** How many of the students have a score on the exam (students who left the class are not counted). */
    private static int handedIn(Store.Exam e, List<Store.User> students) {
        int n = 0;
        for (Store.User u : students) if (e.scores.containsKey(u.id)) n++;
        return n;
    }

    /** A teacher's students (a director's: his teachers' students) in classes of the given grade. */
    private Set<Long> myStudents(Store.User me, long grade) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Store.User u : store.users.values()) {
            Store.User t = store.users.get(u.teacherId);
            Store.Clazz c = store.classes.get(u.classId);
            if (u.type == 1 && t != null && (t == me || t.directorId == me.id) && c != null && c.bookSet == grade) ids.add(u.id);
        }
        return ids;
    }

    /** The from/count window of a list (count 0 = all). */
    private static <T> List<T> page(Req r, List<T> all) {
        int from = (int) Math.min(r.num("from"), all.size()), count = (int) r.num("count");
        return all.subList(from, count > 0 ? Math.min(all.size(), from + count) : all.size());
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> bookRef(long id) {
        Store.Book b = book(id);
        return obj("id", b.id, "book_title", b.title, "book_title_cn", b.titleCn, "file_id", b.fileId);
    }

    /** A small PNG in a colour taken from the text, with a lighter band: covers and default avatars. */
    private static byte[] png(String text, int w, int h) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            float hue = (text.hashCode() & 0xffff) / 65536f;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    img.setRGB(x, y, Color.HSBtoRGB(hue, y > h / 3 && y < h / 2 ? 0.2f : 0.5f, 0.9f));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] zip(String name, byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** account_status: 1 normal, 2 VIP, 3 VIP expired. */
    private static int status(Store.User u) {
        return u.status == 2 && u.vipTime < Store.now() ? 3 : u.status;
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) sb.append(sb.length() > 0 ? "," : "").append(id);
        return sb.toString();
    }

    Map<String, Object> userJson(Store.User u) {
        Map<String, Object> j = obj("id", u.id, "type", u.type, "name", u.name, "phone", u.phone,
                "display_name", u.displayName, "vip_time", u.vipTime, "account_status", status(u));
        Store.Clazz c = store.classes.get(u.classId);
        if (c != null) j.put("class", obj("id", c.id, "name", c.name, "bookset_id", c.bookSet));
        Store.User t = store.users.get(u.teacherId);
        if (t != null) j.put("teacher", obj("id", t.id, "name", t.name, "display_name", t.displayName));
        Store.User d = store.users.get(u.directorId);
        if (d != null) j.put("director", obj("id", d.id, "name", d.name, "display_name", d.displayName, "phone", d.phone));
        return j;
    }
}
