/*
 * Robolectric tests for the mask text watchers. They append keys one at a time to a real EditText,
 * so each watcher reformats after every character, as during live typing.
 */
package com.github.dalraro.masks;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MasksTest {

    private static EditText field() {
        return new EditText(RuntimeEnvironment.getApplication());
    }

    /**
     * The no-break space is mapped to a plain space because pt-BR currency formatting can put one
     * after "R$".
     */
    private static String type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
        return field.getText().toString().replace('\u00a0', ' ');
    }

    @Test
    public void formatsPhoneDateAndMoneyAsTyped() {
        EditText phone = field();
        phone.addTextChangedListener(new BrazilPhoneMask(phone));
        // Ten digits give the landline layout with a four-digit prefix; the next case's eleven
        // give a five-digit one.
        assertEquals("(21) 3456-7890", type(phone, "2134567890"));

        EditText saoPaulo = field();
        saoPaulo.addTextChangedListener(new BrazilPhoneMask(saoPaulo));
        assertEquals("(11) 98765-4321", type(saoPaulo, "11987654321"));

        EditText date = field();
        date.addTextChangedListener(new InputMask(date, "##/##/####"));
        assertEquals("01/02/1990", type(date, "01021990"));

        EditText money = field();
        money.addTextChangedListener(new MoneyMask(money, new Locale("pt", "BR")));
        // Digits fill from the cents upward: "12345" reads as 123,45.
        assertEquals("R$ 123,45", type(money, "12345"));
        money.getText().clear();
        assertEquals("R$ 0,06", type(money, "6"));
    }

    @Test
    public void inputMaskDropsTrailingLiteralsOnDeleteAndDigitsPastTheMask() {
        EditText phone = field();
        phone.addTextChangedListener(new InputMask(phone, Masks.DEFAULT_BRAZIL_MASK));
        assertEquals("(21) 3", type(phone, "213"));
        // Deleting the "3" also takes away the now trailing ") " literal, leaving "(21".
        phone.getText().delete(5, 6);
        assertEquals("(21", phone.getText().toString());
        // The mask holds ten digits, and "(21" plus nine typed makes eleven, so the last "1" is
        // dropped.
        assertEquals("(21) 3456-7890", type(phone, "345678901"));
    }
}
