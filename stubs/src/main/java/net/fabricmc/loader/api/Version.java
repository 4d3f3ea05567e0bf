package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's Version: the version string as written. */
public interface Version {
    String getFriendlyString();
}
