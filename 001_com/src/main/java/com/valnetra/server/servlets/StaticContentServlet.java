package com.valnetra.server.servlets;

import io.dropwizard.servlets.assets.AssetServlet;

import java.nio.charset.StandardCharsets;

/**
 * Serves the web UI's static files, packed into the server jar under {@code /assets}, from the root path.
 */
public class StaticContentServlet extends AssetServlet {

    public StaticContentServlet() {
        super("/assets", "/", "index.html", StandardCharsets.UTF_8);
    }
}
