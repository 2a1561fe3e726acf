/*
 * Builds the About screen once the host activity exists: onActivityCreated looks up every view,
 * wires the click handlers, shows the cached text and then, if a connection exists, starts a
 * background fetch. The fetch runs contentLoader on its own thread and posts the text to
 * contentHandler. contentHandler stores the text in sysDataDao and calls updateAboutText, so the
 * view is redrawn from storage rather than from the message. The five code buttons share
 * onSecretButtonClick, which keeps its state in typedCode for as long as the fragment lives. The
 * host must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.NavigationHelper;
import app.ads.Setting;
import app.ads.SysDataDao;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.fragment.app.Fragment;

import java.util.Timer;

/**
 * About screen. It shows the version and about text, links to the rating and privacy screens, and
 * has five buttons that build a code string. Fetched content is cached in sysDataDao under
 * AppConfig.contentTag.
 */
public class AboutFragment extends Fragment implements Validatable {
    private TextView titleView;
    private TextView aboutView;
    private Button ratingButton;
    private Button privacyButton;
    private Button secretButton1;
    private Button secretButton2;
    private Button secretButton3;
    private Button secretButton4;
    private Button secretButton5;
    /**
     * Each accepted press appends the pressed button's label here, and it is cleared only when its
     * tail matches unlockCode.
     */
    private String typedCode = "";
    /**
     * Compared with the last three characters of typedCode; if buttons labelled 1, 3 and 1 are
     * pressed in that order, the tail is 131 and typedCode resets to empty.
     */
    private String unlockCode = "131";
    /**
     * Matched against the tail the same way, but only after the unlock check, so a press that just
     * reset typedCode leaves nothing here to match.
     */
    private String debugCode = "531";
    private TextView lastUpdateView;

    private FirebaseAnalytics analytics;
    /**
     * Created in onActivityCreated; updateAboutText and contentHandler both read it, so neither
     * may run before that point.
     */
    private SysDataDao sysDataDao;
    private OnFragmentInteractionListener listener;

    public AboutFragment() {
    }

    private void openPrivacy() {
        NavigationHelper.showFragment(getActivity(), "PrivacyFragment", "replace");
    }

