package com.valnetra.server.aws;

import com.valnetra.server.exceptions.AccServerException;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/** The AWS access key pair stored in the settings, for the FSx and CloudWatch clients. */
@Getter
@ToString(exclude = "secretKey")
public class S3Credentials {

    private final String accessKey;
    private final String secretKey;

    public S3Credentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /** @throws AccServerException when a key is missing (the AWS settings were not saved) */
    public StaticCredentialsProvider buildAWSStaticCredentialsProvider() {
        if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
            throw new AccServerException("The AWS access key and secret key are not set. Save them in the AWS settings first");
        }
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
    }
}
