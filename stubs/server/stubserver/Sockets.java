// Stand-in for the app's backend server: the socket.io server (1.x protocol, netty-socketio) that
// utils/SocketService.kt talks to: presence, chat delivery with the free-user message counter,
// read marks, ticket messages, and the pushes the REST side triggers.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Sockets {
    private static SocketIOServer server;
    /** Session id to user id, for every connected client that presented a valid token. */
    private static final Map<UUID, Integer> sessions = new ConcurrentHashMap<>();

    private Sockets() {}

    static synchronized void start(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            String token = client.getHandshakeData().getSingleUrlParam("token");
            token = token == null ? null : token.replaceFirst("^Token[\\s+]+", "").trim();
            Store s = StubServer.state();
            synchronized (s) {
                Store.User u = s.byToken(token);
                if (u == null) {
                    client.disconnect();
                    return;
                }
                sessions.put(client.getSessionId(), u.id);
                u.online = true;
            }
        });
        server.addDisconnectListener(client -> {
            Integer id = sessions.remove(client.getSessionId());
            Store s = StubServer.state();
            synchronized (s) {
                Store.User u = id == null ? null : s.user(id);
                if (u == null || sessions.containsValue(id)) return;
                u.online = false;
                u.lastOnline = System.currentTimeMillis();
                for (SocketIOClient c : server.getAllClients()) if (sessions.containsKey(c.getSessionId())) c.sendEvent("disconnect", s.user(u, null));
            }
        });
        // The app emits join on every connect; everyone connected (the app logs its own echo) learns the user is online.
        on("join", (s, u, data, client) -> {
            for (SocketIOClient c : server.getAllClients()) if (sessions.containsKey(c.getSessionId())) c.sendEvent("join", s.user(u, null));
        });
        on("chat_message", Sockets::chatMessage);
        on("message_read", (s, u, data, client) -> {
            int id = data.path("message_id").asInt();
            if ("ticket".equals(data.path("message_type").asText())) {
                s.ticketMessages.stream().filter(m -> m.id == id && m.userId != u.id).forEach(m -> m.read = true);
            } else {
                s.messages.stream().filter(m -> m.id == id && m.userId != u.id).forEach(m -> m.read = true);
            }
        });
        on("new_ticket_message", (s, u, data, client) -> {
            Store.Ticket t = s.ticket(data.path("ticket_id").asInt());
            String text = data.path("text").asText("");
            if (t == null || (t.userId != u.id && t.adminId != u.id)) return;
            Store.TicketMessage m = new Store.TicketMessage();
            m.id = s.nextId();
            m.ticketId = t.id;
            m.userId = u.id;
            m.text = text;
            m.created = t.updated = System.currentTimeMillis();
            s.ticketMessages.add(m);
            emit(t.userId, "new_ticket_message", s.ticketMessage(m, s.user(t.userId)));
            emit(t.adminId, "new_ticket_message", s.ticketMessage(m, s.user(t.adminId)));
        });
        on("reset_counter", (s, u, data, client) -> {
            u.messageCounter = 0;
            client.sendEvent("counter_ready");
        });
        server.addEventListener("disconnect request", Object.class, (client, data, ack) -> client.disconnect());
        server.start();
    }

    interface Handler { void run(Store s, Store.User u, JsonNode data, SocketIOClient client) throws Exception; }

    /** The app sends payloads as JSON strings; objects are accepted too. Runs under the store lock as the sender. */
    private static void on(String event, Handler h) {
        DataListener<Object> listener = (client, data, ack) -> {
            Integer id = sessions.get(client.getSessionId());
            Store s = StubServer.state();
            try {
                synchronized (s) {
                    Store.User u = id == null ? null : s.user(id);
                    if (u != null) h.run(s, u, data instanceof String ? Json.M.readTree((String) data) : Json.M.valueToTree(data), client);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        server.addEventListener(event, Object.class, listener);
    }

    /**
     * {message_type text|gift|file, client_data, chat_id, message_text | message_gift | message_file}:
     * stored and sent to both members. A free user past the message allowance gets watch_ads instead.
     */
    private static void chatMessage(Store s, Store.User u, JsonNode data, SocketIOClient client) throws Exception {
        Store.Chat c = s.chat(data.path("chat_id").asInt());
        if (c == null || (c.a != u.id && c.b != u.id)) return;
        Store.User other = s.user(s.other(c, u.id));
        if (other == null || s.blockedEither(u.id, other.id)) return;
        if (!u.subscribed() && u.messageCounter >= Store.FREE_MESSAGES) {
            client.sendEvent("watch_ads");
            return;
        }
        Store.Message m = new Store.Message();
        m.type = data.path("message_type").asText("text");
        m.clientData = data.hasNonNull("client_data") ? data.get("client_data").asLong() : null;
        if (m.type.equals("gift")) {
            Store.Gift g = s.gift(data.path("message_gift").asInt());
            if (g == null || u.balance < g.price) return;
            m.gift = g.id;
            s.giveGift(u, other, g);
        } else if (m.type.equals("file")) {
            String file = data.path("message_file").asText("");
            int comma = file.indexOf(',');
            if (!file.startsWith("data:") || comma < 0) return;
            String ext = file.substring(5, comma).replaceFirst("^image/", "").replaceFirst(";base64$", "");
            m.file = m.thumb = s.saveMedia(Base64.getMimeDecoder().decode(file.substring(comma + 1)), ext.isEmpty() ? "png" : ext);
        } else {
            m.type = "text";
            m.text = data.path("message_text").asText("");
            if (m.text.isEmpty()) return;
        }
        m.id = s.nextId();
        m.chatId = c.id;
        m.userId = u.id;
        m.created = c.updated = System.currentTimeMillis();
        s.messages.add(m);
        if (!u.subscribed()) u.messageCounter++;
        emit(u.id, "chat_message", s.message(m, u));
        emit(other.id, "chat_message", s.message(m, other));
    }

    /** Sends an event to every connection of a user; nothing when the server is not running. */
    static void emit(int userId, String event, Object... data) {
        if (server == null) return;
        for (SocketIOClient c : server.getAllClients()) {
            Integer id = sessions.get(c.getSessionId());
            if (id != null && id == userId) c.sendEvent(event, data);
        }
    }

    /** Drops every connection (used when the state is reset; clients reconnect with their tokens). */
    static void disconnectAll() {
        if (server == null) return;
        for (SocketIOClient c : server.getAllClients()) c.disconnect();
        sessions.clear();
    }
}
