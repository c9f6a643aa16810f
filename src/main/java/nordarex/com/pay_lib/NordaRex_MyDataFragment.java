/*
 * Shows the persisted user's profile (name, phone, e-mail, CPF or CNPJ, birthdate, employer, job
 * position and photo) and lets some of those fields be edited. onCreateView binds the views,
 * builds the image picker and shows the stored photo. onResume then fills the text from the
 * persisted user JSON and calls updateDataFromUser, whose callback writes fresh values to
 * NordaRex_UserPersistence and to the same views. Tapping an editable row opens
 * NordaRex_ChangeUserDataFragment on top through changeAccountData. A picked photo goes through
 * getResizedBitmap, compressImage and setAccountPhoto, which uploads it and only updates the image
 * and persistence on success.
 */
package nordarex.com.pay_lib;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * A simple {@link Fragment} subclass.
 */
public class NordaRex_MyDataFragment extends Fragment implements NordaRex_DataForm_InputField.NordaRex_EditedFormListener {
    /**
     * Argument key read in onCreate; when it is absent, the fragment behaves as not exported.
     */
    private static final String ARG_IS_EXPORT = "isExport";

    private TextView tvUserName;
    private TextView tvUserPhone;
    private TextView tvUserEmail;
    private TextView tvUserCpf;
    private TextView tvUserBirthdate;
    private TextView tvUserEmployer;
    private TextView tvUserJobPosition;
    private TextView tvTopName;
    private NordaRex_LoadingAnimation loading;
    private FireBaseAnalytics firebaseAnalytics;
    private RelativeLayout rlName;
    private RelativeLayout rlPhone;
    private RelativeLayout rlEmail;
    private RelativeLayout rlCpf;
    private RelativeLayout rlBirthdate;
    private RelativeLayout rlEmployer;
    private RelativeLayout rlJobPosition;
    private CircularImageView ivProfilePhoto;
    private PickImageDialog pickImageDialog;
    private PickSetup pickSetup;
    /**
     * Stays false for the public constructor and becomes true only through instanceToExport. When
     * true, the action bar is left to the host and edit screens receive a refresh callback.
     */
    private Boolean isFragmentExported = false;
    private FragmentManager fragmentManager;

