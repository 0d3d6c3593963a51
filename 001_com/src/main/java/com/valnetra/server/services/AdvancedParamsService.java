/*
 * Manages advanced-parameter templates, which are names stored per VdbType, and the advanced
 * parameters attached to individual volumes. Template names are seeded from configuration when the
 * service is constructed. After that, admin-only create, rename and delete calls change them
 * through SettingsDao, each call scoped to the VdbType name. Volume parameters go through
 * VolumeDao; the plain read hides the OS script entries, while the "WithScripts" read returns
 * every stored row.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.UsageMateAdvancedParams;
import com.valnetra.server.model.representation.request.UpdateAdvancedParamRequest;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedParamsService extends BaseService {
  private static final Logger logger = LoggerFactory.getLogger(AdvancedParamsService.class);

  private final SettingsDao settingsDao;
  private final VolumeDao volumeDao;
  private final UserPermissionsService userPermissionsService;

  @Inject
  public AdvancedParamsService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService, SettingsDao settingsDao, VolumeDao volumeDao, UserPermissionsService userPermissionsService) {
    super(configuration, settingsService, eventService);
    this.settingsDao = settingsDao;
    this.volumeDao = volumeDao;
    this.userPermissionsService = userPermissionsService;

    logger.debug("{} created", getClass().getSimpleName());

    // Seeding runs once per construction. Every name listed under each configured key is inserted
    // with the key upper-cased, so a key "oracle" stores its templates under "ORACLE". A failed
    // insert is logged and the loop goes on, so one bad entry does not stop the service from being
    // created.
    if (MapUtils.isNotEmpty(configuration.getVdbAdvancedParameters())) {
      for (Map.Entry<String, List<String>> paramEntry : configuration.getVdbAdvancedParameters().entrySet()) {
        for (String param : paramEntry.getValue()) {
          try {
            settingsDao.addNewAdvancedParamTemplate(param, paramEntry.getKey().toUpperCase());
          } catch (Exception e) {
            // already existing templates are only logged at debug level
            if (e instanceof UnableToExecuteStatementException && StringUtils.isNotBlank(e.getMessage()) && e.getMessage().contains("Unique index or primary key violation")) {
              logger.debug("Could not add param {} to advParamTemplates table for VdbType {} due to exception", param, paramEntry.getKey(), e);
            } else {
              logger.error("Could not add param {} to advParamTemplates table for VdbType {} due to exception", param, paramEntry.getKey(), e);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the name it was given. The admin check runs before any database access, so a non-admin
   * caller gets an AccServerException, also logged as a warning, even when the name already
   * exists.
   */
  public String addAdvancedParamTemplate(String templateName, String creatorUsername, VdbType vdbType) throws AccServerException {
    logger.debug("addAdvancedParamTemplate templateName = ''{}''", templateName);

    if (!userPermissionsService.isAdminUser(creatorUsername)) {
      AccServerException e = new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not create advanced parameter template", creatorUsername));
      logger.warn(e.getMessage());
      throw e;
    }

    // check for duplicating
    logger.trace("get advParamTemplate from db: ''{}''", templateName);
    // Existence is checked only within the given VdbType, so the same name can exist once for each
    // type. A non-null result means a duplicate, and the method throws before inserting.
    String advancedParamTemplateFromDB = settingsDao.getAdvancedParamTemplate(templateName, vdbType.name());
    logger.trace("got advParamTemplate from db: ''{}''", advancedParamTemplateFromDB);
    if (null != advancedParamTemplateFromDB)
      throw new AccServerException(MessageFormat.format("Advanced parameter template with name ''{0}'' already exists", templateName));

    // save template
    logger.trace("save advParamTemplate to db: ''{}''", templateName);
    settingsDao.addNewAdvancedParamTemplate(templateName, vdbType.name());
    logger.trace("advParamTemplate saved to db");

    return templateName;
  }

  /**
   * Renames a template within one VdbType and returns the new name taken from the request. A
   * missing old name raises AccServerException. Unlike create and delete, the permission failure
   * here is thrown without a warning log.
   */
  public String updateAdvancedParamTemplate(UpdateAdvancedParamRequest updateRequest, String creatorUsername, VdbType vdbType) throws AccServerException {
    logger.debug("updateAdvancedParamTemplate updateRequest = ''{}''", updateRequest);

    if (!userPermissionsService.isAdminUser(creatorUsername)) {
      throw new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not update advanced parameter template", creatorUsername));
    }

    String advancedParamTemplate = settingsDao.getAdvancedParamTemplate(updateRequest.getTemplateName(), vdbType.name());
    if (Objects.isNull(advancedParamTemplate)) {
      throw new AccServerException(MessageFormat.format("Advanced parameter template with name ''{0}'' not exists", updateRequest.getTemplateName()));
    }
    settingsDao.updateAdvancedParamTemplate(updateRequest.getTemplateName(), updateRequest.getNewTemplateName(), vdbType.name());

    return updateRequest.getNewTemplateName();
  }

  public List<String> getAllAdvancedParamTemplates(VdbType vdbType) {
    logger.debug("getAllAdvancedParamTemplates");

    logger.trace("get all advParamTemplates from db");
    List<String> allAdvancedParamTemplates = settingsDao.getAllAdvancedParamTemplates(vdbType.name());
    logger.trace("got all advParamTemplates from db: {}", allAdvancedParamTemplates);

    return allAdvancedParamTemplates;
  }

  /**
   * Builds a UsageMateAdvancedParams from the template names of the given type, read from the
   * database on each call.
   */
  public UsageMateAdvancedParams newUsageMateAdvancedParamsByTemplates(VdbType vdbType) {
    return new UsageMateAdvancedParams(getAllAdvancedParamTemplates(vdbType));
  }


  /**
   * Deletion relies on the affected-row count rather than a prior lookup. A count of 0 means no
   * template of that name and type existed, and the method then throws the JAX-RS
   * NotFoundException instead of AccServerException. Callers therefore see a different exception
   * type here than in create or update.
   */
  public void deleteAdvancedParamTemplate(String templateName, VdbType vdbType, String deleterUsername) throws AccServerException {
    logger.debug("deleteAdvancedParamTemplate templateName = ''{}''", templateName);

    if (!userPermissionsService.isAdminUser(deleterUsername)) {
      AccServerException e = new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not delete advanced parameter template", deleterUsername));
      logger.warn(e.getMessage());
      throw e;
    }

    logger.trace("remove advParamTemplate from db: name = ''{}''", templateName);
    int deletedCount = settingsDao.deleteAdvancedParamTemplate(templateName, vdbType.name());
    if (0 == deletedCount)
      throw new NotFoundException(MessageFormat.format("Advanced parameter template with name ''{0}'' does not exist", templateName));
    logger.trace("advParamTemplate removed from db");
  }

  /**
   * Stores one parameter row through VolumeDao, with no permission or duplicate check in this
   * service.
   */
  public void saveVolumeAdvancedParameter(VolumeAdvancedParameter parameter) {
    logger.debug("saveVolumeAdvancedParameter {}", parameter);

    logger.trace("save advParam to db: {}", parameter);
    volumeDao.addAdvancedParameter(parameter);
    logger.trace("advParams saved to db");
  }

  public List<VolumeAdvancedParameter> getVolumeAdvancedParameters(String volumeId) {
    logger.debug("getVolumeAdvancedParameters volumeId = ''{}''", volumeId);

    logger.trace("get advParams from db: volumeId = ''{}''", volumeId);
    // Drops every parameter whose name appears in VdbService.OS_SCRIPT_PATHS or in
    // OS_SCRIPT_FILE_CONTENTS. For example, of rows named A, B and one name from either
    // collection, only A and B are returned.
    List<VolumeAdvancedParameter> params = volumeDao.getVolumeAdvancedParameters(volumeId).stream()
        .filter(p -> (!VdbService.OS_SCRIPT_PATHS.contains(p.getName()) && (!VdbService.OS_SCRIPT_FILE_CONTENTS.contains(p.getName()))))
        .collect(Collectors.toList());
    logger.trace("got advParams from db: {}", params);
    return params;
  }

  /**
   * Returns the same rows as getVolumeAdvancedParameters but without the script filter, for
   * callers that also need the script entries.
   */
  public List<VolumeAdvancedParameter> getVolumeAdvancedParametersWithScripts(String volumeId) {
    logger.debug("getVolumeAdvancedParametersWithScripts volumeId = ''{}''", volumeId);

    logger.trace("get advParams with scripts from db: volumeId = ''{}''", volumeId);
    List<VolumeAdvancedParameter> params = volumeDao.getVolumeAdvancedParameters(volumeId);
    logger.trace("got advParams from db: {}", params);
    return params;
  }

  /**
   * Removes all of the volume's advanced parameters in one DAO call; templates are not touched.
   */
  public void deleteAllVolumeAdvancedParameters(String volumeId) {
    logger.debug("deleteAllVolumeAdvancedParameters volumeId = ''{}''", volumeId);

    logger.trace("remove volume advParams from db: volumeId = ''{}''", volumeId);
    volumeDao.deleteVolumeAdvancedParams(volumeId);
    logger.trace("volume advParams removed from db");
  }
}
