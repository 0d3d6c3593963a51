package com.valnetra.stubs.aws;

/** An error that the AWS stand-in (see AwsStandIn) answers in the error shape of the protocol that was called. */
final class AwsError extends RuntimeException {

    final int status;
    final String code;

    AwsError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static AwsError badRequest(String code, String message) {
        return new AwsError(400, code, message);
    }
}