    public static NordaRex_MyDataFragment instanceToExport() {
        NordaRex_MyDataFragment fragment = new NordaRex_MyDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_IS_EXPORT, true);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_MyDataFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the public constructor is used directly, so the flag keeps its
        // false default.
        if (getArguments() != null) {
            isFragmentExported = getArguments().getBoolean(ARG_IS_EXPORT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordarex_fragment_my_data, container, false);
        // Started and stopped by setAccountPhoto around the photo upload.
        loading = new NordaRex_LoadingAnimation(getActivity(), container);
        rlName = view.findViewById(R.id.rl_mydata_name);
        rlPhone = view.findViewById(R.id.rl_mydata_phonenumber);
        rlEmail = view.findViewById(R.id.rl_mydata_email);
        rlCpf = view.findViewById(R.id.rl_mydata_cpf);
        rlBirthdate = view.findViewById(R.id.rl_mydata_birthdate);
        rlEmployer = view.findViewById(R.id.rl_mydata_employer);
        rlJobPosition = view.findViewById(R.id.rl_mydata_jobPosition);
        tvUserName = view.findViewById(R.id.textview_datafrag_username);
        tvUserPhone = view.findViewById(R.id.textview_datafrag_userphone);
        tvUserEmail = view.findViewById(R.id.textview_datafrag_usermail);
        tvUserCpf = view.findViewById(R.id.textview_datafrag_usercpf);
        tvUserBirthdate = view.findViewById(R.id.textview_datafrag_userbithdate);
        tvUserEmployer = view.findViewById(R.id.textview_datafrag_useremployer);
        tvUserJobPosition = view.findViewById(R.id.textview_datafrag_userjobposition);
        tvTopName = view.findViewById(R.id.tv_top_name);
        ivProfilePhoto = view.findViewById(R.id.iv_profile_photo);

        pickSetup = new PickSetup()
                .setTitle("Selecione")
                .setCancelText("Cancelar")
                .setCameraButtonText("Câmera")
                .setGalleryButtonText("Galeria");

        // Built once per view. A picked image has its longer side scaled to 640 px, is compressed
        // and is uploaded.
        pickImageDialog = PickImageDialog.build(pickSetup)
                .setOnPickResult(new IPickResult() {
                    @Override
                    public void onPickResult(PickResult pickResult) {
                        // A pick that yields no bitmap leaves the current photo and the server
                        // untouched.
                        if (pickResult.getBitmap() == null) {
                            return;
                        }
                        Bitmap bitmap = getResizedBitmap(pickResult.getBitmap(), 640);
                        compressImage(bitmap);
                    }
                })
                .setOnPickCancel(new IPickCancel() {
                    @Override
                    public void onCancelClick() {
                        pickImageDialog.dismiss();
                    }
                });

        // The stored photo is loaded only here, once per created view; onResume refreshes the text
        // fields but not the image.
        JSONObject currentUser = NordaRexPayment.getPersistedUser();

        try {

            if (currentUser.has("photoData")) {

                // Expects single-line Base64, which is the form compressImage produces with
                // NO_WRAP.
                byte[] b = Base64.decode(currentUser.getString("photoData"), Base64.NO_WRAP);

                Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);

                ivProfilePhoto.setImageBitmap(bmp);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Scales so the longer side equals newDimension and keeps the aspect ratio; smaller images are
     * scaled up too. For example, 1280x960 gives a ratio of 1.333, so the result is 640 wide and
     * (int)(640 / 1.333) = 480 high, while 960x1280 gives 480x640.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newDimension) {

        float ratio = (float) bm.getWidth() / (float) bm.getHeight();

        int newHeight = 0;
        int newWidth = 0;
        // Only landscape images take this branch; a square image has a ratio of exactly 1.0 and
        // goes to the else branch, which yields newDimension on both sides.
        if (ratio > 1.0f) {

            newHeight = (int) (newDimension / ratio);
            newWidth = newDimension;

        } else {

            newHeight = newDimension;
            newWidth = (int) (newDimension * ratio);

        }

        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Encodes the bitmap as JPEG at quality 75, then as Base64 without line breaks. The bitmap is
     * passed along so the preview changes only after the server accepts the upload.
     */
    private void compressImage(Bitmap bitmap) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);


        byte[] byteArray = byteArrayOutputStream.toByteArray();

        String photoDataBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);

