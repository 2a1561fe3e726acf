/*
 * Provides a settings screen where two radio groups pick the interface language and the price
 * rounding mode, and two buttons open a numeric keypad dialog for the minimum fee and the daily
 * limit percentage. Setup runs in onActivityCreated: it binds the views, builds the two DAOs,
 * attaches the listeners and then loads the stored values into the widgets. Radio changes are
 * written to shared AdHelper fields and saved through sysDataDao right away. Keypad edits are
 * saved only when the dialog's OK button copies the typed number into the target button and
 * saveButtonValues reads both buttons back.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AppStrings;
import app.ads.NavigationHelper;
import app.ads.PriceUtil;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * This is the settings screen for language, rounding mode, minimum fee and daily price limit.
 * Changes are persisted through sysDataDao as they are made.
 */
public class SystemFragment extends androidx.fragment.app.Fragment implements Validatable{
    /**
     * Used only at setup, to load the daily limit discount list.
     */
    private SysLovDao sysLovDao;
    /**
     * Set in onAttach and cleared in onDetach; the language listener calls it to tell the hosting
     * activity that the language changed.
     */
    private OnFragmentInteractionListener listener;
	/**
	 * Created in onActivityCreated before any listener is attached, so every save and restore on
	 * this screen can use it.
	 */
	private SysDataDao sysDataDao;
    /**
     * Set once at setup and used by the language and rounding listeners to log each choice.
     */
    private FirebaseAnalytics analytics;

	/**
	 * These fields hold the state of the one number dialog open at a time. targetButton and
	 * dialogTitle must be set before showNumberDialog runs.
	 */
	static boolean replaceOnNextInput;
	/**
	 * Static, so it keeps the last title between dialogs until an edit method overwrites it.
	 */
	static String dialogTitle = "";
	Button targetButton;
	/**
	 * Holds the last confirmed number, with an empty entry already turned into "0".
	 */
	static String inputValue = "";
	/**
	 * This class never assigns it, so here it keeps its default false and appendDigit shows digits
	 * without parsing them.
	 */
	static boolean nonNegativeOnly;

    private TextView titleView;
    private TextView langLabel;
    private RadioGroup langGroup;
    private RadioButton zhtButton;
    private RadioButton zhcButton;
    private RadioGroup roundGroup;
    private RadioButton roundUpButton;
    private RadioButton roundHalfUpButton;
    private Button minimalFeeButton;
    private Button upDownLimitButton;

    /**
     * Fragments need a public constructor with no arguments so the framework can recreate them.
     */
    public SystemFragment() {
        new ArrayList<String>();
    }

