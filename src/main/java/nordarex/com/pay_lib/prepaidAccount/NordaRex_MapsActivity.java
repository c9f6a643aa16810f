package nordarex.com.pay_lib.prepaidAccount;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;

/**
 * Where to deposit cash: a list of the places (an address each) given in EXTRA_PLACES. A
 * tap opens the address in the device's maps app, when there is one.
 */
public class NordaRex_MapsActivity extends AppCompatActivity {

    public static final String EXTRA_PLACES = "places";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_maps);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setTitle("Onde depositar");

        final ArrayList<String> places = getIntent().hasExtra(EXTRA_PLACES)
                ? getIntent().getStringArrayListExtra(EXTRA_PLACES) : new ArrayList<String>();

        ListView lvPlaces = (ListView) findViewById(R.id.lv_places);
        lvPlaces.setEmptyView(findViewById(R.id.tv_no_places));
        lvPlaces.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, places));
        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(places.get(position))));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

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
