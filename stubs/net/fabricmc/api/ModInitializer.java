// Stand-in for Fabric Loader (not served by Maven Central): a mod's main entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
