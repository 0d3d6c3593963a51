/*
 * Holds a scrape configuration with global settings, rule file paths and scrape jobs, and turns it
 * into nested ordered maps with snake_case keys for YAML output. prepareForYaml builds the
 * top-level map, and addGlobalData and addScrapeConfigs fill it in. Both run their values through
 * setValueIfNotNull, so null fields leave no key at all. LinkedHashMap keeps insertion order, so
 * keys come out in the order they are put. The output holds only the global and scrape_configs
 * keys.
 */
package com.valnetra.server.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrometheusConfiguration implements YamlConfiguration {
    private Global global;
    private List<String> ruleFiles;
    private List<ScrapeConfig> scrapeConfigs;


    /**
     * Matches by case-insensitive substring, so "node" matches a job named "Node-Exporter";
     * findAny gives no fixed choice among several matches, and null is returned when none match.
     */
    public ScrapeConfig findJobByPartName(String name) {
        return scrapeConfigs.stream()
                .filter(c -> c.jobName.toLowerCase().contains(name.toLowerCase()))
                .findAny()
                .orElse(null);
    }

    @Override
    public LinkedHashMap<String, Object> prepareForYaml() {
        LinkedHashMap<String, Object> data;

        data = new LinkedHashMap<>();

        // Global is added before scrape configs so that "global" comes first in the ordered
        // output.
        addGlobalData(data, getGlobal());
        addScrapeConfigs(data, getScrapeConfigs());

        return data;
    }

    private void addGlobalData(Map<String, Object> data, Global global) {
        if (global != null) {
            Map<String, Object> globalData = new LinkedHashMap<>();
            setValueIfNotNull(globalData, "scrape_interval", global.getScrapeInterval());
            setValueIfNotNull(globalData, "evaluation_interval", global.getEvaluationInterval());

            Global.ExternalLabels externalLabels = global.getExternalLabels();
            // An ExternalLabels object whose monitor is null still writes an empty external_labels
            // map.
            if (externalLabels != null) {
                Map<String, Object> externalLabelsData = new LinkedHashMap<>();
                setValueIfNotNull(externalLabelsData, "monitor", externalLabels.getMonitor());
                globalData.put("external_labels", externalLabelsData);
            }

            data.put("global", globalData);
        }
    }

    private void addScrapeConfigs(Map<String, Object> data, List<ScrapeConfig> scrapeConfigs) {
        // A null or empty list leaves out the scrape_configs key entirely.
        if (CollectionUtils.isNotEmpty(scrapeConfigs)) {
            List<Map<String, Object>> scrapeConfigsData = new ArrayList<>();
            for (ScrapeConfig scrapeConfig : scrapeConfigs) {
                Map<String, Object> item = new LinkedHashMap<>();
                setValueIfNotNull(item, "job_name", scrapeConfig.getJobName());
                setValueIfNotNull(item, "scrape_interval", scrapeConfig.getScrapeInterval());

                List<ScrapeConfig.DnsSdConfig> dnsSdConfigs = scrapeConfig.getDnsSdConfigs();
                if (CollectionUtils.isNotEmpty(dnsSdConfigs)) {
                    List<Map<String, Object>> dnsSdConfigsData = new ArrayList<>();
                    for (ScrapeConfig.DnsSdConfig dnsSdConfig : dnsSdConfigs) {
                        Map<String, Object> dnsSdConfigData = new LinkedHashMap<>();
                        setValueIfNotNull(dnsSdConfigData, "names", dnsSdConfig.getNames());
                        setValueIfNotNull(dnsSdConfigData, "type", dnsSdConfig.getType());
                        // Port is a primitive int, so it is never null and is always written, as 0
                        // when it was never set.
                        setValueIfNotNull(dnsSdConfigData, "port", dnsSdConfig.getPort());
                        dnsSdConfigsData.add(dnsSdConfigData);
                    }
                    item.put("dns_sd_configs", dnsSdConfigsData);
                }

                setValueIfNotNull(item, "metrics_path", scrapeConfig.getMetricsPath());
                setValueIfNotNull(item, "honor_labels", scrapeConfig.getHonorLabels());

                List<ScrapeConfig.StaticConfig> staticConfigs = scrapeConfig.getStaticConfigs();
                if (CollectionUtils.isNotEmpty(staticConfigs)) {
                    List<Map<String, Object>> staticConfigsData = new ArrayList<>();
                    for (ScrapeConfig.StaticConfig staticConfig : staticConfigs) {
                        Map<String, Object> staticConfigData = new LinkedHashMap<>();
                        // The target set is copied into a list, which keeps its iteration order
                        // for the output.
                        setValueIfNotNull(staticConfigData, "targets", new ArrayList<>(staticConfig.getTargets()));
                        staticConfigsData.add(staticConfigData);
                    }
                    item.put("static_configs", staticConfigsData);
                }

                scrapeConfigsData.add(item);
            }

            data.put("scrape_configs", scrapeConfigsData);
        }
    }

    /**
     * Only null is skipped; empty strings and empty lists are still written.
     */
    private void setValueIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Getter
    @Setter
    public static class Global {
        private String scrapeInterval;
        private String evaluationInterval;
        private ExternalLabels externalLabels;

        @Getter
        @Setter
        public static class ExternalLabels {
            private String monitor;
        }
    }

    @Getter
    @Setter
    public static class ScrapeConfig {

        private String jobName;
        private String scrapeInterval;
        private List<DnsSdConfig> dnsSdConfigs;
        private String metricsPath;
        /**
         * Boxed, so an unset value leaves honor_labels out of the output.
         */
        private Boolean honorLabels;
        private List<StaticConfig> staticConfigs;

        @Getter
        @Setter
        public static class DnsSdConfig {
            private List<String> names;
            private String type;
            private int port;
        }

        @Getter
        @Setter
        public static class StaticConfig {
            private Set<String> targets;
        }

    }


}
