/*
 * Reads the confirmation text from the intent that started the screen, encodes it as a QR bitmap
 * and shows it. The done button and the up arrow both close the screen. If encoding throws for any
 * reason, the user sees a toast and the screen closes at once.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Hashtable;

/**
 * Shows the payment confirmation given in the extra "qrcode_content" (the reply's
 * transactionConfirmation, as JSON text) as a QR code for the merchant to read.
 */
public class NordaRex_showQRCode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_show_qr_code);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setTitle("Confirmação de pagamento");

        findViewById(R.id.btn_qrcode_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String content = getIntent().getStringExtra("qrcode_content");
        try {
            ((ImageView) findViewById(R.id.iv_qrcode_confirmation)).setImageBitmap(generateQrCode(content));
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível gerar o QRCODE", Toast.LENGTH_SHORT).show();
            // finish inside onCreate tears the activity down before it is shown, but the font
            // override below still runs first.
            finish();
        }

        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());
    }

    /**
     * Medium error correction keeps the code readable with some modules damaged, and UTF-8 keeps
     * any non-ASCII characters of the JSON intact.
     */
    private Bitmap generateQrCode(String data) throws WriterException {
        int size = 400;

        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        // size is the requested width and height in pixels. The writer can return a larger matrix
        // when the code needs more modules, which is why the loop reads the matrix's own
        // dimensions.
        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hintMap);

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // RGB_565 has no alpha and takes two bytes per pixel, which is enough for black and white.
        // The matrix is copied one pixel at a time, with set modules black and the rest white.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