    private void openRating() {
        // Opens AppConfig.storeUrl with ACTION_VIEW and lets the system pick the handling app;
        // startActivity throws if no installed app can handle the URI.
        Intent viewIntent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(AppConfig.storeUrl));
        startActivity(viewIntent);
    }

    private void openMain() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    /**
     * Reapplies the current AppStrings labels; the catch keeps a call made before the views are
     * looked up, while the fields are still null, from crashing.
     */
    public void refreshLabels() {
        try {
            titleView.setText(AppStrings.usageGuideLabel);
            ratingButton.setText(AppStrings.ratingLabel);
            privacyButton.setText(AppStrings.privacyLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets this fragment add R.menu.fragment to the options menu; item selection is handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        AdHelper.statusText = "AboutFragment";
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("AboutFragment", bundle);

        // Must come before updateAboutText and startContentLoad, because both paths read from it.
        sysDataDao = new SysDataDao(getActivity());

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        titleView = (TextView) getView().findViewById(R.id.textViewTitle);
        lastUpdateView = (TextView) getView().findViewById(R.id.textViewLastUpdateTime);
        aboutView = (TextView) getView().findViewById(R.id.textViewAbout);
        ratingButton = (Button) getView().findViewById(R.id.btnRating);
        privacyButton = (Button) getView().findViewById(R.id.btnPrivacy);
        secretButton1 = (Button) getView().findViewById(R.id.btn1);
        secretButton2 = (Button) getView().findViewById(R.id.btn2);
        secretButton3 = (Button) getView().findViewById(R.id.btn3);
        secretButton4 = (Button) getView().findViewById(R.id.btn4);
        secretButton5 = (Button) getView().findViewById(R.id.btn5);

        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRating();
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacy();
            }
        });

        // All five buttons share one handler, so which button was pressed is read from its label,
        // not from the listener.
        secretButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecretButtonClick(view);
            }
        });
        secretButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecretButtonClick(view);
            }
        });
        secretButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecretButtonClick(view);
            }
        });
        secretButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecretButtonClick(view);
            }
        });
        secretButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecretButtonClick(view);
            }
        });

        // Renders the stored or built-in text first, so the screen shows something before a fetch
        // finishes, or when there is no fetch.
        updateAboutText();
        lastUpdateView.setText("");
        refreshLabels();

        // The background load starts only when online.
        if (checkConnection())
            startContentLoad();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails while attaching, so a host that lacks the interface is caught at once rather than
        // at first use.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean isValid() {
        // Always navigates to the main fragment and reports true, so calling this check also
        // changes the screen.
        NavigationHelper.showFragment(this.getActivity(), "MainFragment", "replace");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item from the inflated menu returns to the main screen; any other item goes
            // to the superclass.
            case R.id.home:
                openMain();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSecretButtonClick(View vi) {
        // Presses made while offline are dropped before typedCode changes, and checkConnection
        // shows the network toast.
        if (!checkConnection()) return;

        int buttonId = vi.getId();
        // Looks the button up by id to read its label; the label text, not the id, is what gets
        // appended.
        Button btn = (Button) getView().findViewById(buttonId);
        String currentBtn = btn.getText().toString();
        typedCode += currentBtn;

        // check if unlock code is valid
        if (typedCode.length() >= unlockCode.length()) {
            // len is the index where the last unlockCode.length() characters begin; for example,
            // typedCode 45131 gives len 2 and timeCode 131.
            int len = typedCode.length() - unlockCode.length();
            String timeCode = typedCode.substring(len);
            if (timeCode.equals(unlockCode)) {
                typedCode = "";
            }
        }

        // check if debug code is valid
        if (typedCode.length() >= debugCode.length()) {
            // Same tail arithmetic as above; for example, typedCode 2531 gives len 1 and timeCode
            // 531.
            int len = typedCode.length() - debugCode.length();
            String timeCode = typedCode.substring(len);

            if (timeCode.equals(debugCode)) {
                // the debug code currently triggers nothing
            }
        }
        Log.d("AboutFragment", typedCode);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void startContentLoad() {
        // contentLoader runs on this new thread, and its result reaches sysDataDao through
        // contentHandler.
        new Thread(contentLoader).start();
    }

    public boolean checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // AdHelper decides connectivity from the ConnectivityManager; a false result also shows
        // the network error toast, so callers only need the boolean.
        boolean result = AdHelper.isNetworkAvailable(cm);
        if (!result) {
            Toast.makeText(this.getActivity(), AppStrings.networkErrorMsg,
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer's background thread when the fragment is destroyed.
        delayTimer.cancel();
    }

    public void updateAboutText() {
        String text = "";
        try {
            // Any exception while building the text leaves text empty, so aboutView is cleared
            // rather than showing a partial string.
            String currentVersion = AdHelper.getAppVersionNameFragment(this.getActivity());
            String content = AppStrings.aboutText;
            // A saved Setting under contentTag overrides AppStrings.aboutText, which is how
            // content fetched on an earlier visit is shown later.
            Setting setting = sysDataDao.findById(AppConfig.contentTag);
            if (setting != null)
                content = setting.getValue();

            // For example, app name X and version 1.2 give the first line X v1.2, then a blank
            // line, then the content.
            text = AppStrings.appName + " v" + currentVersion + "\n\n" + content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Turns web URLs in the text into links; the movement method set below is what lets taps
        // reach those links.
        aboutView.setAutoLinkMask(Linkify.WEB_URLS);
        aboutView.setText(text);
        aboutView.setLinksClickable(true);
        aboutView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public interface OnFragmentInteractionListener {
    }

    //load content in background
    Runnable contentLoader = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread started by startContentLoad; an empty result sends nothing, so
            // the stored text stays as it was.
            String content = AdHelper.translateText(AppConfig.storeUrl);
            if (content.equalsIgnoreCase(""))
                return;

            // The text goes to the handler in a Bundle under the key appContent, which
            // handleMessage reads back.
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("appContent", content);
            msg.setData(b);
            contentHandler.sendMessage(msg);
        }
    };

    Handler contentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String appContent = data.getString("appContent");
            // save aboutText
            Setting setting = sysDataDao.findById(AppConfig.contentTag);
            if (setting == null) {
                setting = new Setting();
                setting.setKey(AppConfig.contentTag);
            }
            setting.setValue(appContent);
            // The extra field records the date of this fetch, formatted with a dash separator.
            setting.setExtra(AdHelper.formatDate("-"));
            sysDataDao.save(setting);
            // Redraws from storage so the content just saved is shown at once.
            updateAboutText();
        }
    };

    /**
     * Writes the current date into lastUpdateView whenever it receives a message, whatever the
     * message holds.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            lastUpdateView.setText(AdHelper.formatDate("-"));
        }
    };
    Timer delayTimer = new Timer();

}
