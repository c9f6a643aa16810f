package nordarex.com.pay_lib;

import java.util.ArrayList;

/**
 * The accepted brand ids as stored by Paper under "brandIds".
 */
public class NordaRex_BrandIdArray {

    private ArrayList<Integer> brandIds;

    public NordaRex_BrandIdArray() {
    }

    public ArrayList<Integer> getBrandIds() {
        return brandIds;
    }

    public void setBrandIds(ArrayList<Integer> brandIds) {
        this.brandIds = brandIds;
    }
}
