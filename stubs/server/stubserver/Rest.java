// Stand-in for the app's backend server: the REST API under /api/ (every endpoint of
// network/ApiInterface.kt, plus the video stream the player opens) and the media host under /media/.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.libraries.places.api.StandInRegions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

final class Rest implements HttpHandler {
    interface H { Object run(Req r) throws Exception; }

    /** An answer other than 200: HTTP status plus {"detail": key}, the key being a translation key. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    static final class Req {
        String token;
        Map<String, String> query, form = new HashMap<>();
        List<Json.Part> parts = new ArrayList<>();
        Store s;
        Store.User me;

        Store.User me() {
            if (me == null && (me = s.byToken(token)) == null) throw new Fail(401, "invalid_token");
            return me;
        }

        String q(String k) { return query.get(k); }

        String f(String k) {
            String v = form.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        int num(String k, boolean fromQuery, Integer dflt) {
            String v = fromQuery ? q(k) : f(k);
            if (v == null && dflt != null) return dflt;
            try {
                return Integer.parseInt(v.trim());
            } catch (RuntimeException e) {
                throw new Fail(400, "bad_request");
            }
        }

        boolean bool(String k) { return "true".equalsIgnoreCase(f(k)); }

        List<Json.Part> files(String name) {
            return parts.stream().filter(p -> name.equals(p.name) && p.filename != null && p.data.length > 0).collect(Collectors.toList());
        }
    }

    private static final ObjectNode OK = Json.obj().put("detail", "ok");
    private final Map<String, H> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();

    static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", new Rest());
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver-rest");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void on(String method, String path, H h) { routes.put(method + " " + path, h); }

    private void open(String method, String path, H h) {
        on(method, path, h);
        open.add(method + " " + path);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/media/")) {
                media(ex, path.substring(7));
                return;
            }
            Req r = new Req();
            r.query = Json.params(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.token = auth == null ? null : auth.replaceFirst("^Token\\s+", "").trim();
            byte[] body = Json.readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) r.form = Json.params(new String(body, StandardCharsets.UTF_8));
            if (type.startsWith("multipart/")) {
                r.parts = Json.multipart(body, type);
                for (Json.Part p : r.parts) if (p.filename == null) r.form.put(p.name, p.text());
            }
            String key = ex.getRequestMethod() + " " + (path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
            if (key.equals("GET /api/apps/user/video")) {
                video(ex, r);
                return;
            }
            H h = routes.get(key);
            if (h == null) throw new Fail(404, "not_found");
            r.s = StubServer.state();
            synchronized (r.s) {
                r.s.expireTops();
                if (!open.contains(key)) r.me();
                out = h.run(r);
            }
        } catch (Fail f) {
            status = f.status;
            out = Json.obj().put("detail", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Json.obj().put("detail", "bad_request");
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : Json.M.writeValueAsBytes(out);
        send(ex, status, "application/json; charset=utf-8", bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Uploaded files first, then the seed's media folder. */
    static File mediaFile(String path) {
        if (path == null || path.contains("..")) return null;
        for (File dir : new File[]{StubServer.uploadDir, new File(StubServer.dataDir, "media")}) {
            File f = new File(dir, path);
            if (f.isFile()) return f;
        }
        return null;
    }

