package nordarex.com.pay_lib;

/**
 * The application id ("Android_AppName_AppVersion") the calling app set, sent with the requests
 * that identify the app.
 */
public class NordaRex_AppId {

    private static NordaRex_AppId instance;
    private String id;

    private NordaRex_AppId() {
    }

    public static NordaRex_AppId getInstance() {
        if (instance == null) {
            instance = new NordaRex_AppId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
