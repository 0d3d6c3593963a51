/*
 * Defines, through Jdbi SQL Object annotations, the schema and all SQL for an access-control
 * store: roles, users, and link tables that tie roles to users, volumes, source databases,
 * destination databases and shared snapshots. createTables must run before any other method, since
 * it creates every table and the four triggers. Per-user lookups never join users directly; they
 * go through roles_users, gathering the user's role ids in a subquery and then reading the
 * resources granted to those roles. The nested row mappers turn table-qualified result columns
 * into the model objects returned by the queries.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.Role;
import com.valnetra.server.model.RolePermission;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.User;
import com.valnetra.server.model.UserRole;
import com.valnetra.server.model.representation.ShareDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindBeanList;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jdbi builds the implementation at runtime from these annotations, so every method's behaviour is
 * defined entirely by its SQL string and binding annotations.
 */
public interface UserPermissionsDao {

    String SUPER_ADMIN_ID = "0";

    /**
     * Every CREATE fragment ends in "; " so that the fragments can be joined directly into the
     * single script that createTables runs.
     */
    String CREATE_TABLE_ROLES =
            "CREATE TABLE IF NOT EXISTS roles (" +
                    "id           VARCHAR(10) PRIMARY KEY NOT NULL, " +
                    "name         VARCHAR(50) NOT NULL, " +
                    "description  VARCHAR(255) " +
                    "); ";
    String INSERT_INTO_ROLES =
            "INSERT INTO roles (id, name, description) " +
                    "VALUES (:id, :name, :description)";

    /**
     * The trailing space lets a WHERE clause be appended directly, as getRole and getRoles do.
     */
    String SELECT_FROM_ROLES =
            "SELECT roles.id, roles.name, roles.description " +
                    "FROM roles ";

    /**
     * A prefix only; updateRole appends the SET and WHERE parts.
     */
    String UPDATE_ROLES =
            "UPDATE roles ";

    String DELETE_FROM_ROLES =
            "DELETE FROM roles ";

    /**
     * The admin flag is stored as TINYINT(1); UserMapper reads it with getBoolean and
     * getAdminUsers filters on the value 1.
     */
    String CREATE_TABLE_USERS =
            "CREATE TABLE IF NOT EXISTS users (" +
                    "id           VARCHAR(10) PRIMARY KEY NOT NULL, " +
                    "auth_type    VARCHAR(20) NOT NULL, " +
                    "login        VARCHAR(50) NOT NULL, " +
                    "password     VARCHAR(50) NOT NULL, " +
                    "description  VARCHAR(255), " +
                    "email        VARCHAR(50) NOT NULL, " +
                    "admin        TINYINT(1) NOT NULL " +
                    "); ";
    /**
     * :authType is bound from the User bean property authType and written to the auth_type column.
     */
    String INSERT_INTO_USERS =
            "INSERT INTO users (id, auth_type, login, password, " +
                    "description, email, admin) " +
                    "VALUES (:id, :authType, :login, :password, :description, " +
                    ":email, :admin)";

    String SELECT_FROM_USERS =
            "SELECT users.id, users.auth_type, users.login, users.password, " +
                    "users.description, users.email, users.admin " +
                    "FROM users ";

    String UPDATE_USERS =
            "UPDATE users ";

    String DELETE_FROM_USERS =
            "DELETE FROM users ";

    /**
     * No key or unique constraint is declared here, so inserting the same role and user pair twice
     * stores two rows; the DISTINCT in the per-user queries collapses such repeats.
     */
    String CREATE_TABLE_ROLES_USERS =
            "CREATE TABLE IF NOT EXISTS roles_users (" +
                    "role_id  VARCHAR(10) NOT NULL, " +
                    "user_id  VARCHAR(10) NOT NULL " +
                    "); ";

    String DELETE_FROM_ROLES_USERS =
            "DELETE FROM roles_users ";

    /**
     * volume_id allows 50 characters, while the other resource id columns allow 10.
     */
    String CREATE_TABLE_ROLES_VOLUMES =
           "CREATE TABLE IF NOT EXISTS roles_volumes (" +
                   "role_id    VARCHAR(10) NOT NULL, " +
                   "volume_id  VARCHAR(50) NOT NULL " +
                   "); ";

