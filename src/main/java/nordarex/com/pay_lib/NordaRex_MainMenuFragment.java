/*
 * Main settings menu screen: it inflates its layout, then in onStart hides the action bar, applies
 * the library fonts and sets a click listener on every menu row. Most rows delegate to screens of
 * the host NordaRex_ConfigManagerActivity, while the statement and chat rows go through
 * NordaRexPayment. The quit row asks for confirmation, covers the window with a loading overlay
 * and requests logout through NordaRex_UserManager. Whatever the request's outcome, it then clears
 * the saved user and shared cards, refreshes and resets the component, and finishes the activity.
 * onResume hides the action bar again.
 */
package nordarex.com.pay_lib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

/**
 * Main settings menu. Most rows cast the host to NordaRex_ConfigManagerActivity, so the fragment
 * only works inside that activity; any other host throws ClassCastException on click.
 */
public class NordaRex_MainMenuFragment extends Fragment {

    /**
     * Inflates with attachToRoot false, so the fragment manager attaches the view to the container
     * itself; listeners are not set here but in onStart, once getView() returns this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_main_menu, container, false);
    }

    /**
     * Runs on every start of the fragment, so all listeners are set again each time; setting a
     * click listener replaces the previous one, so repeated starts do not stack handlers.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Override the typefaces of this fragment's views
        NordaRex_SystemUtils.overrideFonts(getContext(), getView());

        // Listeners
        getView().findViewById(R.id.rl_mainmenufrag_dados).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showUserData(false);
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_cartoes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showPaymentMethods(false);
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_familyProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showFamilyProfile(false);
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_configuracoes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same cast as the other rows, kept in a local before calling changeNotifications.
                NordaRex_ConfigManagerActivity activity = (NordaRex_ConfigManagerActivity) getActivity();
                activity.changeNotifications(false);
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_sobre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity)getActivity()).showAbout(false);
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_statement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance statement opens through NordaRexPayment, not through the config
                // activity.
                NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, getActivity());
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is cleared until the user confirms; the dialog is built with the
                // fragment's context and shown immediately.
                new AlertDialog.Builder(getContext())
                        .setTitle("Sair")
                        .setMessage("Quer mesmo sair?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The overlay is added to the window's decor view, so it covers
                                // the whole window, and its empty click listener keeps taps from
                                // reaching the menu while the request is pending.
                                NordaRex_LoadingAnimation loadingAnimation = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                                // No stop() call follows; the overlay goes away with the activity,
                                // which both logout callbacks finish.
                                loadingAnimation.start();
                                // Both outcomes clear the saved user and shared cards, refresh and reset the
                                // component, and finish the activity, so the user is logged out
                                // locally even if the server call fails. Only the success path
                                // notifies the logout callback.
                                NordaRex_UserManager.getInstance().logoutWithAction(new Action1<Response<Void>>() {
                                    @Override
                                    public void call(Response<Void> baseResponse) {
                                        // Limpa o usuário salvo
                                        NordaRex_UserPersistence.getInstance().clearUser();
                                        // Shared cards of the family profile are cleared together
                                        // with the user, so the next login starts without them.
                                        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
                                        // Refresh do componente
                                        NordaRex_Lib4all.getInstance().refreshComponent();
                                        // refreshComponent runs before resetComponent here, and
                                        // the failure path keeps the same order.
                                        NordaRex_Lib4all.getInstance().resetComponent();

                                        // Finaliza activities
                                        getActivity().finish();

                                        // Retorna logout para desenvolvedor
                                        if (NordaRex_Lib4all.getInstance().getLogoutCallback() != null) {
                                            // The null check skips notification when no logout
                                            // callback has been set on NordaRex_Lib4all.
                                            NordaRex_Lib4all.getInstance().getLogoutCallback().call();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    // Receives any failure of the logout request, both HTTP error
                                    // responses and other throwables, and repeats the local
                                    // cleanup of the success path step for step.
                                    @Override
                                    public void call(Throwable throwable) {
                                        boolean is_401 = throwable instanceof HttpException;

                                        // Limpa o usuário salvo
                                        NordaRex_UserPersistence.getInstance().clearUser();
                                        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
                                        // Refresh do componente
                                        NordaRex_Lib4all.getInstance().refreshComponent();
                                        NordaRex_Lib4all.getInstance().resetComponent();

                                        // Finaliza activities
                                        getActivity().finish();
                                    }
                                });

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int button) {
                                // Closes the dialog with no other effect, so the user stays logged
                                // in and the menu remains usable.
                                di.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all).show();
            }
        });
        // Subscriptions row, delegated to the config activity like the other settings rows.
        getView().findViewById(R.id.rl_mainmenufrag_subscriptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showSubscriptionList(false);
            }
        });
        getView().findViewById(R.id.rl_mainmenufrag_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show in app chat
                NordaRexPayment.showInAppHelpChat(getContext());
            }
        });
        // The return button finishes the host activity directly rather than popping a fragment off
        // the back stack.
        getView().findViewById(R.id.button_libmain_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fecha activity
                getActivity().finish();
            }
        });
    }

    /**
     * Hides the action bar again each time the fragment resumes, not only on start.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Any exception here, such as a missing action bar or a host that is not an
        // AppCompatActivity, is caught and printed, so resuming the fragment cannot crash at this
        // step.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
