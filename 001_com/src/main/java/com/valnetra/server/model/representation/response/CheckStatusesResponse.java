/*
 * Holds a list of check object states, which starts empty, so a no-arg instance holds an empty
 * list rather than null.
 */
package com.valnetra.server.model.representation.response;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CheckStatusesResponse {

  private List<CheckObjectState> checkObjectStates = new ArrayList<>();

}