    String DELETE_FROM_ROLES_VOLUMES =
            "DELETE FROM roles_volumes ";

    String CREATE_TABLE_ROLES_SRCDBS =
           "CREATE TABLE IF NOT EXISTS roles_srcdbs (" +
                   "role_id    VARCHAR(10) NOT NULL, " +
                   "src_db_id  VARCHAR(10) NOT NULL " +
                   "); ";

    String CREATE_TABLE_ROLES_DSTDBS =
            "CREATE TABLE IF NOT EXISTS roles_dstdbs (" +
                    "role_id    VARCHAR(10) NOT NULL, " +
                    "dst_db_id  VARCHAR(10) NOT NULL " +
                    "); ";

    /**
     * created_at has a default, but addRoleSharesPermissions always lists the column, so the bound
     * createdAt value is stored and the default applies only to inserts that leave the column out.
     */
    String CREATE_TABLE_ROLES_SHARES =
            "CREATE TABLE IF NOT EXISTS roles_shares (" +
                    "role_id VARCHAR(10) NOT NULL, " +
                    "snapshot_id  VARCHAR(50) NOT NULL, " +
                    "created_at  TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
                    "created_by  VARCHAR(50) NOT NULL " +
                    "); ";

    String DELETE_FROM_ROLES_DSTDBS =
            "DELETE FROM roles_dstdbs ";

    String DELETE_FROM_ROLES_SRCDBS =
            "DELETE FROM roles_srcdbs ";

    String DELETE_FROM_ROLES_SHARES =
            "DELETE FROM roles_shares ";

    /**
     * This is H2 trigger syntax: the named Java class runs once for each deleted users row, after
     * the delete, and it must be loadable by the database.
     */
    String CREATE_TRIGGER_ON_DELETE_USER =
           "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_USER AFTER DELETE ON users FOR EACH ROW " +
                   "CALL \"com.valnetra.server.dao.triggers.OnUserDeleteTrigger\"; ";

    String CREATE_TRIGGER_ON_UPDATE_USER =
           "CREATE TRIGGER IF NOT EXISTS TRG_UPDATE_USER AFTER UPDATE ON users FOR EACH ROW " +
                   "CALL \"com.valnetra.server.dao.triggers.OnUserUpdateTrigger\"; ";

    String CREATE_TRIGGER_ON_DELETE_ROLE =
           "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_ROLE AFTER DELETE ON roles FOR EACH ROW " +
                   "CALL \"com.valnetra.server.dao.triggers.OnRoleDeleteTrigger\"; ";

    String CREATE_TRIGGER_ON_UPDATE_ROLE =
           "CREATE TRIGGER IF NOT EXISTS TRG_UPDATE_ROLE AFTER UPDATE ON roles FOR EACH ROW " +
                   "CALL \"com.valnetra.server.dao.triggers.OnRoleUpdateTrigger\"; ";

    /**
     * All tables are created before the triggers because the triggers refer to users and roles. IF
     * NOT EXISTS on every statement lets this run again on an existing database without error. The
     * whole script goes out as one update, so the driver must accept several statements in one
     * call.
     */
    @SqlUpdate(
            CREATE_TABLE_ROLES +
                    CREATE_TABLE_USERS +
                    CREATE_TABLE_ROLES_USERS +
                    CREATE_TABLE_ROLES_VOLUMES +
                    CREATE_TABLE_ROLES_DSTDBS +
                    CREATE_TABLE_ROLES_SRCDBS +
                    CREATE_TABLE_ROLES_SHARES +
                    CREATE_TRIGGER_ON_DELETE_USER +
                    CREATE_TRIGGER_ON_UPDATE_USER +
                    CREATE_TRIGGER_ON_DELETE_ROLE +
                    CREATE_TRIGGER_ON_UPDATE_ROLE)
    void createTables();

    /**
     * Returns the affected row count, which is 1 for a successful insert.
     */
    @SqlUpdate(INSERT_INTO_ROLES)
    int createRole(@BindBean Role role);

