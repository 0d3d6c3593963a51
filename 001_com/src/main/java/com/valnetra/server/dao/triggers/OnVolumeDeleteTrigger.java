/*
 * H2 trigger that removes the roles_volumes rows whose volume_id equals the first column of the
 * old row. init, close and remove do nothing, because the trigger keeps no state. The delete runs
 * on the connection that H2 passes to fire.
 */
package com.valnetra.server.dao.triggers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class OnVolumeDeleteTrigger implements Trigger {

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {

        // H2 passes a null oldRow for an insert, so links are removed only when an existing row is
        // deleted or updated.
        if ( oldRow != null ) {
            // The first column is taken as the id and cast to String; any other type makes the
            // cast fail.
            String volumeId = (String) oldRow[0];

            // delete related records in roles_volumes table
            PreparedStatement prepVolumes = conn.prepareStatement("DELETE FROM roles_volumes WHERE roles_volumes.volume_id = ?");
            prepVolumes.setString(1, volumeId);
            prepVolumes.execute();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void remove() {
    }
}
