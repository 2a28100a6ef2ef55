// Stand-in for Fabric Loader's ModContainer, ModMetadata and Version: a loaded mod and its version.
package net.fabricmc.loader.api;

public record ModContainer(Metadata metadata) {
    public Metadata getMetadata() {
        return metadata;
    }

    public record Metadata(Version version) {
        public Version getVersion() {
            return version;
        }
    }

    public record Version(String text) {
        public String getFriendlyString() {
            return text;
        }
    }
}
