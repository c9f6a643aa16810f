/*
 * Lazily created single instance that resolves the base URL of each backend service. Each getter
 * checks three sources in order. First comes the nordarex.server.url system property, then the
 * isProduction flag, which forces production addresses, and last the environment chosen with
 * setUrl, TEST by default. So setProduction and setUrl only matter when the property is unset, and
 * production mode wins over any environment.
 */
package nordarex.com.pay_lib;

public class NordaRex_NordaRexURLS {

    /**
     * Created on the first getNordaRexURLS call and then reused, so settings made through any
     * caller apply to all callers.
     */
    private static NordaRex_NordaRexURLS sharedInstance = null;
    private boolean isProduction;
    private String webServiceURL_Test = "https://conta.test.paylib.example/";

    private String vaultServiceURL_Test = "https://vault.test.paylib.example/";

    private String prepaidServiceURL_Test = "https://test.api.paylib.example/";

    private String webServiceURL_Prod = "https://conta.api.paylib.example/";

    private String vaultServiceURL_Prod = "https://vault.api.paylib.example/";

    private String prepaidServiceURL_Prod = "https://api.paylib.example/";

    private String loyaltyServiceURL_Prod = "https://loyalty.paylib.example/mid/";

    private String loyaltyServiceURL_Homolog = "https://loyalty.homolog.paylib.example/mid/";

    private String webServiceURL_Homolog = "https://conta.homolog-interna.paylib.example/";

    private String vaultServiceURL_Homolog = "https://vault.homolog-interna.paylib.example/";

    private String prepaidServiceURL_Homolog = "https://test.api.paylib.example/";

    private NordaRex_NordaRexURLS() {
    }

    public static NordaRex_NordaRexURLS getNordaRexURLS() {
        if (sharedInstance == null) {
            sharedInstance = new NordaRex_NordaRexURLS();
        }
        return sharedInstance;
    }

    // -Dnordarex.server.url=http://127.0.0.1:<port>/ points all four base URLs at a server on this machine
    private static String localURL() {
        String url = System.getProperty("nordarex.server.url");
        // Adds a trailing slash when it is missing, so a value ending in ":8080" becomes ":8080/";
        // a value already ending in "/" is returned as is, and with no property the result is
        // null.
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    public void setProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }


    public String getServiceURL() {
        // The property is read on every call, so a change takes effect at once; it is read once to
        // test and again to return.
        if (localURL() != null) return localURL();

        // Production mode is checked before the environment, so setProduction(true) gives
        // production addresses even when setUrl chose TEST.
        if (isProduction) {
            return webServiceURL_Prod;
        }

        switch (url) {
            case TEST: {
                return webServiceURL_Test;
            }
            case HOMOLOGATION: {
                return webServiceURL_Homolog;
            }
            case PRODUCTION: {
                return webServiceURL_Prod;
            }
        }

        // Java requires a return after this switch, but every current URLType constant returns
        // inside it.
        return webServiceURL_Test;
    }

    public String getVaultURL() {
        if (localURL() != null) return localURL();
        if (isProduction) {
            return vaultServiceURL_Prod;
        }

        switch (url) {
            case TEST: {
                return vaultServiceURL_Test;
            }

            case HOMOLOGATION: {
                return vaultServiceURL_Homolog;
            }

            case PRODUCTION: {
                return vaultServiceURL_Prod;
            }
        }

        return vaultServiceURL_Test;
    }

    public String getLoyaltyURL() {
        if (localURL() != null) return localURL();
        if (isProduction) {
            return loyaltyServiceURL_Prod;
        }

        switch (url) {
            case TEST: {
                return webServiceURL_Test;
            }

            case HOMOLOGATION: {
                return loyaltyServiceURL_Homolog;
            }

            case PRODUCTION: {
                return loyaltyServiceURL_Prod;
            }
        }

        return vaultServiceURL_Test;
    }

    public String getPrepaidURL() {
        if (localURL() != null) return localURL();
        if (isProduction) {
            return prepaidServiceURL_Prod;
        }

        switch (url) {
            case TEST: {
                return prepaidServiceURL_Test;
            }

            case HOMOLOGATION: {
                return prepaidServiceURL_Homolog;
            }

            case PRODUCTION: {
                return prepaidServiceURL_Prod;
            }
        }

        return prepaidServiceURL_Test;
    }

    //getters and setters
    private URLType url = URLType.TEST;

    public void setUrl(URLType url) {
        // Takes effect only while isProduction is false and the system property is unset.
        this.url = url;
    }

    /**
     * Returns only the stored environment; it does not reflect setProduction or the property
     * override.
     */
    public URLType getEnviorment() {
        return url;
    }

    public enum URLType {
        TEST, PRODUCTION, HOMOLOGATION
    }
}
