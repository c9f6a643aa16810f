/*
 * The constructor reads the temporary user's phone, email and CPF once, so an instance does not
 * see later changes to that user. Callers create one instance per candidate password through
 * newInstance and call the checks they need. Return values differ in meaning: isValidLength,
 * containsNumber, containsUppercase and containsLowercase return true when the password passes,
 * while containsEmailAddress, isSequence and the CPF and phone checks return true when it fails.
 * containSingleCharacter and the number-sequence checks never set the error message.
 */
package nordarex.com.pay_lib.accountWizardAuxFlow;

import java.util.regex.Pattern;

import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;

/**
 * Password checks against the phone, email and CPF the user typed (NordaRex_TempUser). Each
 * failing check overwrites errorMessage, so it holds the last failure seen.
 */
public class NordaRex_InputValidator {

    /**
     * Empty until a check fails.
     */
    private String errorMessage;

    private String inputString;

    private String phoneNumber;
    private String email;
    private String cpf;

    private NordaRex_InputValidator(String inputString) {
        this.inputString = inputString;
        this.errorMessage = "";

        // A null phone becomes empty, which turns off containsPhoneSequence.
        phoneNumber = NordaRex_TempUser.getInstance().getUserPhone() != null ? NordaRex_TempUser.getInstance().getUserPhone() : "";
        // The email may stay null; containsEmailAddress checks for that.
        email = NordaRex_TempUser.getInstance().getUserEmail();
        try{
            // Non-digits are stripped, e.g. "123.456.789-09" becomes "12345678909"; a null CPF
            // throws inside the try and leaves cpf empty, which turns off containsCpfSequence.
            cpf = NordaRex_TempUser.getInstance().getUserCPF().replaceAll("[\\D]", "");
        }catch (Exception e){
            cpf = "";
        }

        // Only the last nine characters are kept, e.g. "5511987654321" becomes "987654321".
        if (phoneNumber.length() > 9) {
            phoneNumber = phoneNumber.substring(
                    phoneNumber.length() - 9);
        }
    }

