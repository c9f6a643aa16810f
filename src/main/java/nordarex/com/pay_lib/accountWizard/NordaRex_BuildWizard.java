/*
 * Builds the account wizard's page trees: onNewRootPageList maps a numeric wizard type to a
 * NordaRex_PageList for the card form, sign-up, single-page logins, social sign-in, trusted device
 * or, by default, sign-in. Each page getter constructs a new page bound to this model with its
 * Portuguese title, subtitle and hint text, so a page used in several branches is a separate
 * instance each time. Branch pages take alternative page sequences through chained addBranch calls
 * keyed by the BRANCH_ constants, and password pages are set up through chained flag setters. Some
 * titles read the app name from the NordaRex_Lib4all singleton at build time.
 */
package nordarex.com.pay_lib.accountWizard;

import android.content.Context;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_AbstractWizardModel;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPageCreditCard;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPageEmail;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPageName;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPagePhone;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPagePreSignIn;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchSocialStartLogin;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_PageList;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetBirthdate;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCpf;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardCVV;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardDueDate;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardName;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardNumber;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardType;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetName;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetPassword;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetRequiredFields;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetUseTerms;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_InsertChallenge;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_SuccessSignUp;

public class NordaRex_BuildWizard extends NordaRex_AbstractWizardModel {
    /**
     * Keys for addBranch; the ones used below label alternative sequences under a branch page, and
     * a key may repeat at different levels, as BRANCH_NEW does under both the phone and e-mail
     * pages.
     */
    public static final String BRANCH_NEW = "new";
    public static final String BRANCH_OLD = "old";
    public static final String BRANCH_PASS_EMAIL = "passEmail";
    public static final String BRANCH_CHALLENGE_EMAIL = "challengeEmail";
    public static final String BRANCH_PASS_PHONE = "passPhone";
    public static final String BRANCH_CHALLENGE_PHONE = "challengeSms";

    public static final String BRANCH_NEW_ADDRESS = "newAddress";
    public static final String BRANCH_OLD_ADDRESS = "oldAddress";
    public static final String BRANCH_WITH_STREET = "with";
    public static final String BRANCH_WITHOUT_STREET = "without";

    public static final String BRANCH_NEW_CARD = "newCard";
    public static final String BRANCH_OLD_CARD = "oldCard";

    public static final String BRANCH_LOGIN_WITH_PASSWORD = "loginWithPassword";
    public static final String BRANCH_LOGIN_WITH_CHALLENGE = "loginWithChallenge";
    public static final String BRANCH_LOGIN_PASSWORD_BLOCKED = "loginPasswordBlocked";

    public NordaRex_BuildWizard(Context context, int wizardType) {
        super(context, wizardType);
    }

    private NordaRex_Page getNewChallenge() {
        // Challenge pages differ only in the final flag: false for the sign-up challenge, true for
        // the login and trusted-device ones, which otherwise build identical pages.
        return new NordaRex_InsertChallenge(this,  "Insira o código que enviamos por <destaque>SMS</destaque> para confirmar as informações", "", "", "", false);
    }

    private NordaRex_Page getOldChallenge() {
        return new NordaRex_InsertChallenge(this, "Insira o código que enviamos por <destaque>SMS</destaque> para confirmar as informações", "", "", "", true);
    }

    private NordaRex_Page getTrustedDeviceChallenge() {
        // Identical to getOldChallenge, used as the page source for the trusted-device tree.
        return new NordaRex_InsertChallenge(this, "Insira o código que enviamos por <destaque>SMS</destaque> para confirmar as informações", "", "", "", true);
    }

    /**
     * Returns the concrete NordaRex_GetPassword type so callers can chain setIsLogin.
     */
    private NordaRex_GetPassword getNewPassord() {
        NordaRex_Lib4all.getInstance().getWizardAppName();
        return
                new NordaRex_GetPassword(this, "Muito bom, defina uma <destaque>senha</destaque> para a sua conta.",
                        "Ela deve ter no mínimo 6 caracteres, tá?<br>Dica: evite sequências numéricas e informações pessoais", "Senha", "")
                        .setNewPassword(true)
                        .setIsConfirmation(false)
                        .setIsPasswordBlocked(false);
    }

    private NordaRex_GetPassword getConfirmPassword() {

        // Second entry of the new password; only setIsConfirmation(true) distinguishes it from
        // getNewPassord.
        return new NordaRex_GetPassword(this, "Por favor, <destaque>confirme sua senha</destaque>", "", "Repetir senha", "")
                .setNewPassword(true)
                .setIsConfirmation(true)
                .setIsPasswordBlocked(false);
    }