    @SqlQuery(SELECT_FROM_ROLES)
    @RegisterRowMapper(UserPermissionsDao.RoleMapper.class)
    List<Role> getAllRoles();

    /**
     * DISTINCT removes repeats when a role is linked to the same source database more than once,
     * and the results are ordered by role name.
     */
    @SqlQuery("SELECT DISTINCT roles.id, roles.name, roles.description " +
            "FROM roles " +
            "INNER JOIN ROLES_SRCDBS roles_srcdbs ON roles_srcdbs.role_id = roles.id " +
            "WHERE roles_srcdbs.src_db_id = :srcDbId ORDER BY roles.name"
    )
    @RegisterRowMapper(UserPermissionsDao.RoleMapper.class)
    List<Role> getRolesBySrcDbId(@Bind("srcDbId") String srcDbId);

    /**
     * Returns null when no role has the id.
     */
    @SqlQuery(SELECT_FROM_ROLES +
            "WHERE roles.id = :roleId")
    @RegisterRowMapper(UserPermissionsDao.RoleMapper.class)
    Role getRole(@Bind("roleId") String roleId);

    @SqlQuery(SELECT_FROM_ROLES +
       "WHERE roles.id IN (<idList>)")
    @RegisterRowMapper(UserPermissionsDao.RoleMapper.class)
    List<Role> getRoles(@BindList("idList") List<String> idList);

    /**
     * Only name and description change; id picks the row. The result is 0 when no role has that
     * id, and each updated row fires TRG_UPDATE_ROLE.
     */
    @SqlUpdate(UPDATE_ROLES +
            "SET roles.name = :name, roles.description = :description " +
            "WHERE roles.id = :id")
    int updateRole(@BindBean Role role);

    /**
     * Removes every role. TRG_DELETE_ROLE fires once for each deleted row.
     */
    @SqlUpdate(DELETE_FROM_ROLES)
    int deleteAllRoles();

    /**
     * Fires TRG_DELETE_ROLE for the deleted row; this statement itself does not touch the link
     * tables.
     */
    @SqlUpdate(DELETE_FROM_ROLES +
            "WHERE roles.id = :roleId")
    int deleteRole(@Bind("roleId") String roleId);

    /**
     * Inserts every column from the bean, including admin, which is written as a TINYINT flag.
     */
    @SqlUpdate(INSERT_INTO_USERS)
    int createUser(@BindBean User user);

    @SqlQuery(SELECT_FROM_USERS)
    @RegisterRowMapper(UserPermissionsDao.UserMapper.class)
    List<User> getAllUsers();

    @SqlQuery(SELECT_FROM_USERS +
            "WHERE users.id IN (<idList>)")
    @RegisterRowMapper(UserPermissionsDao.UserMapper.class)
    List<User> getUsers(@BindList("idList") List<String> idList);

    /**
     * Matches the rows whose admin flag was stored as true.
     */
    @SqlQuery(SELECT_FROM_USERS +
            "WHERE users.admin = 1")
    @RegisterRowMapper(UserPermissionsDao.UserMapper.class)
    List<User> getAdminUsers();

    /**
     * Returns null when no user has the id.
     */
    @SqlQuery(SELECT_FROM_USERS +
            "WHERE users.id = :userId")
    @RegisterRowMapper(UserPermissionsDao.UserMapper.class)
    User getUser(@Bind("userId") String userId);

    /**
     * The users table does not declare login unique, so callers depend on logins being kept
     * distinct on insert.
     */
    @SqlQuery(SELECT_FROM_USERS +
            "WHERE users.login = :login")
    @RegisterRowMapper(UserPermissionsDao.UserMapper.class)
    User getUserByLogin(@Bind("login") String login);

    /**
     * Overwrites every column except id with the bean's values, password included, so callers must
     * pass a fully populated User and not just the fields they are changing.
     */
    @SqlUpdate(UPDATE_USERS +
            "SET users.auth_type = :authType, users.login = :login, " +
            "users.password = :password, users.description = :description, " +
            "users.email = :email, users.admin = :admin " +
            "WHERE users.id = :id")
    int updateUser(@BindBean User user);

