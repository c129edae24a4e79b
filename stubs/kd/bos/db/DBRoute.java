// Stand-in for the host platform's database route: there is one database, the H2 of host.Tables.
package kd.bos.db;

public class DBRoute {
    public DBRoute() {
    }

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
