/*
 * Manages local and directory users, roles and the permissions attached to roles, and answers
 * access checks for volumes and snapshots. Create, update and delete calls first confirm the
 * caller is an admin, validate the request against stored users, roles, volumes, source databases
 * and target DB homes, then write through UserPermissionsDao and usually record an audit event
 * through eventService. A built-in Admins role with id "0" is built in memory and added to role
 * listings and details; admin users take no ordinary roles. Access checks walk the volume/snapshot
 * parent chain, matching each step against the volumes and shared snapshots granted to the user.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AuthType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.Screen;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ForbiddenException;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Database;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RolePermission;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.User;
import com.valnetra.server.model.UserRole;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.RoleDetails;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.SourceDetails4Role;
import com.valnetra.server.model.representation.UserDetails;
import com.valnetra.server.model.representation.UserShort;
import com.valnetra.server.model.representation.VolumeDetails4Role;
import com.valnetra.server.model.representation.request.ChangePasswordRequest;
import com.valnetra.server.model.representation.request.CreateRoleRequest;
import com.valnetra.server.model.representation.request.CreateUserRequest;
import com.valnetra.server.model.representation.request.UpdateRoleRequest;
import com.valnetra.server.model.representation.request.UpdateUserRequest;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;
import com.google.inject.Inject;

import io.dropwizard.util.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits settingsService and eventService from BaseService through the super call;
 * settingsService supplies new ids for roles and users, and eventService records the INFO and
 * ERROR events.
 */
public class UserPermissionsService extends BaseService {
    private final static Logger logger = LoggerFactory.getLogger(UserPermissionsService.class);
    /**
     * Id of the built-in Admins role, which is built in memory by getAllRoles, getRolesBySrcDbId,
     * getRoleDetails and getUserDetails rather than loaded through the DAO.
     */
    public static final String ADMINS_ROLE_ID = "0";
    /**
     * Reserved role name; validateRoleName rejects any role whose name equals this ignoring case,
     * so no stored role can share it.
     */
    public static final String ADMINS_ROLE_NAME = "Admins";
    private static final String ERROR_MESSAGE = "Error during password change. ";

    private final DaoAgentService daoAgentService;
    private final VolumeDao volumeDao;
    private final UserPermissionsDao userPermissionsDao;
    /**
     * Resolves tokens into AuthInfo in changePassword and invalidates a login's token when a
     * user's credentials or admin flag change or the user is deleted.
     */
    private final AuthenticationService authenticationService;

    @Inject
    public UserPermissionsService(ServerAppConfiguration configuration, SettingsService settingsService,
                                  EventService eventService, DaoAgentService daoAgentService,
                                  VolumeDao volumeDao, UserPermissionsDao userPermissionsDao, AuthenticationService authenticationService) {
        super(configuration, settingsService, eventService);
        this.daoAgentService = daoAgentService;
        this.volumeDao = volumeDao;
        this.userPermissionsDao = userPermissionsDao;
        this.authenticationService = authenticationService;
        if (logger.isDebugEnabled()) {
            logger.debug("{} created", this.getClass().getSimpleName());
        }
    }

    /**
     * Stops at the first admin user in the list, so a role request naming any admin is rejected
     * before anything is written; an empty list passes.
     */
    private void validateUsersForRole(List<User> users) throws AccServerException {
        for (User user : users) {
            if (user.isAdmin()) {
                throw new AccServerException(MessageFormat.format("User ''{0}'' is admin and can not be selected for this role", user.getLogin()));
            }
        }
    }


