// Stand-in for Paper's API, written for this project.
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
