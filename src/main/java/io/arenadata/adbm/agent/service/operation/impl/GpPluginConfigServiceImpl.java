/*
 * Each public method copies its request's fields into an insertion-ordered map under the plugin's
 * own option keys and passes it to save with a fixed file name. save drops blank options and nests
 * the rest under options beside executablepath. It then dumps the map as block-style YAML and
 * writes it under the configured directory, inside futureExecutor.tryExecuteBlocking. The reply
 * body is a JSON object whose path field holds the absolute file path, and no command list is
 * returned.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.service.operation.GpPluginConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Writes the config file of a gpbackup storage plugin (executablepath plus the options given) into
 * adbm-agent.gp-plugin-directory; gpbackup and gprestore get its path as --plugin-config.
 */
@Service
@RequiredArgsConstructor
public class GpPluginConfigServiceImpl implements GpPluginConfigService {
    private final FutureExecutor futureExecutor;
    private final AdbmAgentProperties adbmAgentProperties;

    @Override
    public Future<AdbmGrpcResponse> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request) {
        // LinkedHashMap keeps the order of the puts, so the YAML lists the keys in the order
        // written here.
        Map<String, String> options = new LinkedHashMap<>();
        options.put("hostname", request.getHostname());
        options.put("username", request.getUsername());
        options.put("password", request.getPassword());
        options.put("storage_unit", request.getStorageUnit());
        options.put("directory", request.getDirectory());
        // Every DDboost save writes the same file name, so a new save replaces the previous file.
        return save(request.getHeaders(), "ddboost_plugin_config.yaml", request.getExecutablePath(), options);
    }

    @Override
    public Future<AdbmGrpcResponse> saveS3PluginConfig(SaveS3PluginConfigRequest request) {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("region", request.getRegion());
        options.put("endpoint", request.getEndpoint());
        options.put("aws_access_key_id", request.getAwsAccessKeyId());
        options.put("aws_secret_access_key", request.getAwsSecretAccessKey());
        options.put("bucket", request.getBucket());
        options.put("folder", request.getFolder());
        return save(request.getHeaders(), "s3_plugin_config.yaml", request.getExecutablePath(), options);
    }

    private Future<AdbmGrpcResponse> save(Headers headers, String fileName, String executablePath,
                                          Map<String, String> options) {
        return futureExecutor.tryExecuteBlocking(() -> {
            // Options not given are left out of the file.
            options.values().removeIf(StringUtils::isBlank);
            // Only the options are filtered for blanks, which StringUtils.isBlank counts as null,
            // empty or whitespace-only; executablepath is written even when empty.
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("executablepath", executablePath);
            config.put("options", options);
            DumperOptions dumperOptions = new DumperOptions();
            // BLOCK style writes the nested options map as indented key: value lines instead of an
            // inline mapping.
            dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

            // A relative gp-plugin-directory is resolved against the process working directory, so
            // the returned path is always absolute.
            Path file = Path.of(adbmAgentProperties.getGpPluginDirectory(), fileName).toAbsolutePath();
            // Creates any missing parent directories, so a freshly configured directory need not
            // exist beforehand.
            Files.createDirectories(file.getParent());
            // writeString with default options creates the file or truncates an existing one, so
            // each save replaces the whole file.
            Files.writeString(file, new Yaml(dumperOptions).dump(config));
            return HandleResponseUtil.buildSuccessGrpcResponse(headers,
                    new JsonObject().put("path", file.toString()).encode(), List.of());
        });
    }
}
