/*
 * Runs as an H2 database trigger that removes a role's link rows when the role row goes away. fire
 * reads the role id from the first column of the old row and deletes the matching rows from five
 * role link tables: users, destination databases, volumes, source databases and shares. It runs
 * these deletes on the connection that H2 passes to the trigger. init, close and remove do
 * nothing.
 */
package com.valnetra.server.dao.triggers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class OnRoleDeleteTrigger implements Trigger {

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {

        // H2 passes a null oldRow when the trigger fires for an insert, so only updates and
        // deletes reach the cleanup.
        if ( oldRow != null ) {
            // Assumes that the first column of the triggering table holds the role id as a String.
            String roleId = (String) oldRow[0];

            // delete related records in roles_users table
            PreparedStatement prepRole = conn.prepareStatement("DELETE FROM roles_users WHERE roles_users.role_id = ?");
            prepRole.setString(1, roleId);
            prepRole.execute();

            PreparedStatement prepDstDb = conn.prepareStatement("DELETE FROM roles_dstdbs WHERE roles_dstdbs.role_id = ?");
            prepDstDb.setString(1, roleId);
            prepDstDb.execute();

            PreparedStatement prepVolumes = conn.prepareStatement("DELETE FROM roles_volumes WHERE roles_volumes.role_id = ?");
            prepVolumes.setString(1, roleId);
            prepVolumes.execute();

            PreparedStatement prepSrcDbs = conn.prepareStatement("DELETE FROM roles_srcdbs WHERE roles_srcdbs.role_id = ?");
            prepSrcDbs.setString(1, roleId);
            prepSrcDbs.execute();

            PreparedStatement prepShare = conn.prepareStatement("DELETE FROM roles_shares WHERE roles_shares.role_id = ?");
            prepShare.setString(1, roleId);
            prepShare.execute();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void remove() {
    }
}
