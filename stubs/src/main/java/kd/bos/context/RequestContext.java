/* Stand-in of the ERP platform that loads these plug-ins: the request context with the current user and org, set by the host runner. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Puts the given context's user and org on the current one, as a worker thread takes over its caller's context. */
    public static RequestContext copyAndSet(RequestContext rc) {
        CURRENT.setCurrUserId(rc.getCurrUserId());
        CURRENT.setOrgId(rc.getOrgId());
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
