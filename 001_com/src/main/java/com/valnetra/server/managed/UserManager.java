/*
 * Once a day, during the hour named by the "ad_reset_hour" setting, invalidates the login token of
 * every user that getADUsers returns. start launches a background thread that checks the time
 * every runIntervalSec (5 seconds by default) for as long as continueProcess is true. stop clears
 * that flag, so the loop ends after its current delay. The alreadyDone flag is kept between checks
 * so the reset runs once per pass through the matching hour, not on every check within it.
 */
package com.valnetra.server.managed;

import com.valnetra.server.model.representation.UserShort;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.UserPermissionsService;
import com.valnetra.server.utils.SystemUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.dropwizard.lifecycle.Managed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserManager implements Managed {
  private static final Logger logger = LoggerFactory.getLogger(UserManager.class);
  private final SettingsService settingsService;
  private final UserPermissionsService userPermissionsService;
  private final AuthenticationService authenticationService;
  private Duration runIntervalSec = Duration.ofSeconds(5);
  private boolean continueProcess;
  /**
   * Set when a reset fires and cleared by the first check whose hour no longer matches.
   */
  private boolean alreadyDone = false;

  @Inject
  public UserManager(SettingsService settingsService, UserPermissionsService userPermissionsService, AuthenticationService authenticationService) {
    this.settingsService = settingsService;
    this.userPermissionsService = userPermissionsService;
    this.authenticationService = authenticationService;
    logger.debug("{} created", getClass().getSimpleName());
  }

  @Override
  public void start() throws Exception {
    logger.debug("Init manager");
    continueProcess = true;
    new Thread(new UserADResetExecutor()).start();
    logger.debug("Manager is initialized");
  }

  @Override
  public void stop() throws Exception {
    continueProcess = false;
  }

  public Duration getRunIntervalSec() {
    return runIntervalSec;
  }

  public void setRunIntervalSec(Duration runIntervalSec) {
    this.runIntervalSec = runIntervalSec;
  }

  /**
   * isTimeToWork takes the current time from here, so a subclass can override it to supply a fixed
   * time.
   */
  public LocalDateTime getNowLocalDateTime() {
    return LocalDateTime.now();
  }

  private class UserADResetExecutor implements Runnable {

    @Override
    public void run() {
      while (continueProcess) {
        try {
        if (isTimeToWork()) {
          logger.info("Is time to work for " + this.getClass().getSimpleName());
          List<UserShort> users = userPermissionsService.getADUsers();
          for (UserShort user : users) {
            authenticationService.invalidateUserToken(user.getLogin());
          }
        }
        } catch (Exception e) {
          // Any failure, including a failed user lookup, is logged and the loop goes on, so later
          // checks still run.
          logger.error("Error during AD users token reset", e);
        }
        // The delay runs after every check, whether or not a reset happened.
        SystemUtils.delay(runIntervalSec.toMillis());
      }
    }

    boolean isTimeToWork() {
      int resetHour = settingsService.getProperty("ad_reset_hour", Integer.class);

      // With resetHour 3, the first check at 03:00 returns true and sets alreadyDone, later checks
      // before 04:00 return false, and the first check after 04:00 clears the flag so the next
      // day's 03:00 fires again.
      if (!alreadyDone && getNowLocalDateTime().getHour() == resetHour) {
        alreadyDone = true;
        return true;
      }
      if (getNowLocalDateTime().getHour() != resetHour) {
        alreadyDone = false;
      }
      return false;
    }

  }
}
