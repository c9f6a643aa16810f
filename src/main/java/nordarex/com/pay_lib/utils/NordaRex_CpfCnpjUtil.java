/*
 * Validates Brazilian CPF and CNPJ numbers through their two mod-11 check digits, and strips or
 * applies display masks. calcularDigito aligns a weight table with the right end of the digits, so
 * one table serves both check-digit steps: 9 then 10 digits for CPF, 12 then 13 for CNPJ.
 * getWatcherCPF returns a TextWatcher that masks an EditText again as the user types, using unmask
 * and setMask.
 */
package nordarex.com.pay_lib.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class NordaRex_CpfCnpjUtil {

    private final static int pesoCPF[] = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};

    private final static int pesoCNPJ[] = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * The last digit meets the last weight and shorter inputs skip the leading weights. The result
     * is 11 minus the sum mod 11, with 10 or 11 becoming 0: a sum of 94 leaves 6 and gives 5,
     * while a sum of 100 leaves 1 and gives 0. A non-digit character throws NumberFormatException.
     */
    private static int calcularDigito(String str, int[] peso) {
        int soma = 0;
        for (int indice = str.length() - 1, digito; indice >= 0; indice--) {
            digito = Integer.parseInt(str.substring(indice, indice + 1));
            soma += digito * peso[peso.length - str.length() + indice];
        }
        soma = 11 - soma % 11;
        return soma > 9 ? 0 : soma;
    }

    /**
     * Expects exactly 11 unmasked digits; masked text such as "###.###.###-##" fails the length
     * check, so callers should unmask first.
     */
    public static boolean isValidCPF(String cpf) {

        if ((cpf == null) || (cpf.length() != 11))
            return false;

        Integer digito1 = calcularDigito(cpf.substring(0, 9), pesoCPF);
        // The second digit is computed over the nine base digits plus the first check digit, which
        // brings the weight 11 into play.
        Integer digito2 = calcularDigito(cpf.substring(0, 9) + digito1, pesoCPF);
        return cpf.equals(cpf.substring(0, 9) + digito1.toString() + digito2.toString());
    }

    public static boolean isValidCNPJ(String cnpj) {
        if ((cnpj == null) || (cnpj.length() != 14))
            return false;

        Integer digito1 = calcularDigito(cnpj.substring(0, 12), pesoCNPJ);
        Integer digito2 = calcularDigito(cnpj.substring(0, 12) + digito1, pesoCNPJ);
        return cnpj.equals(cnpj.substring(0, 12) + digito1.toString() + digito2.toString());
    }

    /**
     * Removes dots, hyphens, slashes, parentheses and spaces; any other character is kept.
     */
    public static String unmask(String val) {
        String real = val.replaceAll("[.]", "");
        real = real.replaceAll("[-]", "");
        real = real.replaceAll("[/]", "");
        real = real.replaceAll("[(]", "");
        real = real.replaceAll("[)]", "");
        real = real.replaceAll("[ ]", "");
        return real;
    }

    /**
     * Each '#' takes the next character of val and every other mask character is copied. The loop
     * stops at the first '#' with no character left, so "1234" gives "123.4" and "123" gives
     * "123.", because the literal is copied before the next '#' runs out.
     */
    public static String setMask(String val, String mask) {
        char[] mascara = mask.toCharArray();
        int indMasc = 0;
        String str = "";
        for (char aMascara : mascara) {
            if (aMascara != '#')
                str += aMascara;
            else {
                try {
                    str += val.charAt(indMasc);
                    indMasc++;
                } catch (Exception e) {

                    break;
                }
            }
        }
        return str;
    }

    public static TextWatcher getWatcherCPF(final EditText ediTxt, final Runnable callback) {
        return new TextWatcher() {

            boolean isUpdating = false;
            String old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                //TODO: Não Utilizado
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
                String value = "";
                // setText below fires onTextChanged again, and this flag makes that nested call
                // return at once.
                if (isUpdating) {
                    return;
                }
                isUpdating = true;

                // The mask is applied again only when digits were added; on deletion the text is
                // kept as typed, so the user can delete separators.
                if (str.length() > old.length()) {
                    value = NordaRex_CpfCnpjUtil.setMask(str, "###.###.###-##");
                } else {
                    value = s.toString();
                }
                old = str;
                isUpdating = true;

                // 14 characters is the full length of the masked form "###.###.###-##".
                if (value.length() > 14)
                    value = value.substring(0, 14);

                ediTxt.setText(value);
                ediTxt.setSelection(value.length());

                // The callback runs after each change made by the user, while the guard is still
                // set.
                callback.run();
                isUpdating = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                //TODO: Não Utilizado
            }
        };

    }

}
