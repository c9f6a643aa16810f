/*
 * Abstract payment model that reads a merchant query string whose fields are single-letter
 * parameters. The string is stored once. Every parameter getter re-parses it through
 * requestSanitizer, except getMerchantName, which calls Uri.parse directly. Nothing is cached, so
 * the getters can be called in any order. Flag strings h and i are read position by position into
 * pay types and accepted card brands. The static getQueryPayType classifies a raw string into a
 * QRCodeType before any model exists.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.net.Uri;

import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.PAYTYPE;

import java.util.ArrayList;
import java.util.Date;

public abstract class NordaRex_QRQueryString implements NordaRex_PaymentModel {

    private static String QUESTION_MARK = "?";

    private String queryString;

    protected NordaRex_QRQueryString(String queryString) {
        this.queryString = queryString;
    }

    protected Uri requestSanitizer(String queryString) {
        return Uri.parse(queryString);
    }

    /**
     * Retorna Verdadeiro caso se for, ou não, um QRCODE de PadrãoFintech.
     *
     * @return boolean
     */
    public boolean isFintechUrl() {
        String fintechword;
        try {
            fintechword = requestSanitizer(queryString).getQueryParameter("a");
            // The comparison is case-sensitive. A missing a leaves fintechword null, and the
            // resulting NullPointerException is caught as false.
            return fintechword.equals("FINTECH");
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Retorna a versão da Query String.
     *
     * @return String
     */
    public String getQueryVersion() {
        try {
            // A missing b returns null, not "-1.0". The fallback appears only when parsing throws,
            // such as getQueryParameter on an opaque URI.
            return requestSanitizer(queryString).getQueryParameter("b");
        } catch (Exception e) {
            return "-1.0";
        }
    }

    /**
     * Retorna o PAYSTATE (Enumerador utilizado para se fazer uma verificação
     * da tipo de execução a ser realizada.
     *
     * @return PAYSTATE
     *
     */
    @Override
    public PAYSTATE getQueryPayType() {
        String payType = requestSanitizer(queryString).getQueryParameter("c");
        // Matching ignores case, unlike the static overload. Parameter c must be present, since
        // payType is dereferenced here without a null check.
        if (payType.equalsIgnoreCase("PAY_ONLINE"))
            return PAYSTATE.ONLINE;
        else if (payType.equalsIgnoreCase("PAY_OFFLINE"))
            return PAYSTATE.OFFLINE;
        else if (payType.equalsIgnoreCase("PAY_STATIC"))
            return PAYSTATE.PAY_STATIC;
        else if (payType.equalsIgnoreCase("PAYMENT_TOKEN"))
            return PAYSTATE.PAYMENT_TOKEN;
        else
            return PAYSTATE.NOT_FOUND;
    }

    public String getAmount() {
        return requestSanitizer(queryString).getQueryParameter("e");
    }

    @Override
    public int getAmountValue() {
        // Example: e=1500 gives 1500, while a missing e or a decimal such as 15.00 throws
        // NumberFormatException.
        return Integer.parseInt(getAmount());
    }

    @Override
    public String getMerchantName() {
        // Uses Uri.parse directly, so an overriding requestSanitizer does not affect the merchant
        // name read from f.
        return Uri.parse(queryString).getQueryParameter("f");
    }

    /**
     * Retorna Int com a quantidade de parcelas possível do Lojista,
     * ou 0 caso o valor não possa ser lido.
     *
     * @return int getInstallmentNumber
     */
    public int getInstallmentNumber() {
        try {
            return Integer.parseInt(requestSanitizer(queryString).getQueryParameter("g"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Retorna um ArrayList<PayType> com os tipos de pagamento aceitos.
     *
     * @return array arrayList com os tipos de pagamento aceitos.
     */
    public ArrayList<PAYTYPE> getPayTypes() {
        String payTypes = requestSanitizer(queryString).getQueryParameter("h");
        ArrayList<PAYTYPE> parsedStatesPayType = new ArrayList<>();
        try {
            // Each position of h is one flag, so "10100" gives CREDIT and CHECKING_ACCOUNT. A
            // shorter string stops at its end and keeps the earlier flags. A missing h gives an
            // empty list, and characters past the fifth are ignored.
            if (payTypes.charAt(0) == '1')
                parsedStatesPayType.add(PAYTYPE.CREDIT);
            if (payTypes.charAt(1) == '1')
                parsedStatesPayType.add(PAYTYPE.DEBIT);
            if (payTypes.charAt(2) == '1')
                parsedStatesPayType.add(PAYTYPE.CHECKING_ACCOUNT);
            if (payTypes.charAt(3) == '1')
                parsedStatesPayType.add(PAYTYPE.PAT_REFEICAO);
            if (payTypes.charAt(4) == '1')
                parsedStatesPayType.add(PAYTYPE.PAT_ALIMENTACAO);
        } catch (Exception e) {
            // Do nothing
        }

        return parsedStatesPayType;
    }

    public boolean acceptPromoCode() {
        String acceptPromoCode = requestSanitizer(queryString).getQueryParameter("m");
        if (acceptPromoCode != null) {
            // Accepts T in either case; any other value or a missing m means no promo code.
            return acceptPromoCode.equalsIgnoreCase("T");
        }
        return false;
    }

    public NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder getAcceptedCreditCards() {
        String acceptedCards = requestSanitizer(queryString).getQueryParameter("i");
        NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder nordaRexAcceptedCards = NordaRex_AcceptedCards.setup();

        try {
            // Positions 0 to 10 of i map to card brands in this order, so "11000000001" enables
            // Visa, MasterCard and Ticket. A short string keeps the brands read before its end. A
            // missing i leaves the builder as setup returned it.
            if (acceptedCards.charAt(0) == '1')
                nordaRexAcceptedCards.acceptsVisa();
            if (acceptedCards.charAt(1) == '1')
                nordaRexAcceptedCards.acceptsMasterCard();
            if (acceptedCards.charAt(2) == '1')
                nordaRexAcceptedCards.acceptsDiners();
            if (acceptedCards.charAt(3) == '1')
                nordaRexAcceptedCards.acceptsElo();
            if (acceptedCards.charAt(4) == '1')
                nordaRexAcceptedCards.acceptsAmericanExpress();
            if (acceptedCards.charAt(5) == '1')
                nordaRexAcceptedCards.acceptsDiscover();
            if (acceptedCards.charAt(6) == '1')
                nordaRexAcceptedCards.acceptsAura();
            if (acceptedCards.charAt(7) == '1')
                nordaRexAcceptedCards.acceptsJCB();
            if (acceptedCards.charAt(8) == '1')
                nordaRexAcceptedCards.acceptsHyperCard();
            if (acceptedCards.charAt(9) == '1')
                nordaRexAcceptedCards.acceptsMaestro();
            if (acceptedCards.charAt(10) == '1')
                nordaRexAcceptedCards.acceptsTicket();
        } catch (Exception e) {
            // Do nothing
        }

        return nordaRexAcceptedCards;

    }

    protected String getQueryString() {
        return queryString;
    }


    public static NordaRex_QRCodeType getQueryPayType(String queryString) {

        // Prefixing "?" makes Uri.parse see the text as a query: "c=PAY_ONLINE" becomes
        // "?c=PAY_ONLINE" and maps to QUERYSTRING_MERCHANT_ONLINE. queryString must not be null.
        if (!queryString.startsWith(QUESTION_MARK))
            queryString = QUESTION_MARK + queryString;

        String payType = Uri.parse(queryString).getQueryParameter("c");
        if (payType != null) {
            // The match is case-sensitive and has no PAY_STATIC case, so "pay_online" and
            // "PAY_STATIC" both give UNDEFINED.
            switch (payType) {
                case "PAY_ONLINE":
                    return NordaRex_QRCodeType.QUERYSTRING_MERCHANT_ONLINE;
                case "PAY_OFFLINE":
                    return NordaRex_QRCodeType.QUERYSTRING_MERCHANT_OFFLINE;
                case "PAYMENT_TOKEN":
                    return NordaRex_QRCodeType.PAYMENT_TOKEN;
                default:
                    return NordaRex_QRCodeType.UNDEFINED;
            }
        } else
            return NordaRex_QRCodeType.UNDEFINED;
    }

    @Override
    public Date getPaymentDate() {
        return new Date();
    }

}
