/*
 * Builds its screen in code, with no layout resource: a vertical LinearLayout holding two
 * EditTexts, each watched by a mask from the library that rewrites the field's own text on every
 * change.
 */
package com.github.dalraro.masks.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.dalraro.masks.BrazilPhoneMask;
import com.github.dalraro.masks.MoneyMask;

import java.util.Locale;

/** The masks library's example: a phone field and a money field, formatted as they are typed. */
public class MasksExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText phone = new EditText(this);
        phone.setHint("Telefone");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // The mask is given the same field it listens to, since it must write the formatted text
        // back into it.
        phone.addTextChangedListener(new BrazilPhoneMask(phone));
        layout.addView(phone);

        EditText money = new EditText(this);
        money.setHint("Valor");
        money.setInputType(InputType.TYPE_CLASS_NUMBER);
        money.addTextChangedListener(new MoneyMask(money, new Locale("pt", "BR")));
        layout.addView(money);

        setContentView(layout);
    }
}
