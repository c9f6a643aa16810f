/*
 * Asks the user for the SMS code that confirms a phone number change, then completes the change or
 * resends the code through NordaRex_UserManager. setPhoneChangeToken and setNewPhone must be
 * called before the fragment resumes, because onResume builds the instruction text from the new
 * phone and both server calls send the token. Once the code field holds six or more characters,
 * the code goes to the server. Success saves the phone in NordaRex_UserPersistence, notifies the
 * optional callback and shows a dialog whose OK pops the back stack. Failures show dialogs, using
 * the server's message when the HTTP error body carries one.
 */
package nordarex.com.pay_lib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

public class NordaRex_ConfirmPhoneFragment extends Fragment
{
    /**
     * Identifies the pending change on the server; both the finish and the resend calls send it
     * unchanged.
     */
    private String phoneChangeToken;
    /**
     * Shown in the instruction text and the resend dialog, and saved locally only after the server
     * accepts the code.
     */
    private String newPhone;
    /**
     * Kept so onResume can remove the previous resume's watcher before adding a new one. Without
     * this, each resume would stack another watcher, and one edit would send several requests.
     */
    private TextWatcher challengeWatcher;
    /**
     * Package-private and optional; when it is null the change notification is skipped.
     */
    NordaRex_DataChangeCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View inflated = inflater.inflate(R.layout.nordarex_fragment_confirm_phone, container, false);
        // Fonts are applied to the inflated tree before it is returned, so every view in this
        // layout gets them.
        NordaRex_SystemUtils.overrideFonts(this.getContext(), inflated);
        return inflated;
    }

    public void setPhoneChangeToken(String phoneChangeToken)
    {
        this.phoneChangeToken = phoneChangeToken;
    }

    public void setNewPhone(String newPhone)
    {
        this.newPhone = newPhone;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so the text, the watcher and the click handlers are rebuilt each
        // time. The view exists because onCreateView has already returned it.
        TextView instructionTextView = (TextView) getView().findViewById(R.id.textview_confirmphone_body);
        instructionTextView.setText(getContext().getResources().getString(R.string.phoneconfirmation_text) + " " + newPhone);

        TextInputEditText inputChallenge = (TextInputEditText) (getView().findViewById(R.id.inputtext_confirmphone_challenge));
        inputChallenge.removeTextChangedListener(challengeWatcher);
        inputChallenge.addTextChangedListener(challengeWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Fewer than six characters does nothing. At six or more, every further edit sends
                // the current text as a new request, for example typing a seventh digit or
                // deleting back down to six.
                if(s.toString().length() < 6)
                    return;

                // The loading overlay covers the activity's decor view until either callback stops
                // it.
                final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                load.start();

                TextInputEditText inputChallenge = (TextInputEditText) (getView().findViewById(R.id.inputtext_confirmphone_challenge));
                String challenge = inputChallenge.getText().toString();

                NordaRex_UserManager.getInstance().finishChangePhoneWithAction(phoneChangeToken, challenge, new Action1<Response<Void>>()
                {
                    @Override
                    public void call(Response<Void> voidResponse)
                    {
                        // The phone is stored before the callback fires, so a listener that reads
                        // the stored phone sees the new number.
                        load.stop();
                        NordaRex_UserPersistence.getInstance().setUserPhone(newPhone);
                        if(callback != null)
                            callback.onDataChange();

                        AlertDialog alert = new AlertDialog.Builder(getContext())
                                .setTitle("Sucesso")
                                .setMessage("Telefone alterado com sucesso. clique em OK para continuar.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // OK pops the hosting activity's most recent back stack
                                        // entry.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable)
                    {
                        load.stop();
                        throwable.printStackTrace();
                        // For HTTP errors the body is parsed as JSON and error.message is shown. A
                        // missing body, non-JSON text or another shape throws into the catch,
                        // which shows a generic communication error instead.
                        if(throwable instanceof HttpException)
                        {
                            try
                            {
                                JSONObject errorBody = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                AlertDialog alert = new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao alterar telefone")
                                        .setMessage(errorBody.getJSONObject("error").get("message").toString())
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            }
                            catch(Exception e)
                            {
                                AlertDialog alert = new AlertDialog.Builder(getContext())
                                        .setTitle("Erro de comunicação")
                                        .setMessage("Ocorreu um erro ao alterar telefone.")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                                load.stop();
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Any other throwable, such as a network failure, gets the generic
                            // try-again message.
                            AlertDialog alert = new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao alterar telefone")
                                    .setMessage("Tente novamente mais tarde.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                        }
                    }
                });
            }
        });

        View sendChallengesButton = getView().findViewById(R.id.button_confirmPhone_sendChallenge);
        sendChallengesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

            }
        });

        TextView resendButton = (TextView) getView().findViewById(R.id.textview_confirmphone_resendmessage);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.d("confirmphone", "reenviei codigo");

                // The resend sends the same token and shows no loading overlay; on success a
                // dialog names the number the SMS went to.
                NordaRex_UserManager.getInstance().resendSMSWithAction(phoneChangeToken, new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> voidResponse)
                    {
                        AlertDialog alert = new AlertDialog.Builder(getContext())
                                .setTitle("Mensagem enviada com sucesso")
                                .setMessage("SMS enviado para o telefone " + newPhone + ".")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        // Uses the same JSON error reading as the confirm call, but here an
                        // unreadable body only prints the stack trace and shows no dialog.
                        if (throwable instanceof HttpException) {
                            try {
                                JSONObject errorBody = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                AlertDialog alert = new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao enviar a mensagem")
                                        .setMessage(errorBody.getJSONObject("error").get("message").toString())
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            AlertDialog alert = new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao enviar a mensagem")
                                    .setMessage("Tente novamente mais tarde.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                        }

                    }
                });
            }
        });

        //TODO: falta o listener do botão de enviar a confirmação
    }
}