    private NordaRex_Page getPasswordBlocked() {
        String name = NordaRex_Lib4all.getInstance().getWizardAppName();
        // Same title and hint as getOldPassword; only setIsPasswordBlocked(true) differs, and the
        // title embeds the app name read when the page is built.
        return new NordaRex_GetPassword(this, "Insira sua <destaque>senha " + name + ".</destaque>", "", "Senha", "")
                .setNewPassword(false)
                .setIsConfirmation(false)
                .setIsPasswordBlocked(true);

    }

    private NordaRex_GetPassword getOldPassword() {
        String name = NordaRex_Lib4all.getInstance().getWizardAppName();
        // Existing-password entry with all three flags cleared; returned as the concrete type so
        // login flows can chain setIsLogin.
        return new NordaRex_GetPassword(this, "Insira sua <destaque>senha " + name + ".</destaque>", "", "Senha", "")
                .setNewPassword(false)
                .setIsConfirmation(false)
                .setIsPasswordBlocked(false);

    }

    private NordaRex_Page getBirthdate() {
        // The hint gives the expected full day/month/year form, 10/02/1980.
        return new NordaRex_GetBirthdate(this, "Falta pouco!<br>Qual é a sua <destaque>data de nascimento?</destaque>", "Ah, tem que ser completinho! Ex: 10/02/1980", "Data de nascimento");
    }

    private NordaRex_Page getUserName() {
        return new NordaRex_GetName(this, "Vamos começar! <br>Qual é o seu <destaque>nome completo?</destaque>", "", "Nome completo", "");
    }

    private NordaRex_Page getUserCPF() {
        return new NordaRex_GetCpf(this, "Precisamos que você nos informe o seu <destaque>CPF</destaque>", " ", "CPF", "");
    }

    private NordaRex_Page getUseTerms() {
        // The title carries a literal #name placeholder; nothing in this class substitutes it.
        return new NordaRex_GetUseTerms(this, "", "#name, agora é só confirmar os termos de uso para concluir o seu cadastro");
    }

    private NordaRex_Page getSuccesSignUpPage() {
        return new NordaRex_SuccessSignUp(this, "Você ainda não possui saldo, cadastre um cartão de crédito para realizar pagamentos.", "Bem vindo(a) #name", "Cadastre um cartão");
    }

    private NordaRex_Page getCreditCardName() {
        return new NordaRex_GetCreditCardName(this, "titleCreditCardName", "", "Nome no cartão");
    }

    private NordaRex_Page getCreditCardCvv() {
        return new NordaRex_GetCreditCardCVV(this, "titleCreditCardCvv");
    }

    private NordaRex_Page getCreditCardType() {
        return new NordaRex_GetCreditCardType(this, "Ah, nos diga qual é o <destaque>tipo do seu cartão</destaque");
    }

    private NordaRex_Page getCreditCardNumber() {
        return new NordaRex_GetCreditCardNumber(this, "titleCreditCardNumber", "Número no cartão");
    }

    private NordaRex_Page getCreditCardDueDate() {
        return new NordaRex_GetCreditCardDueDate(this, "titleCreditCardDueDate");
    }

    private NordaRex_Page getRequiredFields() {
        // This page closes each password and challenge login branch in the sign-in and sign-up
        // trees.
        return new NordaRex_GetRequiredFields(this, "");
    }

    private NordaRex_BranchPagePhone getBranchPhone() {
        return new NordaRex_BranchPagePhone(this, "Oi, #name!<br>Diz pra gente qual é o seu <destaque>número de celular</destaque>", "",  "Celular");
    }

    private NordaRex_BranchPageEmail getBranchEmail() {
        return new NordaRex_BranchPageEmail(this, "Ótimo!<br>Qual é o seu <destaque>e-mail?</destaque>", "Relaxa, não mandamos spam :)", "E-mail");
    }

    private NordaRex_BranchPageName getBranchName() {
        String name = NordaRex_Lib4all.getInstance().getWizardAppName();
        // The app name is read from the singleton each time this page is built, so the title
        // reflects its value at that moment.
        return new NordaRex_BranchPageName(this, "Você vai curtir a conta " + name + "!<br>Para começar nos diga o seu nome completo.", "", "Nome completo");
    }

    private NordaRex_BranchPageCreditCard getBranchCreditCard() {
        return new NordaRex_BranchPageCreditCard(this, "titleBranchCreditCard");
    }

    private NordaRex_BranchPagePreSignIn getPreSignIn() {
        String name = NordaRex_Lib4all.getInstance().getWizardAppName();
        // Single field for either a phone or an e-mail; getSignInWizard adds the three login keys
        // as its branches.
        return new NordaRex_BranchPagePreSignIn(this, "<destaque>Se você já tem uma conta " + name + "</destaque> informe o seu celular ou e-mail", "", "Celular ou e-mail");
    }

