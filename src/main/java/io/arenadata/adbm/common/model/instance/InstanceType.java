/*
 * Instance kinds, each with the string form kept in its value field.
 */
package io.arenadata.adbm.common.model.instance;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum InstanceType {
    ADBM_AGENT("agent");

    private final String value;
}
