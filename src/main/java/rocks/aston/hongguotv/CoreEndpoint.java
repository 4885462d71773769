package rocks.aston.hongguotv;

/** Where the local core listens, and the instance id it was started with. */
final class CoreEndpoint {
    final String url;
    final String instanceId;

    CoreEndpoint(int port, String instanceId) {
        // Ends in a slash, since callers append paths such as api/v1/status.
        this.url = "http://127.0.0.1:" + port + "/";
        this.instanceId = instanceId;
    }

    /** True only for this core instance of the expected build. */
    boolean matches(String service, String instanceId, String version, String expectedVersion) {
        // All three must agree; a null version never matches, and a null expected version rejects
        // every answer.
        return "hongguo-tv-core".equals(service) && this.instanceId.equals(instanceId)
                && version != null && version.equals(expectedVersion);
    }
}
