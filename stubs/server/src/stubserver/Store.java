// Part of the stub server, which stands in for the app's backend and its book content server (see StubServer).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's state for one run, seeded from a data file (stubs/server/seed.txt). Plain public fields; the server
 * and test code lock on the store while they read or change it.
 */
public class Store {

    public static class User {
        public long id, teacherId, directorId, classId, associateTime, vipTime;
        public int type, status = 1, bookSet;
        public String name, phone, password, displayName;
        public byte[] avatar;
    }

    public static class Clazz {
        public long id, teacherId, bookSet, created;
        public String name;
    }

    public static class BookSet {
        public int id;
        public String name, description;
        public List<Long> books = new ArrayList<>(), free = new ArrayList<>();
    }

    public static class Book {
        public long id;
        public int set, unit, sort;
        public String fileId, title, titleCn, theme, level, type;
    }

    /** A test taken by a student: homework of a class (teacher set) or a book's own test (class 0). */
    public static class Exam {
        public long id, classId, teacherId, bookId, created;
        public Map<Long, Score> scores = new LinkedHashMap<>();
    }

    public static class Score {
        public long userId, modified, end;
        public int percent;
        public List<Object> stats = new ArrayList<>();
    }

    /** One read session as reported by a student (times in seconds). */
    public static class Read {
        public long userId, bookId, from, to;
        public int endPage;
    }

    public static class Message {
        public long id, userId, created;
        public int type;
        public String subject, body;
    }

    public static class Price {
        public int id, months;
        public String productId, subject, description;
        public double price, actualFee;
    }

    public static class Order {
        public long id, userId, created;
        public int type, status, quantity, months;
        public String orderNo, channel, productId, subject, body;
        public double price;
    }

    public static class Sms {
        public int id;
        public String phone, code;
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    /** Issued tokens → user id; a token lives until its logout. */
    public final Map<String, Long> tokens = new LinkedHashMap<>();
    public final Map<Long, Clazz> classes = new LinkedHashMap<>();
    public final Map<Integer, BookSet> bookSets = new LinkedHashMap<>();
    public final Map<Long, Book> books = new LinkedHashMap<>();
    public final Map<Long, Exam> exams = new LinkedHashMap<>();
    /** Progress per user and book: {progress, modified time in seconds}. */
    public final Map<Long, Map<Long, long[]>> progress = new LinkedHashMap<>();
    public final List<Read> reads = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Price> prices = new ArrayList<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public final Map<Integer, Sms> sms = new LinkedHashMap<>();
    /** VIP codes a test has set paid: code → months. */
    public final Map<String, Integer> vipCodes = new LinkedHashMap<>();
    /** Knowledge and ability point names: "knowledge:1" → name. */
    public final Map<String, String> tags = new LinkedHashMap<>();
    /** Lead21 download reports: file id → status ("1" done, "0" failed). */
    public final List<String[]> downloadNotices = new ArrayList<>();
    public long nextId = 1000;
    /** What the version check reports (seed line "version"); a test may raise it. */
    public int versionCode;
    public String versionName;

    public Store(String seedFile) throws IOException {
        long now = now();
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.id = Long.parseLong(f[1]);
                    u.type = Integer.parseInt(f[2]);
                    u.name = f[3];
                    u.phone = f[4];
                    u.password = f[5];
                    u.displayName = f[6];
                    u.teacherId = Long.parseLong(f[7]);
                    u.directorId = Long.parseLong(f[8]);
                    u.classId = Long.parseLong(f[9]);
                    u.bookSet = Integer.parseInt(f[10]);
                    u.associateTime = now;
                    users.put(u.id, u);
                    break;
                }
                case "class": {
                    Clazz c = new Clazz();
                    c.id = Long.parseLong(f[1]);
                    c.teacherId = Long.parseLong(f[2]);
                    c.name = f[3];
                    c.bookSet = Long.parseLong(f[4]);
                    c.created = now;
                    classes.put(c.id, c);
                    break;
                }
                case "set": {
                    BookSet s = new BookSet();
                    s.id = Integer.parseInt(f[1]);
                    s.name = f[2];
                    s.description = f[3];
                    for (String id : f[4].split(",")) s.free.add(Long.valueOf(id));
                    bookSets.put(s.id, s);
                    break;
                }
                case "book": {
                    Book b = new Book();
                    b.id = Long.parseLong(f[1]);
                    b.set = Integer.parseInt(f[2]);
                    b.fileId = f[3];
                    b.title = f[4];
                    b.titleCn = f[5];
                    b.unit = Integer.parseInt(f[6]);
                    b.theme = f[7];
                    b.level = f[8];
                    b.type = f[9];
                    BookSet s = bookSets.get(b.set);
                    s.books.add(b.id);
                    b.sort = s.books.size();
                    books.put(b.id, b);
                    break;
                }
                case "price": {
                    Price p = new Price();
                    p.id = Integer.parseInt(f[1]);
                    p.productId = f[2];
                    p.subject = f[3];
                    p.description = f[4];
                    p.price = Double.parseDouble(f[5]);
                    p.actualFee = Double.parseDouble(f[6]);
                    p.months = Integer.parseInt(f[7]);
                    prices.add(p);
                    break;
                }
                case "message": {
                    Message m = new Message();
                    m.id = Long.parseLong(f[1]);
                    m.userId = Long.parseLong(f[2]);
                    m.subject = f[3];
                    m.body = f[4];
                    m.type = Integer.parseInt(f[5]);
                    m.created = now;
                    messages.add(m);
                    break;
                }
                case "version":
                    versionCode = Integer.parseInt(f[1]);
                    versionName = f[2];
                    break;
                case "tag":
                    tags.put(f[1] + ":" + f[2], f[3]);
                    break;
                default:
                    throw new IOException("bad seed line: " + line);
            }
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public synchronized long newId() {
        return ++nextId;
    }

    public User user(String nameOrPhone) {
        for (User u : users.values())
            if (u.name.equalsIgnoreCase(nameOrPhone) || u.phone.equals(nameOrPhone)) return u;
        return null;
    }

    // ---- test-only: nothing in the HTTP routes calls these ----

    /** Marks an order paid and gives its user VIP for the order's months. */
    public synchronized void markOrderPaid(long orderId) {
        Order o = orders.get(orderId);
        o.status = 1;
        grantVip(users.get(o.userId), o.months * o.quantity);
    }

    /** Adds a paid VIP code worth the given months; the app can then redeem it once. */
    public synchronized void addVipCode(String code, int months) {
        vipCodes.put(code, months);
    }

    /** Adds a message for one user (0 = every user), as the school's back office would. */
    public synchronized Message addMessage(long userId, String subject, String body) {
        Message m = new Message();
        m.id = newId();
        m.userId = userId;
        m.subject = subject;
        m.body = body;
        m.type = 1;
        m.created = now();
        messages.add(m);
        return m;
    }

    void grantVip(User u, int months) {
        u.vipTime = Math.max(u.vipTime, now()) + months * 31L * 24 * 3600;
        u.status = 2;
    }
}
