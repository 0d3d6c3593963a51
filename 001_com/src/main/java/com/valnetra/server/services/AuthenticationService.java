/*
 * Authenticates users against their stored passwords and tracks issued bearer tokens in an
 * in-memory concurrent map keyed by token. login checks the request and the password, then
 * createToken stores an AuthInfo that expires the configured number of minutes later.
 * validateToken reports ABSENT, EXPIRED or VALID, and each VALID check pushes the expiry forward.
 * Header-based lookups go from parseBearerToken to the token map, then to the DAO for the user and
 * roles, ending in a "login / roles" description. Passwords are hashed as Base64 salt and PBKDF2
 * hash, and stored values not in that form are compared as plain text.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.enums.ValidationResultEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.User;
import com.valnetra.server.model.representation.request.LoginRequest;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationService extends BaseService {
  private static final Logger logger = LoggerFactory.getLogger(AuthenticationService.class);
  // a stored password is "salt:hash" (Base64), 45 characters, which fits users.password
  private static final Pattern HASHED_PASSWORD_PATTERN = Pattern.compile("([A-Za-z0-9+/]{22}):([A-Za-z0-9+/]{22})");
  /**
   * The iteration count is not stored with the salt and hash, so changing it makes every existing
   * hash fail to match.
   */
  private static final int PASSWORD_HASH_ITERATIONS = 600_000;

  private final UserPermissionsDao userPermissionsDao;
  /**
   * Matches a case-insensitive "bearer " and captures the rest of the header, so "Bearer abc"
   * yields "abc".
   */
  private final Pattern bearerHeaderPattern = Pattern.compile("bearer (.*)", Pattern.CASE_INSENSITIVE);
  /**
   * Shared by every token method and held only in this instance's memory; entries leave only
   * through invalidateToken or invalidateUserToken, so expired tokens stay until then.
   */
  private final Map<String, AuthInfo> tokens = new ConcurrentHashMap<>();
  private final Duration expiresIn;

  @Inject
  public AuthenticationService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService, UserPermissionsDao userPermissionsDao) {
    super(configuration, settingsService, eventService);
    this.userPermissionsDao = userPermissionsDao;
    expiresIn = Duration.ofMinutes(configuration.authenticationConfiguration.getExpirationTimeInMinutes());

    logger.debug("{} created", getClass().getSimpleName());
  }

  /**
   * The caller supplies the already loaded user; a wrong password throws, and a match returns a
   * newly issued token.
   */
  public String login(LoginRequest loginRequest, User user) throws AccServerException {
    logger.debug("loginThroughDatabase");

    ValidationUtils.validate(loginRequest);

    if (!passwordMatches(loginRequest.getPassword(), user.getPassword()))
      throw new AccServerException("Wrong password");
    return createToken(user);
  }

  public ValidationResultEnum validateToken(String token) {
    logger.debug("validateToken");

    // The null check comes first because ConcurrentHashMap.get throws on a null key.
    AuthInfo authenticationInfo = null == token ? null : tokens.get(token);
    if (null == authenticationInfo)
      return ValidationResultEnum.ABSENT;

    if (authenticationInfo.getExpirationTime() < System.currentTimeMillis())
      return ValidationResultEnum.EXPIRED;

    // Sliding expiry: with 30 minutes configured, a valid check at minute 25 moves the expiry to
    // minute 55.
    updateTokenExpirationTime(token, authenticationInfo);
    return ValidationResultEnum.VALID;
  }

  public String createToken(String username) {
    User user = getUserByLogin(username);
    return createToken(user);
  }

  private String createToken(User user) {
    logger.debug("createToken username = ''{}''", user.getLogin());

    String token = generateToken();
    AuthInfo authenticationInfo = new AuthInfo(user, token, System.currentTimeMillis() + expiresIn.toMillis());
    // The entry must be in the map before getUserInfo runs, since that call resolves the username
    // through this map and would otherwise return _UNKNOWN_USER_.
    tokens.put(token, authenticationInfo);
    authenticationInfo.setUserInfo(getUserInfo("Bearer " + token));
    return token;
  }

  public String getUsernameByHeader(String header) {
    logger.debug("getUsernameByHeader");
    String token = parseBearerToken(header);
    return getUsernameByToken(token);
  }

  public AuthInfo getUserAuthInfo(String bearerHeader) {
    String token = parseBearerToken(bearerHeader);
    // An unknown token still yields an AuthInfo carrying only that token, so callers never get
    // null here.
    AuthInfo authInfo = tokens.get(token) == null ? new AuthInfo().setToken(token) : new AuthInfo(tokens.get(token));
    authInfo.setUserInfo(getUserInfo(bearerHeader));
    return authInfo;
  }

  public AuthInfo getAuthInfo(String token) {
    return tokens.get(token);
  }

  /**
   * Returns _UNKNOWN_USER_ for a token not in the map, _NOT_FOUND_ for a missing user, "login /
   * Admins" for admins, "login / _NOT_FOUND_" when role lookup fails, or otherwise the role names,
   * e.g. "ann / Editor, Viewer".
   */
  public String getUserInfo(String bearerHeader) {
    logger.debug("getUserInfo");
    String username = getUsernameByHeader(bearerHeader);
    if ("_UNKNOWN_USER_".equals(username))
      return username ;

    User user;
    try {
      user = getUserByLogin(username);
      if (user.isAdmin()) {
        return username + " / " + "Admins";
      }
    } catch (NotFoundException nfe) {
      return "_NOT_FOUND_";
    }
    try {
      List<String> rolesForUser = getRolesForUser(user).stream().map(Role::getName).collect(Collectors.toList());
      return MessageFormat.format("{0} / {1}", username, StringUtils.join(rolesForUser, ", "));
    } catch (Exception e) {
      // Catches both the no-roles RuntimeException and the missing-roles NotFoundException from
      // getRolesForUser.
      return username + " / " + "_NOT_FOUND_";
    }
  }

  public List<Role> getRolesForUser(String login) {
    logger.debug("getRolesForUser login = ''{}''", login);
    User user = getUserByLogin(login);
    return getRolesForUser(user);
  }

  private User getUserByLogin(String login) {
    logger.debug("getUserByLogin login = ''{}''", login);

    User user = userPermissionsDao.getUserByLogin(login);
    logger.trace("got user from db: {}", user);
    // Throws the JAX-RS NotFoundException, which getUserInfo catches to return _NOT_FOUND_.
    if (null == user) {
      NotFoundException e = new NotFoundException(MessageFormat.format("User with login ''{0}'' was not found", login));
      logger.warn(e.getMessage());
      throw e;
    }
    return user;
  }

  private List<Role> getRolesForUser(User user) {
    logger.debug("getRolesForUser {}", user);

    List<String> roleIds = getUserRolesRecords(user.getId());
    // A user with no role records is an error rather than an empty list.
    if (Utils.isEmpty(roleIds))
      throw new RuntimeException(MessageFormat.format("User with ID ''{0}'' does not have roles", user.getId()));
    return  getRoles(roleIds);
  }

  private List<String> getUserRolesRecords(String userId) {
    logger.trace("get role ids from db: userId = ''{}''", userId);
    List<String> result = userPermissionsDao.getUserRoles(userId);
    logger.trace("got role ids from db: {}", result);
    return result;
  }

  private List<Role> getRoles(List<String> roleIds) {
    logger.debug("getRoles {}", roleIds);
    List<Role> result = userPermissionsDao.getRoles(roleIds);
    logger.trace("got roles from db: {}", result);
    // Roles missing from the DAO result are reported by id: for ids [1, 2, 3] with roles 1 and 3
    // returned, the message names [2].
    if (result.size() != roleIds.size()) {
      List<String> ids = new ArrayList<>(roleIds);
      ids.removeAll(result.stream().map(Role::getId).collect(Collectors.toList()));
      throw new NotFoundException(MessageFormat.format("Roles with ids: {0} were not found", ids));
    }
    return result;
  }

  /**
   * Unknown tokens give the _UNKNOWN_USER_ sentinel instead of null, which getUserInfo checks for.
   */
  String getUsernameByToken(String token) {
    logger.debug("getUsernameByToken");
    AuthInfo authenticationInfo = tokens.get(token);
    if (null == authenticationInfo)
      return "_UNKNOWN_USER_";
    return authenticationInfo.getUsername();
  }

  public void invalidateToken(String token) {
    logger.debug("invalidateToken");
    if (null != token) {
      tokens.remove(token);
    }
  }

  public void invalidateUserToken(String username) {
    logger.debug("invalidateUserToken username = ''{}''", username);

    // Scans every live token, so all of the user's sessions end, not just one; keys are collected
    // before any removal.
    List<String> userTokens = tokens.entrySet().stream()
        .filter(e -> e.getValue().getUsername().equals(username))
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
    if (!userTokens.isEmpty())
      logger.trace("found user's token");
    else
      logger.trace("user's token not found");

    userTokens.forEach(tokens::remove);
  }

  public String parseBearerToken(String header) {
    logger.debug("parseBearerToken");
    String token = "";
    try {
      Matcher matcher = bearerHeaderPattern.matcher(header);
      // If find fails, group throws IllegalStateException, and a null header throws on matcher;
      // both are caught and the empty token is returned, which matches no map entry.
      matcher.find();
      token = matcher.group(1);
    } catch (Exception e) {
      logger.warn("Authorization header does not contain Bearer value");
    }
    return token;
  }

  /**
   * The salted PBKDF2 hash of a password, as it is stored in the users table.
   */
  public static String hashPassword(String password) {
    // 16 salt bytes encode to 22 Base64 characters without padding, the width
    // HASHED_PASSWORD_PATTERN expects; the 128-bit hash also gives 16 bytes and 22 characters.
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    Base64.Encoder encoder = Base64.getEncoder().withoutPadding();
    return encoder.encodeToString(salt) + ":" + encoder.encodeToString(pbkdf2(password, salt));
  }

  /**
   * Whether the password is the stored one: a hash made by {@link #hashPassword}, or a password stored before they were hashed.
   */
  public static boolean passwordMatches(String password, String storedPassword) {
    Matcher matcher = HASHED_PASSWORD_PATTERN.matcher(storedPassword);
    // A stored value not in salt:hash form is compared as plain text.
    if (!matcher.matches())
      return password.equals(storedPassword);
    Base64.Decoder decoder = Base64.getDecoder();
    // MessageDigest.isEqual compares the recomputed hash with the stored one in time independent
    // of where they differ.
    return MessageDigest.isEqual(pbkdf2(password, decoder.decode(matcher.group(1))), decoder.decode(matcher.group(2)));
  }

  private static byte[] pbkdf2(String password, byte[] salt) {
    try {
      // The key length of 128 bits fixes the output at 16 bytes, which matches the pattern's hash
      // width.
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, 128)).getEncoded();
    } catch (GeneralSecurityException e) {
      // A missing PBKDF2 algorithm is wrapped as an unchecked exception, so the login and hashing
      // callers need not declare it.
      throw new IllegalStateException(e);
    }
  }

  private String generateToken() {
    logger.debug("generateToken");
    // The random UUID string is both the token handed to the client and its key in the map.
    return UUID.randomUUID().toString();
  }

  private void updateTokenExpirationTime(String token, AuthInfo authInfo) {
    logger.debug("updateTokenExpirationTime {}", authInfo);

    authInfo.setExpirationTime(System.currentTimeMillis() + expiresIn.toMillis());
    // The same AuthInfo is updated in place and then put back under its existing key.
    tokens.put(token, authInfo);
  }
}
