/*
 * Stand-in for the school's socket.io server (schoolSocketAddress), on netty-socketio.
 * A client connects with ?userid=X and is then online; the others get the messageevent
 * {"type":"connect","fromId":X}, and {"type":"disconnect","fromId":X} when it leaves.
 * A messageevent (the unicode-escaped JSON of an ImMessage) goes, unchanged, to the user named
 * by its toId, or to everyone else when oneToMany is 1.
 */
package schoolstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SocketRelay {
    private static final String EVENT = "messageevent";

    private final SchoolServer school;
    private final int port;
    private final SocketIOServer io;
    private final Map<String, SocketIOClient> online = new ConcurrentHashMap<>();

    SocketRelay(SchoolServer school, int port) {
        this.school = school;
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addConnectListener(client -> {
            String user = userOf(client);
            online.put(user, client);
            notice("connect", user);
        });
        io.addDisconnectListener(client -> {
            String user = userOf(client);
            if (online.remove(user, client)) {
                notice("disconnect", user);
                school.userLeft(user);
            }
        });
        io.addEventListener(EVENT, Object.class, (client, data, ack) -> relay(client, data));
    }

    void start() {
        io.start();
    }

    void stop() {
        io.stop();
        online.clear();
    }

    int getPort() {
        return port;
    }

    boolean isOnline(String userId) {
        return online.containsKey(userId);
    }

    private static String userOf(SocketIOClient client) {
        String user = client.getHandshakeData().getSingleUrlParam("userid");
        return user == null ? "" : user;
    }

    private void notice(String type, String user) {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("fromId", user);
        school.classMessage(message);
        String text = message.toJSONString();
        for (Map.Entry<String, SocketIOClient> e : online.entrySet()) {
            if (!e.getKey().equals(user)) e.getValue().sendEvent(EVENT, text);
        }
    }

    private void relay(SocketIOClient from, Object data) {
        String text = data instanceof String ? (String) data : JSON.toJSONString(data);
        JSONObject message = JSON.parseObject(decodeUnicode(text));
        if (message.getString("fromId") == null) message.put("fromId", userOf(from));
        school.classMessage(message);
        if (message.getIntValue("oneToMany") == 1) {
            for (SocketIOClient client : online.values()) {
                if (client != from || message.getIntValue("sendSelf") == 1) client.sendEvent(EVENT, text);
            }
            return;
        }
        SocketIOClient to = online.get(String.valueOf(message.getString("toId")));
        if (to != null) to.sendEvent(EVENT, text);
    }

    /** \\uXXXX escapes back to characters; plain text passes through. */
    static String decodeUnicode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException notEscape) {
                    // not an escape: keep the backslash
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
