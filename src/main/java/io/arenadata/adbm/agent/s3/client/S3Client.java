/*
 * Declares the S3 storage operations: check write access, read one object as text, delete by key
 * prefix, and sum object sizes per directory, each for one S3Config and bucket.
 */
package io.arenadata.adbm.agent.s3.client;

import java.util.Map;

public interface S3Client {

    String verifyStorage(S3Config s3Config, String bucket, String path, String fileName);

    String getFile(S3Config s3Config, String bucket, String path) throws Exception;

    void remove(S3Config s3Config, String bucket, String path) throws Exception;

    Map<String, Long> getDirectorySizes(S3Config s3Config, String bucket, String path) throws Exception;
}
