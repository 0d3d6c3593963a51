package com.valnetra.server.model.representation;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VdbShort {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;
}
