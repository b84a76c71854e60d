// Stand-in for the remote config (YConfig) server that app.config.sync.ConfigSync fetches: GET /config, with the
// app's properties as query parameters (phnx.* device properties), answers the config object that it ships
// (config.json): the keys of app.remoteconfig.RemoteConfig and the phoenix SDK's PhoenixConfig. The same config
// serves every device, so the properties are not consulted.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

final class ConfigServer {
    private ConfigServer() {}

    static void register(HttpServer server) {
        Object config = Json.parse(Http.resource("/config.json"));
        server.createContext("/config", Http.of(ex -> Http.json(ex, 200, config)));
    }
}
