/*
 * Stand-in for libv2ray.CoreController of the Xray core's gomobile library (libv2ray AAR), which no
 * registry serves. It moves no traffic. startLoop checks that the config is the JSON the app's
 * XrayConfigBuilder writes (a SOCKS inbound on 127.0.0.1, a VLESS "proxy" outbound with server and
 * user, routing rules that name existing outbounds, geosite/geoip codes present in the geo files
 * of initCoreEnv's directory), throws as the core does when it is not, and otherwise reports
 * startup through the callback; stopLoop reports shutdown.
 */
package libv2ray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CoreController {
    private final CoreCallbackHandler callback;
    private volatile boolean running;

    CoreController(CoreCallbackHandler callback) {
        this.callback = callback;
    }

    public void startLoop(String configContent, int tunFd) throws Exception {
        if (running) throw new Exception("core is already running");
        if (Libv2ray.envDir == null) throw new Exception("core env is not initialized");
        check(JsonParser.parseString(configContent).getAsJsonObject());
        running = true;
        callback.startup();
    }

    public void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        callback.shutdown();
    }

    private static void check(JsonObject config) throws Exception {
        boolean socks = false;
        for (JsonElement e : config.getAsJsonArray("inbounds")) {
            JsonObject in = e.getAsJsonObject();
            if ("socks".equals(str(in, "protocol")) && "127.0.0.1".equals(str(in, "listen")) && in.has("port")) socks = true;
        }
        if (!socks) throw new Exception("config: no SOCKS inbound on 127.0.0.1");
        Set<String> tags = new HashSet<>();
        boolean proxy = false;
        for (JsonElement e : config.getAsJsonArray("outbounds")) {
            JsonObject out = e.getAsJsonObject();
            tags.add(str(out, "tag"));
            if ("proxy".equals(str(out, "tag")) && "vless".equals(str(out, "protocol"))) {
                JsonObject server = out.getAsJsonObject("settings").getAsJsonArray("vnext").get(0).getAsJsonObject();
                JsonObject user = server.getAsJsonArray("users").get(0).getAsJsonObject();
                if (str(server, "address").isEmpty() || server.get("port").getAsInt() <= 0 || str(user, "id").isEmpty()) {
                    throw new Exception("config: proxy outbound without server or user");
                }
                proxy = true;
            }
        }
        if (!proxy) throw new Exception("config: no VLESS proxy outbound");
        JsonArray rules = config.getAsJsonObject("routing").getAsJsonArray("rules");
        if (rules.size() == 0) throw new Exception("config: no routing rules");
        for (JsonElement e : rules) {
            JsonObject rule = e.getAsJsonObject();
            if (!tags.contains(str(rule, "outboundTag"))) throw new Exception("config: rule names unknown outbound " + str(rule, "outboundTag"));
            geoCodes(rule, "domain", "geosite:", "geosite.dat");
            geoCodes(rule, "ip", "geoip:", "geoip.dat");
        }
    }

    /** Each "geosite:xx" / "geoip:xx" entry needs its code (upper case) in the geo file. */
    private static void geoCodes(JsonObject rule, String key, String prefix, String file) throws Exception {
        if (!rule.has(key)) return;
        for (JsonElement e : rule.getAsJsonArray(key)) {
            String value = e.getAsString();
            if (!value.startsWith(prefix)) continue;
            File f = new File(Libv2ray.envDir, file);
            if (!f.exists()) throw new Exception("config: " + file + " not found in " + Libv2ray.envDir);
            String data = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            String code = value.substring(prefix.length()).toUpperCase(Locale.ROOT);
            if (!data.contains(code)) throw new Exception("config: code " + code + " not in " + file);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
