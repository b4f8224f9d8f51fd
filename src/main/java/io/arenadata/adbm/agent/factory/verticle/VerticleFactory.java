/*
 * Supplies a verticle together with the options it is deployed with.
 */
package io.arenadata.adbm.agent.factory.verticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;

public interface VerticleFactory {

    Verticle create();

    DeploymentOptions options();
}