    private NordaRex_BranchSocialStartLogin getBranchStartLogin() {
        // The social start-login branch page gets empty title, subtitle and hint.
        return new NordaRex_BranchSocialStartLogin(this, "", "", "");
    }


    @Override
    protected NordaRex_PageList onNewRootPageList(int wizardType) {
        // Types 1 and 3 to 8 pick their trees; any other value, including 0 and 2, falls to the
        // sign-in tree. Types 4 to 6 give single-page lists with no required-fields step.
        switch (wizardType) {
            case 1: // credit card form
                return getCreditWizard();

            case 3: // sign up
                return getSignUpWizard();

            case 4: // login with password
                return new NordaRex_PageList(getOldPassword());

            case 5: // login with challenge
                return new NordaRex_PageList(getOldChallenge());

            case 6: // login with blocked password
                return new NordaRex_PageList(getPasswordBlocked());

            case 7: // social network sign in
                return getSocialSignIn();

            case 8: // trusted device
                return getTrustedDeviceWizard();

            default:
                return getSignInWizard();
        }

    }

    private NordaRex_PageList getCreditWizard(){

        // One branch page whose new-card branch runs required fields, card type, number, name, due
        // date and CVV in that order; no old-card branch is added.
        return new NordaRex_PageList(
                getBranchCreditCard()
                        .addBranch(BRANCH_NEW_CARD, getRequiredFields(), getCreditCardType(), getCreditCardNumber(), getCreditCardName(), getCreditCardDueDate(), getCreditCardCvv())
        );
    }

    private NordaRex_PageList getSignInWizard() {
        // Pre-sign-in page with three login branches: password then required fields; SMS
        // challenge, new password and confirmation marked as login, then required fields; or
        // blocked password then required fields.
        return new NordaRex_PageList(
                getPreSignIn()
                        .addBranch(BRANCH_LOGIN_WITH_PASSWORD, getOldPassword().setIsLogin(true), getRequiredFields())
                        .addBranch(BRANCH_LOGIN_WITH_CHALLENGE, getOldChallenge(), getNewPassord().setIsLogin(true), getConfirmPassword().setIsLogin(true), getRequiredFields())
                        .addBranch(BRANCH_LOGIN_PASSWORD_BLOCKED, getPasswordBlocked(), getRequiredFields())
        );
    }

    private NordaRex_PageList getTrustedDeviceWizard() {
        // The trusted-device flow is the lone challenge page with its flag set true.
        return new NordaRex_PageList(
                getTrustedDeviceChallenge()
        );
    }

    private NordaRex_PageList getSignUpWizard() {
        // The root sequence is the name page followed by the phone branch page. Its new branch
        // runs the sign-up challenge and then an e-mail branch page whose new branch collects CPF,
        // birthdate, password twice, use terms and the success page. Both branch pages also offer
        // password, challenge and blocked-password login branches, each ending in required fields.
        return new NordaRex_PageList(
                getUserName(),
                getBranchPhone()
                        .addBranch(BRANCH_NEW,
                                getNewChallenge(),
                                getBranchEmail()
                                        .addBranch(BRANCH_NEW, getUserCPF(), getBirthdate(), getNewPassord(), getConfirmPassword(), getUseTerms(), getSuccesSignUpPage())
                                        .addBranch(BRANCH_LOGIN_WITH_PASSWORD, getOldPassword(), getRequiredFields())
                                        .addBranch(BRANCH_LOGIN_WITH_CHALLENGE, getOldChallenge(), getNewPassord().setIsLogin(true), getConfirmPassword().setIsLogin(true), getRequiredFields())
                                        .addBranch(BRANCH_LOGIN_PASSWORD_BLOCKED, getPasswordBlocked(), getRequiredFields())
                        )
                        .addBranch(BRANCH_LOGIN_WITH_PASSWORD, getOldPassword(), getRequiredFields())
                        .addBranch(BRANCH_LOGIN_WITH_CHALLENGE, getOldChallenge(), getNewPassord().setIsLogin(true), getConfirmPassword().setIsLogin(true), getRequiredFields())
                        .addBranch(BRANCH_LOGIN_PASSWORD_BLOCKED, getPasswordBlocked(), getRequiredFields())

        );
    }

    private NordaRex_PageList getSocialSignIn() {
        // Same three login branches as sign-in, but each holds only its single password or
        // challenge page with no following steps.
        return new NordaRex_PageList(getBranchStartLogin().addBranch(BRANCH_LOGIN_WITH_PASSWORD, getOldPassword())
                .addBranch(BRANCH_LOGIN_WITH_CHALLENGE, getOldChallenge())
                .addBranch(BRANCH_LOGIN_PASSWORD_BLOCKED, getPasswordBlocked()));
    }
}