    @SqlUpdate(DELETE_FROM_USERS)
    int deleteAllUsers();

    /**
     * Fires TRG_DELETE_USER for the deleted row.
     */
    @SqlUpdate(DELETE_FROM_USERS +
            "WHERE users.id = :userId")
    int deleteUser(@Bind("userId") String userId);

    @SqlUpdate("INSERT INTO roles_users (role_id, user_id) " +
                "VALUES <userRoles>")
    int addUserRoles(@BindBeanList(value="userRoles", propertyNames={"roleId", "userId"})
                             UserRole... userRoles);

    /**
     * Returns role ids with no DISTINCT, so a pair stored twice shows up twice.
     */
    @SqlQuery("SELECT roles_users.role_id " +
                "FROM roles_users " +
                "WHERE roles_users.user_id = :userId")
    List<String> getUserRoles(@Bind("userId") String userId);

    @SqlQuery("SELECT roles_users.user_id " +
            "FROM roles_users " +
            "WHERE roles_users.role_id = :roleId")
    List<String> getRoleUsers(@Bind("roleId") String roleId);

    @SqlUpdate(DELETE_FROM_ROLES_USERS)
    int deleteAllUserRoles();

    /**
     * Removes the links for one role only; other roles' user links stay in place.
     */
    @SqlUpdate(DELETE_FROM_ROLES_USERS +
            "WHERE roles_users.role_id = :roleId")
    int deleteRoleUsers(@Bind("roleId") String roleId);

    /**
     * RolePermission's resourceId is written to volume_id; the same bean type feeds the
     * destination and source tables below, each with its own resource column.
     */
    @SqlUpdate("INSERT INTO roles_volumes (role_id, volume_id) " +
            "VALUES <permissions>")
    int addRoleVolumePermissions(@BindBeanList(value="permissions", propertyNames= {"roleId", "resourceId"})
                                 RolePermission... permissions);
    @SqlQuery("SELECT roles_volumes.volume_id " +
            "FROM roles_volumes " +
            "WHERE roles_volumes.role_id = :roleId")
    List<String> getRoleVolumePermissions(@Bind("roleId") String roleId);

    /**
     * Clears volume grants for all roles at once; there is no per-role delete for this table.
     */
    @SqlUpdate(DELETE_FROM_ROLES_VOLUMES)
    int deleteAllRoleVolumePermissions();

    /**
     * Same expansion as addRoleVolumePermissions, but resourceId goes to dst_db_id.
     */
    @SqlUpdate("INSERT INTO roles_dstdbs (role_id, dst_db_id) " +
               "VALUES <permissions>")
    int addRoleDstPermissions(@BindBeanList(value="permissions", propertyNames= {"roleId", "resourceId"})
                              RolePermission... permissions);
    @SqlQuery("SELECT roles_dstdbs.dst_db_id " +
            "FROM roles_dstdbs " +
            "WHERE roles_dstdbs.role_id = :roleId")
    List<String> getRoleDstPermissions(@Bind("roleId") String roleId);

    /**
     * Clears destination grants for all roles at once.
     */
    @SqlUpdate(DELETE_FROM_ROLES_DSTDBS)
    int deleteAllRoleDstPermissions();

    /**
     * The subquery collects the user's role ids and the outer query returns the volumes granted to
     * any of them. For example, a user in r1 (v1, v2) and r2 (v2) gets [v1, v2], with v2 listed
     * once because of DISTINCT.
     */
    @SqlQuery("SELECT DISTINCT roles_volumes.volume_id from roles_volumes " +
             "WHERE roles_volumes.role_id IN (" +
             "SELECT roles_users.role_id " +
             "FROM roles_users " +
             "WHERE roles_users.user_id = :userId)")
    List<String> getVolumes4User(@Bind("userId") String userId);

    /**
     * Same expansion as the other grant inserts, with resourceId written to src_db_id.
     */
    @SqlUpdate("INSERT INTO roles_srcdbs (role_id, src_db_id) " +
            "VALUES <permissions>")
    int addRoleSrcPermissions(@BindBeanList(value="permissions", propertyNames= {"roleId", "resourceId"})
                              RolePermission... permissions);

