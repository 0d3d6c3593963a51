/*
 * Renders script text from Velocity templates loaded off the classpath. The constructor builds one
 * engine set up for classpath loading. generateScript asks the ActionTemplates value for the
 * template path that matches the Language, hands the DataContext data to the template, merges it
 * and returns the text. Because the class is a Guice singleton, every caller shares this one
 * engine.
 */
package com.valnetra.server.services;

import com.valnetra.server.script.generation.ActionTemplates;
import com.valnetra.server.script.generation.Language;
import com.valnetra.server.script.generation.context.DataContext;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.text.MessageFormat;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptGeneratorService {

    private static final Logger logger = LoggerFactory.getLogger(ScriptGeneratorService.class);

    private final VelocityEngine velocityEngine;

    /**
     * Engine setup happens only once, here; both loader properties must be set before init so that
     * template paths are resolved against the classpath.
     */
    public ScriptGeneratorService() {
        logger.debug("{} created", this.getClass().getSimpleName());

        Velocity.init();
        velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class",
                ClasspathResourceLoader.class.getName());
        velocityEngine.init();

        logger.debug("Velocity initialization has been completed");
    }

    public String generateScript(ActionTemplates actionTemplates, Language language, DataContext dataContext) {
        logger.debug("generateScript actionTemplates = {}, language = {}, dataContext = {}",
                actionTemplates.name(),
                language.name(),
                dataContext.getData()
        );
        // A null or empty path means this action has no template for the language, so the caller
        // gets a NotFoundException instead of a render attempt.
        String templatePath = actionTemplates.getTemplatePath(language);
        if (StringUtils.isEmpty(templatePath)) {
            throw new NotFoundException(MessageFormat.format("Currently template {0} is not supported for language {1}", actionTemplates.name(), language.name()));
        }

        try {
            VelocityContext context = new VelocityContext();
            // Templates read all of their input through the single name data, for example $data.
            context.put("data", dataContext.getData());
            StringWriter writer = new StringWriter();
            velocityEngine.getTemplate(templatePath)
                    .merge(context, writer);
            String generatedScript = writer.toString();
            logger.debug("Generated script  for action {} and language {} is following:\n {}", actionTemplates.name(), language.name(), generatedScript);
            return generatedScript;
        } catch (Exception e) {
            logger.error("Could not generate script for action {} and language {} due to exception", actionTemplates.name(), language.name(), e);
            throw e;
        }
    }

}