    /**
     * Needs two admin checks: the flag carried in AuthInfo, and then the admin flag on the stored
     * user found by login. Returns the saved role with its new id.
     */
    public Role createRole(CreateRoleRequest createRoleRequest, AuthInfo authInfo) throws AccServerException, ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("createRole {}, creatorUsername = ''{}''", createRoleRequest, authInfo.getUsername());
        }
        // This check sits outside the try block, so a non-admin caller produces only the
        // insufficient-permission event and not also the generic failure event from the catch.
        if (!authInfo.isAdmin()) {
            eventService.createEvent(new Event("Failed to create Role due to insufficient permission",
                    EventSeverity.ERROR, "Role", "Create Role", "Role",
                    BroadcastMessage.Status.ERROR, authInfo));
            throw new ForbiddenException("You do not have permission to create Role");
        }
        // Any exception from here on, whether from validation, lookups or the DAO, is recorded as
        // one ERROR event naming the role and then rethrown unchanged.
        try {
            // isAdminUser throws NotFoundException when the caller's login has no stored user,
            // which the catch below also records.
            if (!isAdminUser(authInfo.getUsername())) {
                String message = MessageFormat.format("Non admin user ''{0}'' can not create role", authInfo.getUsername());
                AccServerException e = new AccServerException(message);
                logger.warn(e.getMessage());
                throw e;
            }
            // All validation runs before the first write: request constraints, name uniqueness,
            // then each of the three permission lists must be non-empty and every id in it must
            // exist.
            ValidationUtils.validate(createRoleRequest);
            Role role = Role.from(createRoleRequest);
            List<String> volPermissions = createRoleRequest.getVolumes();
            List<String> dstPermissions = createRoleRequest.getTargets();
            List<String> srcPermissions = createRoleRequest.getSources();
            List<String> userIds = createRoleRequest.getUsers();
            validateNewRole(role);
            validateRoleDestPermissions(dstPermissions);
            validateRoleVolumePermissions(volPermissions);
            validateRoleSrcPermissions(srcPermissions);
            // Stays null when the request names no users; setRoleUsers is then skipped below.
            List<User> users = null;
            if (!Utils.isEmpty(userIds)) {
                users = getUsers(userIds);
                validateUsersForRole(users);
            }

            // The id is assigned only after validateNewRole, which requires the incoming role to
            // have no id.
            role.setId(settingsService.getNewId());
            if (logger.isTraceEnabled()) {
                logger.trace("save role to db: {}", role);
            }
            // The role row is written before the permission and user rows that carry its id.
            userPermissionsDao.createRole(role);
            if (logger.isTraceEnabled()) {
                logger.trace("role saved to db");
            }
            setRoleVolumePermissions(role.getId(), volPermissions);
            setRoleDstPermissions(role.getId(), dstPermissions);
            setRoleSrcPermissions(role.getId(), srcPermissions);
            if (!Utils.isEmpty(userIds)) {
                setRoleUsers(role, users);
            }
            // The INFO event carries the role and the three permission lists as details alongside
            // the message.
            eventService.createEvent(new Event(
                            MessageFormat.format("The user role {0} was successfully created", createRoleRequest.getName()),
                            EventSeverity.INFO, "Users", "Create Role", createRoleRequest.getName(),
                            BroadcastMessage.Status.COMPLETE, authInfo),
                    Maps.of("role", role, "volPermissions", volPermissions, "dstPermissions", dstPermissions, "srcPermissions", srcPermissions));
            return role;
        } catch (Exception e) {
            eventService.createEvent(new Event(
                            MessageFormat.format("Failed to create user role {0} due to {1}", createRoleRequest.getName(), ExceptionUtils.getMessage(e)),
                            EventSeverity.ERROR, "Users", "Create Role", createRoleRequest.getName(),
                            BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    /**
     * Takes the editor's username instead of AuthInfo, checks admin status only through the stored
     * user, and records an event only on success; failures are just thrown.
     */
    public Role updateRole(UpdateRoleRequest updateRoleRequest, String editorUsername) throws AccServerException, ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateRole {}, editorUsername = ''{}''", updateRoleRequest, editorUsername);
        }
        // Called for its side effect: getRole throws NotFoundException when the id is unknown,
        // before any other check.
        getRole(updateRoleRequest.getId()); // check if exists
        if (!isAdminUser(editorUsername)) {
            AccServerException e = new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not edit role", editorUsername));
            logger.warn(e.getMessage());
            throw e;
        }
        ValidationUtils.validate(updateRoleRequest);
        Role role = Role.from(updateRoleRequest);
        List<String> volPermissions = updateRoleRequest.getVolumes();

        List<String> srcPermissions = updateRoleRequest.getSources();
        List<String> dstPermissions = updateRoleRequest.getTargets();
        List<String> userIds = updateRoleRequest.getUsers();

        // Uses validateRoleName instead of validateNewRole because the request carries the
        // existing id; the name check skips the role with the same id, so keeping its own name is
        // not a conflict.
        validateRoleName(role);
        validateRoleDestPermissions(dstPermissions);
        validateRoleVolumePermissions(volPermissions);
        validateRoleSrcPermissions(srcPermissions);

        // Snapshot share permissions are read before the role is updated and written back after
        // it, so each share keeps its snapshot id, creator and creation time under this role's id.
        List<RoleSharePermission> snaps4role = userPermissionsDao.getRoleSharePermissions(updateRoleRequest.getId());

        // Null when the request has no users; setRoleUsers below then writes nothing.
        List<User> users = null;
        if (!Utils.isEmpty(userIds)) {
            users = getUsers(userIds);
            validateUsersForRole(users);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("update role in db: {}", role);
        }
        userPermissionsDao.updateRole(role);
        if (logger.isTraceEnabled()) {
            logger.trace("role updated in db");
        }
        // The three permission lists from the request are written for the role id after the role
        // row is updated, and the shares and users follow.
        setRoleVolumePermissions(role.getId(), volPermissions);
        setRoleDstPermissions(role.getId(), dstPermissions);
        setRoleSrcPermissions(role.getId(), srcPermissions);
        // Skips the DAO call when the role had no shares, so no empty array is passed.
        if (!snaps4role.isEmpty()) {
            userPermissionsDao.addRoleSharesPermissions(
                    snaps4role.stream().map(r4s -> RoleSharePermission.builder()
                            .snapshotId(r4s.getSnapshotId())
                            .roleId(role.getId())
                            .createdBy(r4s.getCreatedBy())
                            .createdAt(r4s.getCreatedAt()).build()
                    ).toArray(RoleSharePermission[]::new));
        }

        setRoleUsers(role, users);
        // Unlike the other events here, this one is built from the status name and the editor's
        // username rather than from AuthInfo.
        eventService.createEvent(new Event(
                        MessageFormat.format("The user role {0} was successfully updated", updateRoleRequest.getName()),
                        EventSeverity.INFO, "Users", "Update Role", updateRoleRequest.getName(),
                        BroadcastMessage.Status.COMPLETE.name(), editorUsername),
                Maps.of("role", role, "volPermissions", volPermissions, "dstPermissions", dstPermissions, "srcPermissions", srcPermissions));
        return role;
    }

    /**
     * Refuses to delete a role that still has users assigned; on success the role row is removed
     * and an INFO event records its name.
     */
    public void deleteRole(String roleId, AuthInfo authInfo) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("deleteRole roleId = ''{}'', deleterUsername = ''{}''", roleId, authInfo.getUsername());
        }
        Role roleToRemove = null;
        // Only AccServerException is caught, so a NotFoundException from getRole or isAdminUser
        // propagates without this ERROR event.
        try {
            roleToRemove = getRole(roleId); // check if exists
            if (!isAdminUser(authInfo.getUsername())) {
                throw new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not delete role", authInfo.getUsername()));
            }
            // The caller must first remove every user from the role through updateRole before the
            // delete can pass.
            if (!Utils.isEmpty(getUsersForRole(roleId))) {
                throw new AccServerException(MessageFormat.format("There are still signed users for the Role with ID ''{0}''. " +
                        "You should first unassigned them using the Modify Role operation", roleId));
            }
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            // Uses the stored role name when the lookup succeeded and falls back to the requested
            // id for the event text.
            final String name = null != roleToRemove ? roleToRemove.getName() : "ID " + roleId;
            eventService.createEvent(new Event(
                            MessageFormat.format("Failed to remove user role {0} due to {1}", name, ExceptionUtils.getMessage(e)),
                            EventSeverity.ERROR, "Users", "Remove Role", name,
                            BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("remove role from db: id = ''{}''", roleId);
        }
        // Reached only after getRole returned, so roleToRemove is non-null for the event below.
        userPermissionsDao.deleteRole(roleId);
        if (logger.isTraceEnabled()) {
            logger.trace("role removed from db");
        }
        eventService.createEvent(new Event(
                MessageFormat.format("The user role {0} was successfully removed", roleToRemove.getName()),
                EventSeverity.INFO, "Users", "Remove Role", roleToRemove.getName(),
                BroadcastMessage.Status.COMPLETE, authInfo));
    }

    /**
     * Returns the Admins role at index 0 followed by every stored role; the capacity is sized for
     * the stored roles plus that one entry.
     */
    public List<Role> getAllRoles() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAllRoles");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get all roles from db");
        }
        List<Role> rolesFromDb = userPermissionsDao.getAllRoles();
        if (logger.isTraceEnabled()) {
            logger.trace("got all roles from db: {}", rolesFromDb);
        }
        // Add Admins role
        List<Role> result = new ArrayList<>(rolesFromDb.size() + 1);
        // The Admins role is built with only id and name, so its description is null.
        result.add(new Role().setId(ADMINS_ROLE_ID).setName(ADMINS_ROLE_NAME));
        result.addAll(rolesFromDb);

        return result;
    }

    /**
     * Adds the Admins role regardless of srcDbId, so the result is never empty even when no stored
     * role covers the source.
     */
    public List<Role> getRolesBySrcDbId(String srcDbId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRolesBySrcDbId");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get roles by SrcDbId: " + srcDbId);
        }

        List<Role> rolesFromDb = userPermissionsDao.getRolesBySrcDbId(srcDbId);
        // Add Admins role
        List<Role> result = new ArrayList<>(rolesFromDb.size() + 1);
        result.add(new Role().setId(ADMINS_ROLE_ID).setName(ADMINS_ROLE_NAME));
        result.addAll(rolesFromDb);
        return result;
    }

    /**
     * The Admins role id is handled first and needs no stored role: its users are all admin users,
     * its targets an empty list, and its volumes and sources are left unset.
     */
    public RoleDetails getRoleDetails(String roleId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRoleDetails roleId = ''{}''", roleId);
        }
        if (roleId.equals(ADMINS_ROLE_ID)) {
            final Role adminsRole = new Role().setId(ADMINS_ROLE_ID).setName(ADMINS_ROLE_NAME);
            if (logger.isTraceEnabled()) {
                logger.trace("get admin users from db");
            }
            final List<User> adminUsers = userPermissionsDao.getAdminUsers();
            if (logger.isTraceEnabled()) {
                logger.trace("got admin users from db: {}", adminUsers);
            }
            return new RoleDetails()
                    .setId(adminsRole.getId())
                    .setName(adminsRole.getName())
                    .setDescription(adminsRole.getDescription())
                    .setUsers(adminUsers.stream().map(UserShort::new).collect(Collectors.toList()))
                    .setTargets(new ArrayList<>(0));
        }

        // Any other id must name a stored role, otherwise getRole throws NotFoundException.
        final Role roleFromDB = getRole(roleId);
        final List<UserShort> usersFromDB = getUsersForRole(roleId).stream().map(UserShort::new).collect(Collectors.toList());
        final List<String> dstDbIds = getRoleDstPermissions(roleFromDB);

        // Stays null when the role has no target permissions and is replaced by an empty list at
        // the end; getDstDatabases throws if any stored target id no longer resolves.
        List<Database> dstDatabases = null;
        if (!Utils.isEmpty(dstDbIds)) {
            dstDatabases = getDstDatabases(dstDbIds);
        }
        // For each volume the top volume gives the golden-image name, and that top volume's
        // parentId names the source database; for example volume V with top volume G whose parent
        // is S gets giName G.name and srcName S.name. Either field stays unset when its lookup
        // returns null.
        final List<Volume> volumes = volumeDao.getVolumesByRoleId(roleId);
        final List<VolumeDetails4Role> volumeDetails = new ArrayList<>(volumes.size());
        for (Volume volume : volumes) {
            VolumeDetails4Role volDetails = new VolumeDetails4Role();
            volDetails.setId(volume.getId());
            volDetails.setName(volume.getName());
            Volume gi = volumeDao.getTopVolume(volume.getId());
            if (Objects.nonNull(gi)) {
                volDetails.setGiName(gi.getName());
                SourceDatabase srcDbGi = daoAgentService.getSourceDatabase(gi.getParentId());
                if (Objects.nonNull(srcDbGi)) volDetails.setSrcName(srcDbGi.getName());
            }
            volumeDetails.add(volDetails);
        }
        // Source details come from a separate DAO query by role id and are not derived from the
        // volumes above.
        final List<SourceDetails4Role> sourceDetails = daoAgentService.getSourceDetailsByRoleId(roleId);
        return new RoleDetails()
                .setId(roleFromDB.getId())
                .setName(roleFromDB.getName())
                .setDescription(roleFromDB.getDescription())
                .setUsers(usersFromDB)
                .setVolumes(volumeDetails)
                .setSources(sourceDetails)
                .setTargets(null == dstDatabases ? new ArrayList<>(0) : dstDatabases);
    }

    /**
     * Rejects non-admin callers, validates the new user, hashes any password, saves the user and
     * its role links, and records an INFO event. Returns the saved user holding the hashed
     * password.
     */
    public User createUser(CreateUserRequest createUserRequest, AuthInfo authInfo) throws AccServerException, ConflictException {
        // isAdminUser throws NotFoundException when the caller's login has no stored user, before
        // the token-based check below runs.
        if (!isAdminUser(authInfo.getUsername())) {
            logger.debug("createUser {}, creatorUsername = ''{}''", createUserRequest, authInfo.getUsername());
        }
        // Here only the AuthInfo flag decides admin rights; the failure is logged, recorded as an
        // event and thrown.
        if (!authInfo.isAdmin()) {
            AccServerException e = new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not create user", authInfo.getUsername()));
            logger.warn(e.getMessage());
            eventService.createEvent(new Event(
                    MessageFormat.format("Failed to create user {0} due to {1}", createUserRequest.getLogin(), e.getMessage()),
                    EventSeverity.ERROR, "Users", "Create User", createUserRequest.getLogin(),
                    BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
        ValidationUtils.validate(createUserRequest);
        User user = User.from(createUserRequest);
        List<String> roleIds = createUserRequest.getRoles();
        // Requires an empty id, a login no other user has, and a non-empty password for LOCAL
        // auth; for any other auth type the password is blanked.
        validateNewUser(user);
        // Admin users must arrive with no roles, while non-admin users need at least one role id,
        // each of which must exist.
        if (user.isAdmin()) {
            if (!Utils.isEmpty(roleIds)) {
                AccServerException e = new AccServerException("Admin user should not have any roles");
                logger.warn(e.getMessage());
                eventService.createEvent(new Event(
                        MessageFormat.format("Failed to create user {0} due to {1}", createUserRequest.getLogin(), e.getMessage()),
                        EventSeverity.ERROR, "Users", "Create User", createUserRequest.getLogin(),
                        BroadcastMessage.Status.ERROR, authInfo));
                throw e;
            }
        } else {
            validateUserRoles(roleIds);
        }
        user.setId(settingsService.getNewId());
        // An empty password, which is what every non-LOCAL user has after validation, is stored as
        // an empty string rather than hashed.
        user.setPassword(Utils.isEmpty(user.getPassword()) ? "" : AuthenticationService.hashPassword(user.getPassword()));
        if (logger.isTraceEnabled()) {
            logger.trace("save user to db: {}", user);
        }
        userPermissionsDao.createUser(user);
        if (logger.isTraceEnabled()) {
            logger.trace("user saved to db");
        }
        // setUserRoles writes nothing for admin users, so the empty role list of an admin is never
        // passed to the DAO.
        setUserRoles(user, roleIds);
        eventService.createEvent(new Event(
                MessageFormat.format("The user {0} was successfully created", createUserRequest.getLogin()),
                EventSeverity.INFO, "Users", "Create User", createUserRequest.getLogin(),
                BroadcastMessage.Status.COMPLETE, authInfo));
        return user;
    }

    /**
     * Replaces the stored user by id with the request's values and role links; only the stored
     * admin flag of the editor is checked, and no event is recorded.
     */
    public User updateUser(UpdateUserRequest updateUserRequest, String editorUsername) throws AccServerException, ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateUser {}", updateUserRequest);
        }
        if (!isAdminUser(editorUsername)) {
            AccServerException e = new AccServerException(MessageFormat.format("Non admin user ''{0}'' can not edit user", editorUsername));
            logger.warn(e.getMessage());
            throw e;
        }
        ValidationUtils.validate(updateUserRequest);
        User user = User.from(updateUserRequest);
        List<String> roleIds = updateUserRequest.getRoles();
        // Loads the stored user before any change, for the comparison below; throws
        // NotFoundException for an unknown id.
        User oldUser = getUser(updateUserRequest.getId());
        // The login must be unique among other users; the user's own record is skipped by id, so
        // an unchanged login passes.
        validateUserLogin(user);
        validateUserPassword(user);
        if (user.isAdmin()) {
            if (!Utils.isEmpty(roleIds)) {
                AccServerException e = new AccServerException("Admin user should not have any roles");
                logger.warn(e.getMessage());
                throw e;
            }
        } else {
            validateUserRoles(roleIds);
        }
        // The token of the old login is invalidated when auth type, login, password or admin flag
        // changes. The password check compares the request's plain password with the stored hash,
        // so it must run before the hashing below.
        if (!user.getAuthType().equals(oldUser.getAuthType()) || !user.getLogin().equals(oldUser.getLogin()) ||
                !AuthenticationService.passwordMatches(user.getPassword(), oldUser.getPassword()) || user.isAdmin() != oldUser.isAdmin()) {
            authenticationService.invalidateUserToken(oldUser.getLogin());
        }
        if (logger.isTraceEnabled()) {
            logger.trace("update user in db: {}", updateUserRequest);
        }
        // Hashed only after the comparison above, because passwordMatches takes the plain value.
        user.setPassword(Utils.isEmpty(user.getPassword()) ? "" : AuthenticationService.hashPassword(user.getPassword()));
        userPermissionsDao.updateUser(user);
        // Reads the same role list as roleIds; for admin users setUserRoles writes nothing.
        setUserRoles(user, updateUserRequest.getRoles());
        if (logger.isTraceEnabled()) {
            logger.trace("user updated in db");
        }
        return user;
    }

    /**
     * Deletes a user by id after checking that the caller is a stored admin and is not deleting
     * their own login; the user's token is invalidated before the row is removed.
     */
    public void deleteUser(String userId, AuthInfo authInfo) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("deleteUser userId = ''{}'', deleterUsername = ''{}''", userId, authInfo.getUsername());
        }
        // Loaded first so the failure events below can name the login; an unknown id throws
        // NotFoundException without an event.
        User userFromDB = getUser(userId); // check if exists
        if (!isAdminUser(authInfo.getUsername())) {
            String message = MessageFormat.format("Non admin user ''{0}'' can not delete user", authInfo.getUsername());
            eventService.createEvent(new Event(
                    MessageFormat.format("Failed to remove user {0} due to {1}", userFromDB.getLogin(), message),
                    EventSeverity.ERROR, "Users", "Remove User", userFromDB.getLogin(),
                    BroadcastMessage.Status.ERROR, authInfo));
            throw new AccServerException(message);
        }
        // Compares the stored login with the caller's username, so an admin cannot remove their
        // own account.
        if (userFromDB.getLogin().equals(authInfo.getUsername())) {
            String message = "User can not delete himself";
            eventService.createEvent(new Event(
                    MessageFormat.format("Failed to remove user {0} due to {1}", userFromDB.getLogin(), message),
                    EventSeverity.ERROR, "Users", "Remove User", userFromDB.getLogin(),
                    BroadcastMessage.Status.ERROR, authInfo));
            throw new AccServerException(message);
        }
        authenticationService.invalidateUserToken(userFromDB.getLogin());
        if (logger.isTraceEnabled()) {
            logger.trace("remove user from db: id = ''{}''", userId);
        }
        userPermissionsDao.deleteUser(userId);
        if (logger.isTraceEnabled()) {
            logger.trace("user removed from db");
        }
        eventService.createEvent(new Event(
                MessageFormat.format("The user {0} was successfully removed", userFromDB.getLogin()),
                EventSeverity.INFO, "Users", "Remove User", userFromDB.getLogin(),
                BroadcastMessage.Status.COMPLETE, authInfo));
    }

    /**
     * Lets a user change their own password using the token they hold: the token must belong to
     * the requested username, the current password must match, and the new one must differ.
     */
    public void changePassword(String token, ChangePasswordRequest changePasswordRequest) {
        logger.info("String to change user password for user: {}", changePasswordRequest.getUsername());

        // Any failure in resolving the token, including a username mismatch, is logged with its
        // stack and rethrown as an AccServerException carrying only the message.
        try {
            // check that the token belongs to the requested user
            AuthInfo authInfo = authenticationService.getUserAuthInfo(token);

            if (!changePasswordRequest.getUsername().equals(authInfo.getUsername())) {
                throw new AccServerException("Invalid token or username");
            }
        } catch (Exception e) {
            logger.error("error during get authInfo", e);
            throw new AccServerException(e.getMessage());
        }

        User user = getUserByLogin(changePasswordRequest.getUsername());
        validatePassword(changePasswordRequest, user);
        // Roles are read before the user row is updated, and each is then linked again to this one
        // user through setRoleUsers.
        List<Role> rolesFromDB = getRolesForUser(user);
        user.setPassword(AuthenticationService.hashPassword(changePasswordRequest.getNewPassword()));
        userPermissionsDao.updateUser(user);
        List<User> users = Collections.singletonList(user);
        for (Role role : rolesFromDB) {
            setRoleUsers(role, users);
        }
        logger.info("Password changed successfully for user: {}", changePasswordRequest.getUsername());
    }

    /**
     * Both checks compare plain request values against the stored hash; a failure throws
     * IllegalArgumentException rather than AccServerException.
     */
    private static void validatePassword(ChangePasswordRequest changePasswordRequest, User user) {
        if (!AuthenticationService.passwordMatches(changePasswordRequest.getCurrentPassword(), user.getPassword())) {
            throw new IllegalArgumentException("Password verification failed. Please ensure that your current password is entered correctly");
        }
        if (AuthenticationService.passwordMatches(changePasswordRequest.getNewPassword(), user.getPassword())) {
            throw new IllegalArgumentException("Error during password change. New password cannot be the same as the previous one");
        }
    }

    public List<UserShort> getAllUsers() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAllUsers");
        }
        // Maps every stored user, admin or not, to its short form.
        return getAllUserRecords().stream().map(UserShort::new).collect(Collectors.toList());
    }

    public List<UserShort> getADUsers() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAllUsers");
        }
        // Keeps only users whose auth type string equals the ACTIVE_DIRECTORY constant name.
        return getAllUserRecords().stream().filter(user -> user.getAuthType().equals(AuthType.ACTIVE_DIRECTORY.name())).map(UserShort::new).collect(Collectors.toList());
    }

    /**
     * Builds the detail view of one user; admins are shown with the Admins role, every source and
     * every target DB home, while other users get the volumes, sources and targets reached through
     * their roles.
     */
    public UserDetails getUserDetails(String userId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUserDetails userId = ''{}''", userId);
        }
        final User userFromDB = getUser(userId);
        final UserDetails result = new UserDetails(userFromDB);

        // The admin branch returns early with no volumes set, since access is not derived from
        // role permissions.
        if (userFromDB.isAdmin()) {
            final List<Role> userRoles = new ArrayList<>(1);
            userRoles.add(new Role().setId(ADMINS_ROLE_ID).setName(ADMINS_ROLE_NAME));
            result.setRoles(userRoles);
            result.setSources(daoAgentService.getSourceDetails());
            result.setTargets(daoAgentService.getAllDstDbHomes().stream().map(Database::new).collect(Collectors.toList()));
            return result;
        }

        // getRoles throws NotFoundException if the user is linked to a role id that no longer
        // exists.
        final List<Role> rolesFromDB = getRolesForUser(userFromDB);
        result.setRoles(rolesFromDB);
        final List<Volume> volumes = volumeDao.getVolumesByUserId(userId);
        final List<VolumeDetails4Role> volumeDetails = new ArrayList<>(volumes.size());
        // Same golden-image and source name lookup as in getRoleDetails, over the volumes found by
        // user id.
        for (Volume volume : volumes) {
            VolumeDetails4Role volDetails = new VolumeDetails4Role();
            volDetails.setId(volume.getId());
            volDetails.setName(volume.getName());
            Volume gi = volumeDao.getTopVolume(volume.getId());
            if (Objects.nonNull(gi)) {
                volDetails.setGiName(gi.getName());
                SourceDatabase srcDbGi = daoAgentService.getSourceDatabase(gi.getParentId());
                if (Objects.nonNull(srcDbGi)) volDetails.setSrcName(srcDbGi.getName());
            }
            volumeDetails.add(volDetails);
        }
        result.setVolumes(volumeDetails);
        final List<SourceDetails4Role> sourceDetails = daoAgentService.getSourceDetailsByUserId(userId);
        result.setSources(sourceDetails);

        // Targets are the union of every role's target ids, deduplicated by the set; for example
        // roles with {d1, d2} and {d2, d3} give {d1, d2, d3}, in no fixed order.
        Set<String> dstDbIds = new HashSet<>();
        rolesFromDB.forEach(role -> dstDbIds.addAll(getRoleDstPermissions(role)));

        // Starts as an empty list so a user with no target ids gets an empty list instead of null.
        List<Database> dstDatabases = new ArrayList<>();
        if (!dstDbIds.isEmpty()) {
            dstDatabases = getDstDatabases(dstDbIds);
        }
        result.setTargets(dstDatabases);
        return result;
    }

    /**
     * Admins get seven configuration and dashboard screens first, and every user gets LVM and
     * EVENTS at the end; an unknown login throws from isAdminUser.
     */
    public List<Screen> getAvailableScreens(String login) {
        if (logger.isDebugEnabled()) {
            logger.debug("getAvailableScreens login = ''{}''", login);
        }
        // The capacity is the number of Screen constants, enough for every entry this method adds.
        List<Screen> result = new ArrayList<>(Screen.values().length);
        if (isAdminUser(login)) {
            result.add(Screen.CONFIG_SRC);
            result.add(Screen.CONFIG_DST);
            result.add(Screen.CONFIG_POOL);
            result.add(Screen.CONFIG_SECURITY);
            result.add(Screen.CONFIG_SYSTEM);
            result.add(Screen.DATASETS);
            result.add(Screen.MAIN_DASHBOARD);
        }
        result.add(Screen.LVM);
        result.add(Screen.EVENTS);
        return result;
    }

    public User getUserByLogin(String login) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUserByLogin login = ''{}''", login);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get user from db: login = ''{}''", login);
        }
        User user = userPermissionsDao.getUserByLogin(login);
        if (logger.isTraceEnabled()) {
            logger.trace("got user from db: {}", user);
        }
        // A missing login throws javax.ws.rs NotFoundException instead of returning null, so every
        // caller of this method can use the result directly.
        if (null == user) {
            NotFoundException e = new NotFoundException(MessageFormat.format("User with login ''{0}'' was not found", login));
            logger.warn(e.getMessage());
            throw e;
        }
        return user;
    }

    /**
     * Reads the stored admin flag; an unknown login throws NotFoundException rather than returning
     * false.
     */
    public boolean isAdminUser(String login) throws NotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("isAdminUser login = ''{}''", login);
        }
        return getUserByLogin(login).isAdmin();
    }

    public List<Role> getRolesForUser(String login) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRolesForUser login = ''{}''", login);
        }
        final User user = getUserByLogin(login);
        return getRolesForUser(user);
    }

    /**
     * Resolves the user's role ids from the link records and loads them; a link to a missing role
     * makes getRoles throw.
     */
    private List<Role> getRolesForUser(User user) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRolesForUser {}", user);
        }
        List<String> roleIds = getUserRolesRecords(user.getId());
        return getRoles(roleIds);
    }

    /**
     * Returns the target DB home ids stored for the role without checking that they still exist.
     */
    public List<String> getRoleDstPermissions(Role role) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRoleDstPermissions {}", role);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get roleDstPermissions from db: roleId = ''{}''", role.getId());
        }

        List<String> roleDstPermissions = userPermissionsDao.getRoleDstPermissions(role.getId());

        if (logger.isTraceEnabled()) {
            logger.trace("got roleDstPermissions from db: {}", roleDstPermissions);
        }
        return roleDstPermissions;
    }

    /**
     * A new role must have no id yet, since createRole assigns one only after this check.
     */
    private void validateNewRole(Role role) throws ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateRole {}", role);
        }
        if (!Utils.isEmpty(role.getId())) {
            IllegalArgumentException e = new IllegalArgumentException("ID should be empty for new Role creation");
            logger.warn(e.getMessage());
            throw e;
        }
        validateRoleName(role);
    }

    /**
     * The Admins name is reserved ignoring case; other names are compared with case, skipping the
     * role with the same id. For example "admins" conflicts, while a new "dev" next to an existing
     * "Dev" does not.
     */
    private void validateRoleName(Role role) throws ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateRoleName {}", role);
        }
        boolean conflict = role.getName().equalsIgnoreCase(ADMINS_ROLE_NAME);

        if (!conflict) {
            // The list includes the in-memory Admins role with id "0", which the reserved-name
            // check above has already covered.
            List<Role> existRoles = getAllRoles();
            conflict = existRoles.stream().anyMatch(t -> {
                // For a new role the id is null, so no entry is skipped and every stored name is
                // compared.
                if (t.getId().equals(role.getId())) {
                    return false;
                }
                return t.getName().equals(role.getName());
            });
        }

        if (conflict) {
            ConflictException e = new ConflictException(MessageFormat.format("Role with name ''{0}'' already exists", role.getName()));
            logger.warn(e.getMessage());
            throw e;
        }
    }

    /**
     * The target list must be non-empty, and every id must resolve to a target DB home;
     * getDstDatabases is called only for its exception.
     */
    private void validateRoleDestPermissions(List<String> dstPermissions) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateRoleDestPermissions {}", dstPermissions);
        }
        if (Utils.isEmpty(dstPermissions)) {
            throw new AccServerException("At least one Target DB Home should be selected");
        } else {
            getDstDatabases(dstPermissions);
        }
    }

    /**
     * The volume list must be non-empty, and every id must name a stored volume.
     */
    private void validateRoleVolumePermissions(List<String> volumePermissions) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateRoleVolumePermissions {}", volumePermissions);
        }
        if (Utils.isEmpty(volumePermissions)) {
            throw new AccServerException("At least one Volume should be selected");
        } else {
            verifyVolumes(volumePermissions);
        }
    }

    /**
     * The source list must be non-empty, and every id must name a stored source database.
     */
    private void validateRoleSrcPermissions(List<String> srcPermissions) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateRoleSrcPermissions {}", srcPermissions);
        }
        if (Utils.isEmpty(srcPermissions)) {
            throw new AccServerException("At least one Source should be selected");
        } else {
            verifySrcDatabases(srcPermissions);
        }
    }

    /**
     * Loads a stored role by id and throws NotFoundException when the DAO returns null; the
     * in-memory Admins id is not found this way.
     */
    private Role getRole(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRole id = ''{}''", id);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get role from db: id = ''{}''", id);
        }
        Role role = userPermissionsDao.getRole(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got role from db: {}", role);
        }
        if (null == role) {
            NotFoundException e = new NotFoundException(MessageFormat.format("Role with ID ''{0}'' was not found", id));
            logger.warn(e.getMessage());
            throw e;
        }
        return role;
    }

    /**
     * A null or empty id list yields an empty list without a DAO call. Otherwise the counts must
     * match: for ids [r1, r2, r3] where only r1 and r3 come back, the exception lists [r2].
     */
    private List<Role> getRoles(List<String> roleIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRoles {}", roleIds);
        }
        List<Role> result = new ArrayList<>();
        if (!Utils.isEmpty(roleIds)) {
            if (logger.isTraceEnabled()) {
                logger.trace("get roles from db: ids = {}", roleIds);
            }
            result = userPermissionsDao.getRoles(roleIds);
            if (logger.isTraceEnabled()) {
                logger.trace("got roles from db: {}", result);
            }
            if (result.size() != roleIds.size()) {
                List<String> ids = new ArrayList<>(roleIds);
                // removeAll drops every occurrence of each found id, so only ids with no matching
                // role remain for the message.
                ids.removeAll(result.stream().map(Role::getId).collect(Collectors.toList()));
                throw new NotFoundException(MessageFormat.format("Roles with ids: {0} were not found", ids));
            }
        }
        return result;
    }

    /**
     * Builds one (roleId, volumeId) pair per entry and adds them in one DAO call; callers pass
     * lists already checked to be non-empty.
     */
    private void setRoleVolumePermissions(String roleId, List<String> volumes) {
        if (logger.isDebugEnabled()) {
            logger.debug("setRoleVolumePermissions roleId = ''{}'', {}", roleId, volumes);
        }

        RolePermission[] roleVolumePermissions = new RolePermission[volumes.size()];
        // toArray fills the presized array in place because its length equals the list size.
        volumes.stream().map(volumeId -> new RolePermission(roleId, volumeId)).collect(Collectors.toList()).toArray(roleVolumePermissions);
        if (logger.isTraceEnabled()) {
            logger.trace("save roleVolumePermissions to db: roleId = ''{}'', {}", roleId, volumes);
        }

        userPermissionsDao.addRoleVolumePermissions(roleVolumePermissions);
        if (logger.isTraceEnabled()) {
            logger.trace("roleVolumePermissions saved to db");
        }
    }

    /**
     * Same pairing as for volumes, written through the DAO call for target DB homes.
     */
    private void setRoleDstPermissions(String roleId, List<String> dstPermissions) {
        if (logger.isDebugEnabled()) {
            logger.debug("setRoleDstPermissions roleId = ''{}'', {}", roleId, dstPermissions);
        }

        RolePermission[] rolePermissions = new RolePermission[dstPermissions.size()];
        dstPermissions.stream().map(srcDbId -> new RolePermission(roleId, srcDbId)).collect(Collectors.toList()).toArray(rolePermissions);
        if (logger.isTraceEnabled()) {
            logger.trace("save roleDstPermissions to db: roleId = ''{}'', {}", roleId, dstPermissions);
        }

        userPermissionsDao.addRoleDstPermissions(rolePermissions);
        if (logger.isTraceEnabled()) {
            logger.trace("roleDstPermissions saved to db");
        }
    }

    /**
     * Same pairing as for volumes, written through the DAO call for source databases.
     */
    private void setRoleSrcPermissions(String roleId, List<String> srcPermissions) {
        if (logger.isDebugEnabled()) {
            logger.debug("setRoleSrcPermissions roleId = ''{}'', {}", roleId, srcPermissions);
        }

        RolePermission[] rolePermissions = new RolePermission[srcPermissions.size()];
        srcPermissions.stream().map(srcDbId -> new RolePermission(roleId, srcDbId)).collect(Collectors.toList()).toArray(rolePermissions);
        if (logger.isTraceEnabled()) {
            logger.trace("save roleSrcPermissions to db: roleId = ''{}'', {}", roleId, srcPermissions);
        }

        userPermissionsDao.addRoleSrcPermissions(rolePermissions);
        if (logger.isTraceEnabled()) {
            logger.trace("roleSrcPermissions saved to db");
        }
    }

    /**
     * Does nothing for a null or empty list, and filters out admin users so they are never linked
     * to an ordinary role.
     */
    private void setRoleUsers(Role role, List<User> users) {
        if (logger.isDebugEnabled()) {
            logger.debug("setRoleUsers {}, {}", role, users);
        }
        if (!Utils.isEmpty(users)) {
            List<UserRole> list = users.stream().filter(user -> !user.isAdmin()).map(user -> new UserRole(user.getId(), role.getId())).collect(Collectors.toList());
            UserRole[] userRoles = new UserRole[list.size()];
            list.toArray(userRoles);
            if (logger.isTraceEnabled()) {
                logger.trace("save userRoles to db: userId = ''{}'', {}", role.getId(), userRoles);
            }
            userPermissionsDao.addUserRoles(userRoles);
            if (logger.isTraceEnabled()) {
                logger.trace("userRoles saved to db");
            }
        }
    }

    /**
     * Combines the new-user checks: empty id, unique login, then the password rule that also
     * blanks non-LOCAL passwords.
     */
    private void validateNewUser(User user) throws AccServerException, ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateUser {}", user);
        }
        if (!Utils.isEmpty(user.getId())) {
            IllegalArgumentException e = new IllegalArgumentException("ID should be empty for new User creation");
            logger.warn(e.getMessage());
            throw e;
        }
        validateUserLogin(user);
        validateUserPassword(user);
    }

    /**
     * Login comparison is case-sensitive and skips the record with the same id; for a new user the
     * id is null, so every stored login is compared.
     */
    private void validateUserLogin(User user) throws ConflictException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateUserLogin {}", user);
        }
        List<User> existUsers = getAllUserRecords();

        boolean conflict = existUsers.stream().anyMatch(u -> {
            if (u.getId().equals(user.getId())) {
                return false;
            }
            return u.getLogin().equals(user.getLogin());
        });

        if (conflict) {
            ConflictException e = new ConflictException(MessageFormat.format("User with login ''{0}'' already exists", user.getLogin()));
            logger.warn(e.getMessage());
            throw e;
        }
    }

    /**
     * Changes the user in place: any non-LOCAL auth type gets an empty password, while LOCAL users
     * must supply a non-empty one.
     */
    private void validateUserPassword(User user) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateUserPassword {}", user);
        }
        if (!user.getAuthType().equals(AuthType.LOCAL.name())) {
            user.setPassword("");
        } else if (Utils.isEmpty(user.getPassword())) {
            throw new AccServerException("Password should not be empty");
        }
    }

    /**
     * Requires at least one role id and uses getRoles only for its NotFoundException on ids that
     * do not exist.
     */
    private void validateUserRoles(List<String> roleIds) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateUserRoles {}", roleIds);
        }
        if (Utils.isEmpty(roleIds)) {
            throw new AccServerException("At least one Role should be selected");
        } else {
            getRoles(roleIds);
        }
    }

    /**
     * Loads a stored user by id, throwing NotFoundException when the DAO returns null.
     */
    private User getUser(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUser id = ''{}''", id);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get user from db: id = ''{}''", id);
        }
        User user = userPermissionsDao.getUser(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got user from db: {}", user);
        }
        if (null == user) {
            NotFoundException e = new NotFoundException(MessageFormat.format("User with ID ''{0}'' was not found", id));
            logger.warn(e.getMessage());
            throw e;
        }
        return user;
    }

    /**
     * Returns an empty list when no user is linked to the role; otherwise every linked id must
     * resolve to a user, or getUsers throws.
     */
    private List<User> getUsersForRole(String roleId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUsersForRole roleId = ''{}''", roleId);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get user ids from db: roleId = ''{}''", roleId);
        }
        List<String> userIds = userPermissionsDao.getRoleUsers(roleId);
        if (logger.isTraceEnabled()) {
            logger.trace("got user ids from db: {}", userIds);
        }
        if (Utils.isEmpty(userIds)) {
            return new ArrayList<>(0);
        }
        return getUsers(userIds);
    }

    /**
     * Links a non-admin user to each role id; for admin users nothing is written. roleIds must be
     * non-null for non-admins, which validateUserRoles ensures in both callers.
     */
    private void setUserRoles(User user, List<String> roleIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("setUserRoles {}, {}", user, roleIds);
        }
        if (!user.isAdmin()) {
            UserRole[] userRoles = new UserRole[roleIds.size()];
            roleIds.stream().map(roleId -> new UserRole(user.getId(), roleId)).collect(Collectors.toList()).toArray(userRoles);
            if (logger.isTraceEnabled()) {
                logger.trace("save userRoles to db: userId = ''{}'', {}", user.getId(), userRoles);
            }
            userPermissionsDao.addUserRoles(userRoles);
            if (logger.isTraceEnabled()) {
                logger.trace("userRoles saved to db");
            }
        }
    }

    /**
     * The count of returned users must equal the count of requested ids. If a request repeated an
     * id and the DAO returned one row for it, the counts would differ and the message list would
     * be empty, since removeAll drops every occurrence.
     */
    private List<User> getUsers(List<String> userIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUsers {}", userIds);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get user from db: ids = {}", userIds);
        }
        List<User> result = userPermissionsDao.getUsers(userIds);
        if (logger.isTraceEnabled()) {
            logger.trace("got user from db: {}", result);
        }
        if (result.size() != userIds.size()) {
            List<String> ids = new ArrayList<>(userIds);
            ids.removeAll(result.stream().map(User::getId).collect(Collectors.toList()));
            throw new NotFoundException(MessageFormat.format("Users with ids: {0} were not found", ids));
        }
        return result;
    }

    /**
     * Throws NotFoundException listing the missing ids when nothing comes back or the counts
     * differ; the ids are copied into a list for the DAO call because callers may pass any
     * collection.
     */
    private void verifySrcDatabases(Collection<String> srcDbIds) {
        logger.debug("verifySrcDatabases {}", srcDbIds);

        List<SourceDatabase> sourceDatabases = daoAgentService.getSourceDatabasesByIds(new ArrayList<>(srcDbIds));
        logger.trace("got srcDatabases from db: {}", sourceDatabases);
        if (Utils.isEmpty(sourceDatabases) || sourceDatabases.size() != srcDbIds.size()) {
            List<String> ids = new ArrayList<>(srcDbIds);
            ids.removeAll(sourceDatabases.stream().map(Database::getId).collect(Collectors.toList()));
            NotFoundException e = new NotFoundException(
                    MessageFormat.format("SourceDatabases with ids: {0} were not found", ids));
            logger.warn(e.getMessage());

            throw e;
        }
    }

    /**
     * Accepts a list or a set of target ids, checks that each resolves to a target DB home in the
     * same way as the source check, and converts each home into a Database.
     */
    private List<Database> getDstDatabases(Collection<String> dstDbIds) {
        logger.debug("getDstDatabases {}", dstDbIds);

        List<DstDBHome> dstDatabases = daoAgentService.getDstDbHomesByIds(new ArrayList<>(dstDbIds));
        logger.trace("got dstDatabases from db: {}", dstDatabases);
        if (Utils.isEmpty(dstDatabases) || dstDatabases.size() != dstDbIds.size()) {
            List<String> ids = new ArrayList<>(dstDbIds);
            ids.removeAll(dstDatabases.stream().map(Database::getId).collect(Collectors.toList()));
            NotFoundException e = new NotFoundException(
                    MessageFormat.format("Dst DB Homes with ids: {0} were not found", ids));
            logger.warn(e.getMessage());
            throw e;
        }

        return dstDatabases.stream().map(Database::new).collect(Collectors.toList());
    }

    /**
     * Throws NotFoundException naming the ids with no stored volume when nothing comes back or the
     * counts differ.
     */
    private void verifyVolumes(Collection<String> volumeIds) {
        logger.debug("verifyVolumes {}", volumeIds);

        List<Volume> volumes = volumeDao.getVolumesByIds(new ArrayList<>(volumeIds));
        logger.trace("got volumes from db: {}", volumes);

        if (Utils.isEmpty(volumes) || volumes.size() != volumeIds.size()) {
            List<String> ids = new ArrayList<>(volumeIds);
            ids.removeAll(volumes.stream().map(Volume::getId).collect(Collectors.toList()));
            NotFoundException e = new NotFoundException(MessageFormat.format("Volume with ids: {0} were not found", ids));
            logger.warn(e.getMessage());
            throw e;
        }
    }

    private List<User> getAllUserRecords() {

        if (logger.isTraceEnabled()) {
            logger.trace("get all users from db");
        }
        List<User> result = userPermissionsDao.getAllUsers();
        if (logger.isTraceEnabled()) {
            logger.trace("got all users from db: {}", result);
        }
        return result;
    }

    private List<String> getUserRolesRecords(String userId) {

        if (logger.isTraceEnabled()) {
            logger.trace("get role ids from db: userId = ''{}''", userId);
        }
        List<String> result = userPermissionsDao.getUserRoles(userId);
        if (logger.isTraceEnabled()) {
            logger.trace("got role ids from db: {}", result);
        }
        return result;
    }

    /**
     * Users without an id in AuthInfo get an empty list and the DAO is not queried; the same rule
     * holds for shares and source databases below.
     */
    public List<String> getVolumes4User(AuthInfo authInfo) {
        List<String> result = new ArrayList<>();
        if (null != authInfo.getUserId()) {
            result = userPermissionsDao.getVolumes4User(authInfo.getUserId());
        }
        return result;
    }

    public List<String> getShares4User(AuthInfo authInfo) {
        List<String> result = new ArrayList<>();
        if (null != authInfo.getUserId()) {
            result = userPermissionsDao.getShares4User(authInfo.getUserId());
        }
        return result;
    }

    public List<String> getSrcDBs4User(AuthInfo authInfo) {
        List<String> result = new ArrayList<>();
        if (null != authInfo.getUserId()) {
            result = userPermissionsDao.getSrcDBs4User(authInfo.getUserId());
        }
        return result;
    }

    /**
     * Admins always pass. Other users are refused golden-image volumes and volumes whose top
     * volume's parent is not one of their source databases, and otherwise pass only when the chain
     * from this volume reaches a permitted volume or a shared snapshot.
     */
    public boolean hasPermissionForVolume(AuthInfo authInfo, String volumeId) {
        if (authInfo.isAdmin()) {
            return true;
        }

        // A missing volume is not a golden image here, so it goes on to the checks below, where a
        // null top volume returns false.
        if (volumeIsGoldenImage(volumeId)) {
            return false;
        }

        List<String> srcDbIds = getSrcDBs4User(authInfo);
        Volume giVolume = volumeDao.getTopVolume(volumeId);
        if (null == giVolume || !srcDbIds.contains(giVolume.getParentId())) {
            return false;
        }

        List<String> permittedVolumes = getVolumes4User(authInfo);
        List<String> sharedSnapshots = getShares4User(authInfo);
        // walk up the volume/snapshot chain looking for a permitted volume or a shared snapshot
        String tmpVolId = volumeId;
        // Each pass tests the current volume, then its parent snapshot, then moves to the
        // snapshot's parent volume. For clone C2 under snapshot S2 under volume C1: C2 not
        // permitted, S2 not shared, then C1 permitted gives true. The walk ends with false at an
        // empty id or a missing volume or snapshot.
        while (StringUtils.isNotEmpty(tmpVolId)) {
            if (permittedVolumes.contains(tmpVolId)) {
                return true;
            }
            Volume volume = volumeDao.getVolume(tmpVolId);
            if (null == volume) {
                break;
            }
            final Snapshot snapshot = volumeDao.getSnapshot(volume.getParentId());
            if (null == snapshot) {
                break;
            }
            if (sharedSnapshots.contains(snapshot.getId())) {
                return true;
            }
            tmpVolId = snapshot.getParentId();
        }
        return false;
    }

    /**
     * Admins always pass; an unknown snapshot throws the project's NotFoundException. Unlike the
     * volume check, no source database or golden-image check is made.
     */
    public boolean hasPermissionForSnapshot(AuthInfo authInfo, String snapshotId) {
        if (authInfo.isAdmin()) {
            return true;
        }
        Snapshot snapshot = volumeDao.getSnapshot(snapshotId);
        if (snapshot == null) {
            throw new com.valnetra.server.exceptions.NotFoundException(MessageFormat.format("Snapshot not found with id: {0}", snapshotId));
        }
        List<String> permittedVolumes = getVolumes4User(authInfo);
        List<String> sharedSnapshots = userPermissionsDao.getShares4User(authInfo.getUserId());

        // Tests the snapshot for a share, then its parent volume for a grant, then moves to that
        // volume's parent snapshot; a missing parent volume ends with false, and a missing next
        // snapshot ends the loop with false.
        do {
            if (sharedSnapshots.contains(snapshot.getId())) {
                return true;
            }
            final Volume volume = volumeDao.getVolume(snapshot.getParentId());
            if (Objects.isNull(volume)) {
                return false;
            }
            if (permittedVolumes.contains(volume.getId())) {
                return true;
            }
            snapshot = volumeDao.getSnapshot(volume.getParentId());
        } while (Objects.nonNull(snapshot));
        return false;
    }

    public List<ShareDetails> getSharesBySnapshotId(String snapshotId) {
        return userPermissionsDao.getSharesBySnapshotId(snapshotId);
    }

    /**
     * True for any existing volume whose type is neither CLONE nor DUPLICATE, including a null
     * type; false when no volume has this id.
     */
    public boolean volumeIsGoldenImage(String volumeId) {
        final Volume volume = volumeDao.getVolume(volumeId);
        return volume != null && !VolumeType.CLONE.name().equals(volume.getType())
                && !VolumeType.DUPLICATE.name().equals(volume.getType());
    }
}
