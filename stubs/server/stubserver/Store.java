// Stand-in for the app's backend server: the in-memory state (users, likes, chats, tickets, gifts,
// purchases) seeded from data/seed.json, the operations REST and socket share, and the JSON views
// shaped like the app's models (network/ApiInterface.kt, models/*.kt).
package stubserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.libraries.places.api.StandInRegions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class Store {
    public static int PAGE = 20, MESSAGES_PAGE = 25, FREE_MESSAGES = 5, MAX_GALLERY = 10;
    public static long topDurationMs = 7L * 24 * 3600 * 1000;

    /** A record with an id and a creation time; seed records give "ago" in minutes before loading. */
    public static class Rec {
        public int id;
        public long ago, created;
    }

    public static final class Lang { public int id; public String iso, name, nativeName; }

    public static final class Gift { public int id; public String image, title, gender; public double price; }

    public static final class Pack { public int id, amount; public double price; public String googleSku; }

    public static final class Plan { public int id; public double price; public String title, description, period, googleSku, appleSku; }

    public static final class Photo { public int id; public String image; }

    public static final class GiftData extends Rec { public int fromUser, gift; }

    public static final class Like extends Rec { public int from, to; }

    public static final class Block extends Rec { public int from, to; }

    public static final class Report extends Rec { public int from, to; }

    public static final class Chat extends Rec { public int a, b; public long updated; }

    public static final class Message extends Rec {
        public int chatId, userId;
        public String type = "text", text, file, thumb;
        public Integer gift;
        public Long clientData;
        public boolean read;
    }

    public static final class Ticket extends Rec { public int userId, adminId; public String status, fromChat; public long updated; }

    public static final class TicketMessage extends Rec { public int ticketId, userId; public String text; public boolean read; public Long clientData; }

    public static final class Notification extends Rec { public int userId; public String title, message; }

    public static final class User {
        public int id, balance, subscriptionId, topDays, minAge = 18, maxAge = 99, messageCounter;
        public String email, password, name, birthday, gender, wantToFind = "both", placeId, appLanguage = "en";
        public String about, avatar, video, videoThumb, prefGender = "both", prefPlaceId;
        public String facebookId, googleId, loginType = "manual";
        public boolean didTakeFreeTrial, hidden, admin, online;
        public long topUntil, lastOnline;
        public List<String> tokens = new ArrayList<>(), pushTokens = new ArrayList<>();
        public List<Integer> languages = new ArrayList<>();
        public List<Photo> gallery = new ArrayList<>();
        public List<GiftData> gifts = new ArrayList<>();
        public Set<String> earned = new HashSet<>();

        public boolean subscribed() { return subscriptionId != 0; }

        public boolean top() { return topUntil > System.currentTimeMillis(); }
    }

    public List<Lang> spokenLanguages = new ArrayList<>();
    public List<String> appLanguages = new ArrayList<>();
    public List<Gift> gifts = new ArrayList<>();
    public List<Pack> creditPacks = new ArrayList<>();
    public List<Plan> subscriptions = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();
    public List<Block> blocks = new ArrayList<>();
    public List<Report> reports = new ArrayList<>();
    public List<Chat> chats = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Ticket> tickets = new ArrayList<>();
    public List<TicketMessage> ticketMessages = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public int seq = 1000;

    static Store load(File seed) throws IOException {
        Store s = Json.M.readerFor(Store.class).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(seed);
        long now = System.currentTimeMillis();
        List<Rec> recs = new ArrayList<>();
        recs.addAll(s.likes); recs.addAll(s.blocks); recs.addAll(s.chats); recs.addAll(s.messages);
        recs.addAll(s.tickets); recs.addAll(s.ticketMessages); recs.addAll(s.notifications);
        for (User u : s.users) {
            recs.addAll(u.gifts);
            if (u.topDays > 0) u.topUntil = now + u.topDays * 24L * 3600 * 1000;
            u.lastOnline = now - u.id * 37L * 60 * 1000;
            if (u.avatar != null) u.earned.add("avatar_filled");
            if (!u.gallery.isEmpty()) u.earned.add("gallery_filled");
            if (u.video != null) u.earned.add("video_filled");
            if (u.about != null) u.earned.add("about_filled");
        }
        for (Rec r : recs) r.created = now - r.ago * 60000;
        for (Chat c : s.chats) c.updated = s.messages.stream().filter(m -> m.chatId == c.id).mapToLong(m -> m.created).max().orElse(c.created);
        for (Ticket t : s.tickets) t.updated = s.ticketMessages.stream().filter(m -> m.ticketId == t.id).mapToLong(m -> m.created).max().orElse(t.created);
        return s;
    }

    public int nextId() { return ++seq; }

    // ---- look-ups ----

    public User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users) if (u.tokens.contains(token)) return u;
        return null;
    }

    public User byEmail(String email) {
        for (User u : users) if (email != null && email.trim().equalsIgnoreCase(u.email)) return u;
        return null;
    }

    Gift gift(int id) { return gifts.stream().filter(g -> g.id == id).findFirst().orElse(null); }

    Like like(int from, int to) { return likes.stream().filter(l -> l.from == from && l.to == to).findFirst().orElse(null); }

    Chat chat(int id) { return chats.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    Ticket ticket(int id) { return tickets.stream().filter(t -> t.id == id).findFirst().orElse(null); }

    Lang lang(String iso) { return spokenLanguages.stream().filter(l -> l.iso.equals(iso)).findFirst().orElse(null); }

    static StandInRegions.Region region(String placeId) { return placeId == null ? null : StandInRegions.byPlaceId(placeId); }

    public boolean blockedEither(int a, int b) {
        return blocks.stream().anyMatch(x -> (x.from == a && x.to == b) || (x.from == b && x.to == a));
    }

    static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday, DateTimeFormatter.ofPattern("y-M-d")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** yyyy-MM-dd from the app's "y-M-d" (BasicInfo sends it unpadded); null when unparseable. */
    static String normalizeBirthday(String s) {
        try {
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("y-M-d")).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    /** Other members this user may see: not hidden, not staff, not blocked either way. */
    List<User> visibleTo(User me) {
        return users.stream().filter(u -> u.id != me.id && !u.hidden && !u.admin && !blockedEither(me.id, u.id))
                .collect(Collectors.toList());
    }

    /** The home feed: visible members matching the search preference (gender, age range, place). */
    List<User> feed(User me) {
        StandInRegions.Region place = region(me.prefPlaceId);
        return visibleTo(me).stream().filter(u -> ("both".equals(me.prefGender) || me.prefGender == null || me.prefGender.equals(u.gender))
                && age(u.birthday) >= me.minAge && age(u.birthday) <= me.maxAge
                && (place == null || sameCity(u, place))).collect(Collectors.toList());
    }

    static boolean sameCity(User u, StandInRegions.Region place) {
        StandInRegions.Region r = region(u.placeId);
        return r != null && r.cityId == place.cityId;
    }

    List<User> topUsers(User me) {
        return users.stream().filter(u -> u.top() && !u.admin && (u.id == me.id || (!u.hidden && !blockedEither(me.id, u.id))))
                .sorted(Comparator.comparingLong((User u) -> u.topUntil).reversed()).collect(Collectors.toList());
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    // ---- operations shared by REST and socket ----

    /** Ends top status whose week is over and tells the user's socket. */
    void expireTops() {
        long now = System.currentTimeMillis();
        for (User u : users) {
            if (u.topUntil != 0 && u.topUntil <= now) {
                u.topUntil = 0;
                Sockets.emit(u.id, "top_finished");
            }
        }
    }

    /** Credits for filling a part of the profile, once per reason. */
    void earn(User u, String reason, int amount) {
        if (!u.earned.add(reason)) return;
        u.balance += amount;
        Sockets.emit(u.id, "credits_received", Json.obj().put("reason", reason).put("amount", amount));
    }

    GiftData giveGift(User from, User to, Gift g) {
        from.balance -= (int) Math.ceil(g.price);
        GiftData d = new GiftData();
        d.id = nextId();
        d.fromUser = from.id;
        d.gift = g.id;
        d.created = System.currentTimeMillis();
        to.gifts.add(d);
        return d;
    }

    void notify(int userId, String title, String message) {
        Notification n = new Notification();
        n.id = nextId();
        n.userId = userId;
        n.title = title;
        n.message = message;
        n.created = System.currentTimeMillis();
        notifications.add(n);
    }

    String saveMedia(byte[] data, String ext) throws IOException {
        String path = "up/" + nextId() + "-" + newToken().substring(0, 8) + "." + (ext == null || ext.isEmpty() ? "bin" : ext);
        File f = new File(StubServer.uploadDir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return path;
    }

    int other(Chat c, int me) { return c.a == me ? c.b : c.a; }

    int unread(Chat c, int me) {
        return (int) messages.stream().filter(m -> m.chatId == c.id && m.userId != me && !m.read).count();
    }

    int unread(Ticket t, int me) {
        return (int) ticketMessages.stream().filter(m -> m.ticketId == t.id && m.userId != me && !m.read).count();
    }

    List<Message> chatMessages(int chatId) {
        return messages.stream().filter(m -> m.chatId == chatId)
                .sorted(Comparator.comparingLong((Message m) -> m.created).thenComparingInt(m -> m.id).reversed()).collect(Collectors.toList());
    }

    List<TicketMessage> ticketMessages(int ticketId) {
        return ticketMessages.stream().filter(m -> m.ticketId == ticketId)
                .sorted(Comparator.comparingLong((TicketMessage m) -> m.created).thenComparingInt(m -> m.id).reversed()).collect(Collectors.toList());
    }

    void deleteUser(User u) {
        users.remove(u);
        likes.removeIf(l -> l.from == u.id || l.to == u.id);
        blocks.removeIf(b -> b.from == u.id || b.to == u.id);
        Set<Integer> gone = chats.stream().filter(c -> c.a == u.id || c.b == u.id).map(c -> c.id).collect(Collectors.toSet());
        chats.removeIf(c -> gone.contains(c.id));
        messages.removeIf(m -> gone.contains(m.chatId));
        Set<Integer> closed = tickets.stream().filter(t -> t.userId == u.id).map(t -> t.id).collect(Collectors.toSet());
        tickets.removeIf(t -> closed.contains(t.id));
        ticketMessages.removeIf(m -> closed.contains(m.ticketId));
        for (User o : users) o.gifts.removeIf(g -> g.fromUser == u.id);
        notifications.removeIf(n -> n.userId == u.id);
    }

    // ---- JSON views (field names as the app's models declare them) ----

    ObjectNode lang(Lang l, boolean selected) {
        return Json.obj().put("id", l.id).put("iso", l.iso).put("name", l.name).put("native_name", l.nativeName).put("is_selected", selected);
    }

    static JsonNode city(StandInRegions.Region r) {
        return r == null ? NullNode.getInstance() : Json.obj().put("id", r.cityId).put("name", r.city);
    }

    static JsonNode country(StandInRegions.Region r) {
        return r == null ? NullNode.getInstance() : Json.obj().put("id", r.countryId).put("common_name", r.country);
    }

    static String date(long millis) { return millis == 0 ? null : Json.date(millis); }

    /** models/User.kt; is_liked and like_date as seen by viewer (may be null). */
    public ObjectNode user(User u, User viewer) {
        ObjectNode n = Json.obj().put("id", u.id).put("name", u.name);
        Lang l = lang(u.appLanguage);
        n.set("language", l == null ? NullNode.getInstance() : lang(l, true));
        StandInRegions.Region r = region(u.placeId);
        n.set("country", country(r));
        n.set("city", city(r));
        Like like = viewer == null ? null : like(viewer.id, u.id);
        return n.put("is_online", u.online).put("avatar_thumbnail", u.avatar).put("is_liked", like != null)
                .put("like_date", like == null ? null : date(like.created)).put("gender", u.gender).put("last_online", date(u.lastOnline));
    }

    /** models/UserDetail.kt. */
    public ObjectNode detail(User u, User viewer) {
        ObjectNode n = user(u, viewer).put("birthday", u.birthday);
        ArrayNode gallery = n.putArray("gallery");
        for (Photo p : u.gallery) gallery.add(Json.obj().put("id", p.id).put("image", p.image));
        n.put("about", u.about).put("avatar", u.avatar);
        ArrayNode spoken = n.putArray("spoken_languages");
        for (Lang l : spokenLanguages) if (u.languages.contains(l.id)) spoken.add(lang(l, true));
        ArrayNode gifts = n.putArray("gifts");
        u.gifts.stream().sorted(Comparator.comparingLong((GiftData g) -> g.created).reversed())
                .filter(g -> user(g.fromUser) != null).forEach(g -> gifts.add(giftData(g, viewer)));
        return n.put("video_file", u.video).put("video_thumbnail", u.videoThumb);
    }

    /** models/FullUserDetail.kt: the logged-in user's own record. */
    public ObjectNode full(User u) {
        ObjectNode n = detail(u, u).put("email", u.email);
        StandInRegions.Region place = region(u.prefPlaceId);
        n.set("search_preference", Json.obj().put("interested_in", u.prefGender).put("min_age", u.minAge).put("max_age", u.maxAge)
                .set("from_city", city(place)));
        ((ObjectNode) n.get("search_preference")).set("from_country", country(place));
        boolean unread = chats.stream().anyMatch(c -> (c.a == u.id || c.b == u.id) && unread(c, u.id) > 0)
                || tickets.stream().anyMatch(t -> (t.userId == u.id || t.adminId == u.id) && unread(t, u.id) > 0);
        return n.put("is_hidden", u.hidden).put("is_subscribed", u.subscribed()).put("did_take_free_trial", u.didTakeFreeTrial)
                .put("is_top_user", u.top()).put("balance", u.balance).put("want_to_find", u.wantToFind)
                .put("unread_messages", unread).put("login_type", u.loginType);
    }

    /** models/AuthResponse.kt (strict: exactly user and token). */
    ObjectNode auth(User u, String token) {
        ObjectNode n = Json.obj();
        n.set("user", full(u));
        return n.put("token", token);
    }

    ObjectNode gift(Gift g) {
        return Json.obj().put("id", g.id).put("image", g.image).put("title", g.title).put("price", g.price).put("gender", g.gender);
    }

    ObjectNode giftData(GiftData d, User viewer) {
        ObjectNode n = Json.obj().put("id", d.id);
        n.set("from_user", user(user(d.fromUser), viewer));
        n.set("gift", gift(gift(d.gift)));
        return n.put("created", date(d.created));
    }

    ObjectNode favorite(Like l, User viewer) {
        ObjectNode n = Json.obj().put("id", l.id);
        n.set("user", user(user(l.from), viewer));
        n.set("liked_user", user(user(l.to), viewer));
        return n.put("date", date(l.created));
    }

    ObjectNode chat(Chat c, User viewer) {
        ObjectNode n = Json.obj().put("id", c.id);
        n.set("first_user", user(user(c.a), viewer));
        n.set("second_user", user(user(c.b), viewer));
        return n.put("created", date(c.created)).put("updated", date(c.updated));
    }

    ObjectNode chatItem(Chat c, User viewer) {
        ObjectNode n = chat(c, viewer);
        List<Message> ms = chatMessages(c.id);
        n.set("last_message", ms.isEmpty() ? NullNode.getInstance() : message(ms.get(0), viewer));
        return n.put("unread_messages", unread(c, viewer.id));
    }

    ObjectNode message(Message m, User viewer) {
        ObjectNode n = Json.obj().put("id", m.id);
        n.set("user", user(user(m.userId), viewer));
        n.put("message_type", m.type).put("message_text", m.text).put("message_file", m.file).put("message_file_thumbnail", m.thumb);
        Gift g = m.gift == null ? null : gift(m.gift);
        n.set("message_gift", g == null ? NullNode.getInstance() : gift(g));
        return n.put("created", date(m.created)).put("chat_id", m.chatId).put("client_data", m.clientData);
    }

    ObjectNode ticket(Ticket t, User viewer) {
        ObjectNode n = Json.obj().put("id", t.id).put("created", date(t.created)).put("updated", date(t.updated)).put("status", t.status);
        n.set("admin", user(user(t.adminId), viewer));
        List<TicketMessage> ms = ticketMessages(t.id);
        n.set("last_message", ms.isEmpty() ? NullNode.getInstance() : ticketMessage(ms.get(0), viewer));
        return n.put("from_chat", t.fromChat).put("unread_messages", unread(t, viewer.id));
    }

    ObjectNode ticketMessage(TicketMessage m, User viewer) {
        ObjectNode n = Json.obj().put("id", m.id);
        n.set("user", user(user(m.userId), viewer));
        n.put("message_type", "text").put("message_text", m.text).put("created", date(m.created)).put("chat_id", m.ticketId)
                .put("from_chat", ticket(m.ticketId).fromChat).put("is_read", m.read);
        n.set("ticket", Json.obj().put("id", m.ticketId));
        return n.put("client_data", m.clientData);
    }

    /** A ticket as models/Chat.kt (getChatTicket): the member and the admin. */
    ObjectNode ticketAsChat(Ticket t, User viewer) {
        ObjectNode n = Json.obj().put("id", t.id);
        n.set("first_user", user(user(t.userId), viewer));
        n.set("second_user", user(user(t.adminId), viewer));
        return n.put("created", date(t.created)).put("updated", date(t.updated));
    }

    ObjectNode blocked(Block b, User viewer) {
        ObjectNode n = Json.obj().put("id", b.id);
        n.set("user", user(user(b.to), viewer));
        return n.put("created", date(b.created));
    }

    ObjectNode pack(Pack p) {
        return Json.obj().put("id", p.id).put("amount", p.amount).put("price", p.price).put("google_sku", p.googleSku);
    }

    ObjectNode plan(Plan p, User viewer) {
        return Json.obj().put("id", p.id).put("title", p.title).put("description", p.description).put("price_month", p.price)
                .put("period", p.period).put("google_sku", p.googleSku).put("apple_sku", p.appleSku)
                .put("is_subscribed", viewer.subscriptionId == p.id);
    }

    ObjectNode notification(Notification n) {
        return Json.obj().put("id", n.id).put("title", n.title).put("message", n.message).put("created", date(n.created));
    }

    ArrayNode users(List<User> list, User viewer) {
        ArrayNode a = Json.arr();
        for (User u : list) a.add(user(u, viewer));
        return a;
    }

    static String ext(String filename, String contentType, String fallback) {
        if (filename != null && filename.lastIndexOf('.') > 0) return filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (contentType != null && contentType.contains("/")) {
            String sub = contentType.substring(contentType.indexOf('/') + 1).split(";")[0].trim();
            if (Arrays.asList("png", "jpeg", "jpg", "gif", "webp", "mp4").contains(sub)) return sub;
        }
        return fallback;
    }
}
