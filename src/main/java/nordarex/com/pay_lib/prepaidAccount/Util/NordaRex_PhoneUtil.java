/*
 * Normalises a phone number to 55 followed by a two-digit area code and a nine-digit number. A
 * missing area code is taken from the persisted user's phone. It returns null for short, 0800,
 * unhandled-length input, or when the user has no phone.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

import nordarex.com.pay_lib.NordaRexPayment;

import org.json.JSONException;

public class NordaRex_PhoneUtil {

    public static String getFormattedPhoneNumber(String phone){
        String out = null;

        // Only dashes, spaces and parentheses are stripped, so a leading "+" survives for the +55
        // branch.
        phone = phone.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");

        if(phone.length() < 8)
            return out;

        if(phone.substring(0, 4).equals("0800"))
            return out;

        if(phone.charAt(0) == '0')
            phone = phone.substring(1);

        try {
            String userPhone = NordaRexPayment.getPersistedUser().getString("phone");
            // The area code is read from index 2 and 3 of the stored phone, e.g. "5511987654321"
            // gives "11".
            String userDDD = userPhone.substring(2, 4);

            if(phone.contains("+55")){
                phone = phone.replace("+", "");

                // e.g. "+551187654321" becomes "551187654321" (12 chars), then "5511987654321".
                if(phone.length() == 12)
                    phone = phone.substring(0, 4) + "9" + phone.substring(4);

                out = phone;
            }else if(phone.length() == 13) {
                // The first two characters are replaced by 55, keeping the remaining 11.
                out = "55" + phone.substring(2);
            }else if(phone.length() == 12){
                String ddd = phone.substring(2, 4);

                // e.g. "151187654321" gives ddd "11" and then "5511987654321".
                out = "55" + ddd + "9" + phone.substring(4);
            }else if(phone.length() == 11){
                out = "55" + phone;
            }else if(phone.length() == 10){
                String ddd = phone.substring(0, 2);

                // e.g. "1187654321" becomes "5511987654321".
                out = "55" + ddd + "9" + phone.substring(2);
            }else if(phone.length() == 9){
                out = "55" + userDDD + phone;
            }else if(phone.length() == 8){
                // e.g. "87654321" with user DDD "11" becomes "5511987654321".
                out = "55" + userDDD + "9" + phone;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            out = null;
        }

        // Lengths other than 8 to 13 without "+55" leave out as null.
        return out;
    }
}
