/*
 * Holds the data-bound state of the bio screen: a user name, a bio limited to 140 characters, and
 * a helper line. A property callback on userBio keeps the helper text and the length limit in step
 * with each change. onClick checks that a user name is present, adds an "@" prefix, and hands the
 * click to the fragment, which also acts as the click listener. On failure it turns the name
 * field's background red.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.databinding.Observable;
import android.databinding.ObservableField;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_BioFragment;

public class NordaRex_BioFragmentViewModel
{
	public ObservableField<String> userName = new ObservableField<>("");
	
	public ObservableField<String> userBio = new ObservableField<>("");
	
	public ObservableField<String> helperCharacter = new ObservableField<>("");
	
	public static final String CLICK_NEXT = "onClickNext";
	private int maxCaracters = 140;
	
	private String caractersHelperMax = "Escreva até %d caracteres.";
	private String caractersHelperCount = "digitados %d de %d.";
	
	@SuppressWarnings("FieldCanBeLocal")
	private View.OnClickListener onClickListener;
	private TextInputLayout alertView;
	private String textDefault = "";
	private AppCompatEditText etName;
	
	public NordaRex_BioFragmentViewModel(NordaRex_BioFragment view)
	{
		// The fragment is stored as the listener, so it must implement View.OnClickListener.
		onClickListener = view;
		
		alertView = view.getUserNameView();
		
		etName = view.getUserNameEditText();
		
		// With 140, the helper reads "Escreva até 140 caracteres.".
		textDefault = String.format(caractersHelperMax, maxCaracters);
		
		helperCharacter.set(textDefault);
		
		userBio.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(Observable observable, int i)
			{
				if (userBio.get().length() == 0)
				{
					helperCharacter.set(textDefault);
				} else
				{
					// Any non-empty bio resets the name field to its normal background, clearing
					// the red state set by onClick.
					alertView.setBackground(alertView.getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
					
					String text = String.format(caractersHelperCount, userBio.get().length(), maxCaracters);
					
					helperCharacter.set(text);
				}
				
				// The helper is set before truncating, so for 141 characters it briefly reads
				// "digitados 141 de 140.". The shorter value set here fires this callback again,
				// which updates it to 140 of 140.
				if (userBio.get().length() > maxCaracters)
				{
					userBio.set(userBio.get().substring(0, maxCaracters));
				}
			}
		});
	}
	
	public void onClick(View view)
	{
		if (checkConditions())
		{
			// The tag marks the view so the fragment's onClick can tell this is the next action.
			view.setTag(CLICK_NEXT);
			
			if (userName.get().length() != 0)
			{
				// For example, "ana" becomes "@ana", while "@ana" is left as it is.
				if (!userName.get().substring(0, 1).equalsIgnoreCase("@"))
				{
					userName.set("@".concat(userName.get()));
				}
			}
			
			onClickListener.onClick(view);
			
		} else
		{
			alertView.setBackground(view.getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_red));
		}
	}
	
	private boolean checkConditions()
	{
		// Only the user name is checked. An empty bio still passes.
		return userName != null && !userName.get().isEmpty();
	}
}
