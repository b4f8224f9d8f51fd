package io.arenadata.adbm.common.model.cluster;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

/**
 * Version numbers in the output of pg_ctl --gp-version, pg_ctl --version and pgbackrest --version.
 */
@UtilityClass
public class ClusterVersionPatterns {
    public static final Pattern ADB_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+(_\\S+)?");
    public static final Pattern PGBACKREST_PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");
    public static final Pattern INTERNAL_CLUSTER_VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");
}