    @SqlQuery("SELECT roles_srcdbs.src_db_id " +
            "FROM roles_srcdbs " +
            "WHERE roles_srcdbs.role_id = :roleId")
    List<String> getRoleSrcPermissions(@Bind("roleId") String roleId);

    /**
     * Resolves source databases through the user's roles in the same way as getVolumes4User, with
     * repeats removed.
     */
    @SqlQuery("SELECT DISTINCT roles_srcdbs.src_db_id from roles_srcdbs " +
            "WHERE roles_srcdbs.role_id IN (" +
            "SELECT roles_users.role_id " +
            "FROM roles_users " +
            "WHERE roles_users.user_id = :userId)")
    List<String> getSrcDBs4User(@Bind("userId") String userId);

    /**
     * Clears source grants for all roles at once.
     */
    @SqlUpdate(DELETE_FROM_ROLES_SRCDBS)
    int deleteAllRoleSrcPermissions();

    /**
     * Each RoleSharePermission supplies four values, and createdAt is bound explicitly instead of
     * relying on the column default.
     */
    @SqlUpdate("INSERT INTO roles_shares (role_id, snapshot_id, created_at, created_by) " +
            "VALUES <permissions>")
    int addRoleSharesPermissions(@BindBeanList(value="permissions", propertyNames={"roleId", "snapshotId", "createdAt", "createdBy"})
                                 RoleSharePermission... permissions);

    /**
     * The mapper reads all four selected columns, so this column list must stay in step with
     * RoleSharePermissionMapper.
     */
    @SqlQuery("SELECT roles_shares.role_id, roles_shares.snapshot_id, roles_shares.created_at, roles_shares.created_by " +
            "FROM roles_shares " +
            "WHERE roles_shares.role_id = :roleId")
    @RegisterRowMapper(UserPermissionsDao.RoleSharePermissionMapper.class)
    List<RoleSharePermission> getRoleSharePermissions(@Bind("roleId") String roleId);

    /**
     * The inner join adds the role name to each share and drops shares whose role_id matches no
     * row in roles. Rows are ordered oldest first by created_at.
     */
    @SqlQuery("SELECT roles_shares.snapshot_id, roles_shares.created_at, roles_shares.created_by, roles.name " +
            "FROM roles_shares " +
            "INNER JOIN ROLES roles ON roles.id = roles_shares.role_id " +
            "WHERE roles_shares.snapshot_id = :snapshotId ORDER BY roles_shares.created_at"
    )
    @RegisterRowMapper(UserPermissionsDao.ShareDetailsMapper.class)
    List<ShareDetails> getSharesBySnapshotId(@Bind("snapshotId") String snapshotId);

    /**
     * Lists every role that a snapshot is shared with, one row per grant.
     */
    @SqlQuery("SELECT roles_shares.role_id, roles_shares.snapshot_id, roles_shares.created_at, roles_shares.created_by " +
            "FROM roles_shares " +
            "WHERE roles_shares.snapshot_id = :snapshotId")
    @RegisterRowMapper(UserPermissionsDao.RoleSharePermissionMapper.class)
    List<RoleSharePermission> getRoleSharePermissionsBySnapshot(@Bind("snapshotId") String snapshotId);

    /**
     * Clears all share grants for every snapshot.
     */
    @SqlUpdate(DELETE_FROM_ROLES_SHARES)
    int deleteAllRoleSharePermissions();

    /**
     * Snapshot ids shared with any of the user's roles, each listed once.
     */
    @SqlQuery("SELECT DISTINCT roles_shares.snapshot_id from roles_shares " +
            "WHERE roles_shares.role_id IN (" +
            "SELECT roles_users.role_id " +
            "FROM roles_users " +
            "WHERE roles_users.user_id = :userId)")
    List<String> getShares4User(@Bind("userId") String userId);

