/*
 * Names HTTP-style status numbers. getType(int) scans values() in declaration order and returns
 * the first match, or DEFAULT for any unlisted number; for example, 404 gives DEFAULT.
 */
package nordarex.com.pay_lib.utils;

public enum NordaRex_ServerCode {

    DEFAULT(0),
    INFO(100),
    SUCCESS(200),
    CREATED(201),
    NO_CONTENT(204),
    REDIRECT(300),
    ERROR_CLIENT(400),
    UNAUTHORIZED_CLIENT(401),
    FORBIDDEN_CLIENT(403),

    ERROR_SERVER(500);

    private final int type;

    NordaRex_ServerCode(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static NordaRex_ServerCode getType(int type){
        for(NordaRex_ServerCode serverCode : NordaRex_ServerCode.values()){
            if(serverCode.getType() == type){
                return serverCode;
            }
        }

        return DEFAULT;
    }
}
