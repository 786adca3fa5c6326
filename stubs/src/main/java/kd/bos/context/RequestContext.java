/* Stand-in for the platform's request context: the signed-in user (user 1) and the current org. */
package kd.bos.context;

public class RequestContext {
    /**
     * One static context serves every thread here, unlike the platform, which keeps a context per
     * request thread.
     */
    private static RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;
    private String client = "web";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
