/*
 * Shows an offline-payment QR code. onCreate reads the qrcode_ec, transaction id and amount extras
 * and joins them, through NordaRex_OfflineUtils, with the persisted session id, session token and
 * default card id. It then renders the resulting query string as a bitmap. generateQrCode is
 * static and paints light modules with the static color that onCreate copies from the layout
 * background, so onCreate has to run first for the code to match the screen.
 */
package nordarex.com.pay_lib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import nordarex.com.pay_lib.utils.NordaRex_OfflineUtils;

import java.util.Hashtable;

public class NordaRex_QrCodeActivity extends AppCompatActivity {

    private ImageView iv_qrcode;
    private String ec;
    private String transactionId;
    private String amount;
    /**
     * Static so the static generateQrCode can read it; it holds the background of the most recent
     * onCreate of any instance, and 0 until one has run.
     */
    private static int color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_qr_code);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pagamento offline");
        getSupportActionBar().setHomeButtonEnabled(true);

        Drawable arrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        arrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(arrow);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().show();

        RelativeLayout layout= (RelativeLayout)findViewById(R.id.nordarex_activity_qr_code);

        // The cast requires the layout background to be a plain color; this sits outside the try,
        // so another drawable type throws here instead of showing the toast.
        ColorDrawable colorDrawable = (ColorDrawable) layout.getBackground();
        color = colorDrawable.getColor();

        // All three extras must be present; if any one is missing, the else branch shows the same
        // toast and closes the screen.
        if (getIntent().hasExtra("qrcode_ec") && getIntent().hasExtra("qrcode_transactionId") && getIntent().hasExtra("qrcode_amount")){
            ec = getIntent().getStringExtra("qrcode_ec");
            transactionId = getIntent().getStringExtra("qrcode_transactionId");
            amount = getIntent().getStringExtra("qrcode_amount");

            iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);

            try {
                // Needs a persisted user with a sessionId, a session token and a default card; any
                // exception is logged, a toast is shown and the activity closes.
                NordaRex_OfflineUtils offlineUtils = NordaRex_OfflineUtils.create(NordaRexPayment.getPersistedUser().getString("sessionId"))
                        .putAmount(amount)
                        .putSessionToken(NordaRexPayment.getUserSessionToken())
                        .putCardID(NordaRexPayment.getDefaultCC().getCreditCardId())
                        .putTransactionID(transactionId);

                String queryStringParameters = offlineUtils.generateQueryString();

                Bitmap bitmap = generateQrCode(queryStringParameters);

                iv_qrcode.setImageBitmap(bitmap);


            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, "Não foi possível gerar o QRCODE", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {
            Toast.makeText(this, "Não foi possível gerar o QRCODE", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public static Bitmap generateQrCode(String data) throws WriterException{

        // Requested side in pixels; ZXing can return a larger matrix when the code plus its quiet
        // zone does not fit, so the bitmap is sized from matrix.getWidth().
        int size = 400;

        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
        // H is ZXing's highest error-correction level, trading data capacity for tolerance to
        // damaged modules.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(data, BarcodeFormat.QR_CODE, size, size, hintMap);

        int width = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);

        for (int x = 0; x < width; x++){
            for (int y = 0; y < width; y++){
                // Dark modules are black and every other pixel takes the layout's background
                // color; RGB_565 has no alpha, so all pixels are opaque.
                bmp.setPixel(x, y, matrix.get(x,y) ? Color.BLACK : color);
            }
        }

        return bmp;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
