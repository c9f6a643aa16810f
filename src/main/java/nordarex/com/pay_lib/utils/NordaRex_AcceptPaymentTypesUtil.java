/*
 * Keeps one process-wide instance that holds the accepted card brand IDs and payment types,
 * persisted in the default Paper book under "brandIds" and "payTypes". Both lists are read from
 * storage once, when getInstance first builds the instance, and each setter updates memory and
 * storage together. When a stored list is null or empty, the getters return library defaults
 * instead, so clearing a list restores the defaults rather than accepting nothing.
 */
package nordarex.com.pay_lib.utils;

import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_BrandIdArray;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.PAYTYPE;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;

public class NordaRex_AcceptPaymentTypesUtil {

    private static NordaRex_AcceptPaymentTypesUtil instance;
    private Book userBook;
    private NordaRex_BrandIdArray brandIds;
    private ArrayList<PAYTYPE> paytypes;

    private NordaRex_AcceptPaymentTypesUtil() {
        userBook = Paper.book();
        brandIds = userBook.read("brandIds", new NordaRex_BrandIdArray());
        paytypes = userBook.read("payTypes", new ArrayList<PAYTYPE>());
    }

    public static NordaRex_AcceptPaymentTypesUtil getInstance() {
        if (instance == null) {
            instance = new NordaRex_AcceptPaymentTypesUtil();
        }
        return instance;
    }

    public void setBrandId(ArrayList<Integer> brandIdList) {
        brandIds.setBrandIds(brandIdList);
        userBook.write("brandIds", brandIds);
    }

    /**
     * Falls back to NordaRex_AcceptedCards whenever no brand IDs have been stored or an empty list
     * was stored.
     */
    public ArrayList<Integer> getBrandIds() {
        if (brandIds.getBrandIds() != null && brandIds.getBrandIds().size() != 0) {
            return brandIds.getBrandIds();
        } else {
            return NordaRex_AcceptedCards.getInstance().getAcceptedCards();
        }
    }


    /**
     * The byte is widened to int so that its boxed Integer can equal the stored Integers; a
     * negative byte stays negative, so (byte) 0x80 is looked up as -128.
     */
    public boolean listContainsBrandId(byte brandId) {
        return NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds().contains((int) brandId);
    }

    public ArrayList<PAYTYPE> getPaytypes() {
        if (paytypes == null || paytypes.size() == 0) {
            return NordaRex_Lib4all.getPaymentType();
        } else {
            return paytypes;
        }
    }

    public void setPaytypes(ArrayList<PAYTYPE> paytypes) {
        this.paytypes = paytypes;
        userBook.write("payTypes", this.paytypes);
    }

    /**
     * Writes an empty list instead of null, so getPaytypes falls back to
     * NordaRex_Lib4all.getPaymentType() from then on.
     */
    public void clearPaytypesList() {
        paytypes = new ArrayList<>();
        userBook.write("payTypes", this.paytypes);
    }

}
