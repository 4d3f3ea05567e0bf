package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's ModMetadata: a mod's id and version from fabric.mod.json. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