    private static void media(HttpExchange ex, String path) throws IOException {
        File f = mediaFile(path);
        if (f == null) {
            send(ex, 404, "application/json", Json.M.writeValueAsBytes(Json.obj().put("detail", "not_found")));
            return;
        }
        String n = f.getName().toLowerCase(Locale.ROOT);
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** GET api/apps/user/video?owner=<id>: the owner's video file (VideoPlayerActivity sends no token). */
    private static void video(HttpExchange ex, Req r) throws IOException {
        Store s = StubServer.state();
        File f;
        synchronized (s) {
            Store.User u = s.user(r.num("owner", true, null));
            f = u == null ? null : mediaFile(u.video);
        }
        if (f == null) throw new Fail(404, "not_found");
        send(ex, 200, "video/mp4", Files.readAllBytes(f.toPath()));
    }

    private static void requirePurchase(Req r) {
        if (r.f("token") == null) throw new Fail(400, "bad_request");
        String pkg = r.f("package");
        if (pkg != null && !pkg.equals("io.veldetro.software.brilic")) throw new Fail(400, "bad_request");
    }

    private static StandInRegions.Region place(String placeId) {
        StandInRegions.Region region = Store.region(placeId);
        if (region == null) throw new Fail(400, "bad_request");
        return region;
    }

    private static Object login(Req r, Store.User u, String pushToken) {
        String token = Store.newToken();
        u.tokens.add(token);
        if (pushToken != null && !u.pushTokens.contains(pushToken)) u.pushTokens.add(pushToken);
        return r.s.auth(u, token);
    }

    Rest() {
        // ---- auth ----
        open("POST", "/api/auth/login", r -> {
            Store.User u = r.s.byEmail(r.f("email"));
            if (u == null || !u.password.equals(r.f("password"))) throw new Fail(400, "wrong_credentials");
            return login(r, u, r.f("push_token"));
        });
        on("POST", "/api/auth/logout", r -> {
            r.me().pushTokens.remove(r.f("push_token"));
            if (r.bool("all_devices")) r.me().tokens.clear(); else r.me().tokens.remove(r.token);
            return OK;
        });
        open("POST", "/api/auth/register", r -> {
            String email = r.f("email");
            if (email == null || !email.contains("@")) throw new Fail(400, "register_error_account");
            if (r.s.byEmail(email) != null) throw new Fail(400, "email_exists");
            String fb = r.f("facebook_id"), google = r.f("google_id");
            if (r.f("password") == null && fb == null && google == null) throw new Fail(400, "register_error_account");
            String birthday = r.f("birthday") == null ? null : Store.normalizeBirthday(r.f("birthday"));
            StandInRegions.Region region = Store.region(r.f("place_id"));
            if (r.f("name") == null || birthday == null || r.f("gender") == null || region == null) throw new Fail(400, "register_error_data");
            Store.User u = new Store.User();
            u.id = r.s.nextId();
            u.email = email.trim().toLowerCase(Locale.ROOT);
            u.password = r.f("password") != null ? r.f("password") : Store.newToken();
            u.name = r.f("name");
            u.birthday = birthday;
            u.gender = r.f("gender");
            u.placeId = region.placeId;
            u.wantToFind = u.prefGender = r.f("want_to_find") != null ? r.f("want_to_find") : "both";
            u.facebookId = fb;
            u.googleId = google;
            u.loginType = fb != null ? "facebook" : google != null ? "google" : "manual";
            Store.Lang en = r.s.lang("en");
            if (en != null) u.languages.add(en.id);
            r.s.users.add(u);
            return login(r, u, r.f("pushtoken"));
        });
        on("GET", "/api/auth/refresh-token", r -> {
            r.me().tokens.remove(r.token);
            String token = Store.newToken();
            r.me().tokens.add(token);
            return r.s.auth(r.me(), token);
        });
        open("POST", "/api/auth/password_reset", r -> {
            if (r.s.byEmail(r.f("email")) == null) throw new Fail(404, "email_not_found");
            return Json.obj().put("detail", "instructions_sent");
        });
        open("POST", "/api/auth/check-email", r -> Json.obj().put("email_exists", r.s.byEmail(r.f("email")) != null));
        open("POST", "/api/auth/login/socials", r -> {
            String fb = r.f("facebook_id"), google = r.f("google_id");
            Store.User u = r.s.users.stream().filter(x -> (fb != null && fb.equals(x.facebookId)) || (google != null && google.equals(x.googleId)))
                    .findFirst().orElseThrow(() -> new Fail(404, "user_not_found"));
            return login(r, u, r.f("push_token"));
        });

        // ---- own profile ----
        on("GET", "/api/apps/user/me", r -> r.s.full(r.me()));
        on("POST", "/api/account/personal-data", r -> {
            if (r.f("name") != null) r.me().name = r.f("name");
            if (r.f("gender") != null) r.me().gender = r.f("gender");
            if (r.f("birthday") != null) {
                String b = Store.normalizeBirthday(r.f("birthday"));
                if (b == null) throw new Fail(400, "bad_request");
                r.me().birthday = b;
            }
            return r.s.full(r.me());
        });
        on("POST", "/api/account/interested", r -> {
            if (r.f("want_to_find") != null) r.me().wantToFind = r.me().prefGender = r.f("want_to_find");
            return r.s.full(r.me());
        });
        on("POST", "/api/account/search-filter", r -> {
            Store.User me = r.me();
            int min = r.num("min_age", false, me.minAge), max = r.num("max_age", false, me.maxAge);
            if (min > max) throw new Fail(400, "bad_request");
            me.minAge = min;
            me.maxAge = max;
            if (r.f("place_id") != null) me.prefPlaceId = place(r.f("place_id")).placeId;
            if (r.f("want_to_find") != null) me.prefGender = me.wantToFind = r.f("want_to_find");
            return r.s.full(me);
        });
        on("POST", "/api/account/update", r -> {
            Store.User me = r.me();
            String email = r.f("email"), newPassword = r.f("new_password");
            boolean emailChange = email != null && !email.trim().equalsIgnoreCase(me.email);
            if ((emailChange || newPassword != null) && !me.password.equals(r.f("old_password")))
                throw new Fail(400, "wrong_old_password");
            if (emailChange && r.s.byEmail(email) != null) throw new Fail(400, "email_exists");
            List<Json.Part> gallery = r.files("gallery");
            if (me.gallery.size() + gallery.size() > Store.MAX_GALLERY) throw new Fail(400, "gallery_limit");
            if (emailChange) me.email = email.trim().toLowerCase(Locale.ROOT);
            if (newPassword != null) me.password = newPassword;
            if (r.f("about_me") != null) {
                me.about = r.f("about_me");
                r.s.earn(me, "about_filled", 100);
            }
            for (Json.Part p : r.files("avatar")) {
                me.avatar = r.s.saveMedia(p.data, Store.ext(p.filename, p.contentType, "png"));
                r.s.earn(me, "avatar_filled", 300);
            }
            for (Json.Part p : gallery) {
                Store.Photo photo = new Store.Photo();
                photo.id = r.s.nextId();
                photo.image = r.s.saveMedia(p.data, Store.ext(p.filename, p.contentType, "png"));
                me.gallery.add(photo);
                r.s.earn(me, "gallery_filled", 100);
            }
            for (Json.Part p : r.files("video_file")) {
                me.video = r.s.saveMedia(p.data, Store.ext(p.filename, p.contentType, "mp4"));
                r.s.earn(me, "video_filled", 200);
            }
            for (Json.Part p : r.files("video_thumbnail")) me.videoThumb = r.s.saveMedia(p.data, Store.ext(p.filename, p.contentType, "png"));
            return r.s.auth(me, r.token);
        });
        on("POST", "/api/apps/user/me/delete-avatar", r -> {
            r.me().avatar = null;
            return r.s.full(r.me());
        });
        on("POST", "/api/apps/user/me/delete-video", r -> {
            r.me().video = r.me().videoThumb = null;
            return r.s.full(r.me());
        });
        on("POST", "/api/account/gallery/delete", r -> {
            int id = r.num("image_id", false, null);
            if (!r.me().gallery.removeIf(p -> p.id == id)) throw new Fail(404, "not_found");
            return OK;
        });
        on("POST", "/api/apps/user/me/hide", r -> {
            r.me().hidden = r.bool("hide");
            return r.s.full(r.me());
        });
        on("DELETE", "/api/apps/user/me/delete", r -> {
            r.s.deleteUser(r.me());
            return OK;
        });
        on("POST", "/api/account/localization/update", r -> {
            Store.User me = r.me();
            if (r.f("place_id") != null) me.placeId = place(r.f("place_id")).placeId;
            if (r.form.containsKey("languages")) {
                List<Integer> ids = new ArrayList<>();
                for (JsonNode id : Json.M.readTree(r.form.get("languages").isEmpty() ? "[]" : r.form.get("languages")))
                    if (r.s.spokenLanguages.stream().anyMatch(l -> l.id == id.asInt())) ids.add(id.asInt());
                me.languages = ids;
            }
            return r.s.full(me);
        });
        on("POST", "/api/apps/user/me/app-language", r -> {
            String iso = r.f("language");
            if (!r.s.appLanguages.contains(iso)) throw new Fail(400, "bad_request");
            r.me().appLanguage = iso;
            return r.s.full(r.me());
        });
        on("POST", "/api/apps/user/me/push-token", r -> {
            r.me().pushTokens.remove(r.f("old_token"));
            if (r.f("token") != null && !r.me().pushTokens.contains(r.f("token"))) r.me().pushTokens.add(r.f("token"));
            return OK;
        });

        // ---- other members ----
        on("GET", "/api/apps/profiles", r -> r.s.users(Store.page(r.s.feed(r.me()), r.num("page", true, 1), Store.PAGE), r.me()));
        on("GET", "/api/apps/top-users", r -> r.s.users(Store.page(r.s.topUsers(r.me()), r.num("page", true, 1), Store.PAGE), r.me()));
        on("GET", "/api/apps/search", r -> {
            StandInRegions.Region region = Store.region(r.q("place_id"));
            return r.s.users(r.s.visibleTo(r.me()).stream().filter(u -> region != null && Store.sameCity(u, region)).collect(Collectors.toList()), r.me());
        });
        on("GET", "/api/apps/user/view", r -> {
            Store.User u = r.s.user(r.num("userid", true, null));
            if (u == null || r.s.blockedEither(r.me().id, u.id)) throw new Fail(404, "user_not_found");
            return r.s.detail(u, r.me());
        });
        on("GET", "/api/apps/user/view/v2", r -> {
            List<Store.User> feed = r.s.feed(r.me());
            int from = r.q("offset") != null ? Math.max(0, r.num("offset", true, null)) : (r.num("page", true, 1) - 1) * Store.PAGE;
            ArrayNode a = Json.arr();
            for (Store.User u : feed.subList(Math.min(from, feed.size()), Math.min(feed.size(), from + Store.PAGE))) a.add(r.s.detail(u, r.me()));
            return a;
        });
        on("POST", "/api/apps/user/report", r -> {
            Store.Report rep = new Store.Report();
            rep.id = r.s.nextId();
            rep.from = r.me().id;
            rep.to = existing(r).id;
            rep.created = System.currentTimeMillis();
            r.s.reports.add(rep);
            return OK;
        });
        on("POST", "/api/apps/user/block", r -> {
            Store.User u = existing(r);
            if (u.id == r.me().id) throw new Fail(400, "bad_request");
            if (r.s.blocks.stream().noneMatch(b -> b.from == r.me().id && b.to == u.id)) {
                Store.Block b = new Store.Block();
                b.id = r.s.nextId();
                b.from = r.me().id;
                b.to = u.id;
                b.created = System.currentTimeMillis();
                r.s.blocks.add(b);
            }
            return OK;
        });
        on("PUT", "/api/account/blocked-users/unblock", r -> {
            int id = r.num("user_id", false, null);
            if (!r.s.blocks.removeIf(b -> b.from == r.me().id && b.to == id)) throw new Fail(404, "user_not_found");
            return OK;
        });
        on("GET", "/api/account/blocked-users", r -> {
            ArrayNode a = Json.arr();
            r.s.blocks.stream().filter(b -> b.from == r.me().id && r.s.user(b.to) != null).forEach(b -> a.add(r.s.blocked(b, r.me())));
            return a;
        });

        // ---- likes ----
        on("POST", "/api/apps/user/toggle-like", r -> {
            Store.User me = r.me(), u = existing(r);
            if (u.id == me.id) throw new Fail(400, "bad_request");
            Store.Like old = r.s.like(me.id, u.id);
            if (r.bool("like") && old == null) {
                Store.Like l = new Store.Like();
                l.id = r.s.nextId();
                l.from = me.id;
                l.to = u.id;
                l.created = System.currentTimeMillis();
                r.s.likes.add(l);
                r.s.notify(u.id, "New like", me.name + " liked you");
                Sockets.emit(u.id, "was_liked", r.s.favorite(l, u));
            } else if (!r.bool("like") && old != null) {
                r.s.likes.remove(old);
            }
            return OK;
        });
        on("GET", "/api/apps/user/me/likes", r -> {
            ObjectNode n = Json.obj();
            n.set("liked_me", likes(r, "liked", 0));
            n.set("liked_by_me", likes(r, "ilike", 0));
            return n;
        });
        on("GET", "/api/apps/user/me/liked", r -> likes(r, "liked", r.num("page", true, 1)));
        on("GET", "/api/apps/user/me/ilike", r -> likes(r, "ilike", r.num("page", true, 1)));
        on("DELETE", "/api/apps/user/likes/clear", r -> {
            r.s.likes.removeIf(l -> l.to == r.me().id);
            return OK;
        });
        on("GET", "/api/apps/notifications", r -> {
            ArrayNode a = Json.arr();
            r.s.notifications.stream().filter(n -> n.userId == r.me().id).sorted(Comparator.comparingLong((Store.Notification n) -> n.created).reversed())
                    .forEach(n -> a.add(r.s.notification(n)));
            return a;
        });

        // ---- chats and tickets ----
        on("GET", "/api/apps/user/me/chats/v3", r -> {
            ArrayNode a = Json.arr();
            for (Store.Chat c : Store.page(chats(r, r.q("query")), r.num("page", true, 1), Store.PAGE)) a.add(r.s.chatItem(c, r.me()));
            return a;
        });
        on("GET", "/api/apps/user/me/chats/v2", r -> {
            ObjectNode n = Json.obj();
            n.set("tickets", tickets(r));
            ArrayNode a = n.putArray("chats");
            for (Store.Chat c : chats(r, null)) a.add(r.s.chatItem(c, r.me()));
            return n;
        });
        on("POST", "/api/apps/user/chat/v2", r -> {
            Store.User me = r.me(), u = existing(r);
            if (u.id == me.id) throw new Fail(400, "bad_request");
            if (r.s.blockedEither(me.id, u.id)) throw new Fail(404, "user_not_found");
            Store.Chat c = r.s.chats.stream().filter(x -> (x.a == me.id && x.b == u.id) || (x.a == u.id && x.b == me.id)).findFirst().orElse(null);
            if (c == null) {
                c = new Store.Chat();
                c.id = r.s.nextId();
                c.a = me.id;
                c.b = u.id;
                c.created = c.updated = System.currentTimeMillis();
                r.s.chats.add(c);
            }
            return r.s.chat(c, me);
        });
        on("GET", "/api/apps/user/chat/messages/v2", r -> {
            Store.Chat c = memberChat(r, r.num("chat_id", true, null));
            ArrayNode a = Json.arr();
            for (Store.Message m : Store.page(r.s.chatMessages(c.id), r.num("page", true, 1), Store.MESSAGES_PAGE)) {
                a.add(r.s.message(m, r.me()));
                if (m.userId != r.me().id) m.read = true;
            }
            return a;
        });
        on("DELETE", "/api/apps/user/chat/messages/delete", r -> {
            int id = r.num("message", true, null);
            Store.Message m = r.s.messages.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(404, "not_found"));
            memberChat(r, m.chatId);
            if (m.userId != r.me().id) throw new Fail(403, "bad_request");
            r.s.messages.remove(m);
            return OK;
        });
        on("DELETE", "/api/apps/user/chat/delete", r -> {
            Store.Chat c = memberChat(r, r.num("chat", true, null));
            r.s.chats.remove(c);
            r.s.messages.removeIf(m -> m.chatId == c.id);
            return OK;
        });
        on("GET", "/api/apps/user/me/tickets", Rest::tickets);
        on("GET", "/api/tickets/messages", r -> {
            Store.Ticket t = memberTicket(r, r.num("ticket", true, null));
            ArrayNode a = Json.arr();
            for (Store.TicketMessage m : Store.page(r.s.ticketMessages(t.id), r.num("page", true, 1), Store.MESSAGES_PAGE)) {
                a.add(r.s.ticketMessage(m, r.me()));
                if (m.userId != r.me().id) m.read = true;
            }
            return a;
        });
        on("POST", "/api/tickets/messages", r -> r.s.ticketAsChat(memberTicket(r, r.num("ticket", false, null)), r.me()));

        // ---- catalogues and purchases ----
        open("GET", "/api/apps/translations", r -> {
            String lang = r.q("lang") == null ? "en" : r.q("lang");
            File f = new File(StubServer.dataDir, "strings_" + lang.replaceAll("[^a-z]", "") + ".json");
            if (lang.equals("en") || !f.isFile()) f = new File(StubServer.dataDir, "../../../src/main/assets/strings_en.json");
            if (!f.isFile()) throw new Fail(404, "not_found");
            return Files.readAllBytes(f.toPath());
        });
        open("GET", "/api/apps/languages", r -> {
            Store.User me = r.s.byToken(r.token);
            ArrayNode a = Json.arr();
            for (Store.Lang l : r.s.spokenLanguages)
                if (r.s.appLanguages.contains(l.iso)) a.add(r.s.lang(l, l.iso.equals(me == null ? "en" : me.appLanguage)));
            return a;
        });
        on("GET", "/api/account/spoken-lang/list", r -> {
            ArrayNode a = Json.arr();
            for (Store.Lang l : r.s.spokenLanguages) a.add(r.s.lang(l, r.me().languages.contains(l.id)));
            return a;
        });
        on("GET", "/api/apps/user/gifts", r -> {
            ArrayNode a = Json.arr();
            for (Store.Gift g : r.s.gifts) a.add(r.s.gift(g));
            return a;
        });
        on("POST", "/api/apps/user/gifts/send", r -> {
            Store.User me = r.me(), u = existing(r);
            if (u.id == me.id || r.s.blockedEither(me.id, u.id)) throw new Fail(404, "user_not_found");
            Store.Gift g = r.s.gift(r.num("gift_id", false, null));
            if (g == null) throw new Fail(404, "not_found");
            if (!me.subscribed() && me.messageCounter >= Store.FREE_MESSAGES) throw new Fail(400, "watch_ads");
            if (me.balance < g.price) throw new Fail(400, "insufficient_balance");
            Store.GiftData d = r.s.giveGift(me, u, g);
            r.s.notify(u.id, "New gift", me.name + " sent you a gift: " + g.title);
            Sockets.emit(u.id, "gift_received", r.s.giftData(d, u));
            return r.s.giftData(d, me);
        });
        on("GET", "/api/apps/credit-packs", r -> {
            ArrayNode a = Json.arr();
            for (Store.Pack p : r.s.creditPacks) a.add(r.s.pack(p));
            return a;
        });
        on("PUT", "/api/apps/user/me/refill-balance", r -> {
            int id = r.num("pack_id", false, null);
            Store.Pack p = r.s.creditPacks.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(404, "not_found"));
            requirePurchase(r);
            r.me().balance += p.amount;
            return r.s.full(r.me());
        });
        on("GET", "/api/apps/subscriptions", r -> {
            ArrayNode a = Json.arr();
            for (Store.Plan p : r.s.subscriptions) a.add(r.s.plan(p, r.me()));
            return a;
        });
        on("PUT", "/api/apps/user/me/subscribe", r -> {
            int id = r.num("subs_id", false, null);
            Store.Plan p = r.s.subscriptions.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(404, "not_found"));
            requirePurchase(r);
            r.me().subscriptionId = p.id;
            return r.s.full(r.me());
        });
        on("POST", "/api/apps/user/me/free-trial/start", r -> {
            requirePurchase(r);
            if (r.me().didTakeFreeTrial) throw new Fail(400, "free_trial_taken");
            r.me().didTakeFreeTrial = true;
            r.me().subscriptionId = r.s.subscriptions.stream().filter(p -> "month".equals(p.period)).map(p -> p.id).findFirst().orElse(-1);
            return OK;
        });
        on("POST", "/api/apps/top-status/purchase", r -> {
            requirePurchase(r);
            if (r.f("sku") == null) throw new Fail(400, "bad_request");
            r.me().topUntil = System.currentTimeMillis() + Store.topDurationMs;
            return r.s.users(Store.page(r.s.topUsers(r.me()), 1, Store.PAGE), r.me());
        });
    }

    private static Store.User existing(Req r) {
        Store.User u = r.s.user(r.num("user_id", false, null));
        if (u == null) throw new Fail(404, "user_not_found");
        return u;
    }

    private static ArrayNode likes(Req r, String type, int page) {
        int me = r.me().id;
        String query = r.q("query") == null ? "" : r.q("query").toLowerCase(Locale.ROOT);
        List<Store.Like> list = r.s.likes.stream().filter(l -> type.equals("liked") ? l.to == me : l.from == me).filter(l -> {
            Store.User other = r.s.user(type.equals("liked") ? l.from : l.to);
            return other != null && !r.s.blockedEither(me, other.id) && other.name.toLowerCase(Locale.ROOT).contains(query);
        }).sorted(Comparator.comparingLong((Store.Like l) -> l.created).reversed()).collect(Collectors.toList());
        ArrayNode a = Json.arr();
        for (Store.Like l : page > 0 ? Store.page(list, page, Store.PAGE) : list) a.add(r.s.favorite(l, r.me()));
        return a;
    }

    /** The user's chats that hold messages, newest first, optionally filtered by the partner's name. */
    private static List<Store.Chat> chats(Req r, String query) {
        int me = r.me().id;
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        return r.s.chats.stream().filter(c -> (c.a == me || c.b == me) && r.s.messages.stream().anyMatch(m -> m.chatId == c.id))
                .filter(c -> r.s.user(r.s.other(c, me)).name.toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparingLong((Store.Chat c) -> c.updated).reversed()).collect(Collectors.toList());
    }

    private static ArrayNode tickets(Req r) {
        int me = r.me().id;
        ArrayNode a = Json.arr();
        r.s.tickets.stream().filter(t -> t.userId == me || t.adminId == me).sorted(Comparator.comparingLong((Store.Ticket t) -> t.updated).reversed())
                .forEach(t -> a.add(r.s.ticket(t, r.me())));
        return a;
    }

    private static Store.Chat memberChat(Req r, int id) {
        Store.Chat c = r.s.chat(id);
        if (c == null || (c.a != r.me().id && c.b != r.me().id)) throw new Fail(404, "not_found");
        return c;
    }

    private static Store.Ticket memberTicket(Req r, int id) {
        Store.Ticket t = r.s.ticket(id);
        if (t == null || (t.userId != r.me().id && t.adminId != r.me().id)) throw new Fail(404, "not_found");
        return t;
    }
}
