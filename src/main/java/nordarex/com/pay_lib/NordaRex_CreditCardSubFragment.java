/*
 * Shows one credit card in a small box: its last digits, brand logo and description, with a
 * loading view while data arrives and an optional button that opens the card picker. The card id
 * arrives in the arguments bundle from newInstance and is read in onCreate. Every onResume calls
 * updateCreditCard, which fetches details from NordaRex_CreditCardManager and matches the card in
 * the user manager's list. updateCreditCardOffline fills the box from the persisted active user's
 * cards instead, and falls back to the online path when the id is not there. setCc_id keeps the
 * field and the arguments pointing at the same card.
 */
package nordarex.com.pay_lib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.List;

import rx.functions.Action1;

public class NordaRex_CreditCardSubFragment extends Fragment {

    private static final String ARG_CCID     = "creditcard_id";
    private static final String ARG_CALLBACK = "pickcard_callback";
    private static final String ARG_BUTTON_VISIBILITY = "change_button_visibility";
    private static final String ARG_ISTRANSPARENT = "is_transparent";

    /**
     * The callback is not put in the arguments. It is set only through setCallback and is handed
     * to the picker when the change button is tapped.
     */
    private       NordaRex_PickCardCallback callback;
    private boolean isTranparent;
    private boolean isChangeButtonVisible;

    private String cc_id;

    /**
     * This overload stores no transparency flag, so onCreate reads getBoolean's default of false
     * and the background stays opaque.
     */
    public static NordaRex_CreditCardSubFragment newInstance(String cc_id, boolean changeButton) {
        NordaRex_CreditCardSubFragment fragment = new NordaRex_CreditCardSubFragment();

        Bundle args = new Bundle();
        args.putString(ARG_CCID, cc_id);
        args.putBoolean(ARG_BUTTON_VISIBILITY, changeButton);
        fragment.setArguments(args);

        return fragment;
    }

    public static NordaRex_CreditCardSubFragment newInstance(String cc_id, boolean changeButton, boolean transparent) {
        NordaRex_CreditCardSubFragment fragment = new NordaRex_CreditCardSubFragment();

        Bundle args = new Bundle();
        args.putString(ARG_CCID, cc_id);
        args.putBoolean(ARG_BUTTON_VISIBILITY, changeButton);
        args.putBoolean(ARG_ISTRANSPARENT, transparent);
        fragment.setArguments(args);

        return fragment;
    }


