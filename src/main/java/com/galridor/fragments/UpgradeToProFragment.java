/*
 * Shows the upgrade screen, whose single button starts a one-time in-app purchase through the
 * billing client held by MainActivity. On each resume the fragment pops itself off the back stack
 * when Settings already reports a subscription, so a user who has bought the upgrade is not left
 * on this screen. The button logs the selection, builds the billing parameters and launches the
 * flow only when a network connection is present.
 */
package com.galridor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.galridor.audiorecorder.ContentSelectionLogger;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Logger;
import com.galridor.util.NetworkUtils;
import com.galridor.util.Settings;

public final class UpgradeToProFragment extends Fragment implements View.OnClickListener {

    Button upgradeButton;

    /**
     * Creates View for the fragment
     *
     * @return view
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade_to_pro, container, false);
        upgradeButton = (Button) view.findViewById(R.id.upgrade_to_pro_btn);
        upgradeButton.setOnClickListener(this);
        return view;
    }

    /**
     * Event to be performed onResume of UpgradeToProFragment
     */
    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.upgrade_to_pro).toUpperCase());
        ((MainActivity) getActivity()).trackScreen("com.galridor.fragments.FragmentUpgradeToPro");

        // popBackStackImmediate removes the top back-stack entry synchronously, and this relies on
        // that entry being this fragment.
        if (Settings.isPremiumSubscription(getActivity())) {
            // If the fragment is in back stack, This if block will pop it
            getActivity().getFragmentManager().popBackStackImmediate();
            Logger.logMessage("FragmentUpgradeToPro", "onResume already purchased");
        } else {
            Logger.logMessage("FragmentUpgradeToPro", "onResume not purchased");
        }
    }

    /**
     * Events to be performed onClick of the UI elements
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.upgrade_to_pro_btn:
                ContentSelectionLogger.logContentSelected(getActivity(), "15", "Upgrade to Pro", "Upgrade to Pro");
                final MainActivity mainActivity = (MainActivity) getActivity();
                // The billing flow needs a product id and a type; "inapp" marks a one-time
                // purchase rather than a subscription.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSku("upgrade_to_pro");
                builder.setType("inapp");
                final BillingFlowParams params = builder.build();
                // Without a connection the flow is not launched, and only a toast is shown.
                if (NetworkUtils.isConnected(mainActivity)) {
                    mainActivity.billingClient.launchBillingFlow(mainActivity, params);
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "You are not connected to Internet", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
