/*
 * Shows a banner ad in this fragment's layout and reports ad events to AdHelper twice: once at
 * once and once more after a configured delay. onActivityCreated loads the show list and the delay
 * through one SysDataDao, wires the AdView listener, and requests an ad only when AdHelper allows
 * it. It then logs a creation event and checks the network. The delayed report goes through a
 * single Timer whose task posts a message to the handler, so only the newest delayed report can be
 * pending, and onDestroy cancels it.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.SysDataDao;
import androidx.fragment.app.Fragment;

public class AdFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * reportAdEvent replaces this with a fresh Timer on every call because a cancelled Timer
     * refuses new tasks. onDestroy cancels whichever instance is current.
     */
    Timer timer = new Timer();

    private SysDataDao sysDataDao;
    private FirebaseAnalytics analytics;

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * fragment. It receives the delayed reports and always passes true as the show flag, even when
     * the immediate report passed false, as onAdClosed does.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String eventType = msg.getData().getString("eventType");
            AdHelper.onAdEventFragment(getActivity(), true, eventType);
        }
    };

    private AdFragmentListener listener;

    public AdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same SysDataDao feeds both loaders and is kept in sysDataDao.
        AdHelper.loadAdShowList(sysDataDao = new SysDataDao(getActivity()));
        AdHelper.loadAdDelay(sysDataDao);
        AdHelper.isTestDevice(getActivity().getApplicationContext());

        AdView adView = getView().findViewById(R.id.adView);

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                boolean shouldShow = AdHelper.shouldShowAdFragment(AdFragment.this.getActivity());
                reportAdEvent(shouldShow, "onAdLoaded");
            }

            @Override
            public void onAdImpression() {
                // The event name carries the status text another fragment sets, e.g.
                // "AD_DailyLimitFragment". shownCount is a static counter on AdHelper.
                analytics.logEvent("AD_" + AdHelper.statusText, null);
                AdHelper.shownCount++;
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user has dismissed an ad.
                reportAdEvent(false, "onAdClosed");
            }
        });

        // The listener is attached before this check, so callbacks are in place before any request
        // goes out.
        if (AdHelper.canShowAdFragment(getActivity(), adView)) {
            adView.loadAd(adRequest);
        }
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("AdFragment", bundle);
        checkConnection();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host activity does not implement
        // AdFragmentListener.
        if (context instanceof AdFragmentListener) {
            listener = (AdFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_ad, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDetach() {
        super.onDetach();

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
        // Cancels any delayed report that has not yet started, so it does not reach the handler
        // after the fragment is destroyed.
        timer.cancel();
    }

    public boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // When AdHelper finds no network, this shows a short toast through runOnUiThread and
        // returns false.
        if (!AdHelper.isNetworkAvailable(cm)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports eventName at once with the given flag, then schedules a second report, always with
     * true, after AppConfig.adDelay milliseconds.
     */
    public void reportAdEvent(final boolean shouldShow, final String eventName) {
        AdHelper.onAdEventFragment(getActivity(), shouldShow, eventName);
        // The task runs on the Timer's own thread, so it only hands a message to the handler
        // instead of calling AdHelper itself.
        TimerTask repeatedTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("eventType", eventName);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        };
        // Cancelling drops any delayed report still pending from an earlier event. For example,
        // onAdLoaded followed by onAdClosed within the delay leaves only the onAdClosed follow-up.
        if(timer != null){
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }
        timer.schedule(repeatedTask, AppConfig.adDelay);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface AdFragmentListener {
    }
}
