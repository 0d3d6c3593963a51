package com.valnetra.server.validaton;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import io.dropwizard.jersey.validation.Validators;

import java.text.MessageFormat;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks that throw {@link IllegalArgumentException} with a readable message, which the resources answer with
 * 400 Bad Request.
 */
public final class ValidationUtils {

    private static final Validator VALIDATOR = Validators.newValidator();

    private static final int MAX_HOST_LENGTH = 253;
    private static final int MAX_EMAIL_LENGTH = 254;
    /** RFC 5322 dot-atom local part. */
    private static final Pattern EMAIL_LOCAL_PART =
            Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*");

    private ValidationUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Validates the bean against its javax.validation constraints (@NotNull, @Size, @Pattern, @BelongsToEnum,
     * @Port, nested @Valid ...).
     *
     * @throws IllegalArgumentException listing every violation as "property: message", or when the bean is null
     */
    public static <T> void validate(T bean) {
        if (bean == null) {
            throw new IllegalArgumentException("The object to validate must not be null");
        }
        Set<ConstraintViolation<T>> violations = VALIDATOR.validate(bean);
        if (!violations.isEmpty()) {
            String message = violations.stream()
                    .map(violation -> {
                        String path = violation.getPropertyPath().toString();
                        return StringUtils.isBlank(path) ? violation.getMessage() : path + ": " + violation.getMessage();
                    })
                    .sorted()
                    .collect(Collectors.joining("; "));
            throw new IllegalArgumentException(MessageFormat.format("{0} is not valid: {1}",
                    bean.getClass().getSimpleName(), message));
        }
    }

    /** True for an IPv4 or IPv6 address or a host name (RFC 1123 labels; underscores tolerated, as Windows hosts use them). */
    public static boolean isValidHost(String host) {
        if (StringUtils.isBlank(host) || host.length() > MAX_HOST_LENGTH || !host.equals(host.trim())) {
            return false;
        }
        return InetAddresses.isInetAddress(host) || InternetDomainName.isValid(host);
    }

    /** @throws IllegalArgumentException unless the host is an IP address or a host name */
    public static void validateHost(String host) {
        if (!isValidHost(host)) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "The host ''{0}'' is not a valid IP address or host name", host));
        }
    }

    /** True for "local-part@domain" with an RFC 5322 dot-atom local part and a host name or [IP] domain. */
    public static boolean isValidEmail(String email) {
        if (StringUtils.isBlank(email) || email.length() > MAX_EMAIL_LENGTH) {
            return false;
        }
        int at = email.lastIndexOf('@');
        if (at <= 0 || at == email.length() - 1) {
            return false;
        }
        String localPart = email.substring(0, at);
        String domain = email.substring(at + 1);
        if (!EMAIL_LOCAL_PART.matcher(localPart).matches()) {
            return false;
        }
        if (domain.startsWith("[") && domain.endsWith("]")) {
            return InetAddresses.isInetAddress(domain.substring(1, domain.length() - 1));
        }
        return !InetAddresses.isInetAddress(domain) && InternetDomainName.isValid(domain);
    }

    /** @throws IllegalArgumentException unless the text is an e-mail address */
    public static void validateEmail(String email) {
        if (!isValidEmail(email)) {
            throw new IllegalArgumentException(MessageFormat.format("The e-mail address ''{0}'' is not valid", email));
        }
    }
}
