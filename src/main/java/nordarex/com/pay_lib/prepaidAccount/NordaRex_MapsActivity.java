package nordarex.com.pay_lib.prepaidAccount;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Where to deposit cash: the Saque e Pague cash machines named on the deposit screen, shown by the
 * device's maps app around the last known location. Without a maps app the screen says there is
 * no place to show.
 */
public class NordaRex_MapsActivity extends AppCompatActivity {

    private static final String CASH_MACHINES = "Saque e Pague";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_maps);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setTitle("Onde depositar");

        // geo:0,0 lets the maps app centre the search on its own location.
        JsonObject location = NordaRex_SystemUtils.getLocation();
        String center = location == null ? "0,0" : location.get("latitude").getAsString() + "," + location.get("longitude").getAsString();
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + center + "?q=" + Uri.encode(CASH_MACHINES)));
        if (map.resolveActivity(getPackageManager()) != null) {
            startActivity(map);
            finish();
            return;
        }

        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());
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
