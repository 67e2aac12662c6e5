/*
 * A dialog that shows one message chosen by mode and offers login or close. newInstance puts mode
 * and origin in the arguments bundle, and onCreate reads them back, so they survive recreation.
 * onCreate also raises three Utility flags, and onDestroy lowers them. The login button passes a
 * LOGIN action, an empty input map, the activity and the origin to the host when the host
 * implements the listener; the dialog closes either way.
 */
package com.garnoro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The welcome / "please log in" dialog. The mode picks the message (0 welcome, 2 new ad,
 * 3 favourites, 4 saved searches); the origin is handed on to the login, which acts on it after a
 * successful login. While it is shown the Utility flags that keep it from opening twice are set.
 */
public class WelcomeFragment extends DialogFragment {

    private int mode;
    private String origin = "";
    private OnFragmentInteractionListener listener;

    public static WelcomeFragment newInstance(int mode, String origin) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("origin", origin);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnFragmentInteractionListener {
        void handleDialogAction(String dialogAction, Map<String, String> actionInputs,
                                FragmentActivity activity, String fromActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves it null, so the login button then
        // only dismisses.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            // The default keeps origin non-null when the key is absent or was stored as null.
            origin = getArguments().getString("origin", "");
        }
        setShown(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // A mode past the end of the array, e.g. 7 when the array holds five entries, falls back
        // to message 0.
        String[] messages = getResources().getStringArray(R.array.welcome_messages);
        ((TextView) view.findViewById(R.id.tvWelcomeMsg)).setText(messages[mode < messages.length ? mode : 0]);
        view.findViewById(R.id.btnWelcomeLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.handleDialogAction("LOGIN", new HashMap<String, String>(), getActivity(), origin);
                // dismissAllowingStateLoss lets the tap close the dialog even after the host has
                // saved its state, where plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btnWelcomeClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Lowers the flags that onCreate raised; since they are static, they reflect whichever
        // instance last ran onCreate or onDestroy, not a count of open dialogs.
        setShown(false);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to a detached activity.
        listener = null;
    }

    private static void setShown(boolean shown) {
        Utility.welcomeShown = shown;
        Utility.welcomeDialogShown = shown;
        Utility.loginDialogShown = shown;
    }
}