    public static NordaRex_InputValidator newInstance(String inputString) {
        return new NordaRex_InputValidator(inputString);
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public boolean isSameString(String anotherString) {
        // Uses String.equals, so a null argument gives false.
        return inputString.equals(anotherString);
    }

    public boolean isValidLength() {
        // Exactly six characters passes and five fails.
        if (inputString.length() < 6) {
            errorMessage = "Senha deve conter mais de 6 caracteres";
            return false;
        }

        return true;
    }

    public boolean containsEmailAddress() {
        if(email != null && !email.isEmpty() &&  inputString.contains(email.split("@")[0])){
            errorMessage = "Senha não pode conter seu email";
            return true;
        }

        return false;
    }

    public boolean containsNumber() {
        // A single digit anywhere satisfies this.
        if(inputString.matches(".*\\d+.*"))
            return true;

        errorMessage = "Senha precisa conter pelo menos um dígito";
        return false;
    }

    public boolean containsUppercase() {
        // Passes when lowercasing changes the string; a digits-only password fails both this check
        // and containsLowercase.
        if(!inputString.equals(inputString.toLowerCase()))
            return true;

        errorMessage = "Senha precisa conter pelo menos uma letra maiúscula";
        return false;
    }

    public boolean containsLowercase() {
        if(!inputString.equals(inputString.toUpperCase()))
            return true;

        errorMessage = "Senha precisa conter pelo menos uma letra minúscula";
        return false;
    }

    public boolean isSequence() {
        String regex;
        // Slides a four-character window, so inputs shorter than four skip the loop and return
        // false. Each window is lowercased and quoted, and matches with .* on both sides acts as a
        // plain substring test against the reference strings.
        for (int i = 0; i < (inputString.length() - 3); i++) {
            regex = ".*" + Pattern.quote(String.valueOf(new char[]{inputString.charAt(i), inputString.charAt(i + 1), inputString.charAt(i + 2), inputString.charAt(i + 3)}).toLowerCase()) + ".*";
            // The reference strings repeat their ends so wrap-around runs count, e.g. "Xyza"
            // lowercases to "xyza", which is found in the forward alphabet string. Letters are
            // tested first, then digit runs, then repeated digits, and the first window that hits
            // sets the message.
            if ("xyzabcdefghijklmnopqrstuvwxyzabc".matches(regex) || ("cbazyxwvutsrqponmlkjihgfedcbazyx").matches(regex)) {
                errorMessage = "Senha não pode conter caracteres sequenciais";
                return true;
            } else
                if (("7890123456789012").matches(regex) || ("2109876543210987").matches(regex)) {
                errorMessage = "Senha não pode conter dígitos sequenciais";
                return true;
                } else
                    if (("0000").matches(regex) || ("1111").matches(regex) ||
                        ("2222").matches(regex) || ("3333").matches(regex) ||
                        ("4444").matches(regex) || ("5555").matches(regex) ||
                        ("6666").matches(regex) || ("7777").matches(regex) ||
                        ("8888").matches(regex) || ("9999").matches(regex)
                    ) {
                        errorMessage = "Senha não pode conter muitos dígitos repetidos";
                        return true;
                    }
        }

        return false;
    }

    public boolean containsCpfSequence() {
        String regex;

        if(cpf != null && !cpf.isEmpty()){
            // Uses six-character windows, so inputs under six characters are never compared. For
            // example, with CPF "12345678909", "x345678" fails because its second window "345678"
            // occurs in it.
            for (int i = 0; i < (inputString.length() - 5); i++) {
                regex = ".*" + Pattern.quote(String.valueOf(new char[]{inputString.charAt(i), inputString.charAt(i + 1),
                        inputString.charAt(i + 2), inputString.charAt(i + 3), inputString.charAt(i + 4),
                        inputString.charAt(i + 5)})) + ".*";

                if (cpf.matches(regex)) {
                    errorMessage = "Senha não pode conter dígitos do CPF";
                    return true;
                }
            }
        }

        return false;
    }

    public boolean containsPhoneSequence() {
        String regex;

        if(phoneNumber != null && !phoneNumber.isEmpty()){
            // The same six-character window test, run against the last nine phone characters kept
            // by the constructor.
            for (int i = 0; i < (inputString.length() - 5); i++) {
                regex = ".*" + Pattern.quote(String.valueOf(new char[]{inputString.charAt(i), inputString.charAt(i + 1),
                        inputString.charAt(i + 2), inputString.charAt(i + 3), inputString.charAt(i + 4),
                        inputString.charAt(i + 5)})) + ".*";

                if (phoneNumber.matches(regex)) {
                    errorMessage = "Senha não pode conter dígitos do telefone";
                    return true;
                }
            }
        }

        return false;
    }

    public boolean containSingleCharacter() {
        boolean isSingle = false;
        // Empty input makes charAt throw, which is caught and gives false; "aaaaaa" is empty after
        // every 'a' is removed, so it gives true.
        try {
            String character = String.valueOf(inputString.charAt(0));

            isSingle = inputString.replace(character, "").isEmpty();
        } catch (Exception e) {
        }

        return isSingle;

    }

    public boolean isEmptyString() {
        return inputString.isEmpty();
    }

    /**
     * @return true if the inputString is a sequence of numbers
     */
    public boolean isNumberSequence() {
        try {
            // Adding 10 when a digit drops lets 9 roll over to 0. For "7890" the run is 7, 8, 9,
            // then 0 becomes 10, each step +1, so the result is true. A non-digit anywhere, or
            // empty input (charAt throws), gives false; a single digit gives true.
            int lastNumber = Integer.parseInt(String.valueOf(inputString.charAt(0)));
            for (int i = 1; i < inputString.length(); i++) {
                int nextNumber;

                try {
                    nextNumber = Integer.parseInt(String.valueOf(inputString.charAt(i)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }

                if (nextNumber < lastNumber) {
                    nextNumber = nextNumber + 10;
                }
                if ((nextNumber - lastNumber) == 1) {
                    lastNumber = nextNumber;
                } else {
                    return false;
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * @return true if the inputString is a reverse sequence of numbers
     */
    public boolean isReverseNumberSequence() {

        try {

            // Reversing and then applying the ascending test makes "3210" (reversed "0123") and
            // "1098" (reversed "8901") both return true.
            String reverseInput = new StringBuilder(inputString).reverse().toString();

            int lastNumber = Integer.parseInt(String.valueOf(reverseInput.charAt(0)));

            for (int i = 1; i < inputString.length(); i++) {
                int nextNumber;
                try {
                    nextNumber = Integer.parseInt(String.valueOf(reverseInput.charAt(i)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }

                if (nextNumber < lastNumber) {
                    nextNumber = nextNumber + 10;
                }
                if ((nextNumber - lastNumber) == 1) {
                    lastNumber = nextNumber;
                } else {
                    return false;
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean existsOnString(String superString) {
        // True when the whole password appears inside superString; an empty password is contained
        // in any string.
        return superString.contains(inputString);
    }
}
