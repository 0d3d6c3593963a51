package com.valnetra.server.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * AWS credentials and region of the server kept in the 'properties' table (aws_* properties).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AwsParameters {
    @ToString.Exclude
    private String accessKey;
    @ToString.Exclude
    private String secretKey;
    private String region;
}