    /**
     * A snapshot that one owner shared with several roles has one row per role, so several rows
     * can match this pair of filters.
     */
    @SqlQuery("SELECT roles_shares.role_id, roles_shares.snapshot_id, roles_shares.created_at, roles_shares.created_by " +
            "FROM roles_shares " +
            "WHERE roles_shares.snapshot_id = :snapshotId AND roles_shares.created_by = :createdBy")
    @RegisterRowMapper(UserPermissionsDao.RoleSharePermissionMapper.class)
    RoleSharePermission getRoleSharePermissionsBySnapshotAndOwner(@Bind("snapshotId") String snapshotId,
                                                                  @Bind("createdBy") String createdBy);

    /**
     * The result holds the snapshot id at most once, and is empty when none of the user's roles
     * has a share of that snapshot, so a non-empty result means the user can see it.
     */
    @SqlQuery("SELECT DISTINCT roles_shares.snapshot_id from roles_shares " +
            "WHERE roles_shares.snapshot_id = :snapshotId AND roles_shares.role_id IN (" +
            "SELECT roles_users.role_id " +
            "FROM roles_users " +
            "WHERE roles_users.user_id = :userId)")
    List<String> getSharesBySnapshotAndReceiver(@Bind("snapshotId") String snapshotId,
                                                @Bind("userId") String userId);

    /**
     * Removes the grants of a snapshot for all roles in one statement.
     */
    @SqlUpdate(DELETE_FROM_ROLES_SHARES +
            "WHERE roles_shares.snapshot_id = :snapshotId")
    int deleteRoleSharePermissionsBySnapshot(@Bind("snapshotId") String snapshotId);


    /**
     * Reads columns by table-qualified labels such as "roles.id", which match the columns that the
     * role queries select.
     */
    class RoleMapper implements RowMapper<Role> {
        private static final Logger logger = LoggerFactory.getLogger(RoleMapper.class);

        @Override
        public Role map(ResultSet rs, StatementContext ctx) throws SQLException {
            Role role = new Role(rs.getString("roles.id"),
                    rs.getString("roles.name"),
                    rs.getString("roles.description"));

            return role;
        }
    }

    /**
     * getBoolean turns the stored TINYINT 1 or 0 into true or false for the User constructor.
     */
    class UserMapper implements RowMapper<User> {
        private static final Logger logger = LoggerFactory.getLogger(UserMapper.class);

        @Override
        public User map(ResultSet rs, StatementContext ctx) throws SQLException {
            User user = new User(rs.getString("users.id"),
                    rs.getString("users.auth_type"),
                    rs.getString("users.login"),
                    rs.getString("users.password"),
                    rs.getString("users.description"),
                    rs.getString("users.email"),
                    rs.getBoolean("users.admin"));

            return user;
        }
    }

    /**
     * getTimestamp keeps the fractional seconds stored by the TIMESTAMP(9) column; the mapper
     * expects all four share columns in the result.
     */
    class RoleSharePermissionMapper implements RowMapper<RoleSharePermission> {
        private static final Logger logger = LoggerFactory.getLogger(RoleSharePermissionMapper.class);

        @Override
        public RoleSharePermission map(ResultSet rs, StatementContext ctx) throws SQLException {
            RoleSharePermission rsp = new RoleSharePermission(rs.getString("roles_shares.role_id"),
                    rs.getString("roles_shares.snapshot_id"),
                    rs.getTimestamp("roles_shares.created_at"),
                    rs.getString("roles_shares.created_by"));

            return rsp;
        }
    }

    /**
     * Needs roles.name in the result, which only the join in getSharesBySnapshotId selects; the
     * other share queries would not fit this mapper.
     */
    class ShareDetailsMapper implements RowMapper<ShareDetails> {
        private static final Logger logger = LoggerFactory.getLogger(ShareDetailsMapper.class);

        @Override
        public ShareDetails map(ResultSet rs, StatementContext ctx) throws SQLException {
            ShareDetails rsp = new ShareDetails(rs.getString("roles_shares.snapshot_id"),
                    rs.getTimestamp("roles_shares.created_at"),
                    rs.getString("roles_shares.created_by"),
                    rs.getString("roles.name"));

            return rsp;
        }
    }


}
