/*
 * Stands in for the masking application, a separate product that is not in this tree. The server reaches it through
 * MaskingService, HttpUtilsService and MaskingWebSocketListener (../shared/hosts/outside-services.md §2): 13 HTTP calls
 * under /api and the WebSocket /api/monitoring, over plain http (the server uses https only for port 443).
 *
 * Start: java -cp stubs/target/valnetra-stubs.jar com.valnetra.stubs.masking.MaskingStandIn
 *            --port 8090 --state ./masking-state --user masking --password masking [--step-ms 1000]
 * (or the environment variables MASKING_PORT, MASKING_STATE, MASKING_USER, MASKING_PASSWORD, MASKING_STEP_MS).
 * Everything it knows is in the state folder (MaskingState); see ApiServlet for the calls and MonitoringHub for the
 * progress messages of its search and masking jobs.
 */
package com.valnetra.stubs.masking;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public final class MaskingStandIn {

    private final Server server;

    private MaskingStandIn(Server server) {
        this.server = server;
    }

    /** Starts the stand-in on the port (0: a free one) with its state in the folder; jobs advance one step a stepMillis. */
    public static MaskingStandIn start(int port, Path stateDir, String user, String password, long stepMillis)
            throws Exception {
        MaskingState state = new MaskingState(stateDir, user, password);
        MonitoringHub hub = new MonitoringHub(state, stepMillis);

        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ApiServlet(state, hub)), "/api/*");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> hub.newSocket());
            }
        }), "/api/monitoring");
        server.setHandler(context);
        server.start();
        hub.resumeJobs();
        return new MaskingStandIn(server);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(option(options, "--port", "MASKING_PORT", "8090"));
        Path state = Path.of(option(options, "--state", "MASKING_STATE", "./masking-state"));
        MaskingStandIn standIn = start(port, state,
                option(options, "--user", "MASKING_USER", "masking"),
                option(options, "--password", "MASKING_PASSWORD", "masking"),
                Long.parseLong(option(options, "--step-ms", "MASKING_STEP_MS", "1000")));
        System.out.println("Masking application stand-in on port " + standIn.port() + ", state in "
                + state.toAbsolutePath());
        standIn.server.join();
    }

    private static String option(Map<String, String> options, String name, String env, String fallback) {
        String value = options.get(name);
        if (value == null) {
            value = System.getenv(env);
        }
        return value == null ? fallback : value;
    }
}
