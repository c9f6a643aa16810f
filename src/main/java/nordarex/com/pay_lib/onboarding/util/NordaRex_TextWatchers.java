/*
 * Returns TextWatchers that mirror form input onto a preview card TextView, showing a default text
 * while the input is empty. The number watcher reports the card brand through a callback and keeps
 * the field masked in groups of four. The date watcher applies a "##/##" mask. Both masking
 * watchers write back into their own EditText and use an isUpdating flag so that the nested
 * afterTextChanged call only records the new state.
 */
package nordarex.com.pay_lib.onboarding.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.onboarding.interfaces.NordaRex_InputCardNumberCallback;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;

public class NordaRex_TextWatchers
{
	/*NordaRex_Gerador Cartões ===========================================================*/
	
	public static TextWatcher cardNameTextWatcher(final TextView textView, final String def)
	{
		// Uppercases the trimmed name and shows def when it is blank.
		return new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String str = s.toString().trim();
				if (str.length() == 0)
				{
					textView.setText(def);
				} else
				{
					textView.setText(str.toUpperCase());
				}
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
	}
	
	public static TextWatcher cardNumberTextWatcher(final TextView textView, final EditText et, final String def, final NordaRex_InputCardNumberCallback callback)
	{
		return new TextWatcher()
		{
			// The last unmasked value. It is compared with the next one to tell typing from
			// deleting.
			private String old = "";
			
			private boolean isUpdating;
			
			// Digit count from the previous change. After dropping below 6 and growing again, the
			// brand is looked up anew.
			private int lastLen;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String str = s.toString().trim();
				str = str.replaceAll(" ", "");
				
				// The brand is looked up once, when the digit count reaches 6 or more; further digits
				// do not repeat the lookup.
				if (str.length() >= 6 && lastLen < 6)
				{
					callback.onInputCardNumber(NordaRex_CreditCardManager.getCardBrandID(str.substring(0, 6)));
				}
				lastLen = str.length();
				
				if (str.length() < 6)
				{
					// Under 6 digits, brand 0 is reported on every change.
					callback.onInputCardNumber((byte) 0);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
				
				String finalStr;
				
				// et.setText below calls this method again. That nested call only stores the
				// result as old and clears the flag, which stops endless recursion.
				if (isUpdating)
				{
					this.old = str;
					isUpdating = false;
					return;
				}
				
				// The mask is reapplied only when digits were added. On deletion the text stays as
				// typed, so a trailing space can be removed. For example, "41111" becomes "4111
				// 1".
				if (str.length() > old.length())
				{
					String mask = "#### #### #### ####";
					finalStr = NordaRex_CpfCnpjUtil.setMask(str, mask);
				} else
				{
					finalStr = s.toString();
				}
				
				this.isUpdating = true;
				
				// 19 characters is 16 digits plus 3 group spaces.
				if (finalStr.length() > 19)
				{
					finalStr = finalStr.substring(0, 19);
				}
				et.setText(finalStr);
				// The rest of def after the typed prefix fills in the preview. With finalStr "4111
				// 1", def is shown from index 6 on.
				String s1 = def.substring(finalStr.length());
				textView.setText(finalStr + s1);
				int len = finalStr.length();
				// Places the cursor at the end, because setText would otherwise reset it.
				et.setSelection(len);
			}
		};
	}
	
	public static TextWatcher cardDateTextWatcher(final TextView textView, final EditText et, final String def)
	{
		return new TextWatcher()
		{
			private String old = "";
			
			private boolean isUpdating;
			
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
				String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
				
				String finalStr;
				
				// Same re-entrancy guard as the card number watcher, because et.setText fires this
				// method again.
				if (isUpdating)
				{
					this.old = str;
					isUpdating = false;
					return;
				}
				
				if (str.length() > old.length())
				{
					// For example, the digits "1225" become "12/25" once growth is detected.
					String mask = "##/##";
					finalStr = NordaRex_CpfCnpjUtil.setMask(str, mask);
				} else
				{
					finalStr = s.toString();
				}
				
				this.isUpdating = true;
				
				if (finalStr.length() > 19)
				{
					finalStr = finalStr.substring(0, 19);
				}
				et.setText(finalStr);
				et.setSelection(finalStr.length());
				// An empty field falls back to def in the preview.
				if (finalStr.length() == 0)
				{
					textView.setText(def);
				} else
				{
					textView.setText(finalStr);
				}
			}
		};
	}
	
	public static TextWatcher cardCvvTextWatcher(final TextView textView, final String def)
	{
		return new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Same mirroring as the name watcher, uppercasing the trimmed CVV.
				String str = s.toString().trim();
				if (str.length() == 0)
				{
					textView.setText(def);
				} else
				{
					textView.setText(str.toUpperCase());
				}
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
	}
}
