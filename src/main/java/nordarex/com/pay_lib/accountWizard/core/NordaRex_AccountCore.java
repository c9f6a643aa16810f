/*
 * Gives the account wizard a lazily created shared NordaRex_AccountCore, a factory for network
 * service objects, and a routine that refreshes stored user data from the server.
 * recoveryServerData sends two requests through NordaRex_ConsumerService. When they succeed, it
 * copies the account fields and the parsed card list into NordaRex_UserPersistence. clearUser
 * resets the shared NordaRex_TempUser. Server results reach persistence only through the
 * callbacks, so stored values change only after a response arrives.
 */
package nordarex.com.pay_lib.accountWizard.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NordaRex_AccountCore {

	protected static String APPLICATION_ID;

	/**
	 * Builds a new service object on every call, so the two requests in recoveryServerData each
	 * run on their own instance.
	 */
	public static NordaRex_ConsumerService getNetwork() {
		return new NordaRex_ConsumerService();
	}

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private NordaRex_AccountCore(){
		
	}
	
	private static NordaRex_AccountCore instance;
	/**
	 * Creates the object on the first call and returns that same object afterwards.
	 */
	public static NordaRex_AccountCore getInstance(){
		if(instance == null) {
			instance = new NordaRex_AccountCore();
		}
		return instance;
	}
	
	/**
	 * Starts two independent requests, one for account data and one for the card list. Neither
	 * waits for the other, and both store results in NordaRex_UserPersistence. Failures are
	 * ignored, so stored values stay as they were.
	 */
	private static void recoveryServerData(Context context) {

		NordaRex_ConsumerService networkObj = NordaRex_AccountCore.getNetwork();
		networkObj.getAccountData(new NordaRex_ConsumerService.OnTaskCompleted() {

			@Override
			public void onFailure(Throwable error, int statusCode) {

			}

			@Override
			public void onSuccess(Object response, int statusCode, int tag) {

				// Only a status that maps to SUCCESS writes anything; any other code leaves
				// persistence untouched.
				NordaRex_ServerCode code = NordaRex_ServerCode.getType(statusCode);
				switch (code) {
				case SUCCESS:

					Gson gson = new Gson();
					// Each field below is copied only when it is present and non-null in the
					// response, so a partial response updates some values and keeps the rest. For
					// example, a body holding only "fullName" changes just the stored full name.
					JsonObject userObject = (JsonObject)response;

					if(userObject.has("phoneNumber") && !userObject.get("phoneNumber").isJsonNull()) {
						NordaRex_UserPersistence.getInstance().setUserPhone(userObject.get("phoneNumber").getAsString());
					}
					if(userObject.has("emailAddress") && !userObject.get("emailAddress").isJsonNull()) {
						NordaRex_UserPersistence.getInstance().setUserEmail(userObject.get("emailAddress").getAsString());
					}
					if(userObject.has("fullName") && !userObject.get("fullName").isJsonNull()) {
						NordaRex_UserPersistence.getInstance().setFullName(userObject.get("fullName").getAsString());
					}
					if(userObject.has("cpf") && !userObject.get("cpf").isJsonNull()) {
						NordaRex_UserPersistence.getInstance().setCPF(userObject.get("cpf").getAsString());
					}
					if(userObject.has("birthdate") && !userObject.get("birthdate").isJsonNull()) {
						NordaRex_UserPersistence.getInstance().setBirthdate(userObject.get("birthdate").getAsString());
					}

					break;

				default:
					break;

				}

			}

		});

		NordaRex_AccountCore.getNetwork().getUserCardList(context, new NordaRex_ConsumerService.OnTaskCompleted() {

			@Override
			public void onSuccess(Object response, int statusCode,
								  int tag) {
				// The tag is checked before the status code, so a response carrying another tag is
				// ignored even when it succeeded.
				NordaRex_ConsumerService.TAG tagType = NordaRex_ConsumerService.TAG.getType(tag);
				switch (tagType) {
				case GETTING_ACCOUNT_CARD_LIST:

					NordaRex_ServerCode code = NordaRex_ServerCode.getType(statusCode);
					switch (code) {
					case SUCCESS:

						Gson gson = new Gson();
						JsonObject userObject = (JsonObject)response;

						Type listType = new TypeToken<List<NordaRex_CreditCard>>() {}.getType();
						ArrayList<NordaRex_CreditCard> responseList = new ArrayList<NordaRex_CreditCard>();
						// "cardList" must be present and be an array, or getAsJsonArray throws.
						// The TypeToken keeps the element type so each entry becomes a
						// NordaRex_CreditCard.
						responseList = gson.fromJson(userObject.get("cardList").getAsJsonArray(), listType);
						NordaRex_UserPersistence.getInstance().setCCList(responseList);
						break;

					default:
						break;

					}

				default:
					break;

				}
			}

			@Override
			public void onFailure(Throwable error, int statusCode) {

			}

		});

	}

	/**
	 * On success the callback reports a flag, a JSON body and a second integer; on failure it
	 * reports only the error.
	 */
	interface Callback {
		void onSuccess(boolean success, JsonObject jsonObject, int success2);
		void onFailure(Throwable throwable);
	}

	/**
	 * Drops the shared NordaRex_TempUser, so the next getInstance starts from empty state. Always
	 * returns true.
	 */
	public boolean clearUser() {
		NordaRex_TempUser.getInstance().clearUser();
		return true;
	}
}
