package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JSON body that tells what the agent did, with details where there are any.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentResponseWithMessage {
    private String message;
    private List<String> details;
}