	/**
	 * The entry starts as the button's current text with any "%" removed. replaceOnNextInput is
	 * set true before the dialog is shown, so the first digit replaces that value instead of
	 * extending it. Example: a limit button showing "7%" opens with "7"; tapping 1 then 0 gives
	 * "10", not "710".
	 */
	private void showNumberDialog(){

		//建立對話盒建構器
		androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

		LayoutInflater layoutInflater = getLayoutInflater();
		View rootView;

		//標題內容設定
		dialogBuilder.setTitle(dialogTitle);

		// A null parent is passed because the dialog, not a view group, hosts this layout.
		rootView = layoutInflater.inflate(
				R.layout.dialog_number, null);
		dialogBuilder.setView(rootView);

		final Button btnClear = (Button) rootView.findViewById(R.id.btnClear);
		final Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
		final Button btnNo0 = (Button) rootView.findViewById(R.id.btnNo0);
		final Button btnNo1 = (Button) rootView.findViewById(R.id.btnNo1);
		final Button btnNo2 = (Button) rootView.findViewById(R.id.btnNo2);
		final Button btnNo3 = (Button) rootView.findViewById(R.id.btnNo3);
		final Button btnNo4 = (Button) rootView.findViewById(R.id.btnNo4);
		final Button btnNo5 = (Button) rootView.findViewById(R.id.btnNo5);
		final Button btnNo6 = (Button) rootView.findViewById(R.id.btnNo6);
		final Button btnNo7 = (Button) rootView.findViewById(R.id.btnNo7);
		final Button btnNo8 = (Button) rootView.findViewById(R.id.btnNo8);
		final Button btnNo9 = (Button) rootView.findViewById(R.id.btnNo9);

		final TextView resultView = (TextView) rootView.findViewById(R.id.resultTextView);

		String currentNumber = targetButton.getText().toString().replace("%", "");
		resultView.setText(currentNumber);

		btnClear.setText(AppStrings.clearLabel);
		btnBack.setText(AppStrings.backLabel);

		//clear
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A single space stands for an empty entry; back and OK trim it, so they read it
				// as empty.
				resultView.setText(" ");
			}
		});
		//back
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimming first makes the space left by clear count as length 0, so back then
				// does nothing; removing the only digit of "5" leaves " ".
				String currentNumber = resultView.getText().toString().trim();
				int length = currentNumber.length();
				String shortenNumber;
				if (length >= 1) {
					shortenNumber = currentNumber.substring(0, length - 1);
					if (shortenNumber.equals("")) {
						shortenNumber = " ";
					}
					resultView.setText(shortenNumber);
					// The next digit is added to what is left.
					replaceOnNextInput = false;
				}
			}
		});

		// One listener serves all ten digit buttons; appendDigit reads the digit from the tapped
		// button's own text.
		View.OnClickListener numBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appendDigit(view, resultView);
			}
		};

		btnNo0.setOnClickListener(numBtnListener);
		btnNo1.setOnClickListener(numBtnListener);
		btnNo2.setOnClickListener(numBtnListener);
		btnNo3.setOnClickListener(numBtnListener);
		btnNo4.setOnClickListener(numBtnListener);
		btnNo5.setOnClickListener(numBtnListener);
		btnNo6.setOnClickListener(numBtnListener);
		btnNo7.setOnClickListener(numBtnListener);
		btnNo8.setOnClickListener(numBtnListener);
		btnNo9.setOnClickListener(numBtnListener);

		// Reset on every opening because the field is static and the previous dialog leaves it
		// false.
		replaceOnNextInput = true;
		//建立確定按鈕和事件監聽
		dialogBuilder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String currentNumber = resultView.getText().toString().trim();
				// An entry left blank by clear or back is saved as "0".
				if (currentNumber.equals("")) {
					currentNumber = "0";
				}
				inputValue = currentNumber;

				// Compares by reference: only the limit button gets the "%" back, matching the "%"
				// stripped when the dialog opened.
				if (targetButton == upDownLimitButton) {
					targetButton.setText(inputValue + "%");
				} else {
					targetButton.setText(inputValue);
				}
				// Saves both buttons, not just the edited one, each as its displayed text, so the
				// limit is stored with its "%" suffix.
				saveButtonValues();
			} //end of onClick
		});

		//建立取消按鈕和事件監聽
		dialogBuilder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
			// Pressing this button closes the dialog and leaves the button texts and storage
			// unchanged.
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});

		//顯示設定對話盒
		dialogBuilder.show();

	}

	/**
	 * The OK handler reads targetButton when pressed, so the button stored here is the one that
	 * receives the typed value.
	 */
	private void editMinimalFee(){
		targetButton = minimalFeeButton;
		dialogTitle = "券商最低手續費(元)";
		showNumberDialog();
	}

	/**
	 * Its identity is what makes the OK handler add "%" to the confirmed value.
	 */
	private void editUpDownLimit(){
		targetButton = upDownLimitButton;
		dialogTitle = "股票漲跌停限制(%)";
		showNumberDialog();
	}

	/**
	 * Reads both values back from the button texts, so the buttons act as the in-memory copy of
	 * these two settings.
	 */
	private void saveButtonValues(){
		PriceUtil.updateSetting(sysDataDao,PriceUtil.minimalFeeKey,minimalFeeButton.getText().toString());
		PriceUtil.updateSetting(sysDataDao,PriceUtil.dailyLimitPercentKey,upDownLimitButton.getText().toString());
	}

    private void navigateToMain() {
        NavigationHelper.showFragment(getActivity(),  "MainFragment", "replace");
    }

	/**
	 * Returns true when AdHelper reports a network; otherwise it shows a short network error toast
	 * and returns false. Setup ignores the result.
	 */
	public boolean checkConnectivity() {
		if (AdHelper.isNetworkAvailable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
			return true;
		}
		Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Fills both buttons from the stored settings, with the PriceUtil defaults as fallback. Any
	 * exception is swallowed, and the buttons keep whatever text they had.
	 */
	public void restoreSettings() {
        try {
            PriceUtil.setSettingText(sysDataDao, minimalFeeButton, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee);
            PriceUtil.setSettingText(sysDataDao, upDownLimitButton, PriceUtil.dailyLimitPercentKey, PriceUtil.defaultRatePercent);
        } catch (Exception e) {

        }
    }

	/**
	 * Delegates to checkConnectivity and discards its result.
	 */
	public void refreshConnectivity() {
        checkConnectivity();
	}

	/**
	 * Also run after each language change, so the title and the language label follow the current
	 * AppStrings values. Failures are printed, not thrown.
	 */
	public void updateLabels() {
        try {
            titleView.setText(AppStrings.systemSettingsTitle);
            langLabel.setText(AppStrings.languageLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Stores the saved mode in AdHelper.roundingMode, with half up as the default, and checks the
     * matching radio button. Any value other than ROUND_UP is shown as half up.
     */
    public void restoreRoundingMode() {
        try {
            AdHelper.roundingMode = PriceUtil.getSettingValue(sysDataDao, PriceUtil.roundMethodKey, PriceUtil.roundHalfUpMode);
            switch (AdHelper.roundingMode) {
                case "ROUND_HALF_UP":
                default:
                    // Unchecking first turns the next setChecked(true) into a real state change
                    // even when the button is already checked.
                    roundHalfUpButton.setChecked(false);
                    roundHalfUpButton.setChecked(true);
                    break;
                case "ROUND_UP":
                    roundUpButton.setChecked(true);
                    roundHalfUpButton.setChecked(false);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * The language listener calls this with null as a bare signal; no Uri is passed.
		 */
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed so that onCreateOptionsMenu runs and the home item reaches onOptionsItemSelected.
		setHasOptionsMenu(true);
        AdHelper.statusText = "SystemFragment";

        // Logs one "SystemFragment" event each time setup runs.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("SystemFragment", bundle);

        sysDataDao = new SysDataDao(getActivity());
        sysLovDao = new SysLovDao(getActivity());

        // getView() is usable here because onCreateView has already returned the inflated layout.
        titleView=(getView().findViewById(R.id.textViewTitle));
        langLabel=(getView().findViewById(R.id.textViewLang));


        langGroup=(getView().findViewById(R.id.radioGroupLang));
        zhtButton = getView().findViewById(R.id.radioButton_ZHT);
        zhcButton = getView().findViewById(R.id.radioButton_ZHC);
        roundGroup=(getView().findViewById(R.id.radioGroupRound));
        roundUpButton = getView().findViewById(R.id.radioButton_UP);
        roundHalfUpButton = getView().findViewById(R.id.radioButton_HALF_UP);
         minimalFeeButton=(getView().findViewById(R.id.btnMinimalFee));
        upDownLimitButton=(getView().findViewById(R.id.btnUpDownLimit));

        minimalFeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMinimalFee();
            }
        });

        upDownLimitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editUpDownLimit();
            }
        });

        // Puts the current language's text on the labels before any user change.
        updateLabels();


        // 語系
        switch (AdHelper.lang.toUpperCase()) {
            case "ZHT":
                zhtButton.setChecked(true);
                break;
            case "ZHC":
                zhcButton.setChecked(true);
                break;
        }
        // 處理語系
        langGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id leaves lang as it was, but it is still logged, saved and passed
                // on.
                switch (checkedId) {
                    case R.id.radioButton_ZHT:
                        AdHelper.lang = "ZHT";
                        break;
                    case R.id.radioButton_ZHC:
                        AdHelper.lang = "ZHC";
                        break;
                }
                analytics.logEvent("LANG_" + AdHelper.lang, null);
                AdHelper.saveLanguage(sysDataDao);
                updateLabels();
                // Set by onAttach, which throws unless the host implements the interface, so it is
                // present while the fragment is attached.
                listener.onFragmentInteraction(null);
            }
        });

        // 處理進位
        roundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButton_UP:
                        AdHelper.roundingMode = "ROUND_UP";
                        break;
                    case R.id.radioButton_HALF_UP:
                        AdHelper.roundingMode = "ROUND_HALF_UP";
                        break;
                }
                // Saves the mode under roundMethodKey; restoreRoundingMode reads it back from the
                // same key.
                PriceUtil.updateSetting(sysDataDao, PriceUtil.roundMethodKey, AdHelper.roundingMode);
                analytics.logEvent("ROUND_" + AdHelper.roundingMode, null);
            }
        });

		// 處理顯示
		restoreRoundingMode();

        checkConnectivity();
        refreshConnectivity();

        // The discount list is loaded before restoreSettings fills the fee and limit buttons.
        PriceUtil.loadUpdownDiscounts(sysLovDao);
        restoreSettings();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails at attach time rather than later, when the language listener would call listener.
		if (context instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public boolean isValid() {
        // Always succeeds, and navigates to the main fragment as a side effect.
        NavigationHelper.showFragment(getActivity(),  "MainFragment", "replace");
        return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			getArguments().getString("param1");
			getArguments().getString("param2");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		return inflater.inflate(R.layout.fragment_system, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the activity it left.
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement

		if (id == R.id.home) {
			navigateToMain();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * If replaceOnNextInput is true, the tapped digit replaces the entry; otherwise it is added to
	 * the trimmed current text. The flag is then cleared so later digits append. Example: entry
	 * "12", flag false, tap 3 gives "123". With nonNegativeOnly set, the combined text is parsed
	 * as an int. A number too large for int throws, which is caught and printed, and the entry
	 * stays as it was.
	 */
	public void appendDigit(View view,TextView resultView){
		// A view whose own id is passed to its findViewById returns itself, so this is the tapped
		// button.
		Button digiBtn = (Button)view.findViewById(view.getId());
		String currentNumber = resultView.getText().toString().trim();
		String btnChar = digiBtn.getText().toString().trim();

		if (!replaceOnNextInput) {
			btnChar = currentNumber + btnChar;
		}
		if (nonNegativeOnly) {
			try {
				if (Integer.valueOf(btnChar) >= 0){
					resultView.setText(btnChar);
				} else {
					Toast.makeText(getActivity(),AppStrings.invalidNumberMsg,Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		} else {
			resultView.setText(btnChar);
		}
		replaceOnNextInput = false;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onStop() {
        super.onStop();
    }

}
