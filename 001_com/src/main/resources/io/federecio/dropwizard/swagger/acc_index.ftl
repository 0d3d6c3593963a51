<#-- @ftlvariable name="" type="io.federecio.dropwizard.swagger.SwaggerView" -->
<#-- The server's Swagger page: Swagger UI with an "Authorize" box for the bearer token that v1/login returns. -->
<!DOCTYPE html>
<html lang="en">
  <head>
    <meta charset="UTF-8">
    <title>${title}</title>
    <link rel="stylesheet" type="text/css" href="${swaggerAssetsPath}/swagger-ui.css">
  </head>
  <body>
    <div id="swagger-ui"></div>
    <script src="${swaggerAssetsPath}/swagger-ui-bundle.js"></script>
    <script src="${swaggerAssetsPath}/swagger-ui-standalone-preset.js"></script>
    <script>
    window.onload = function() {
      window.ui = SwaggerUIBundle({
        url: "${contextPath}/openapi.json",
        validatorUrl: null,
        dom_id: "#swagger-ui",
        docExpansion: "none",
        tagsSorter: "alpha",
        operationsSorter: "alpha",
        presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
        layout: "StandaloneLayout"
      });
    };
    </script>
  </body>
</html>
