/*
 * Holds what a logged-in user may do: auth token, name, admin flag, visible screens, roles and two
 * self-deploy wizard flags. All fields are set once by the seven-argument constructor and then
 * only read, as the class has getters and no setters.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.Screen;

import lombok.ToString;

import java.util.List;

@ToString
public class UserPermissions {
    private String authToken;
    private String username;
    private boolean admin;
    private List<Screen> availableScreens;
    private List<RoleShort> roles;
    private boolean restartSelfDeployWizard;
    private boolean startFirstTimeSelfDeployWizard;

    /**
     * Private, so outside code must supply every value through the full constructor.
     */
    private UserPermissions() {

    }

    /**
     * The two lists are stored by reference, so later changes to the caller's lists show through
     * getAvailableScreens and getRoles.
     */
    public UserPermissions(String authToken, String username, boolean admin, List<Screen> availableScreens, List<RoleShort> roles, boolean restartSelfDeployWizard, boolean startFirstTimeSelfDeployWizard) {
        this.authToken = authToken;
        this.username = username;
        this.admin = admin;
        this.availableScreens = availableScreens;
        this.roles = roles;
        this.restartSelfDeployWizard = restartSelfDeployWizard;
        this.startFirstTimeSelfDeployWizard = startFirstTimeSelfDeployWizard;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }

    public List<Screen> getAvailableScreens() {
        return availableScreens;
    }

    public List<RoleShort> getRoles() {
        return roles;
    }

    public boolean isRestartSelfDeployWizard() {
        return restartSelfDeployWizard;
    }

    public boolean isStartFirstTimeSelfDeployWizard() {
        return startFirstTimeSelfDeployWizard;
    }
}
