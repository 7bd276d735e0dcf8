/* Stand-in of the ERP platform that loads these plug-ins: names the database a statement runs on; every route is the one H2 database here. */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
