/*
 * Builds a CreateAndStartVdbData script context from a create-and-start VDB request and the
 * caller's token. convert validates the request and its volume part, then uses LvmService to look
 * up the snapshot, the Gi volume that is the snapshot's parent and the destination DB home,
 * throwing NotFoundException when any lookup returns null. It then resolves the server IP from the
 * configured URL and flattens list and nested parameters into escaped JSON-like strings through
 * the private helpers. Apart from its two injected collaborators, the service keeps no state
 * between calls.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.request.CreateVdbRequest;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.script.generation.context.CreateAndStartVdbData;
import com.valnetra.server.script.generation.context.DataContext;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;
import com.google.common.base.Joiner;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptDataConvertorService {
    private static final Logger logger = LoggerFactory.getLogger(ScriptDataConvertorService.class);
    private final LvmService lvmService;
    private final ServerAppConfiguration configuration;

    @Inject
    public ScriptDataConvertorService(LvmService lvmService, ServerAppConfiguration configuration) {
        this.lvmService = lvmService;
        this.configuration = configuration;
    }

    /**
     * Declares the URL and host exceptions because getIpFrom resolves the configured server URL on
     * every call.
     */
    public DataContext convert(CreateVdbRequest request, String token) throws MalformedURLException, UnknownHostException {
        logger.debug("convert request = {}", request);

        ValidationUtils.validate(request);
        ValidationUtils.validate(request.getCreateVolumeRequest());
        // Retrieve Snapshot
        Snapshot snapshot = lvmService.getSnapshot(request.getCreateVolumeRequest().getParentId());
        if (snapshot == null) {
            throw new NotFoundException(MessageFormat.format("Snapshot has not been found for parentId ''{0}'' ",
                    request.getCreateVolumeRequest().getParentId()));
        }
        // Retrieve Parent Volume(Gi Volume) by parentId of Snapshot
        Volume giVolume = lvmService.getGiVolumeBy(lvmService.getSnapshot(request.getCreateVolumeRequest().getParentId()).getParentId());
        // The lookup key is the snapshot's own parentId, but the message names the id from the
        // request, which is the id the caller sent.
        if (giVolume == null) {
            throw new NotFoundException(MessageFormat.format("Gi volume for snapshot id ''{0}'' was not found.",
                    request.getCreateVolumeRequest().getParentId()));
        }
        // Retrieve Dst DB Home from Start VDB Request
        DstDBHome dstDBHome = retrieveDstDbHome(request.getStartVdbRequest());
        // In the RAC case a null here means the first RAC instance had no mapped home, yet the
        // message still shows dstDbHomeId.
        if (dstDBHome == null) {
            throw new NotFoundException(MessageFormat.format("Dst DB Home with ID ''{0}'' was not found.",
                    request.getStartVdbRequest().getDstDbHomeId()));
        }

        // Numeric request values go through String.valueOf, so every field in the built context is
        // a string.
        return CreateAndStartVdbData.builder()
                .ip(getIpFrom(configuration.getUrl()))
                .token(token)
                .vdbName(request.getStartVdbRequest().getName())
                .sid(request.getStartVdbRequest().getDbSid())
                .dbPort(String.valueOf(request.getStartVdbRequest().getDbPort()))
                .dstDbHomeId(dstDBHome.getId())
                .parallelProcesses(String.valueOf(request.getStartVdbRequest().getParallelProcesses()))
                .giId(giVolume.getId())
                .snapshotId(snapshot.getId())
                .volumeDescription(request.getCreateVolumeRequest().getDescription())
                .volumeRefreshInterval(String.valueOf(request.getCreateVolumeRequest().getSnapshotInterval()))
                .vdbDescription(request.getStartVdbRequest().getDescription())
                .advancedParams(advancedParamsToPlainJsonString(request.getStartVdbRequest().getAdvancedParams()))
                .racInstances(racInstancesToPlainJsonString(request.getStartVdbRequest().getRacInstances()))
                .datafileRenameFrom(request.getStartVdbRequest().getDatafileRenameFrom())
                .datafileRenameTo(request.getStartVdbRequest().getDatafileRenameTo())
                .oraclePitrParameters(oraclePitrParamsToPlainJsonString(request.getStartVdbRequest().getOraclePitrParameters()))
                .build();
    }

    /**
     * Returns the text "null" rather than a Java null, so the script receives a JSON null token.
     */
    private String oraclePitrParamsToPlainJsonString(OraclePitrParameters oraclePitrParameters) {
        if (oraclePitrParameters == null) {
            return "null";
        }
        return oraclePitrParameters.toPlainNestedJsonString();
    }

    private String getIpFrom(String url) throws MalformedURLException, UnknownHostException {
        logger.debug("getIpFrom {}", url);
        InetAddress address = InetAddress.getByName(new URL(url).getHost());
        return address.getHostAddress();
    }

    /**
     * Any RAC instance list with at least one entry takes priority over dstDbHomeId. Only the home
     * of the first instance is returned, and the map lookup gives null if that instance is absent.
     */
    private DstDBHome retrieveDstDbHome(StartVdbRequest vdbRequest) {
        logger.debug("retrieveDstDbHome vdbRequest = {}", vdbRequest);
        if (vdbRequest.getRacInstances() != null && !vdbRequest.getRacInstances().isEmpty()) {
            Map<String, DstDBHome> dstDbHomeByRacInstanceName = lvmService.mapDstOracleHomeByRacInstanceName(vdbRequest.getRacInstances());
            return dstDbHomeByRacInstanceName.get(vdbRequest.getRacInstances().get(0));
        } else {
            return lvmService.getDstDbHomeById(vdbRequest.getDstDbHomeId());
        }
    }

    private String advancedParamsToPlainJsonString(List<VolumeAdvancedParameter> paramsList) {
        logger.debug("advancedParamsToPlainJsonString paramsList = {}", paramsList);
        // Quotes are written as backslash-quote so the text can sit inside a quoted script
        // argument. Entries with blank values are dropped. For example, [(a,"1"), (b," ")] becomes
        // [ {\"name\":\"a\", \"value\":\"1\"} ]. A null or empty list gives "[]", but a list whose
        // values are all blank gives "[  ]".
        String plainJson = CollectionUtils.isEmpty(paramsList) ? "[]" : "[ " + Joiner.on(",")
                .join(paramsList.stream()
                        .filter(p -> StringUtils.isNotBlank(p.getValue()))
                        .map(p -> String.format("{\\\"name\\\":\\\"%s\\\", \\\"value\\\":\\\"%s\\\"}",
                                Utils.escapeForPlainJson(p.getName()), Utils.escapeForPlainJson(p.getValue())))
                        .collect(Collectors.toList())) + " ]";
        logger.debug("Plain json string for advances params is {}", plainJson);
        return plainJson;
    }

    private String racInstancesToPlainJsonString(List<String> instances) {
        logger.debug("racInstancesToPlainJsonString instances = {}", instances);
        // No entries are filtered here. For example, ["i1","i2"] becomes [ \"i1\",\"i2\" ], and a
        // null or empty list gives "[]".
        String plainJson = CollectionUtils.isEmpty(instances) ? "[]" : "[ " + Joiner.on(",")
                .join(instances.stream()
                        .map(p -> String.format("\\\"%s\\\"", Utils.escapeForPlainJson(p)))
                        .collect(Collectors.toList())) + " ]";
        logger.debug("Plain json string for RAC instances is {}", plainJson);
        return plainJson;
    }
}