    public NordaRex_CreditCardSubFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, cc_id stays null and both flags stay false. setRetainInstance(true)
        // keeps these fields across configuration changes.
        if (getArguments() != null) {
            cc_id = getArguments().getString(ARG_CCID);
            isChangeButtonVisible = getArguments().getBoolean(ARG_BUTTON_VISIBILITY);
            isTranparent = getArguments().getBoolean(ARG_ISTRANSPARENT);
        }
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.nordarex_fragment_credit_card_sub, container, false);

        // Transparency clears only the card box's background. The rest of the layout is unchanged.
        if( isTranparent ){
            ((RelativeLayout)rootView.findViewById(R.id.rl_component4all_ccBox)).setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT ));
        }
        return rootView;
    }

    public void setCallback(NordaRex_PickCardCallback callback) {
        this.callback = callback;
    }

    /**
     * Searches the user manager's card list in order and returns the first card whose id equals
     * the given one, or null when none matches.
     */
    private NordaRex_CreditCard getCardById(String id) {
        List<NordaRex_CreditCard> list = NordaRex_UserManager.getInstance().getUserCardList();
        for( NordaRex_CreditCard card : list ){
            if( card.getCreditCardId().equals( id ) ){
                return card;
            }
        }

        return null;
    }

    /**
     * Must run while the fragment's view exists, because getView() is used before the request
     * starts. The loading view stays visible until one of the two callbacks below hides it.
     */
    public void updateCreditCard(final String id){

        setCc_id( id );

        getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.VISIBLE);

        NordaRex_CreditCardManager.getSharedInstance().getCardDetails( id , new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                // The reply can arrive after the view is destroyed or hidden. In that case nothing
                // is touched, including the loading view.
                if( getView() == null ){
                    return;
                }
                if( getView().isShown() == false ){
                    return;
                }
                // Quote characters are stripped from lastDigits. The text becomes the mask string,
                // three spaces, then the digits, for example mask + "   1234".
                getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.GONE);

                ((TextView)getView().findViewById(R.id.textView_ccsub_ccFinalDigit)).setText( getResources().getString( R.string.component_ccMask ) +
                        "   " + jsonObject.get("lastDigits").getAsString().replaceAll("\"", "") );

                Byte brandId = jsonObject.get("brandId").getAsByte();

                ImageView imageView = (ImageView)getView().findViewById(R.id.image_ccsub_ccIcon);

                // The reply supplies only the digits. The logo and description come from the
                // matching card in the user manager's list, so with no match both are left as they
                // were.
                NordaRex_CreditCard card = getCardById( id );
                if( card == null ){
                    return;
                }

                // The logo URL is the card's brand logo address plus ".png". Picasso shows the
                // default card image until it loads.
                Picasso.with( getContext() ).load( card.getBrandLogoUrl() + ".png" ).placeholder(R.drawable.ic_card_default).into( imageView );

                if( card.getDescription() != null ){
                    ((TextView)getView().findViewById(R.id.textView_ccsub_ccType)).setText( card.getDescription() );;
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure only the loading view is hidden, and any earlier card data stays on
                // screen. The null checks cover a view that is already gone or lacks the loading
                // view.
                throwable.printStackTrace();
                if( getView() == null ){
                    return;
                }
                if( getView().findViewById(R.id.ll_cardsub_loading) == null ){
                    return;
                }
                getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.GONE);
            }
        } );

    }

    /**
     * Like updateCreditCard, this needs the view to exist when called. It reads the persisted
     * active user's card list instead of making a request.
     */
    public void updateCreditCardOffline( String id ){
        setCc_id( id );

        getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.VISIBLE);

        List<NordaRex_CreditCard> list = NordaRex_UserPersistence.getInstance().getActiveUser().getCcList();

        boolean wasUpdated = false;
        // The loop does not stop at a match, so if ids repeat, the last matching card's data is
        // what stays on screen.
        for( NordaRex_CreditCard card : list ){
            if( card.getCreditCardId().equals( id ) ){
                ((TextView)getView().findViewById(R.id.textView_ccsub_ccFinalDigit)).setText( getResources().getString( R.string.component_ccMask ) +
                        "   " +  card.getCreditCardNumber().replaceAll("\"", "") );

                Byte brandId = card.getBrandId();

                ImageView imageView = (ImageView)getView().findViewById(R.id.image_ccsub_ccIcon);

                // brandId is unboxed for each comparison. Each value from 1 to 9 picks its own
                // drawable, and any other value leaves the previous icon in place.
                if (brandId == 1) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                }
                if (brandId == 2) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                }
                if (brandId == 3) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                }
                if (brandId == 4) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                }
                if (brandId == 5) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                }
                if (brandId == 6) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                }
                if (brandId == 7) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                }
                if (brandId == 8) {
                    imageView.setImageDrawable( getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                }
                if (brandId == 9) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                }

                ((TextView)getView().findViewById(R.id.textView_ccsub_ccType)).setText( card.getDescription() );;

                getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.GONE);
                wasUpdated = true;
            }
        }

        // If no stored card matches, the loading view is still visible. The online request takes
        // over and hides it when it completes or fails.
        if( ! wasUpdated ){
            updateCreditCard( id );
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fonts are overridden in onStart, after onCreateView has built the view tree.
        NordaRex_SystemUtils.overrideFonts(getContext(), getView() );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume fetches the card online again, even if an offline update filled the box
        // earlier.
        updateCreditCard( cc_id );

        // INVISIBLE hides the button but keeps its space. The click listener below is attached
        // whether or not the button is visible.
        if( isChangeButtonVisible == false ){
            (getView().findViewById(R.id.textButton_ccsub_changeCC)).setVisibility( View.INVISIBLE );
        }

        (getView().findViewById(R.id.textButton_ccsub_changeCC)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker receives the flags true and false plus the stored callback, which is
                // null if setCallback was never called.
                NordaRexPayment.pickCreditCard( getContext(), true, false,callback );
            }
         } );
    }

    public void setCc_id(String cc_id) {
        this.cc_id = cc_id;
        // getArguments() must be non-null here, which newInstance guarantees. Writing the id back
        // means the arguments name the card now shown.
        getArguments().putString(ARG_CCID, cc_id );
    }
}
