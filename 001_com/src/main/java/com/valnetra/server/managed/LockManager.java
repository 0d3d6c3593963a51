/*
 * Keeps an in-memory table of named locks on resources and can announce lock and unlock events
 * through the broadcast manager. A request conflicts with a held lock when both name the same
 * internal resource and share a lock action, or both name the same external resource. The try
 * variants store a lock only when no held lock conflicts, while the plain lock variants store it
 * unconditionally. start() must run before any other call, because the table is only created
 * there.
 */
package com.valnetra.server.managed;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.utils.SystemUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.dropwizard.lifecycle.Managed;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LockManager implements Managed {

  private static final Logger logger = LoggerFactory.getLogger(LockManager.class);
  private final BroadcastManager broadcastManager;
  private final ObjectMapper mapper = ServerApp.getObjectMapper();
  /**
   * Maps a caller-chosen key to its lock. Conflict checks compare the resources of the stored
   * values and never look at the keys. Stays null until start() runs.
   */
  private ConcurrentHashMap<String, LockObject> locks;

  @Inject
  public LockManager (BroadcastManager broadcastManager) {
    this.broadcastManager = broadcastManager;
    logger.debug("{} created", this.getClass().getSimpleName());
  }

  @Override
  public void start() {
    logger.debug("Init manager");
    // Created here rather than in the constructor, so calling any other method before start()
    // fails on a null map.
    this.locks = new ConcurrentHashMap<String, LockObject>();
    logger.debug("Manager is initialized");
  }

  @Override
  public void stop() {
    // Empties the table but keeps the map, so the manager can still be used after stop().
    this.locks.clear();
  }


  /**
   * The check and the put share this monitor with the other synchronized methods, so two tryLock
   * calls cannot both pass the check. When there is no conflict, put also replaces any entry
   * already stored under the same key.
   */
  public synchronized boolean tryLock(String key, LockObject lockObject) {
    boolean result = false;
    Objects.requireNonNull(key, " must not be null");
    Objects.requireNonNull(lockObject, " must not be null");

    if (!isLocked(lockObject)) {
      locks.put(key, lockObject);
      result = true;
    }
    return result;
  }

  public synchronized boolean tryLock(String key, LockObject lockObject, String userAuthToken, BroadcastMessage.Topic topic, List<BroadcastMessage.Command> commands, String message) {
    Objects.requireNonNull(userAuthToken, " must not be null");
    Objects.requireNonNull(topic, " must not be null");
    Objects.requireNonNull(commands, " must not be null");

    // The broadcast is only sent when the lock was taken. Its payload is an object with a single
    // "message" field and PENDING status.
    boolean result = tryLock(key, lockObject);
    if (result) {
      broadcastManager.addMessage(new BroadcastMessage(topic, userAuthToken, commands, mapper.createObjectNode().put("message", message), BroadcastMessage.Status.PENDING));
    }

    return result;
  }


  /**
   * Skips the conflict check entirely and overwrites any entry already stored under the key.
   */
  public synchronized void lock(String key, LockObject lockObject) {
    Objects.requireNonNull(key, " must not be null");
    Objects.requireNonNull(lockObject, " must not be null");

    locks.put(key, lockObject);
  }


  public synchronized void lock(String key, LockObject lockObject, String userAuthToken, BroadcastMessage.Topic topic, List<BroadcastMessage.Command> commands, String message) {
    Objects.requireNonNull(userAuthToken, " must not be null");
    Objects.requireNonNull(topic, " must not be null");
    Objects.requireNonNull(commands, " must not be null");

    // The PENDING broadcast is sent every time, because this variant cannot fail to store the
    // lock.
    lock(key, lockObject);
    broadcastManager.addMessage(new BroadcastMessage(topic, userAuthToken, commands, mapper.createObjectNode().put("message", message), BroadcastMessage.Status.PENDING));
  }

  public synchronized void unLock(String key) {
    Objects.requireNonNull(key, " must not be null");
    locks.remove(key);
  }


  public synchronized void unLock(String key, String userAuthToken, BroadcastMessage.Topic topic, List<BroadcastMessage.Command> commands, BroadcastMessage.Status status, String message) {
    Objects.requireNonNull(userAuthToken, " must not be null");
    Objects.requireNonNull(topic, " must not be null");
    Objects.requireNonNull(commands, " must not be null");

    // The lock is removed before the wait and the broadcast, so it is already released when
    // clients hear of it.
    unLock(key);
    // Only a COMPLETE status with REFRESH_TREE waits. The wait runs while this manager's monitor
    // is held, so every other synchronized call waits as well.
    if (status == BroadcastMessage.Status.COMPLETE && commands.contains(BroadcastMessage.Command.REFRESH_TREE))
      SystemUtils.delay(300);
    broadcastManager.addMessage(new BroadcastMessage(topic, userAuthToken, commands, mapper.createObjectNode().put("message", message), status));
  }


  public synchronized void unLock(String key, String userAuthToken, BroadcastMessage.Topic topic, List<BroadcastMessage.Command> commands, BroadcastMessage.Status status) {
    // Delegates with a null message.
    unLock(key, userAuthToken, topic, commands, status, null);
  }

  /**
   * Not synchronized; it reads the concurrent map directly. Example: a held lock on internal id
   * "r1" with actions {A} and a request on "r1" with {B} share no action, so there is no conflict.
   * A request on "r1" with {A, B} does conflict.
   */
  public boolean isLocked(@NotNull LockObject lockObject) {
    boolean locked = false;
    for (LockObject curLock : locks.values()) {
      if (null != lockObject.getInternalResource() && null != curLock.getInternalResource()
          && lockObject.getInternalResource().getResourceId().contentEquals(curLock.getInternalResource().getResourceId())) {
        for (LockActionEnum curLockAction : curLock.getLockActions()) {
          for (LockActionEnum lockAction : lockObject.getLockActions()) {
            if (curLockAction == lockAction) {
              locked = true;
              break;
            }
          }
          if (locked)
            break;
        }
        // An internal match that shares no action does not return here. It falls through to the
        // external check for the same held lock.
        if (locked)
          return locked;
      }

      // A matching external resource id counts as a conflict whatever the actions are.
      if (null != lockObject.getExternalResource() && null != curLock.getExternalResource()
          && lockObject.getExternalResource().getExternalResourceId().contentEquals(curLock.getExternalResource().getExternalResourceId())) {
        locked = true;
        break;
      }
    }
    return locked;
  }


  /**
   * Matches any lock on this internal id, ignoring its actions. A null id returns false.
   */
  public boolean isLockedInternalRes(@NotNull String resourceId) {
    boolean locked = false;
    for (LockObject curLock : locks.values()) {
      if (null != resourceId && null != curLock.getInternalResource()
          && resourceId.contentEquals(curLock.getInternalResource().getResourceId())) {
        locked = true;
        break;
      }
    }
    return locked;
  }

  public Set<LockActionEnum> getActionsByInternalRes(@NotNull String resourceId) {
    for (LockObject curLock : locks.values()) {
      if (null != resourceId && null != curLock.getInternalResource()
          && resourceId.contentEquals(curLock.getInternalResource().getResourceId())) {
        // Returns the first match in the map's iteration order, which ConcurrentHashMap leaves
        // unspecified. If several locks share the id, which lock's actions come back is not fixed.
        return curLock.getLockActions();
      }
    }
    // When nothing matches, the result is a fresh empty set, never null.
    return new HashSet<LockActionEnum>();
  }

}
