// Stand-in for the analytics collector that stubs/i13n/I13nClient posts to: POST /v1/events takes a JSON batch
// (appspid, devmode, batch, events[]) and keeps it; GET /v1/events lists the batches received, oldest first.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EventCollector {
    private EventCollector() {}

    static void register(HttpServer server) {
        List<Object> batches = new ArrayList<>();
        server.createContext("/v1/events", Http.of(ex -> {
            synchronized (batches) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    Http.json(ex, 200, batches);
                    return;
                }
                Map<?, ?> batch = (Map<?, ?>) Json.parse(Http.text(ex));
                List<?> events = (List<?>) Http.need(batch.get("events"), "events");
                batches.add(batch);
                Http.json(ex, 200, Json.obj("received", events.size()));
            }
        }));
    }
}