        setAccountPhoto(photoDataBase64, bitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exported hosts manage their own action bar. The casts assume the host is an
        // AppCompatActivity.
        if (!isFragmentExported && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Dados Pessoais");
        }

        NordaRex_UserPersistence userJson = NordaRex_UserPersistence.getInstance();
        String userPhone = String.valueOf(userJson.getUserPhone());

        // Needs a run of at least 10 digits; otherwise the text is shown unchanged. For example,
        // "5511987654321" splits into 55, 11, 98765 and 4321 and becomes "+55 (11) 98765 - 4321".
        userPhone = userPhone.replaceFirst("(\\d{2})(\\d{2})(\\d{5})(\\d+)", "+$1 ($2) $3 - $4");

        tvUserPhone.setText(userPhone);
        tvUserEmail.setText(userJson.getUserEmail());

        // The fields below are first filled from persisted data. The update callback in
        // updateDataFromUser can later overwrite them with the server's values.
        JSONObject currentUser = NordaRexPayment.getPersistedUser();

        this.updateDataFromUser();

        try {

            if (currentUser.has("fullName")) {
                tvUserName.setText(currentUser.getString("fullName"));

                // The greeting uses the first space-separated word, so "Maria Silva" becomes "Olá,
                // Maria". With no fullName, the top name is left as it is in the layout.
                tvTopName.setText("Olá, " + currentUser.getString("fullName").split(" ")[0]);

            } else {

                // A row whose key is missing is hidden. Nothing in this class sets a row back to
                // VISIBLE, so it stays hidden even if the later update fills its text.
                rlName.setVisibility(View.GONE);

            }

            String cpf;

            // An empty cpf string hides the row just as a missing key does. Values shorter than 11
            // characters are shown unformatted.
            if (currentUser.has("cpf") && !currentUser.getString("cpf").isEmpty()) {

                cpf = currentUser.getString("cpf");

                // 11 characters are laid out as a CPF, so "12345678901" becomes
                // "123.456.789-01". Longer values are laid out as a CNPJ, so "12345678000195"
                // becomes "12.345.678/0001-95". Both layouts expect unformatted digits.
                if (cpf.length() == 11) {
                    cpf = String.format("%s.%s.%s-%s", cpf.substring(0, 3),
                            cpf.substring(3, 6), cpf.substring(6, 9), cpf.substring(9, 11));
                } else if (cpf.length() > 11) {
                    cpf = String.format("%s.%s.%s/%s-%s", cpf.substring(0, 2),
                            cpf.substring(2, 5), cpf.substring(5, 8), cpf.substring(8, 12), cpf.substring(12));
                }


                tvUserCpf.setText(cpf);

            } else {

                rlCpf.setVisibility(View.GONE);

            }

            if (currentUser.has("birthdate")) {


                // Expects yyyy-MM-dd, so "1990-05-17" is shown as "17/05/1990".
                String[] date = currentUser.getString("birthdate").split("-");

                String bitrday = date[2] + "/" + date[1] + "/" + date[0];
                tvUserBirthdate.setText(bitrday);


            } else {

                rlBirthdate.setVisibility(View.GONE);

            }

            if (currentUser.has("employer")) {

                tvUserEmployer.setText(currentUser.getString("employer"));

            } else {

                rlEmployer.setVisibility(View.GONE);

            }

            if (currentUser.has("jobPosition")) {

                tvUserJobPosition.setText(currentUser.getString("jobPosition"));

            } else {

                rlJobPosition.setVisibility(View.GONE);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Any exception here, such as a null action bar, is printed and ignored.
        if (!isFragmentExported) {
            try {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * title is the label shown on the edit screen, and key is the persisted-user field it edits. A
     * refresh callback is built only for exported use; otherwise null is passed.
     */
    public void changeAccountData(String title, String key) {
        Fragment changeAccountfragment;
        NordaRex_DataChangeCallback callback = null;
        if (isFragmentExported) {
            callback = new NordaRex_DataChangeCallback() {
                @Override
                public void onDataChange() {
                    updateDataFromUser();
                }
            };
        }
        changeAccountfragment = NordaRex_ChangeUserDataFragment.newInstance(title, key, callback, isFragmentExported);
        addFragmentOnTop(changeAccountfragment, null);
    }

    /**
     * Uses add rather than replace, so this fragment stays underneath the new one. The new
     * fragment covers the activity's whole content area, and pressing back pops it off the back
     * stack.
     */
    public void addFragmentOnTop(Fragment f, String mBackstate) {
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, f)
                .addToBackStack(mBackstate)
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Phone, e-mail and name log an analytics event before opening the editor, but only when
        // NordaRex_Lib4all has analytics configured.
        view.findViewById(R.id.rl_mydata_phonenumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(getContext());
                    mFirebaseAnalytics.logEvent("edicao_telefone_usuario", null);
                }

                changeAccountData("Telefone", "phoneNumber");
            }
        });

        view.findViewById(R.id.rl_mydata_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(getContext());
                    mFirebaseAnalytics.logEvent("edicao_email_usuario", null);
                }
                changeAccountData("E-mail", "emailAddress");
            }
        });

        view.findViewById(R.id.rl_mydata_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(getContext());
                    mFirebaseAnalytics.logEvent("edicao_nome_usuario", null);
                }
                changeAccountData("Nome", "fullName");
            }
        });

        // CPF and birthdate get no click listeners, so they are read-only here. INVISIBLE hides
        // their edit labels while keeping the layout space, unlike GONE.
        view.findViewById(R.id.textview_datafrag_editCpf).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.textview_datafrag_editBirthdate).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.rl_mydata_employer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccountData("Empregador", "employer");
            }
        });

        view.findViewById(R.id.rl_mydata_jobPosition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccountData("Cargo", "jobPosition");
            }
        });

        view.findViewById(R.id.rl_profile_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageDialog.show(getActivity());
            }
        });

        // getView() is non-null here because onCreateView has already returned the view.
        NordaRex_SystemUtils.overrideFonts(getContext(), getView());

    }

    /**
     * Sets up one form field and registers this fragment as its edit listener. A mask is applied
     * only when one is given, and hint is a string resource id.
     */
    private void formatDataForm(NordaRex_DataForm_InputField formCpf, TextWatcher mask, int drawable, int hint, String type, boolean b) {
        if (mask != null)
            formCpf.setFormFieldMask(mask);
        formCpf.setFormIconDrawable(getFormatedIcon(drawable));
        formCpf.setFormFieldHint(getResources().getString(hint));
        formCpf.setFormFieldType(type);
        formCpf.setListener(this);
        formCpf.setAlphaNumeric(b);
    }

    private Drawable getFormatedIcon(int idResource) {
        // mutate() gives this drawable its own state, so the tint and alpha do not spread to other
        // uses of the same resource. An alpha of 200 out of 255 makes the icon slightly
        // translucent.
        Drawable icon = getResources().getDrawable(idResource).mutate();
        icon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        icon.setAlpha(200);
        return icon;
    }

    @Override
    public void onEditedField(String key, String value, boolean validField) {
    }

    /**
     * Phone and e-mail are always requested. Every other field is requested only if the persisted
     * user already has it, which matches the rows that onResume leaves visible.
     */
    private void updateDataFromUser() {
        final NordaRex_UserPersistence persistence = NordaRex_UserPersistence.getInstance();

        JSONObject currentUser = NordaRexPayment.getPersistedUser();

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("phoneNumber");
        arrayList.add("emailAddress");
        if (currentUser.has("birthdate")) {
            arrayList.add("birthdate");
        }
        if (currentUser.has("cpf")) {
            arrayList.add("cpf");
        }
        if (currentUser.has("fullName")) {
            arrayList.add("fullName");
        }
        if (currentUser.has("employer")) {
            arrayList.add("employer");
        }
        if (currentUser.has("jobPosition")) {
            arrayList.add("jobPosition");
        }

        String[] requiredFields = arrayList.toArray(new String[arrayList.size()]);
        NordaRex_UserManager.getInstance().updateUserWithAction(requiredFields, new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                Log.d("retorno de atualizacao", jsonObject.toString());
                // Once the fragment's view is gone, the result is dropped entirely, persistence
                // writes included.
                if (getView() == null) {
                    return;
                }
                if (jsonObject.has("phoneNumber")) {
                    String userPhone;
                    persistence.setUserPhone(jsonObject.get("phoneNumber").getAsString());
                    userPhone = String.valueOf(persistence.getUserPhone());
                    // Uses the same phone layout as onResume.
                    userPhone = userPhone.replaceFirst("(\\d{2})(\\d{2})(\\d{5})(\\d+)", "+$1 ($2) $3 - $4");
                    tvUserPhone.setText(userPhone);
                }
                if (jsonObject.has("emailAddress")) {
                    persistence.setUserEmail(jsonObject.get("emailAddress").getAsString());
                    tvUserEmail.setText(persistence.getUserEmail());
                }
                if (jsonObject.has("fullName")) {
                    persistence.setFullName(jsonObject.get("fullName").getAsString());
                    tvUserName.setText(jsonObject.get("fullName").getAsString());
                }
                if (jsonObject.has("cpf")) {
                    persistence.setCPF(jsonObject.get("cpf").getAsString());

                    // Uses the same CPF and CNPJ layout as onResume.
                    String cpf = jsonObject.get("cpf").getAsString();

                    if (cpf.length() == 11) {
                        cpf = String.format("%s.%s.%s-%s", cpf.substring(0, 3),
                                cpf.substring(3, 6), cpf.substring(6, 9), cpf.substring(9, 11));
                    } else if (cpf.length() > 11) {
                        cpf = String.format("%s.%s.%s/%s-%s", cpf.substring(0, 2),
                                cpf.substring(2, 5), cpf.substring(5, 8), cpf.substring(8, 12), cpf.substring(12));
                    }


                    tvUserCpf.setText(cpf);
                }
                // Persists the raw yyyy-MM-dd value but displays it as dd/MM/yyyy.
                if (jsonObject.has("birthdate") && !jsonObject.get("birthdate").isJsonNull()) {
                    String[] date = jsonObject.get("birthdate").getAsString().split("-");
                    String birthday = date[2] + "/" + date[1] + "/" + date[0];
                    persistence.setBirthdate(jsonObject.get("birthdate").getAsString());
                    tvUserBirthdate.setText(birthday);
                }
                if (jsonObject.has("employer")) {
                    persistence.setEmployer(jsonObject.get("employer").getAsString());
                    tvUserEmployer.setText(jsonObject.get("employer").getAsString());
                }
                if (jsonObject.has("jobPosition")) {
                    persistence.setJobPosition(jsonObject.get("jobPosition").getAsString());
                    tvUserJobPosition.setText(jsonObject.get("jobPosition").getAsString());
                }

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // For HTTP errors the server's error body is logged. Reading that body can itself
                // throw an IOException, which is only printed.
                if (throwable instanceof HttpException) {
                    try {
                        Log.d("mydataFragment", "erro ao fazer chamada de webcall " + ((HttpException) throwable).response().errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("mydataFragment", String.valueOf(throwable.getLocalizedMessage()));
                }
                throwable.printStackTrace();
            }
        });
    }


    /**
     * Gives a stacked list of fields one joined rounded shape: a single view is fully rounded, the
     * first is rounded on top, the last on the bottom and any in between are square. For example,
     * three views get top, squared and bottom. An empty list throws on get(0), and the catch turns
     * that into doing nothing.
     */
    public void setFieldListBackground(ArrayList<View> listField) {
        try {
            if (listField.size() == 1) {
                listField.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
            } else {
                listField.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop));
            }
            for (int idx = 1; idx < listField.size(); idx++) {
                if ((idx + 1) == listField.size())
                    listField.get(idx).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom));
                else
                    listField.get(idx).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Takes dd/MM/yyyy and rebuilds it as yyyy-MM-dd for the parser, so "17/05/1990" becomes
     * "1990-05-17". Returns false for a future date or for any exception, such as a missing part
     * or a parse failure. Today's date counts as valid.
     */
    public boolean isValidBirthdate(String birthday) {
        try {
            String[] date = birthday.split("/");
            String birthdayClean = date[2] + "-" + date[1] + "-" + date[0];
            Date now = new Date();
            Date mBirthday = NordaRex_DateUtils.getStringAsDate(birthdayClean);
            if (now.getTime() < mBirthday.getTime())
                return false;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Strips every non-digit first, so "123.456.789-01" is checked as "12345678901". The value is
     * valid if it passes either the CPF or the CNPJ check. A null input throws and yields false.
     */
    public boolean isValidCpfCnpj(String value) {
        try {
            String onlyNumbers = value.replaceAll("[^\\d]", "");
            if (NordaRex_CpfCnpjUtil.isValidCPF(onlyNumbers) ||
                    NordaRex_CpfCnpjUtil.isValidCNPJ(onlyNumbers)) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }


    }

    public boolean isValidFullName(String value) {
        try {
            // Accepts one or more letters from any script plus space, dot, apostrophe and hyphen.
            // So "Ana-Maria O'Neil" passes, while digits or an empty string fail.
            return Pattern.matches("^[\\p{L} .'-]+$", value);
        } catch (Exception ex) {
            return false;
        }
    }

    private void showAlertDialog(String title, String message) {

        new AlertDialog.Builder(this.getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }


    /**
     * The network call runs on the io scheduler, and its results arrive on the main thread so the
     * callbacks can touch views. The loading animation stops on both error and success.
     */
    public void setAccountPhoto(String photoData, final Bitmap b) {

        loading.start();


        JsonObject jsonRequest = new JsonObject();
        jsonRequest.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        // Removes any line breaks so the field is single-line Base64 even if a caller passes
        // wrapped output.
        jsonRequest.addProperty("photoData", photoData.replaceAll("\n", ""));

        JsonObject locationObject = NordaRex_SystemUtils.getLocation();
        if (locationObject != null) {
            // Geolocation is added only when a location is available.
            jsonRequest.add("geolocation", locationObject);
        }

        NordaRex_PrepaidAccountService.getAccountRetrofit(NordaRexPayment.getUserSessionToken())
                .setAccountPhoto(jsonRequest).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {

                    // Shadows the fragment's field of the same name inside this subscriber.
                    public FireBaseAnalytics firebaseAnalytics;

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loading.stop();
                        NordaRex_SystemUtils.showThrowableMessage(e, getActivity());
                    }

                    @Override
                    public void onNext(JsonObject object) {
                        // Shows the resized bitmap that was kept in memory, not an image decoded
                        // back from the uploaded JPEG.
                        ivProfilePhoto.setImageBitmap(b);

                        if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                            FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                            firebaseAnalytics.setContext(getContext());
                            mFirebaseAnalytics.logEvent("inserir_foto_perfil", null);
                        }

                        NordaRex_UserPersistence userPersistence = NordaRex_UserPersistence.getInstance();

                        userPersistence.setProfilePhoto(photoData.replaceAll("\n", ""));

                        loading.stop();

                    }
                });
    }
}
